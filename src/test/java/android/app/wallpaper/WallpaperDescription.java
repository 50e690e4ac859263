// Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this class of SDK 36 in a method it declares, so
// WallpaperManager fails to load on SDK 35 (robolectric issue #11520). This empty class lets it load.
package android.app.wallpaper;

/**
 * Has no members; only its fully qualified name has to exist for class loading to succeed.
 */
public final class WallpaperDescription {
}
