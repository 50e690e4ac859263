/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and mirrors a bound
 * AudioService in its play/pause buttons, seek bar, elapsed and total times, title line and
 * shuffle/repeat indicators. onStart binds the audio and cache services and registers four local
 * broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so
 * service-driven UI updates arrive only between those two calls. The activity and the service each
 * hold a playlist; when the two are isSameAs-equivalent they are reconciled so that one object is
 * shared, and shuffle and repeat modes are read from app-wide preferences before either playlist.
 * Context-menu actions set a track as ringtone, notification or alarm sound after permission
 * checks, share track text, open a track-info dialog and drive downloads through the cache
 * service, whose per-track entries a background CacheSyncTask reconciles with files on disk and
 * with what the player is doing.
 */
package com.talrodex.music.insurance;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Serves as the click listener for the control buttons wired in onCreate and as the row-click and
 * row-context listener handed to every PlaylistAdapter built in refreshPlaylistView.
 */
public class Audio522344 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

  private static boolean musicControlsEnabled = true;
  /**
   * Static, so all instances share one checker; isParentReachable queries it with the fixed key
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means no brand has been chosen yet; onCreate replaces it with ThemeHelper's default, and
   * both share paths use it for the fallback "listening to" text when no track text is available.
   */
  int brandIndex = -1;
  /**
   * True when the track resource arrays have to be expanded by the playlist manager, which then
   * loads and saves the playlist as JSON; kept across recreation under "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When set and no autoPlayTrack is given, the first track is played once both the service and
   * the playlist exist; it is cleared after that attempt.
   */
  private boolean autoStartPending;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only for
   * expandable playlists.
   */
  private boolean needRefresh;
  /**
   * Remembers a refresh-spin request made before the refresh menu item existed, so
   * onCreateOptionsMenu can start the spin as soon as the item is created.
   */
  private boolean refreshSpinning;
  private boolean retainingInstance;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * answer; -1 in both means nothing is pending, and every path resets the two together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
   * consumed once by onServiceConnected or refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * One Toast is created lazily and reused by showToast, so each new message replaces the previous
   * one instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * serviceBinding is set as soon as bindService is requested, so onStart does not bind a second
   * time before onServiceConnected sets serviceBound.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Color for active controls and text; applyToolbarColors recomputes it from the toolbar theme or
   * from a supplied swatch color.
   */
  private int textColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * Color for indicators in their inactive state (sequential shuffle, repeat off);
   * applyToolbarColors derives it from textColor.
   */
  private int tintColor = 0xDFFFFFFF;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private MenuItem refreshMenuItem;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility that the next blinker tick applies to the elapsed-time view; each tick applies it
   * and then flips it.
   */
  private boolean blinkVisible = false;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioCacheLoader cacheTask;
  /**
   * Last text passed to setTrackTitle, stored even when no title view is found; compared against
   * the no_track string and saved as "StatusText".
   */
  private String statusText;
  /**
   * Created during construction, so posted runnables run on the thread that built the activity;
   * showTrackInfo relies on this to reach the UI from lookup callbacks.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;

  private int displayRotation = -1;
  /**
   * Text sections of the track-info dialog (id 2); showTrackInfo or restored state fills them, and
   * onPrepareDialog reads them, hiding any section that is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Vertical scroll offset of the track-info description, captured in onSaveInstanceState and
   * applied again after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * Item whose track info is being fetched; saved as "GettingTrackInfo" so that a recreated
   * activity reloads its playlist with no age limit.
   */
  AudioItem pendingItem;
  /**
   * Running track-info lookup; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  AsyncCallback pendingTask;
  /**
   * Compared with an item's uri by isNewBadHtml; saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Current CacheSyncTask; startCacheSync cancels any previous one before starting a new one, and
   * onStop cancels it.
   */
  private CacheSyncTask metadataTask;

  private ServiceConnection serviceConnection =
      new ServiceConnection() {
        // Runs after bindService succeeds: it stores the service, refreshes the controls, then
        // reconciles the two playlists, handles a pending auto-play and finally syncs the shuffle
        // and repeat icons with the saved modes.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
          ServiceBinder binder = (ServiceBinder) rawBinder;
          audioService = (AudioService) binder.serviceReference.get();
          serviceBound = true;
          // Runs before the playlists are reconciled below, so it judges "this playlist" against
          // whatever the service held at connection time.
          syncPlaybackUi();

          // Blink the elapsed time if audio has been paused
          if (audioService != null) {
            // A paused service gets the blinking elapsed time here too, because the Paused
            // broadcast that normally starts the blinker may have been sent while this activity
            // was not registered.
            if (isPlayingThisPlaylist()) {
              AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
            // The second audioService check is always true here; the block hands the activity's
            // playlist to the service only when the service has none.
            if (playlist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              // A service holding an equivalent playlist keeps its own copy, which carries its
              // current index and shuffle order; a service holding a different, non-empty playlist
              // is left untouched and the activity keeps its own.
              if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // The service already has a playlist
                if (playlist.isSameAs(servicePlaylist)) {
                  // Keep the service's copy of the same playlist
                  playlist = servicePlaylist;

                  // Reset the service's start position
                  audioService.startPosition = 0;
                  // Resetting start position and auto-resume keeps the next play request from
                  // resuming a stored position.
                  audioService.setAutoResume(false);
                  // The adapter is switched to the service's copy so the rows show the service's
                  // current track.
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(playlist);
                  }
                }
              } else {
                // The service has no playlist -- give it ours
                audioService.setPlaylist(playlist);

                // Reset the service's start position
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
              }

              // autoPlayTrack has priority over autoStartPending, and both are cleared so
              // auto-play happens once; for example, an "AutoPlayTrack" extra of 2 plays index 2
              // and resets the field to -1.
              if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoStartPending = false;
              } else if (autoStartPending) {
                playTrack(0);
                autoStartPending = false;
              }
            }
          }

          // Synchronize the shuffle button with the playlist shuffle mode
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          // getShuffleMode and getRepeatMode read the saved preference first, so the icons show
          // the user's choice even when the service's playlist carries another mode.
          updateShuffleIcon(shuffleMode);

          // Synchronize the repeat button with the playlist repeat mode
          Playlist.RepeatMode repeatMode = getRepeatMode();
          updateRepeatIcon(repeatMode);
        }

        public final void onServiceDisconnected(ComponentName className) {
          // Only the flag is cleared; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };
  /**
   * On connection, selects the cache file "audio_cache.dat", asks for this screen's
   * "Audio522344_cache.dat" to load, then starts a sync pass; switchCache is called before
   * requestLoad, and the LOADED broadcast triggers a further pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
      ServiceBinder binder = (ServiceBinder) rawBinder;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.requestLoad("Audio522344_cache.dat");
      startCacheSync();
    }
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheTask = null;
    }
  };
  // Toggles the elapsed time on and off while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    // Each tick sets the elapsed time to the stored visibility and then inverts it, so the view
    // alternates between shown and hidden; stopBlinking leaves it shown.
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and elapsed time and reschedules itself every 1000 ms only while the
   * service reports playing, so pausing or stopping ends the loop without a separate cancel;
   * syncPlaybackUi starts it.
   */
  private Runnable progressUpdater =
      new Runnable() {
        public final void run() {
          if (audioService == null) {
            return;
          }
          if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the bar then receives -1 and the time
            // reads "0:00".
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      };

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", no album, year
   * "Y" gives "Song (A, Y)"; a URL item then gets a space and its uri appended. With no title the
   * uri is used instead, and with neither the string resource is filled with an empty name.
   */
  private String formatNowPlayingText(AudioItem item) {
    // If there is no item, or item has empty title, then no track is selected
    String nowPlaying = "";
    // Bound inside the condition below, so it holds item.title only in the titled branch.
    String itemTitle;
    if (item == null
        || (itemTitle = item.title) == null
        || itemTitle.length() <= 0) {
      // Assert: item == null || item.title == null || item.title.length() <= 0
      String filename;
      // An untitled item with a non-empty uri is described by the uri alone; with neither,
      // nowPlaying stays "" and the resource is filled with an empty name.
      if (item != null && (filename = item.uri) != null && filename.length() > 0) {
        // Without a title, use the location instead
        nowPlaying = item.uri;
      }
    } else {
      // Assert: item != null && item.title != null && item.title.length() > 0
      boolean haveArtist = item.artist != null && item.artist.length() > 0;
      boolean haveAlbum = item.album != null && item.album.length() > 0;
      boolean haveYear = item.year != null && item.year.length() > 0;
      nowPlaying = itemTitle;
      // Details are joined with ", " in the order artist, album, year, skipping absent ones; for
      // example title "Song", no artist, album "B" and year "Y" give "Song (B, Y)".
      if (haveArtist || haveAlbum || haveYear) {
        nowPlaying = itemTitle + " (";
        if (haveArtist) {
          nowPlaying += item.artist;
          if (haveAlbum) {
            nowPlaying += ", " + item.album;
          }
          if (haveYear) {
            nowPlaying += ", " + item.year;
          }
        } else if (haveAlbum) {
          nowPlaying += item.album;
          if (haveYear) {
            nowPlaying += ", " + item.year;
          }
        } else if (haveYear) {
          nowPlaying += item.year;
        }
        nowPlaying += ")";
      }
      // Appends the uri after a space, even after the parenthesised details; for example "Song
      // (A)" becomes "Song (A) " followed by the item's uri.
      if (item.isShareable()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.uri;
      }
    }

    // Assert: nowPlaying is never null

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * settingType 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission
   * request code, which onRequestPermissionsResult maps back to a RingtoneManager type. The
   * pending fields are stored first so that the dialog callbacks and the permission result can use
   * them.
   */
  private void setRingtoneWithPermission(int settingType, int trackIndex) {
    this.pendingRequestCode = settingType;
    this.pendingTrackIndex = trackIndex;
    // Storage permission is required before SetRingtoneService is started; with it already
    // granted, the sound is set at once and the pending fields are cleared.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system suggests a rationale, the request is sent only after the user presses OK
      // in the explanation dialog; Cancel, any other button or dismissing the dialog clears the
      // pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // default shares the negative case, so any button other than positive counts as
                  // a refusal.
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio522344.this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // The result arrives in onRequestPermissionsResult with requestCode equal to settingType.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            settingType);
      }

    } else {
      // Any settingType other than 1, 2 or 3 sets nothing, but the pending fields are still
      // cleared below.
      switch (settingType) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load this screen's JSON playlist; the answer comes back
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts expandPlaylist.
   * onCreate and onRestart pass 86,400,000 ms (24 h), and onCreate passes 0 when a track-info
   * dialog or lookup is involved.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent =
        new Intent(
            "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.LOAD",
            null, this,
            Audio522344_PlaylistManager.class);
    intent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.FILENAME",
        "Audio522344_playlist.json");
    intent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the pending lookup, then queues the dialog work on the activity's handler, so a caller
   * on any thread ends up on the thread that created the activity.
   */
  void showTrackInfo(
      final AudioItem item,
      final TrackInfo trackInfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            public final void run() {
              // The "getting track info" progress dialog (id 3) is removed before the info dialog
              // (id 2) is shown.
              removeDialog(3);

              String shoutcastStatus;
              // TrackInfo.empty() is compared by reference; with no info only the item's title is
              // shown and the station-status section stays empty, which hides it.
              if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                trackInfoTitle = item.title;
                shoutcastStatus = "";
              } else {
                String newLine = System.getProperty("line.separator");
                // A non-empty song title goes after two line separators; for example item "Radio
                // X" and song "Tune" give "Radio X", a blank line, then "Tune".
                if (trackInfo.getSongTitle().length() > 0) {
                  trackInfoTitle = item.title +
                      newLine +
                      newLine +
                      trackInfo.getSongTitle();
                } else {
                  trackInfoTitle = item.title;
                }
                // online 0 reads as offline; any other value reads as online.
                shoutcastStatus =
                    getString(trackInfo.online != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) +
                        newLine +
                        getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                        newLine +
                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                        newLine +
                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                        newLine +
                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
              }
              trackInfoShoutcast = shoutcastStatus;
              // Artist, album and year are cleared, so onPrepareDialog hides those sections for
              // every lookup shown through here.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              // All fields are set before showDialog(2), because onPrepareDialog copies them into
              // the views during this call.
              showDialog(2);
              // A lookup that failed left its address in lastBadHtml.
              if (!isNewBadHtml(item.uri)) {
                // Posted only when the item's uri is non-null and differs from lastBadHtml; a null
                // uri posts nothing.
                handler.post(new Audio522344$19(Audio522344.this));
              }
            }
          });
    }
  }

  /** Forgets the pending track-info lookup. */
  void resetTrackInfo() {
    pendingTask = null;
    pendingItem = null;
  }

  /** The track-info dialog opens at its top. */
  void prepareTrackInfoView() {
    trackInfoScrollY = 0;
  }

  /** Nothing to clear: onPrepareDialog(2) refills every view of the track-info dialog. */
  void clearTrackInfoViews() {
  }

  /**
   * Looks up the indicator on each call and does nothing when the controls were not inflated.
   * SEQUENTIAL, and any unlisted value, sets the shuffle drawable with the inactive tint; SHUFFLE
   * keeps the current drawable and tints it with textColor, so the active state reads brighter.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
        {
          Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleIndicator.setImageDrawable(shuffleDrawable);
          shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Updates the activity's playlist and the service's playlist separately, since the two objects
   * may differ; then refreshes the icon, saves the mode and shows the toast if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's playlist is reshuffled only when it does not already share its shuffle order
    // with the activity's playlist, so a shared or matching order is not scrambled a second time.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored as the enum name so getShuffleMode can read it back with valueOf; commit writes
        // synchronously before the toast appears.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Options-menu callers pass null, so those changes show no toast.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    android.support.v7.app.AlertDialog permissionDialog =
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
    permissionDialog.show();
  }

  /**
   * OFF, and any unlisted value, shows the plain repeat drawable with the inactive tint; ONE_TRACK
   * shows the repeat-one drawable and ALL_TRACKS the plain one, both tinted with textColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        default:
        case OFF: {
          Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatIndicator.setImageDrawable(repeatDrawable);
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          repeatIndicator.setImageDrawable(repeatDrawable);
          repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatIndicator.setImageDrawable(repeatDrawable);
          int primaryColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(primaryColor);
          repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The service is updated first, then the activity's playlist, the icon and the saved
   * "REPEAT_MODE" preference, which getRepeatMode reads before any playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The flag shows pause only when it is true and the service holds this playlist; otherwise play
   * is visible. The two buttons are looked up lazily and cached, and exactly one of them is
   * visible after the call.
   */
  private void updatePlayPauseButtons(boolean animate) {
    int playingState = animate && isPlayingThisPlaylist() ? 1 : 0;
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingState != 0) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingState != 0) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null value that differs from lastBadHtml; with lastBadHtml null, any
   * non-null uri counts as new, and with lastBadHtml "x" a uri of "x" returns false.
   */
  private boolean isNewBadHtml(String badHtml) {
    boolean isNew = badHtml != null && !badHtml.equals(lastBadHtml);
    return isNew;
  }

  /**
   * Used when canWriteSettings is false: OK opens the system write-settings screen for the fixed
   * package name with request code 50, and onActivityResult then retries the pending sound;
   * Cancel, dismissal or any other button clears the pending fields.
   */
  private void requestWriteSettingsAndSet(int settingType, int trackIndex) {
    this.pendingRequestCode = settingType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.talrodex.music.insurance"));
                startActivityForResult(intent, 50);
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
   * service's playlist differs from the field playlist (at both call sites the same object as the
   * argument) but is isSameAs-equivalent, the current index is carried over; a non-equivalent
   * service playlist makes the method return without handing anything over. A service with no
   * playlist receives the new one directly.
   */
  private void applyPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.equals((Object) this.playlist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          // The service's own index is kept only if its item still matches the item actually
          // playing; for example index 3 with the playing item at 3 sets index 3 on the new
          // playlist.
          int currentIndex = servicePlaylist.getCurrentIndex();
          boolean isCurrentTrack = false;
          if (currentIndex != -1) {
            AudioItem serviceItem = servicePlaylist.getItem(currentIndex);
            AudioItem audioItem = audioService.getCurrentItem();
            if (AudioItem.areSame(serviceItem, audioItem)) {
              isCurrentTrack = true;
            }
          }
          // Otherwise the playing item is looked up in the new playlist, first as an item and then
          // by uri; for example a track now at position 5 yields 5, and a track not found yields
          // -1, which leaves the index unchanged.
          if (!isCurrentTrack) {
            currentIndex = -1;
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = playlist.indexOf(audioItem);
              if (currentIndex == -1) {
                String location = audioItem.uri;
                currentIndex = playlist.indexOfUri(location);
              }
            }
          }
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied in so savePlaybackPosition stores it with the
        // list.
        playlist.playerState = audioService.getState();
      }
      // The start position is zeroed after handing over, so a later play request starts the track
      // from its beginning.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Ignores null or empty text; the shared Toast has its text replaced and is shown again, so
   * quick toggles show only the latest message.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * accentColor -1 means no swatch color: textColor then comes from the toolbar theme's primary
   * text color, and stays as it was if the theme attribute does not resolve. tintColor starts
   * equal to textColor and is replaced by an inactive shade when the theme resolves.
   */
  private void applyToolbarColors(int accentColor) {
    // Pick the text color, from the toolbar theme unless one is given
    int toolbarTheme;
    if (accentColor == -1) {
      toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themedContext =
            ThemeAttrs.createThemedContext(this, toolbarTheme);
        textColor = ThemeAttrs.getPrimaryTextColor(themedContext);
      }
    } else {
      textColor = accentColor;
    }
    tintColor = textColor;

    // Resolved again here because the other branch skipped it; the inactive shade is derived from
    // the textColor just chosen.
    toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themedContext =
          ThemeAttrs.createThemedContext(this, toolbarTheme);
      tintColor =
          ThemeAttrs.getInactiveColor(themedContext, textColor);
    }

    // Active controls and both time labels get textColor; the shuffle and repeat indicators get
    // tintColor, and updateShuffleIcon or updateRepeatIcon tint them again when a mode is on.
    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    textView =
        (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream and, for ringtones only, that the device is a phone;
   * each failure shows a long toast and returns. On success SetRingtoneService receives the item,
   * the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int type) {
    // First make sure external storage is mounted
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            String soundName = getSoundTypeName(type);
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, soundName),
                Toast.LENGTH_LONG)
                .show();
            return;
          }
          // Devices without telephony can still set notification and alarm sounds; only
          // TYPE_RINGTONE is refused.
          boolean isPhone = isPhone();
          if (isPhone == false) {
            // This is not a phone, so the sound can't be set as the ringtone
            if (type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
              return;
            }
          }

          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra(
              "com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", selectedItem);
          setRingtoneIntent.putExtra(
              "com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra(
              "com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String soundName = getSoundTypeName(type);
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, soundName),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * The view is looked up once and cached; if it is missing, the text is dropped.
   */
  private void setTotalTime(String totalTimeText) {
    if (totalTimeView == null) {
      TextView tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) {
        totalTimeView = tv;
      }
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  /**
   * Moves the playlist's current index first, then reads the item through the adapter, so nothing
   * plays before refreshPlaylistView has set an adapter, although the index has already moved.
   * With an item and a connected service, the whole playlist is handed over with start position 0
   * and a play action naming the track is sent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);

      // Start from the beginning of the track
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      // Now, send an intent to begin playing audio
      Intent getallIntent;
      // The action and target class come from the connected service object, so this intent reaches
      // the same service class that is bound.
      getallIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      getallIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", trackIndex);
      startService(getallIntent);

      // Nullify the title view so it gets 
      // fetched again and displayed by syncPlaybackUi.
      titleView = null;
      // When not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
      // UI; when bound, the UI is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(getallIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * Set the current playback time for the current audio item
   */
  private void setCurrentTime(String currentTimeText) {
    if (currentTimeView == null) {
      TextView tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) {
        currentTimeView = tv;
      }
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers pass only the three constants listed.
   */
  private String getSoundTypeName(int type) {
    int stringResource;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResource = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringResource = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringResource = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    String soundTypeName = getString(stringResource);
    return soundTypeName;
  }

  /**
   * Set the title of the current audio item showing in the audio player
   */
  private void setTrackTitle(String trackTitle) {
    // Stored before the view lookup, so saved state and comparisons against no_track still see the
    // text when the controls are not inflated.
    statusText = trackTitle;
    if (titleView == null) {
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) {
        titleView = tv;
      }
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * Asks the playlist manager to expand the track resources again and save the result. A playlist
   * carrying this screen's name, modes and id is registered as the manager's current playlist
   * before the EXPAND intent is sent with the resource-array ids and SAVE_AFTER_EXPANDING; the
   * spin started here stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
   */
  private void expandPlaylist() {
    Intent listIntent = new Intent(
        "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio522344_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio522344/playlist_959765_714959_522344";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name serves as the playlist id, matching the id set when onCreate builds a
    // playlist directly.
    expander.id = getClass().getName();
    Audio522344_PlaylistManager.setCurrentPlaylist(expander.build());
    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio522344_track_files);
    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio522344_track_titles);
    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio522344_track_descriptions);

    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio522344_track_types);

    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.FILENAME",
        "Audio522344_playlist.json");
    listIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(listIntent);
    startRefreshSpin();
  }

  /**
   * Builds the adapter on first use, with this activity as row-click and context listener, and
   * otherwise only swaps in the current playlist. It then scrolls to the row saved by
   * savePlaybackPosition and consumes a pending auto-play when the service is connected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(
              this, this, this, playlist,
              R.layout.audio_list_row_audio522344);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is this activity's private file, separate from the app-wide file used for the
    // shuffle and repeat modes.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play waits until both the playlist and the service exist; otherwise nothing is consumed
    // and onServiceConnected handles it later.
    if (playlist != null && audioService != null) {
      // Plays only when the service is stopped, or is paused on a different playlist; a paused or
      // playing equivalent playlist is left alone. For example, AutoPlayTrack 2 with the service
      // paused on this playlist plays nothing, yet autoPlayTrack still becomes -1.
      if (autoPlayTrack >= 0) {
        boolean shouldPlay = false;
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()) {
          shouldPlay = true;
        } else if (audioService.isPaused()) {
          if (!isSame) {
            shouldPlay = true;
          }
        }
        if (shouldPlay) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoStartPending) {
        boolean shouldPlay = false;
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()) {
          shouldPlay = true;
        } else if (audioService.isPaused()) {
          if (!isSame) {
            shouldPlay = true;
          }
        }
        if (shouldPlay) {
          playTrack(0);
        }
      } else {
        // With neither request pending, the method returns here and autoStartPending is left
        // unchanged.
        return;
      }
      autoStartPending = false;
    }
  }

  /**
   * An app-wide file under a fixed name, so any code opening the same name reads and writes the
   * same shuffle and repeat modes.
   */
  private SharedPreferences getAppPreferences() {
   return getSharedPreferences("com.talrodex.music.insurance.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF's name, and parses it with valueOf, which throws
   * IllegalArgumentException for an unknown name; because valueOf never returns null, the playlist
   * and service fallbacks run only when preferences is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Read the user's saved setting first
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      String repeatModeName = preferences.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    // If we didn't get anything from the preferences, then use the playlist's setting
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        // Last resort: get it from the service
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode for "PLAYLIST_MODE": saved preference with SEQUENTIAL as default,
   * then the playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Read the user's saved setting first
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      String shuffleModeName = preferences.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    // If we didn't get anything from the preferences, then use the playlist's setting
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        // Last resort: get it from the service
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's player state and current index; nothing is written when the layout manager does not
   * exist.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service's playlist isSameAs this one, whatever the playback state, stopped
   * included; false while the service is not connected or no playlist is loaded.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    boolean playing = playlist.isSameAs(servicePlaylist);
    return playing;
  }

  /**
   * From API 23 on, changing system sounds needs the separately granted write-settings permission;
   * on earlier versions this returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks devices without a
   * telephony radio, for which ringtone options are hidden or refused.
   */
  private boolean isPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position is
   * played at once.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the item id carries the row position, which onContextItemSelected decodes; cases 11
   * to 19 there handle the cache entries added at the end.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null) {
      return;
    }
    // An invalid position adds nothing, and a null item still gets the sound and share entries,
    // under a generic header.
    if (playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on phones, matching the check in setAsRingtone.
      if (ringtoneEnabled) {
        boolean isPhone = isPhone();
        if (isPhone == true) {
          menu.add(1, position, 0,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Downloads for offline listening, by the track's cache state
      if (selectedItem != null && selectedItem.isCacheable()) {
        // Without a bound cache service an empty CacheItem is passed; the final flag is true only
        // when the service is not stopped and this row is the current track of an equivalent
        // playlist.
        AudioCacheService.addCacheMenuItems(menu, position, cacheService != null ? cacheService.getCacheItem(selectedItem.uri) : CacheItem.empty(),
                audioService != null && !audioService.isStopped() && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio522344_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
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
   * Request code 50 comes back from the write-settings screen: once the permission is granted, the
   * pending sound goes through setRingtoneWithPermission, which may still ask for storage
   * permission; otherwise the pending fields are cleared. super is always called.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1
              && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts its current index (0 without a playlist);
   * pause and stop forward actions; previous and next either drive the service or, when it holds
   * another playlist, only move the local selection; shuffle toggles and repeat cycles.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.play:
        // Play does nothing until the service is connected.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          // Send an intent to play audio
          Intent getallIntent;
          getallIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());

          // Specify the playlist track to start playing
          int trackIndex = 0;
          // getCurrentIndex may be -1 when no track is selected, and that value is passed on
          // unchanged.
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          getallIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", trackIndex);

          // Player type 0 is sent here and by onStart regardless of the playerType field.
          getallIntent.putExtra(
              "com.talrodex.music.insurance.extra.PLAYER_TYPE",
              0);

          // Start audio stream playing
          startService(getallIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          // Send an intent to pause audio
          Intent pauseIntent =
              new Intent(
                  audioService.getPauseAction(),
                  null, this, audioService.getClass());

          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Send an intent to stop audio
          Intent pauseIntent =
              new Intent(
                  audioService.getStopAction(),
                  null, this, audioService.getClass());

          // Stop audio stream playing
          startService(pauseIntent);
        }
        break;
      // When the service holds this playlist it changes track itself and broadcasts the change;
      // otherwise only the local selection moves and the list is redrawn, with no playback
      // started.
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          // Send an intent to go to the previous track
          Intent getallIntent;
          getallIntent = new Intent(
              audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(getallIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          // Send an intent to go to the next track
          Intent getallIntent;
          getallIntent = new Intent(
              audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(getallIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and switches
        // to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saving the mode and
        // showing a toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(
                Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  /**
   * groupId selects the action and itemId is the row index set in onCreateItemContextMenu; an item
   * id of -1 belongs to another menu and goes to super. Cases that break, rather than return,
   * reach the shared ending.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int groupId = item.getGroupId();
    final int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (groupId) {
      // Stores the item and opens the progress dialog (id 3); onPrepareDialog for id 3 then starts
      // the lookup that ends in showTrackInfo.
      case 6:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
        return true;
      // The write-settings permission is checked first; without it, the system settings screen is
      // opened and the request resumes in onActivityResult.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsAndSet(1, trackIndex);
          }
        }
        return true;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsAndSet(2, trackIndex);
          }
        }
        return true;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsAndSet(3, trackIndex);
          }
        }
        return true;
      // Shares the text built by formatNowPlayingText for the chosen row through an ACTION_SEND
      // chooser; a missing playlist or item shows an error toast instead.
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String text = formatNowPlayingText(selectedItem);
              // An empty text is replaced with the "listening to" message filled with the brand
              // title.
              if (text.length() == 0) {
                String brandName = ThemeHelper.getTitle(this, brandIndex);
                text = getString(R.string.listening_to, brandName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Downloads a cacheable, non-live track and plays it when the download ends: the play
      // request is wrapped in a PendingIntent carrying the track index, playlist id, manager
      // prefix, title and a second PendingIntent that reloads the playlist JSON.
      case 11:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // Fresh request codes from IdGenerator keep these PendingIntents from matching and
            // replacing ones created earlier for other tracks.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String trackTitle = selectedItem.title;
            Intent playIntent = new Intent(
                "com.talrodex.music.insurance.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra(
                "com.talrodex.music.insurance.extra.TRACK_INDEX",
                trackIndex);
            playIntent.putExtra(
                "com.talrodex.music.insurance.extra.PLAYER_TYPE",
                0);
            if (currentPlaylist != null) {
              playIntent.putExtra(
                  "com.talrodex.music.insurance.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
                Audio522344_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra(
                  "com.talrodex.music.insurance.extra.TITLE",
                  trackTitle);
            }
            Intent loadIntent = Audio522344_PlaylistManager.createLoadIntent(this, "Audio522344_playlist.json");
            int loadRequestCode = IdGenerator.next();
            PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
            playIntent.putExtra(
                "com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT",
                pendingLoadIntent);
            // Without a PendingIntent a toast reports that the service could not be started.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              // A bound cache service receives the download request directly; otherwise the same
              // request is sent to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true and
              // the play PendingIntent.
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent(
                    "com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.talrodex.music.insurance.extra.FROM_URI",
                    selectedItem.uri);
                downloadIntent.putExtra(
                    "com.talrodex.music.insurance.extra.AUTOPLAY",
                    true);
                downloadIntent.putExtra(
                    "com.talrodex.music.insurance.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(downloadIntent);
              }
              break;
            }
            Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG)
                .show();
            return true;
          }
        }
        return true;
      // Download only, with no play request, sent directly when the cache service is bound or as a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(selectedItem.uri);
            } else {
              Intent downloadIntent =
                  new Intent(
                      "com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra(
                  "com.talrodex.music.insurance.extra.FROM_URI",
                  selectedItem.uri);
              downloadIntent.putExtra(
                  "com.talrodex.music.insurance.extra.AUTOPLAY",
                  false);
              startService(downloadIntent);
            }
            return true;
          }
        }
        return true;
      // Cancelling needs a bound cache service; without one the selection is still consumed.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
            return true;
          }
        }
        return true;
      // Both groups play the row, then fall through to the shared ending.
      case 14:
      case 15:
        playTrack(trackIndex);
        break;
      // Pause and stop act only when the row is the service's current track of an equivalent
      // playlist, and both reset the start position and auto-resume first.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent pauseIntent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        return true;
      // Restart from zero: the current track is sought to 0 and its saved progress cleared, while
      // any other row only has its saved cache progress cleared; the list is redrawn when
      // something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          boolean isSame = playlist.isSameAs(audioService.getPlaylist());
          if (isSame && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String trackUri = playlist.getUri(trackIndex);
              cacheService.setProgress(trackUri, 0);
            }
            handled = true;
          } else if (cacheService != null) {
            String trackUri = playlist.getUri(trackIndex);
            cacheService.setProgress(trackUri, 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      // Deletes the cached file, directly when bound or through a DELETE intent to
      // AudioCacheService otherwise.
      case 19:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(selectedItem.uri);
            } else {
              Intent deleteIntent =
                  new Intent(
                      "com.talrodex.music.insurance.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra(
                  "com.talrodex.music.insurance.extra.FROM_URI",
                  selectedItem.uri);
              startService(deleteIntent);
            }
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    // Reached only through a break, from case 11 after a download request and from cases 14 and
    // 15.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Wires the music controls and list, restores saved track-info and refresh state, reads
   * auto-play from a fresh launch intent and then chooses how the playlist arrives: waiting for a
   * busy manager, a manager load for expandable playlists, or direct construction from resource
   * arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager =
        LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio522344_activity_title);

    /*
     * Music controls
     */
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // 0xffffffff equals View.NO_ID, so the inflated controls keep the id given in their own
      // layout.
      stub.setInflatedId(0xffffffff);
      View controlsView = stub.inflate();
      if (controlsView == null) {
        stub.setVisibility(View.GONE); // Gone altogether if not inflated
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often; the other buttons only get this activity as click listener.
    if (playButton == null) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.play);
      if (imageButton != null) {
        playButton = imageButton;
      }
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.pause);
      if (imageButton != null) {
        pauseButton = imageButton;
      }
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    /*
     * Recycler
     */
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is used without null checks in several methods, so the layout must contain
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    /*
     * Brand
     */
    if (brandIndex == -1) {
      // Only the -1 sentinel triggers the default, so a brandIndex set earlier is kept.
      brandIndex = ThemeHelper.getDefaultResource(this);
    }

    /*
     * Saved state (orientation change, etc.)
     */
    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote; a restored pendingItem marks a lookup that was in
    // progress, which later forces a reload with no age limit.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one used in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The title is shown again at once so the player line does not flash the placeholder after
      // rotation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spin requested before recreation is carried over and started once onCreateOptionsMenu
      // creates the refresh item.
      refreshSpinning =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation after a rotation does not
    // replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoStartPending = false;

    /*
     * Load playlist
     */
    if (Audio522344_PlaylistManager.isLoadingOrExpanding(this)) {
      // We're already loading
      if (savedInstanceState == null) {
        // The manager is already loading or expanding, so no new request is sent; only a fresh
        // start recomputes expandability, and the result broadcast delivers the playlist.
        playlistExpandable =
            Playlist.isExpandable(this,
                R.array.Audio522344_track_types,
                R.array.Audio522344_track_files);
        needRefresh = playlistExpandable;
      }
      // If expanding, set status to refreshing
      if (Audio522344_PlaylistManager.isExpanding(this)) {
        // Shows the spin only for expansion; a plain load runs without it.
        startRefreshSpin();
      }
    } else {
      // Expandable playlists go through the manager and arrive later by broadcast.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio522344_track_types, R.array.Audio522344_track_files);
      if (playlistExpandable) {
        // Load the playlist from Json file
        needRefresh = true;
        // Without track-info work, a saved playlist younger than 24 hours (86,400,000 ms) is used;
        // with it, 0 is passed.
        if (!showingTrackInfo && !gettingTrackInfo) {
          // Reload only if the saved playlist is older than a day
          long maxAgeMillisecs = 24L /*hours*/
              * 60L /*minutes*/
              * 60L /*seconds*/
              * 1000L; /*milliseconds*/
          loadPlaylist(maxAgeMillisecs);
        } else {
          // Track info is involved -- load regardless of age
          loadPlaylist(0);
        }
      } else {
        // Build the playlist from the resource arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio522344/playlist_959765_714959_522344";
        Playlist.PlaylistExpander tracks = expander
            .loadFromResources(
                this,
                R.array.Audio522344_track_files,
                R.array.Audio522344_track_titles,
                R.array.Audio522344_track_descriptions,
                R.array.Audio522344_track_types);
        tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        // Built synchronously, so refreshPlaylistView can show it at once; the service receives it
        // only in onServiceConnected, in applyPlaylist or when a track is played.
        playlist = tracks.build();
        refreshPlaylistView();
      }
    }

    //Volume hard buttons control media rather than Ringer volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Embed an ad for monetization
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch color.
    applyToolbarColors(-1);
  }

  /**
   * Managed dialogs: id 3 is the indeterminate "getting track info" progress dialog and id 2 the
   * track-info sheet built from audio_track_info; both are created once and refilled each time in
   * onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case 3:
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                  // Stop getting track info
                  if (pendingTask != null) {
                    // Cancelling the progress dialog stops a running lookup and removes the
                    // dialog, so the next request builds a fresh one; with no task running,
                    // nothing is changed.
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                  }
                }
              });
          dialog = progressDialog;
          break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog = builder
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int whichButton) {
                // OK and cancel both clear the flag, so onSaveInstanceState stops saving the
                // dialog's scroll position.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        dialog = alertDialog;
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }

    return dialog;
  }

  /**
   * The share item, when enabled, is forced onto the toolbar with a share icon; the refresh item
   * is kept only when needRefresh is set, and its reference is stored so startRefreshSpin can swap
   * in a progress view.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A spin requested before the menu existed is started now that the refresh item is available.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpin();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Embed an ad for monetization
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup and drops the service reference; unbinding has already happened in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * handled false passes the item to super; refresh saves the list position first so the expanded
   * list reopens at the same row.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String nowPlaying = "";
        // A prepared service supplies the title; the no_track placeholder is treated as no title,
        // and a shareable current item appends its uri.
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else {
          // Without a prepared service, the playlist's selected item is formatted instead, and
          // nothing is added when no index is selected.
          if (playlist != null) {
            int currentTrack = playlist.getCurrentIndex();
            if (currentTrack != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              nowPlaying = formatNowPlayingText(currentItem);
            }
          }
        }

        // With no text at all, the message falls back to "listening to" filled with the brand
        // title.
        if (nowPlaying.length() == 0) {
          String brandName = ThemeHelper.getTitle(this, brandIndex);
          nowPlaying = getString(R.string.listening_to, brandName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      // Stops playback through the service when it is connected; the item counts as handled either
      // way.
      case R.id.stop:
        if (audioService != null) {
          // Send an intent to stop audio
          Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position is saved each time the activity leaves the foreground, so
    // refreshPlaylistView can scroll back to it.
    savePlaybackPosition();

    retainingInstance = false;
  }

  /**
   * For id 2, each section's heading, divider line and text are shown only when the stored value
   * is non-empty, and otherwise set GONE. For id 3, the lookup matching the pending item is
   * started, or the progress dialog is dismissed when there is none.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId) {
      default:
        break;
      case 2:
        // Nothing is filled when the flag is off or the view was not inflated, so a stale sheet
        // keeps its previous text.
        if (showingTrackInfo && trackInfoView != null) {

          // Title
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A missing title shows the track_has_no_title string instead of hiding the section.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Artist
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Album
          headingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Year
          headingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Shoutcast status
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Description
          headingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog's views are laid out; scrolling
                // earlier would be clamped to an empty content height.
                scrollView.post(
                    new Runnable() {
                      public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        final AudioItem requestedItem = pendingItem;
        if (requestedItem != null) {
          // Live streams get a remote lookup only when their uri passes isNewBadHtml; otherwise,
          // or when the uri is null, the sheet opens at once with empty info.
          if (requestedItem.type.isLiveStream()) {
            String html = requestedItem.uri;
            if (isNewBadHtml(html)) {
              pendingItem = requestedItem;
              Audio522344$16 infoListener =
                  new Audio522344$16(this, requestedItem);
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
              pendingTask = remoteInfoTask;
              String[] params = new String[]{
                  requestedItem.uri
              };
              remoteInfoTask.execute(params);
              return;
            }
            TrackInfo trackInfo = TrackInfo.empty();
            showTrackInfo(requestedItem, trackInfo);
            return;
          }

          // Read the metadata, from the asset itself or from its URL
          pendingItem = requestedItem;
          Audio522344$17 listener =
              new Audio522344$17(this, requestedItem);
          // A packaged asset is read through an AssetFileDescriptor by MetadataTask; other items
          // are passed by uri to LocalTrackLoader.
          if (requestedItem.isAsset()) {
            // Get local metadata
            MetadataTask task = new MetadataTask(listener);
            pendingTask = task;
            try {
              String filePath = requestedItem.uri;
              String playlistPath = playlist != null ? playlist.folder : null;
              // The playlist folder prefixes the asset path; for example folder "tracks" and uri
              // "a.mp3" open "tracks/a.mp3", and a null or empty folder leaves the uri unchanged.
              if (playlistPath != null && !"".equals(playlistPath)) {
                filePath = playlistPath + "/" + filePath;
              }
              AssetFileDescriptor fileDescriptor =
                  getAssets().openFd(filePath);
              task.execute(new AssetFileDescriptor[]{fileDescriptor});
              return;
            } catch (IOException ex) {
              ex.printStackTrace();

              // A missing or unreadable asset clears the pending lookup before the follow-up
              // runnable is posted.
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio522344$18(this, requestedItem));
              }
              return;
            }
          }
          // The file is at a remote URL
          LocalTrackLoader remoteTrackTask = new LocalTrackLoader(listener);
          // The running task is stored so that cancelling the progress dialog or destroying the
          // activity can cancel it.
          pendingTask = remoteTrackTask;
          String[] params = new String[]{
              requestedItem.uri
          };
          remoteTrackTask.execute(params);
          return;
        }
        // With no pending item, the progress dialog is removed on the next handler turn rather
        // than inside this callback.
        if (handler != null) {
          handler.post(
              new Runnable() {
                public final void run() {
                  removeDialog(3);
                }
              });
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the saved modes each time the menu is about to be shown;
   * any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = R.id.shuffle_mode_on;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound type stored by setRingtoneWithPermission; only a first result of
   * PERMISSION_GRANTED sets the sound, and an empty result array, as when the request is
   * interrupted, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending fields are cleared after every answer, granted or not, including codes passed to
    // super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // An expandable playlist is expanded or reloaded again
    // when the activity returns from being stopped
    if (playlistExpandable) {
      // After a stop, an expandable playlist is refreshed: EXPANDED expands again, SAVED reloads
      // from JSON with the 24-hour limit, and any other status does nothing.
      AdLoader.onActivityRestart();
      PlaylistStatus status = Audio522344_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the playlist from Json file, but only if it is
        // older than some maximum age
        long maxAgeMillisecs = 24L /*hours*/
            * 60L /*minutes*/
            * 60L /*seconds*/
            * 1000L; /*milliseconds*/
        loadPlaylist(maxAgeMillisecs);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info fields, the pending lookup item and the refresh state for onCreate; the
   * scroll offset is written only while the sheet is showing, so otherwise onCreate falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    // The pending spin request is saved under "StartProgressWhenActionReady" and read back into
    // refreshSpinning.
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds both services when needed and registers each receiver once, since onStop unregisters
   * them and nulls the fields; it ends by syncing the controls, which show the no-track state
   * until the service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Refreshed on every start, so a player type changed elsewhere is read again here.
    playerType = PodcastPreferences.getPlayerType(this);

    // The START action binds with BIND_AUTO_CREATE, so the service is created if it is not already
    // running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // Connect to the service
      Intent serviceIntent = new Intent(
          "com.talrodex.music.insurance.audio.action.START",
          null, this, AudioService.class);
      serviceIntent.putExtra(
          "com.talrodex.music.insurance.extra.PLAYER_TYPE",
          0);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is rebound after each stop, and its connection callback starts a fresh
    // sync pass.
    if (!cacheBound) {
      bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Registered with the local broadcast manager, so only broadcasts sent within this app through
    // LocalBroadcastManager arrive here.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.broadcast.STATE_CHANGED");
      filter.addAction("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.talrodex.music.insurance.broadcast.POSITION_CHANGED");
      filter.addAction("com.talrodex.music.insurance.broadcast.TRACK_CHANGED");
      filter.addAction("com.talrodex.music.insurance.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Status changes and cache loads from the cache service both trigger a sync pass through
    // AudioCacheServiceReceiver.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The seek bar and title are synced now; onServiceConnected syncs them again once the service
    // is bound.
    syncPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync pass, unbinds both services, unregisters the receivers and stops the refresh spin;
   * audioService itself is not cleared here.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Save the playlist
    if (playlistExpandable) {
      boolean noOp = Audio522344_PlaylistManager.isSavingOrExpanding(this);
      if (!noOp) {
        savePlaylist();
      }
    }

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // Disconnect from the service
    if (serviceBound) {
      // Both flags are reset so the next onStart binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Drop the cached views
    titleView = null;
    // The cached title view and seek bar are dropped so setTrackTitle and syncPlaybackUi look them
    // up again after restart.
    seekBar = null;

    // Stop the refresh animation
    stopRefreshSpin();
  }

  /**
   * imageColor -1 leaves the controls' background unchanged; the text color, -1 included, goes to
   * applyToolbarColors, where -1 selects the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int imageColor, int textColor) {
    if (imageColor != -1) {
      toolbarColor = imageColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * With the refresh item present, its action view becomes the progress layout; otherwise the
   * request is remembered in refreshSpinning for onCreateOptionsMenu.
   */
  private void startRefreshSpin() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Clears the action view when the item exists and always drops any remembered request.
   */
  private void stopRefreshSpin() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
    }
    refreshSpinning = false;
  }

  /**
   * Brings the controls in line with the service. With no service or another playlist, it shows a
   * reset, disabled state; otherwise it enables the bar, fills duration, position and title when
   * the player is prepared, restarts the progress loop while playing and sets the play/pause
   * buttons.
   */
  private void syncPlaybackUi() {
    // Synchronize UI with the playback state
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // Everything depends on the seek bar; when the controls are not inflated, nothing is updated.
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        // Update the entire list to get rid of the current item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // An unprepared player keeps the bar at 0 with no max set, so dragging has nothing valid to
      // seek to.
      seekBar.setEnabled(true);
      // Only set the SeekBar max and progress
      // if the player has them available.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The service title replaces the current one only when no view is cached, no status is set
        // or the placeholder is showing, so text already set by broadcasts is kept.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          String title = audioService.getNowPlayingText();
          setTrackTitle(title);
        }
        String currentTimeText = "0:00";
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          currentTimeText = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
        }
        setCurrentTime(currentTimeText);
        String totalTimeText = "0:00";
        int total = audioService.getDuration();
        // A duration of -1 means the service does not know it, so the total reads "0:00".
        if (total != -1) {
          totalTimeText = TimeFormatter.format(total);
        }
        setTotalTime(totalTimeText);

        // Starts the once-a-second progress loop; it ends on its own when playback stops.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A new listener is installed on every sync; a user drag seeks the service only while it
      // holds this playlist, but the elapsed time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                String currentTimeText = TimeFormatter.format(progress);
                setCurrentTime(currentTimeText);
              }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Registers the current playlist with the manager and then asks it to write
   * "Audio522344_playlist.json"; PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
   */
  private void savePlaylist() {
    // Save the playlist's data to a Json file
    Intent saveIntent = new Intent(
        "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.SAVE",
        null, this,
        Audio522344_PlaylistManager.class);
    saveIntent.putExtra(
        "com.talrodex.music.insurance.PlaylistManager.extra.FILENAME",
        "Audio522344_playlist.json");
    Audio522344_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Stops the blinker and leaves the time visible, so it does not stay hidden mid-blink; it does
   * nothing before the time view has been cached.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs one reconciliation pass off the main thread over the activity's playlist, reading the
   * activity's fields directly, and returns whether any cache entry changed; onPostExecute then
   * redraws the list. With a connected service the pass also mirrors playback state into the
   * entries; without one it only checks files.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio522344 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Update the cache state for each item in the playlist
      boolean updatedAny = false;
      // Without a playlist or a bound cache service the pass changes nothing and returns false.
      if (activity.playlist != null && activity.cacheService != null) {
        // Both network flags are read once per pass, so a change in connectivity during the loop
        // is seen only by the next pass.
        boolean cacheAllowed = NetworkState.isCacheAllowed();
        boolean downloadAllowed = NetworkState.isAvailable();

        // Find out which item is currently playing
        if (activity.audioService != null) {
          // When the service plays another playlist, an empty item stands in for the playing item,
          // so no row counts as active.
          boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playingItem = isSamePlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              boolean active = playlistItem.isSameAs(playingItem);

              if (activity.cacheService.containsEntry(uri)) {
                CacheItem cacheItem =
                    activity.cacheService.getCacheItem(uri);

                // A pin survives only while caching is allowed and the cached file exists;
                // otherwise the row is unpinned.
                if (cacheItem.pinned) {
                  // Unpin this item if its file doesn't exist on-device
                  boolean pinnedState = false;
                  // A file counts only if caching is allowed, the entry names a non-empty file and
                  // that file exists at the cache path.
                  if (cacheAllowed) {
                    if (activity.cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0) {
                      String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                      File localFile = new File(cachePath);
                      if (localFile.exists()) {
                        pinnedState = true;
                      }
                    }
                  }
                  if (!pinnedState) {
                    activity.cacheService.setPinned(uri, false);
                    updatedAny = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean downloadedState = false;
                  if (cacheAllowed) {
                    if (activity.cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0) {
                      String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                      File localFile = new File(cachePath);
                      if (localFile.exists()) {
                        downloadedState = true;
                      }
                    }
                  }

                  if (downloadedState) {
                    activity.cacheService.setPinned(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updatedAny = true;
                }

                // The state is taken from the entry fetched above, so it reflects the values from
                // before the setPinned or setStatus calls of this iteration.
                CacheItem.CacheState cacheItemState = cacheItem.state;

                // Start queued downloads once downloading is allowed
                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                  // Queued rows start downloading only when downloads are allowed, and only for
                  // cacheable items that are not live streams.
                  if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(playlistItem.uri);
                  }
                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                    cacheItemState == CacheItem.CacheState.STREAMING)) {
                  // If a non-active file is playing or streaming, stop it
                  if (!isSamePlaylist || !active) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updatedAny = true;
                  }
                }
              }
              // Only the active row of the service's playlist mirrors playback: playing becomes
              // STREAMING or PLAYING depending on isStreaming, paused becomes PAUSED, and any
              // other state leaves the entry unchanged.
              if (isSamePlaylist) {
                if (active) {
                  // The same playlist is being played by the service
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                      updatedAny = true;
                    } else {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                      updatedAny = true;
                    }
                  } else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                    updatedAny = true;
                  }
                }
              }
            }
          }
        } else {
          // No service: only check the cached files
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              if (activity.cacheService.containsEntry(uri)) {
                CacheItem cacheItem =
                    activity.cacheService.getCacheItem(uri);

                // Rows whose pin still holds, and rows neither pinned nor DOWNLOADED, continue
                // without marking a change; every other row with an entry sets updatedAny.
                if (cacheItem.pinned) {
                  // Unpin this item if its file doesn't exist on-device
                  boolean exists = false;
                  if (cacheAllowed) {
                    if (activity.cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0) {
                      String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                      File localFile = new File(cachePath);
                      if (localFile.exists()) {
                        exists = true;
                      }
                    }
                  }
                  if (!exists) {
                    activity.cacheService.setPinned(uri, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean downloaded = false;
                  if (cacheAllowed) {
                    if (activity.cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0) {
                      String cachePath = activity.cacheService.getCachePath(cacheItem.fileName);
                      File localFile = new File(cachePath);
                      if (localFile.exists()) {
                        downloaded = true;
                      }
                    }
                  }

                  if (downloaded) {
                    activity.cacheService.setPinned(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                updatedAny = true;
              }
            }
          }
        }
      }

      // The boxed result reaches onPostExecute as its Object argument.
      return new Boolean(updatedAny);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * A cancelled pass skips the redraw; AsyncTask calls onCancelled instead, and the newer pass
     * that replaced it redraws when it finishes.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      if (!isCancelled() && updated) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  /**
   * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
   * service holds an equivalent playlist, which is also false while the service is not connected.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      String serviceState;
      if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as an enum name; valueOf throws IllegalArgumentException for a name
        // PlaybackState does not define, and a missing extra gives null, which valueOf rejects
        // with an exception.
        serviceState = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
        intent.getIntExtra(
            "com.talrodex.music.insurance.extra.PLAYER_TYPE",
            0);
        // Preparing shows the new title with the pause button and a zeroed time; Stopped zeroes
        // the bar and time and shows play; Playing runs a full sync; Paused shows play and starts
        // the blinking time.
        switch (AudioService.PlaybackState.valueOf(serviceState)) {
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped player clears the title unless the no-track placeholder is showing.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // The full sync sets the bar's max and restarts the once-a-second progress loop for the
          // new track.
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Redraw the list so the current track marker follows the state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The list is redrawn after every state change so the row marker for the current track
        // follows it.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String currentTimeText = TimeFormatter.format(seekPosition);
          setCurrentTime(currentTimeText);
        }
      } else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder; non-empty text is blanked while the service is stopped
        // unless the placeholder is showing.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          // The stream had no metadata -- use a suitable message for that case
          nowPlayingText = getString(R.string.no_track);
        } else {
          // While stopped, clear the title unless it already shows "no track"
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals(action)
          && "com.talrodex.music.insurance.broadcast.ERROR".equals(action)) {
        // An error message replaces the title, and a missing message leaves the title as it was.
        String error = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /** A loaded cache or a changed entry syncs the list again. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      startCacheSync();
    }
  }

  /** (Re)starts the pass that brings the list's cache entries in line with the files and the player. */
  private void startCacheSync() {
    // cancel(true) interrupts the running pass, which checks isCancelled between rows, and because
    // it is cancelled its onPostExecute does not run.
    if (metadataTask != null) {
      metadataTask.cancel(true);
    }
    metadataTask = new CacheSyncTask();
    // The activity reference is set before execute, since doInBackground dereferences it at once.
    metadataTask.activity = this;
    metadataTask.execute();
  }

  /**
   * Handles playlist manager results: a loaded or expanded playlist becomes this activity's
   * playlist with the saved modes applied, is reconciled with the service and shown; a failed load
   * starts an expansion, and an expansion error stops the refresh spin.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isSamePlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist thatPlaylist;
      if ("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        isSamePlaylist = false;
        // Evaluated before the playlist field is replaced below, so it compares the service
        // against the previous playlist, and a service with no playlist counts as the same.
        if (audioService != null) {
          isSamePlaylist =
              audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist);
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        thatPlaylist =
            Audio522344_PlaylistManager.getCurrentPlaylist();
        // A missing manager playlist leaves everything unchanged.
        if (thatPlaylist != null) {
          playlist = thatPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written back with the modes just applied.
          savePlaylist();

          // isSamePlaylist is true only when audioService was non-null, so the service is handed
          // the new playlist, with start position 0, even when applyPlaylist returned early.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Update the UI with the playlist
          syncPlaybackUi();

          // Blink the elapsed time if audio is paused
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              AudioService.PlaybackState state =
                  audioService.getState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
        return;
      }
      if ("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable JSON playlist, so the resource arrays are expanded instead, and the result
        // arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      // Same handling as a load, but without saving, since expandPlaylist asked for
      // SAVE_AFTER_EXPANDING, and without the blinker restart; the refresh spin stops whether or
      // not a playlist was received.
      if ("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isSamePlaylist = false;
        if (audioService != null) {
          isSamePlaylist =
              audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist);
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        thatPlaylist =
            Audio522344_PlaylistManager.getCurrentPlaylist();
        if (thatPlaylist != null) {
          playlist = thatPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpin();
        return;
      }
      if ("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
        return;
      }
      if ("com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra(
                "com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status arrives as an enum name, and valueOf throws IllegalArgumentException for
          // one PlaylistStatus does not define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only an expansion error stops the spin; load and save errors leave the UI
              // unchanged.
              stopRefreshSpin();
              break;
            default:
              // Unrecognized playlist manager error
              break;
          }
        }
      }
    }
  }
}
