/*
 * Shows one audio playlist as a list with playback controls, playing it through a bound
 * AudioService and keeping offline copies through a bound AudioCacheService. The playlist is built
 * at once from resource arrays or is loaded and expanded by the Audio520360_PlaylistManager
 * service, whose local broadcasts reach PlaylistManagerReceiver, which swaps in the new playlist
 * and hands it to the player. onStart binds the services and registers four receivers and onStop
 * undoes that, so playlist, audioService and audioCacheService may be null in any callback. A
 * row's long-press menu opens track info, sets ringtones after a permission flow, shares, and
 * drives the cache, which CacheSyncTask reconciles in the background.
 */
package com.talrodex.music.insurance;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio520360 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while the track-info dialog (id 2) should be up; cleared by its OK button or by cancel,
     * saved across recreation, and used in onCreate to load the playlist with a max age of 0
     * instead of 86400000.
     */
    boolean showingTrackInfo;
    /**
     * Background colour handed over by onToolbarSwatchReady and painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Colour for the play, pause, previous and next buttons, the time texts, the title and an
     * active shuffle or repeat indicator; applyControlColors recomputes it from the toolbar theme
     * or from a given colour.
     */
    private int normalColor;
    /**
     * Colour for an inactive shuffle or repeat indicator; applyControlColors derives it from
     * normalColor through the toolbar theme when one is set, and otherwise copies normalColor.
     */
    private int iconColor;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * and PlaylistManagerReceiver with the manager's, so no other code should hold on to an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Refresh action from the options menu; null while the menu is not built or when the playlist
     * is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists; kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list has to be expanded by the playlist manager; it decides between
     * loading the saved JSON and building from resources, and whether onStop and onRestart talk to
     * the manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing; several
     * branches compare it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Row to play once both playlist and player exist, read from the launch intent's
     * "AutoPlayTrack" extra on first creation; -1 means none, and each consumer resets it to -1 so
     * it fires at most once.
     */
    private int autoPlayTrack;
    /**
     * True from the cache service connecting until onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheLoader cacheObserver;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, reset to 0 for each new lookup, saved with the
     * instance state and restored by a posted scrollTo.
     */
    int scrollY;
    /**
     * Texts shown by dialog 2; a null or empty field hides its heading, rule line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Open permission flow: pendingPermissionRequest holds the menu group, which is also the
     * permission request code, and pendingPermissionType holds the row index; both are -1 when no
     * flow is open.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionType;
    /**
     * Running lookup started for dialog 3, or null; it is cancelled when that dialog is cancelled
     * or the activity is destroyed, and a null value lets the playlist receiver restart a lookup
     * for pendingTrackItem.
     */
    AsyncCallback trackLoader;
    /**
     * Handler bound to the thread that constructed the activity; dialog changes are posted to it
     * rather than run in place.
     */
    private final Handler uiHandler;
    /**
     * Row whose info is being fetched; it survives recreation under "GettingTrackInfo" and, while
     * the playlist is not loaded yet, waits for PlaylistManagerReceiver to show dialog 3 again.
     */
    AudioItem pendingTrackItem;
    /**
     * Address that isNewHtml treats as already tried; saved under "LastBad7Html". Declared
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    private boolean retainedForConfigChange;
    /**
     * Resource id for the app title used in share text; -1 until onCreate asks ThemeHelper for the
     * default.
     */
    int appLabelId;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one being
     * shown.
     */
    private Toast toast;
    /**
     * Views looked up lazily on first use; titleView and seekBar are dropped in onStop and found
     * again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType;
    /**
     * Bound player, or null before the connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; serviceBinding is set when a bind is requested, so
     * onStart does not bind again while the connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Receivers registered in onStart and unregistered in onStop; a non-null value means
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Switches for the long-press menu entries; all start true and gate both adding each entry and
     * acting on it.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Which visibility the next blink step applies to the current-time text.
     */
    private boolean blinkVisible;
    /**
     * Cache reconciliation pass in flight; startCacheSync cancels it before starting another and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Runs the blink step that toggles the current-time text while the player is paused.
     */
    private Blinker blinker;
    /**
     * Self-reposting tick that moves the seek bar and the time text once a second.
     */
    private Runnable seekUpdater;

    /**
     * Sets every sentinel before onCreate: -1 means no index, no request or no label for the int
     * fields, and the two colours start at one fixed value until applyControlColors replaces them.
     * The service connections and runnables are built here so onStart and the receivers can use
     * them from the first call.
     */
    public Audio520360() {
        this.appLabelId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // On connection: takes the AudioService from the binder's serviceReference, marks it
            // bound, syncs the controls, then makes sure the player and this screen share one
            // playlist.
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is cast to ServiceBinder; the null checks below cover a reference
                // that yields no service.
                Audio520360.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio520360.this.serviceBound = true;
                Audio520360.this.updatePlayerUi();
                // A paused player on this playlist starts the blinking time text, the same cue the
                // Paused broadcast gives.
                if (Audio520360.this.audioService != null && Audio520360.this.isPlayingCurrentPlaylist() &&
                        Audio520360.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio520360.this.startBlinking();
                }
                // Reconciling needs both sides, so a connection that arrives before the playlist
                // loads leaves the player untouched; PlaylistManagerReceiver does the hand-over
                // later.
                if (Audio520360.this.playlist != null && Audio520360.this.audioService != null) {
                    final Playlist servicePlaylist = Audio520360.this.audioService.getPlaylist();
                    // A player with no tracks takes this playlist, from position 0 and without
                    // auto-resume.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio520360.this.audioService.setPlaylist(Audio520360.this.playlist);
                        Audio520360.this.audioService.startPosition = 0;
                        Audio520360.this.audioService.setAutoResume(false);
                    } else if (Audio520360.this.playlist.isSameAs(servicePlaylist)) {
                        Audio520360.this.playlist = servicePlaylist;
                        Audio520360.this.audioService.startPosition = 0;
                        Audio520360.this.audioService.setAutoResume(false);
                        final PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) Audio520360.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A launch-requested row wins over autoPlayPending; both are cleared so a
                    // later reconnect does not restart playback.
                    if (Audio520360.this.autoPlayTrack >= 0) {
                        Audio520360.this.playTrack(Audio520360.this.autoPlayTrack);
                        Audio520360.this.autoPlayTrack = -1;
                        Audio520360.this.autoPlayPending = false;
                    } else if (Audio520360.this.autoPlayPending) {
                        Audio520360.this.playTrack(0);
                        Audio520360.this.autoPlayPending = false;
                    }
                }
                // The indicators redraw now because their fallback modes can come from the player.
                Audio520360.this.updateShuffleIndicator(Audio520360.this.getPlaylistMode());
                Audio520360.this.updateRepeatIndicator(Audio520360.this.getRepeatMode());
            }

            // Only the bound flag drops here; audioService keeps its old reference.
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Audio520360.this.serviceBound = false;
            }
        };
        // Points the cache at "audio_cache.dat" through switchCache, asks for
        // "Audio520360_cache.dat" through requestLoad, and starts a reconciliation pass.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio520360.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio520360.this.cacheBound = true;
                Audio520360.this.audioCacheService.switchCache("audio_cache.dat");
                Audio520360.this.audioCacheService.requestLoad("Audio520360_cache.dat");
                Audio520360.this.startCacheSync();
            }

            // Clearing cacheBound lets the next onStart bind the cache service again.
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Audio520360.this.cacheBound = false;
                Audio520360.this.cacheObserver = null;
            }
        };
        // Blink step: shows the time text if blinkVisible is true and hides it as INVISIBLE
        // (keeping its space) otherwise, then flips the flag, so successive calls alternate.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (Audio520360.this.currentTimeView != null) {
                    Audio520360.this.currentTimeView.setVisibility(Audio520360.this.blinkVisible ? 0 : 4);
                    Audio520360.this.blinkVisible = !Audio520360.this.blinkVisible;
                }
            }
        });
        // Tick: shows the player's position, where -1 means unknown and shows "0:00". It reposts
        // itself after 1000 ms only while playing, so the chain ends on pause or stop and
        // updatePlayerUi starts a new one.
        this.seekUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio520360.this.audioService != null && Audio520360.this.seekBar != null) {
                    final int position = Audio520360.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio520360.this.seekBar.setProgress(position);
                        Audio520360.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio520360.this.seekBar.setProgress(position);
                        Audio520360.this.setCurrentTimeText("0:00");
                    }
                    if (Audio520360.this.audioService.isPlaying()) {
                        Audio520360.this.seekBar.postDelayed(Audio520360.this.seekUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Asks the playlist manager to load the saved "Audio520360_playlist.json";
     * PlaylistManagerReceiver adopts the manager's playlist on PLAYLIST_LOADED and starts an
     * expansion on PLAYLIST_NOT_LOADED. Callers pass 86400000 or 0 as the max age.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.LOAD", null, this, Audio520360_PlaylistManager.class);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520360_playlist.json");
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Before API 23 apps could write system settings without the runtime grant, so only newer
     * systems ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < 23) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE (0) counts. It hides and refuses the ringtone entry on devices without a
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; null gives false, so a live
     * stream without an address skips the remote lookup.
     */
    private boolean isNewHtml(final String html) {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Builds share text wrapped in the listening_to string. With a title, any non-empty artist,
     * album and year follow in brackets in that order, comma-separated; with no title the address
     * stands alone; with neither, the wrapper gets an empty description.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty artist, album "Hits", year "1999" gives "Song
                // (Hits, 1999)"; with only artist "Ann" it gives "Song (Ann)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Shareable items get a space and their address after the title, e.g. "Song (Hits)
                // " followed by the uri.
                description = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. When the player holds this
     * playlist, bar range, position, times, title and buttons follow the player and a playing
     * player starts the tick; otherwise everything resets to the idle "0:00" state with the
     * no_track title.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The player's text replaces the title only with no title view yet, no status,
                    // or the placeholder, so an error message or other status set earlier stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means none yet, so the bar and text fall back to 0 and
                    // "0:00"; a duration of -1 is handled the same way below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    String timeText2;
                    if (duration != -1) {
                        timeText2 = TimeFormatter.format(duration);
                    } else {
                        timeText2 = "0:00";
                    }
                    this.setTotalTimeText(timeText2);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call; it seeks only for user drags and only
                // when the player holds this playlist, though the time text follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio520360.this.audioService != null) {
                            if (Audio520360.this.isPlayingCurrentPlaylist()) {
                                Audio520360.this.audioService.seekTo(progress);
                            }
                            Audio520360.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showStatusText();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The stored preference wins. getString falls back to SEQUENTIAL, so with preferences present
     * the result is never null and the playlist and player fallbacks apply only when getPrefs
     * returns null; a stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode storedMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            storedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode mode = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rule as getPlaylistMode for the repeat mode, with OFF as the fallback name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            storedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode mode = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * One preference file under the "AudioActivity" name holds PLAYLIST_MODE and REPEAT_MODE; the
     * scroll row and player state go to getPreferences(0), the file private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.talrodex.music.insurance.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps the values setAsRingtone gets (1 ringtone, 2 notification, 4 alarm) to display names;
     * any other value, menu group 3 included, throws IllegalArgumentException, so callers turn 3
     * into 4 first.
     */
    private String getRingtoneTypeName(final int type) {
        String name = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return name;
    }

    /**
     * The view is looked up only until found; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only when the player is bound, a playlist exists and the player's playlist isSameAs
     * this one; most controls use it to choose between commanding the player and only moving the
     * local index.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing;
        if (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * statusText is recorded before the view check, so the text is saved with the instance state
     * even while the title view is absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Pause shows only when playing is true and the player holds this playlist, so exactly one of
     * the two buttons is visible when both exist; playback of another list shows the play button
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends any blink and leaves the time text visible; without the time view found it does
     * nothing.
     */
    private void showStatusText() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Installs the adapter on the first call and afterwards only swaps its playlist, restores the
     * scroll row saved by savePlaybackState, then runs any requested auto-play. Without a list
     * view it does nothing.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter) new PlaylistAdapter((PlaylistAdapter.OnItemClickListener) this, (PlaylistAdapter.OnItemContextListener) this, this, this.playlist, R.layout.audio_list_row_audio520360));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex defaults to 0, so a first visit opens at the top.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only if the player is stopped, or paused on a different list, so
            // music already going in this playlist is not restarted. Example: player paused on
            // this list and autoPlayTrack 3: nothing plays, yet autoPlayTrack still resets to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, row index valid, not a live
     * stream, and a phone for type 1; each failure shows its own long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams are refused, with the sound type's name in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone (type 1) needs telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (this.hasTelephony() || type != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the player, the playlist, the indicator and the preference file in that
     * order; commit writes synchronously, so getRepeatMode reads the new value at once. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the player's, reshuffling on
     * SHUFFLE, then updates the indicator, saves the mode and shows the message if there is one.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    // The player's list is shuffled again only when sharesShuffleOrder reports no
                    // match with the activity's list, which was just shuffled above; with no
                    // activity list it is always shuffled.
                    needsShuffle = (!playlist.sharesShuffleOrder(this.playlist));
                }
                if (needsShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Rebuilds the playlist skeleton through the expander (name, stored modes, id from this class
     * name), sets it as the manager's current playlist, then asks the manager to expand it from
     * the four track resource arrays and save it to the JSON file; the spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio520360_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio520360/playlist_959765_714959_520360";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio520360_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520360_track_files);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520360_track_titles);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520360_track_descriptions);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520360_track_types);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520360_playlist.json");
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Stores the first fully visible row so refreshList can restore the scroll; -1 (no row fully
     * visible) becomes 0. With a playlist, its player state name and current index go into the
     * same file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise records the wish in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Removes the spinner and drops any pending request for it.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Moves the playlist to the row, then, if the adapter returns an item and the player is bound,
     * gives the player this playlist from position 0 without auto-resume and starts it with the
     * row as TRACK_INDEX. An unbound binding is made here so the controls can follow; a bound one
     * refreshes them at once.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so no adapter item or no player means nothing beyond
        // the playlist index moves.
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(currentTrack) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing titleView makes updatePlayerUi's title test pass, so the new track's
            // now-playing text replaces the previous title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    // Asks for storage access first; type 1 = ringtone, 2 = notification, 3 = alarm.
    private void requestStoragePermission(final int type, final int index) {
        // Both pending fields are stored first so the dialog buttons and
        // onRequestPermissionsResult can finish the job later; pendingPermissionType receives the
        // row index.
        this.pendingPermissionRequest = type;
        this.pendingPermissionType = index;
        // Anything but PERMISSION_GRANTED (0): explain first when the system says a rationale
        // should be shown, otherwise request directly with the type as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio520360.this.pendingPermissionRequest = -1;
                                        Audio520360.this.pendingPermissionType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio520360.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio520360.this.pendingPermissionRequest);
                                        return;
                                    default:
                                        Audio520360.this.pendingPermissionRequest = -1;
                                        Audio520360.this.pendingPermissionType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                Audio520360.this.pendingPermissionRequest = -1;
                                Audio520360.this.pendingPermissionType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: act now, mapping menu group 3 to sound type 4; any other type
        // does nothing. The pending flow is then cleared.
        switch (type) {
            case 1:
                this.setAsRingtone(index, 1);
                break;
            case 2:
                this.setAsRingtone(index, 2);
                break;
            case 3:
                this.setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Fills the dialog fields for a live stream. With station data the title gets the stream's
     * song title after an empty line (unless that is empty) and the stream section lists status,
     * listener counts, peak, maximum and bitrate; without data only the item title shows. Artist,
     * album and year are blanked so their sections hide.
     */
    private void applyShoutcastInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        String metadata;
        // Compared by reference with TrackInfo.empty(), so only that exact object counts as no
        // data.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            // online 0 reads as offline. Listener counts and bitrate each take one line.
            metadata = new StringBuilder()
                    .append(this.getString(trackInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            metadata = "";
        }
        this.trackInfoShoutcast = metadata;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the lookup, then on the handler's thread closes progress dialog 3, fills the fields,
     * resets the scroll and opens dialog 2; posting moves the dialog work to that thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackLoader = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio520360.this.removeDialog(3);
                    Audio520360.this.applyShoutcastInfo(audioItem, trackInfo);
                    Audio520360.this.scrollY = 0;
                    Audio520360.this.showingTrackInfo = true;
                    Audio520360.this.showDialog(2);
                    // A lookup that failed left its address in lastBadHtml.
                    if (!Audio520360.this.isNewHtml(audioItem.uri)) {
                        Audio520360.this.uiHandler.post(new Audio520360$19(Audio520360.this));
                    }
                }
            });
        }
    }

    /** Forgets the pending track-info lookup. */
    void resetTrackInfo() {
        this.trackLoader = null;
        this.pendingTrackItem = null;
    }

    /** The track-info dialog opens at its top. */
    void prepareTrackInfoView() {
        this.scrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog(2) refills every view of the track-info dialog. */
    void clearTrackInfoViews() {
    }

    /**
     * Sequential sets the shuffle icon in the inactive colour, shuffle keeps the current icon in
     * the full colour, and any other mode sets the icon in the inactive colour. SRC_IN keeps only
     * the icon's shape and fills it with the colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the full colour, so the two repeat states differ by icon
     * and off differs by colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back reaches the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private static String formatTime(final int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the pending flow, then asks the user; OK opens the system screen that grants
     * write-settings to this package with request code 50, whose return onActivityResult handles.
     * Any other answer or a cancel clears the flow.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionType = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio520360.this.pendingPermissionRequest = -1;
                                Audio520360.this.pendingPermissionType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.talrodex.music.insurance"));
                                Audio520360.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Audio520360.this.pendingPermissionRequest = -1;
                                Audio520360.this.pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio520360.this.pendingPermissionRequest = -1;
                        Audio520360.this.pendingPermissionType = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The new list replaces the player's only when the player has no list, holds this
        // activity's list, or holds a list isSameAs the new one; for an unrelated list it returns
        // without touching the player.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's track is located in the new list: its index is kept unless it
                    // is -1 or points at a different item than the player is on, in which case the
                    // item is searched by identity, then by address. Example: player list at index
                    // 4 showing Y while X plays, X at 6 in the new list: the new list moves to 6;
                    // an index invalid there is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so the rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * A colour of -1 means none given: normalColor comes from the toolbar theme's primary text
     * colour, or keeps its value when no toolbar theme exists. iconColor is the theme's inactive
     * version of normalColor, or normalColor itself without a theme, and both are painted on every
     * control found.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, toolbarTheme));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        this.iconColor = this.normalColor;
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, toolbarTheme), this.normalColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.normalColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.normalColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.normalColor);
        }
    }

    /**
     * Sets this playlist as the manager's current one, then asks the manager to save it to the
     * JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.SAVE", null, this,
                Audio520360_PlaylistManager.class);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520360_playlist.json");
        Audio520360_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Negative positions, meaning no row, are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row index, which onContextItemSelected reads back; info (6) needs an item, ringtone (1) also
     * needs a phone, and 2, 3 and 4 follow their allow switches.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Downloads for offline listening, by the track's cache state
            if (audioItem != null && audioItem.isCacheable()) {
                // For cacheable items AudioCacheService adds its own entries from the row's cache
                // entry, an empty one without the service; the flag is true only when a
                // non-stopped player is on this very row of this playlist.
                AudioCacheService.addCacheMenuItems(menu, position, this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty(),
                        this.audioService != null && !this.audioService.isStopped() && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio520360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen: with access now granted the stored flow
     * continues with the storage permission step, otherwise it is dropped. Every code is then
     * passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play gives the player this playlist and starts the current index (0 without
     * a playlist); pause and stop only send their action. Previous and next command the player
     * when it holds this playlist, otherwise move only the local index and redraw, and toast
     * without a playlist. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens until the player is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The player moves its own list when it plays this playlist; otherwise only which
                // row is current changes here.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from the preference file, so the toggle follows the
                // stored value rather than the playlist's field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step in the cycle and toasts the new mode; any other mode
                // is left alone.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the row index as item id; -1 goes to super. Group 6 opens the info
     * lookup, 1 to 3 run the permission flows, 4 shares, 11 to 19 are cache and playback actions.
     * Unlabelled breaks in the inner switch reach the return at the end of the default block and
     * labelled ones leave both switches for the final return, so every known group reports true;
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                groups:
                switch (groupId) {
                    // With settings access the storage step runs next; without it the
                    // write-settings screen comes first and onActivityResult resumes with the
                    // storage step. A switched-off entry ends at the final return true.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share sends plain text built by describeItem through an ACTION_SEND
                        // intent; a missing playlist or item gives a toast instead.
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    final String text = this.describeItem(selected);
                                    final String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, ThemeHelper.getTitle(this, this.appLabelId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live row and hands the cache a
                            // PendingIntent that plays the row.
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator.next(). PendingIntents that differ only in
                                        // extras would otherwise be treated as the same one and
                                        // overwrite each other.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = selected.title;
                                        // The play intent carries the row index, player type 0,
                                        // the playlist id, the manager's action prefix, the title
                                        // when non-empty, and a PendingIntent for loading the
                                        // saved playlist file.
                                        final Intent playIntent = new Intent("com.talrodex.music.insurance.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio520360_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.talrodex.music.insurance.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio520360_PlaylistManager.createLoadIntent(this,
                                                "Audio520360_playlist.json");
                                        playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with the address, autoplay and the
                                            // PendingIntent starts it. Both paths report true.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 12 downloads without auto-play, by a direct call or a DOWNLOAD
                            // intent with autoplay false.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 13 cancels a download; it needs the bound cache service, as no
                            // intent fallback exists.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause (16) and stop (17) act only when the row is the player's
                            // current track in this playlist; both first reset startPosition and
                            // auto-resume.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Group 18 restarts from the beginning: the current row is sought to 0
                            // and its saved progress zeroed; any other row only has its saved
                            // progress zeroed, which needs the cache service. The rows then
                            // redraw.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached copy, by a direct call or a DELETE
                            // intent.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCache(selected.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order: base class, title, the controls bar from its stub, button listeners, list,
     * restored state, launch extras, then the playlist source, volume stream, ad, rotation and
     * colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio520360_activity_title);
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing -1 (View.NO_ID) keeps the inflated layout's own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter's items
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appLabelId starts at -1 and is filled from ThemeHelper only once.
        if (this.appLabelId == -1) {
            this.appLabelId = ThemeHelper.getDefaultResource(this);
        }
        boolean trackInfoPending;
        // Restores the dialog and toolbar state; a saved pendingTrackItem also counts as track
        // info in progress, so the playlist load below uses max age 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.scrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        // The launch extra is read only on first creation, so a recreated activity does not
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its saved file (max age 0 while
        // track info is involved, otherwise 86400000), and a fixed list is built from the resource
        // arrays and shown at once.
        if (!Audio520360_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520360_track_types,
                    R.array.Audio520360_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio520360/playlist_959765_714959_520360";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.loadFromResources(this, R.array.Audio520360_track_files,
                        R.array.Audio520360_track_titles,
                        R.array.Audio520360_track_descriptions,
                        R.array.Audio520360_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy its broadcast brings the list; a fresh activity only works
            // out whether the list is expandable, and an expansion in progress shows the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520360_track_types,
                        R.array.Audio520360_track_files);
            }
            if (Audio520360_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // The volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a foreground colour.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * endless progress spinner whose cancel stops the lookup and forgets the item. These are
     * managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio520360.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio520360.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Removing rather than dismissing makes the next showDialog(3) build a
                        // fresh dialog.
                        if (Audio520360.this.trackLoader != null) {
                            Audio520360.this.trackLoader.cancel(true);
                            Audio520360.this.trackLoader = null;
                            Audio520360.this.removeDialog(3);
                        }
                        Audio520360.this.pendingTrackItem = null;
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays in the toolbar with its icon when shareMenuVisible, else it is removed; refresh
     * exists only with needRefreshAction, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is kept in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup means its result is not delivered to this activity; the player
     * reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (this.trackLoader != null) {
            this.trackLoader.cancel(true);
            this.trackLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and re-expands the list; the repeat items need a playlist;
     * share prefers the player's now-playing text plus a shareable address, then the playlist's
     * current item, then the app title; stop only sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving first lets refreshList restore the same scroll row once the expanded list
                // arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeHelper.getTitle(this, this.appLabelId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the scroll row and player state each time the screen leaves the
        // foreground.
        this.savePlaybackState();
        this.retainedForConfigChange = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream data, description) follows one rule: a
            // non-empty value shows its heading, line and text, an empty or null one hides all
            // three.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the new text is not
                        // laid out yet; it happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio520360.this.scrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item kind: a live stream with a new address queries the
            // station remotely, one isNewHtml rejects shows empty info at once, an asset is read
            // from the app's assets, and anything else goes to LocalTrackLoader by address.
            // Without an item the dialog closes on the next handler pass.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        // trackLoader is set before execute, so a cancel of dialog 3 right away
                        // reaches the task.
                        final RemoteInfoTask shoutcastLoader = new RemoteInfoTask(new Audio520360$16(this, audioItem));
                        this.trackLoader = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                final MetadataListener listener = new Audio520360$17(this, audioItem);
                if (audioItem.isAsset()) {
                    // The folder comes from the playlist. While it is still loading, the item stays
                    // pending and the playlist receiver shows this dialog again.
                    if (this.playlist == null) {
                        return;
                    }
                    final MetadataTask assetLoader = new MetadataTask(listener);
                    this.trackLoader = assetLoader;
                    try {
                        final String uri = audioItem.uri;
                        final String folder = this.playlist.folder;
                        // Assets sit under the playlist folder when it is non-empty: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackLoader = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio520360.this.removeDialog(3);
                                    Audio520360.this.showFatalErrorDialog(Audio520360.this.getString(R.string.unable_to_get_metadata, audioItem.title));
                                }
                            });
                        }
                        return;
                    }
                }
                final LocalTrackLoader remoteLoader = new LocalTrackLoader(listener);
                this.trackLoader = remoteLoader;
                remoteLoader.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio520360.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, read the same way
     * as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group from requestStoragePermission; a grant (result 0) sets
     * the sound, mapping 3 to type 4, for the row in pendingPermissionType. A denial does nothing,
     * and the pending flow is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * An expandable list is re-synced with the manager on return: an EXPANDED status expands
     * again, SAVED reloads the file with max age 86400000, other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Audio520360_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate restores; the scroll offset is read from the live dialog only while
     * it shows, otherwise none is stored.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START action and player type 0, and the cache service, each creating
     * its service if needed; registers the four local receivers; then syncs the controls. The
     * player type is read from preferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind between bindService and onServiceConnected.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.talrodex.music.insurance.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, which onStop restores, so each
        // start registers it once.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.broadcast.STATE_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.POSITION_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.TRACK_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls sync with whatever player is known now; onServiceConnected syncs them again
        // when a binding completes.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, stops the cache pass,
     * unbinds the services, unregisters the receivers and forgets views and the spinner, so
     * onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio520360_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background of -1 leaves the bar colour unchanged; the foreground colour always reaches
     * applyControlColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over every row that reconciles its cache entry with the file on disk, the
     * network rules and the player. It reads the activity's fields from the worker thread through
     * activity, which startCacheSync sets before execute, and returns a Boolean telling
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio520360 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Network rules are read once per pass: whether caching is allowed and whether a
                // download can start.
                final boolean cacheAllowed = NetworkState.isCacheAllowed();
                final boolean downloadAllowed = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Rows are compared with the player's track only when it plays this list;
                    // otherwise with AudioItem.empty().
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // isCancelled is checked per row, so a newer pass or onStop can stop this one
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; an unpinned DOWNLOADED entry becomes pinned
                                // under the same test, or drops to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry downloads when the network is available and the
                                // item is cacheable and not live; a PLAYING or STREAMING entry
                                // that is not the player's track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin rules run; an entry that needs no change is
                    // skipped without marking the pass as changed.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only for a pass that changed something and was not cancelled, so a superseded
         * pass does not redraw.
         */
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this playlist, so another list's
     * playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio520360.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
                intent.getIntExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with a zeroed bar; Playing
                // re-syncs everything, which restarts the tick; Paused starts blinking; Stopped
                // zeroes the bar and blanks any title but the no_track placeholder. The rows
                // redraw after each state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio520360.this.audioService != null) {
                            Audio520360.this.setTrackTitle(Audio520360.this.audioService.getNowPlayingText());
                        }
                        Audio520360.this.updatePlayPauseButtons(true);
                        Audio520360.this.showStatusText();
                        if (Audio520360.this.seekBar != null) {
                            Audio520360.this.seekBar.setProgress(0);
                        }
                        Audio520360.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio520360.this.updatePlayerUi();
                        Audio520360.this.updatePlayPauseButtons(true);
                        Audio520360.this.showStatusText();
                        break;
                    }
                    case Paused: {
                        Audio520360.this.updatePlayPauseButtons(false);
                        Audio520360.this.startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (Audio520360.this.seekBar == null) {
                            Audio520360.this.seekBar = (SeekBar) Audio520360.this.findViewById(R.id.seekbar);
                        }
                        if (Audio520360.this.seekBar != null) {
                            Audio520360.this.seekBar.setProgress(0);
                        }
                        Audio520360.this.setCurrentTimeText("0:00");
                        Audio520360.this.updatePlayPauseButtons(false);
                        Audio520360.this.showStatusText();
                        if (Audio520360.this.statusText != null && !Audio520360.this.statusText.equals(Audio520360.this.getString(R.string.no_track))) {
                            Audio520360.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio520360.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talrodex.music.insurance.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio520360.this.setTrackTitle(errorMessage);
                }
            } else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio520360.this.seekBar != null) {
                    // A broadcast without the seek position extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
                    Audio520360.this.seekBar.setProgress(position);
                    Audio520360.this.setCurrentTimeText(formatTime(position));
                }
            } else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the placeholder; a stopped player with a custom status gets a
                // blank title instead of the new text.
                String text = intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio520360.this.getString(R.string.no_track);
                } else if (Audio520360.this.audioService != null && Audio520360.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio520360.this.statusText != null && !Audio520360.this.statusText.equals(Audio520360.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio520360.this.setTrackTitle(text);
            }
        }
    }

    /**
     * A loaded cache or a changed entry syncs the list again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio520360.this.startCacheSync();
        }
    }

    /**
     * (Re)starts the pass that brings the list's cache entries in line with the files and the player.
     */
    private void startCacheSync() {
        // Cancelling first keeps one pass in flight; a cancelled pass that still finishes does not
        // redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // activity must be set before execute, because doInBackground reads it at once.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(action)) ;
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist,
     * stamp it with the stored modes, sync the player and refresh list and indicators; LOADED also
     * saves, reopens a waiting info lookup and syncs the controls, EXPANDED hides the spinner.
     * NOT_LOADED starts an expansion and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the player is updated only if it has
                // no list or still holds the old one.
                final boolean updateService = Audio520360.this.audioService != null && (Audio520360.this.audioService.getPlaylist() == null || Audio520360.this.audioService.getPlaylist().isSameAs(Audio520360.this.playlist));
                // Modes are read before the swap too, so the preference file, or else the old
                // list, decides them rather than the new list's values.
                final Playlist.RepeatMode repeatMode = Audio520360.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio520360.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio520360_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio520360.this.playlist = currentPlaylist;
                    Audio520360.this.playlist.repeatMode = repeatMode;
                    Audio520360.this.playlist.shuffleMode = playlistMode;
                    Audio520360.this.syncServicePlaylist(Audio520360.this.playlist);
                    Audio520360.this.refreshList();
                    Audio520360.this.updateShuffleIndicator(Audio520360.this.getPlaylistMode());
                    Audio520360.this.updateRepeatIndicator(Audio520360.this.getRepeatMode());
                    Audio520360.this.savePlaylist();
                    // A lookup waiting for the playlist folder restarts now that the list exists.
                    if (Audio520360.this.pendingTrackItem != null && Audio520360.this.trackLoader == null) {
                        Audio520360.this.showDialog(3);
                    }
                    if (updateService) {
                        Audio520360.this.audioService.setPlaylist(Audio520360.this.playlist);
                        Audio520360.this.audioService.startPosition = 0;
                    }
                    Audio520360.this.updatePlayerUi();
                    // A paused player on this list brings back the blinking cue.
                    if (Audio520360.this.audioService != null && Audio520360.this.isPlayingCurrentPlaylist() &&
                            Audio520360.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio520360.this.startBlinking();
                    }
                }
            } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio520360.this.expandPlaylist();
            } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio520360.this.audioService != null && (Audio520360.this.audioService.getPlaylist() == null || Audio520360.this.audioService.getPlaylist().isSameAs(Audio520360.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio520360.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode2 = Audio520360.this.getPlaylistMode();
                final Playlist currentPlaylist2 = Audio520360_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio520360.this.playlist = currentPlaylist2;
                    Audio520360.this.playlist.repeatMode = repeatMode2;
                    Audio520360.this.playlist.shuffleMode = playlistMode2;
                    Audio520360.this.syncServicePlaylist(Audio520360.this.playlist);
                    Audio520360.this.refreshList();
                    Audio520360.this.updateShuffleIndicator(Audio520360.this.getPlaylistMode());
                    Audio520360.this.updateRepeatIndicator(Audio520360.this.getRepeatMode());
                    if (updateService) {
                        Audio520360.this.audioService.setPlaylist(Audio520360.this.playlist);
                        Audio520360.this.audioService.startPosition = 0;
                    }
                }
                Audio520360.this.hideRefreshItem();
                // A pendingTrackItem waiting for the list restarts here as well, once a playlist
                // exists.
                if (Audio520360.this.playlist != null && Audio520360.this.pendingTrackItem != null && Audio520360.this.trackLoader == null) {
                    Audio520360.this.showDialog(3);
                }
            } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored and only ERROR_EXPANDING changes anything, hiding
                // the spinner; valueOf throws for a status name that is not a constant.
                final String status = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        Audio520360.this.hideRefreshItem();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
