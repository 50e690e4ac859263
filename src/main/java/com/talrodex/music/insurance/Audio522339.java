/*
 * Shows one audio playlist as a scrolling list with a control bar, plays it through a bound
 * AudioService and keeps offline copies through a bound AudioCacheService. The list comes straight
 * from resource arrays or, when expandable, from the Audio522339_PlaylistManager service, which
 * hands it over through a static shared playlist and announces it with local broadcasts; the
 * activity then adopts it, lines it up with whatever list the audio service holds, and redraws the
 * rows. Services are bound and four broadcast receivers registered in onStart, and all are
 * released in onStop, so service updates reach the screen only while the activity is started.
 * Shuffle and repeat modes persist in a named SharedPreferences file, while scroll position and
 * player state go to the activity's own preferences. Row context menus send per-track actions
 * (track info dialogs, sound settings after permission prompts, sharing, cache downloads and
 * playback commands) through onContextItemSelected, keyed by menu group id.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity listens to its own control buttons through onClick, and the PlaylistAdapter calls
 * back into it for row taps (onItemClick) and for building each row's context menu
 * (onCreateItemContextMenu); it also extends the base activity, which supplies the toolbar, ads
 * and analytics hooks overridden below.
 */
public class Audio522339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    private static boolean defaultEnabled = true;

    // parent classes that can be navigated to from here
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color received in onToolbarSwatchReady and painted onto the music control bar so
     * the bar matches the toolbar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether the title may be replaced, and it is
     * saved across rotation.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; because it stays null
     * until the first connection, nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Pairs the bindService call in onStart with the unbindService call in onStop so the cache
     * connection is bound at most once.
     */
    private boolean cacheServiceBound;
    /**
     * Used by CacheSyncTask and by the cache actions of the context menu; when it is null those
     * actions start AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Local broadcast manager used to register and unregister all four receivers, so they only
     * hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache reconciliation pass; startCacheSync cancels it before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view, saved across rotation and reapplied
     * after the description is shown; set back to 0 whenever new info arrives.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track-info dialog sections. onPrepareDialog hides a whole section (heading,
     * divider and text) when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is parcelled into the saved state so that after a
     * rotation onCreate sees a lookup in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Current info lookup task; cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared when the result arrives.
     */
    AsyncCallback trackInfoTask;
    /**
     * Volatile so a value written by a worker thread is seen on the main thread;
     * differsFromLastHtml compares a track's uri against it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist resources can be expanded by the manager service. It decides whether
     * onCreate loads or builds the list, whether onStop saves it, and whether onRestart reloads
     * it.
     */
    private boolean canExpand;

    /**
     * When set, track 0 starts as soon as both the list and the service are available (in
     * onServiceConnected or refreshList), and the flag is then cleared.
     */
    private boolean startPlaybackPending;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; null until onCreateOptionsMenu finds it, and kept null when the list
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu applies it. It is saved across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; the OK button and cancel clear it, and it is saved
     * so onCreate can tell a dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It may be swapped for the service's own copy in
     * onServiceConnected, or for the manager's shared playlist when a load or expansion broadcast
     * arrives.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheLoader loadAudioCacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share fallbacks use
     * it to fetch the app title.
     */
    int artResource = -1;

    /**
     * Sound request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
     * the row index. -1 in either means nothing is pending, and both are reset together after
     * every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Message for Toasts
    private Toast toast = null;

    /**
     * Starting values are replaced by applyThemeColors during onCreate. themeColor tints active
     * controls, and accentColor tints shuffle and repeat when they are off.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceStarting stops onStart from issuing a second bind while the first is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches that decide which context menu entries and the share action are offered; all start
     * enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // whether the next blink shows the current time
    private boolean blinkShowing = false;

    /**
     * Created as the activity is built, so posted runnables run on the main thread; track-info
     * results use it to get back onto that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation recorded at creation.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * onServiceConnected or refreshList, whichever gets both the list and the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the shown list with the service's list
     * and starts any pending autoplay; on disconnect it only lowers the bound flag.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service hands back a ServiceBinder holding a reference to itself; the later null
            // checks cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The playback UI is refreshed before the list is reconciled, so the seek bar, times
            // and buttons match the service's state immediately.
            refreshPlaybackUi();
            // A service already paused on this list makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with tracks is adopted only when it matches ours, so both share
                // one object and one current index; a non-empty but different service list is left
                // alone, and only an empty or missing one is replaced with ours.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // the service already has a matching list - use the service's copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Starting position 0 and auto-resume off mean the service will not resume
                        // from a saved offset.
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An autoplay index from the intent takes precedence over the start-at-first-track
                // request, and both are cleared after one playTrack so neither fires twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Mode icons are redrawn after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // After connecting, the cache file is switched to "audio_cache.dat", the list-specific
            // file is requested, and a sync pass starts at once; the cache's LOADED broadcast
            // later triggers another pass through AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Audio522339_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped along with the connection.
            loadAudioCacheTask = null;
        }
    };

    // toggles the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time label: blinkShowing says what the next run shows, so
        // alternate runs hide and show it. Nothing changes until currentTimeView has been looked
        // up, and stopBlinking leaves the label visible.
        @Override
        public void run() {
            if (Audio522339.this.currentTimeView != null) {
                if (Audio522339.this.blinkShowing) {
                    Audio522339.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio522339.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio522339.this.blinkShowing = !Audio522339.this.blinkShowing;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // While the service is playing, the runnable reposts itself on the seek bar every 1000 ms;
        // once playback stops the chain ends, and refreshPlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then reads
                    // 0:00 and the seek bar, which clamps progress to its range, shows the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio522339.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The preference comes first. Because getString defaults to the SEQUENTIAL name, the list and
     * service fallbacks are reached only when no preferences object is returned. The stored name
     * must be an exact ShuffleMode constant, since valueOf throws on any other string.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The new mode goes to the local list and to the service's list. When switching to SHUFFLE,
     * the service list is reshuffled only if sharesShuffleOrder says it does not already follow
     * the local order, which keeps both lists in the same order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !servicePlaylist.sharesShuffleOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // commit writes the preference synchronously, so getShuffleMode returns the new mode at
        // once.
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and shows no toast; the shuffle button passes a
        // confirmation text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable in the "off" color. SHUFFLE keeps whatever
     * drawable is set and only switches to the theme color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // color for "off"
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); // color for "on"
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getShuffleMode: the stored name, defaulting to OFF, is used whenever preferences
     * exist, and valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));

        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service is told through its setter while the local list's field is set directly, so both
     * agree before the icon and preference change.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        // persist the repeat state between app instances
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the theme color; OFF and ALL_TRACKS use the
     * plain repeat drawable, in the off and theme colors respectively.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // off color
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); // one-repeat color
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); // all-repeat color
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // off color
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from getShuffleMode and getRepeatMode, which read the stored
     * preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Replaces the refresh item's icon with the progress layout. If the menu does not exist yet,
     * the request is remembered in progressWhenReady and onCreateOptionsMenu calls back here once
     * the item is found.
     */
    private void updateRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // menu not created yet - show progress when it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Removes the spinner and drops any remembered request, so a later menu rebuild does not bring
     * it back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The pause button shows only when the service is playing and the service's list is this one;
     * e.g. with the service playing another list, the play button stays visible even though
     * playing is true. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text on screen instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; onStop clears some of the cached references so the
     * next call finds them again.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later placeholder checks
     * still see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Used when the service reports Stopped: the seek bar and the current-time label go back to
     * the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker only once the label is known, and then forces it visible so it never stays
     * hidden after a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False with no cache service or with a null or empty name; otherwise it checks whether the
     * file at the service's cache path exists on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The local list's current index is set first, then playback starts only if the adapter has an
     * item at that index and a service is attached. The service gets this list and a play intent
     * carrying TRACK_INDEX. Clearing titleView makes refreshPlaybackUi replace the title. When not
     * yet bound, the method binds and returns, leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The seek bar is looked up again on each call. If the service holds this list, the bar,
     * title, times and buttons mirror the service; otherwise everything is reset to the no-track
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports it is prepared;
                // before that the bar simply sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached title view, no status
                    // text, or the placeholder; a title set from an error or a broadcast is
                    // otherwise kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00; e.g. 125000 ms is formatted by
                    // TimeFormatter for the total label.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is the service's list; the
                // label follows the thumb either way. Setting the progress from code calls this
                // listener with fromUser false, so those calls do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached without a service, or when the service holds another list: the bar is
            // disabled, times and title reset, blinking stopped, and rows refreshed so no row
            // stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // puts the service's playlist in step with a newly loaded list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The new list replaces the service's list unless the service holds a list that differs
        // from the shown one and is not the same as the new one; then the service keeps playing
        // its own list untouched. With no service list, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri; e.g. after an expansion moves the playing track from row 3 to
                    // row 5, indexOf returns 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so rows can draw the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    // thread to sync the cache
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads the list and both services
         * through it; startCacheSync sets it.
         */
        Audio522339 activity;

        /**
         * Walks every row of the list, checking isCancelled between rows, and brings each cache
         * entry in line with the files on disk and with the player. It returns whether any entry
         * changed so onPostExecute knows whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null &&
                    activity.audioCacheService != null) {
                // Both network checks are taken once per pass; cacheAllowed decides whether cached
                // files may be kept, and downloadAllowed whether queued downloads may start.
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // When another list is playing, an empty placeholder item stands in for the
                    // current item; the PLAYING and STREAMING check and the per-row player state
                    // below also test isPlaylistPlaying.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file has gone, or whose caching is no
                                // longer allowed, is unpinned.
                                if (cacheItem.pinned) {
                                    // the file may have been removed by system cleanup
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only with a network, and only for
                                // cacheable items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; when the player is neither playing nor
                            // paused the entry is left as it is.
                            if (isPlaylistPlaying &&
                                    isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else { // cache service is connected, but audio service isn't
                    // Without the audio service only pinning is reconciled, with the same file and
                    // permission rules as above. Every entry reaching the end of a row without a
                    // continue counts as a change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }


        @Override
        protected void onCancelled() {
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        // Log analytics event or activity
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info), and its item id carries the row index, which onContextItemSelected reads
        // back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Downloads for offline listening, by the track's cache state
            if (item != null && item.isCacheable()) {
                // AudioCacheService adds the download and playback entries for cacheable items;
                // the last argument tells whether this row is the current track of the list the
                // service is playing, and an empty cache item stands in when the cache service is
                // not bound.
                AudioCacheService.addCacheMenuItems(menu, index, audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty(),
                        audioService != null && !audioService.isStopped() && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts. All of them are ignored unless the service's
     * list is the shown list, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
                intent.getIntExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);

                switch (state) {
                    // Preparing: the new title is shown, the pause button appears and the position
                    // resets to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress and buttons reset, and a real title is blanked while the
                    // placeholder is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlaybackUi reloads duration, position and the one-second
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // row's drawables will need to change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder. A real text is blanked instead
                // when the service is already stopped and a real title is showing, so a stopped
                // player does not show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // if stopped - remove the track title
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talrodex.music.insurance.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a missing message
                // leaves the title as it is.
                String audioError = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
                if (audioError != null) {
                    setTrackTitle(audioError);
                }
            }
        }
    }

    /**
     * A loaded cache or a changed entry syncs the list again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startCacheSync();
        }
    }

    /**
     * (Re)starts the pass that brings the list's cache entries in line with the files and the player.
     */
    private void startCacheSync() {
        // An AsyncTask can run only once, so each sync needs a new task. The previous one is
        // cancelled with interruption first so two passes never overlap.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the loaded list if it has none or the same one
                boolean updateService = true;
                // updateService is decided before the list is replaced: the service gets the new
                // list only if it had no list or was holding the one about to be replaced. A true
                // value implies audioService was non-null.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio522339_PlaylistManager.getSharedPlaylist();
                // The loaded list is taken from the manager's static slot; after reconciling with
                // the service, rows are rebuilt, mode icons redrawn and the list saved back
                // through the manager.
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The UI is refreshed and, as after connecting, a paused service makes the
                    // current time blink.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // continue to load playlist
                expandPlaylist();
            } else if ("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except that no save is sent here because
                // expandPlaylist asked the manager to save after expanding; the refresh spinner is
                // hidden even if no list arrived.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio522339_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion failure
                // has a visible effect, hiding the spinner.
                String statusString = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * The activity always shows a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Window colors are not customized here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Called by the base activity to set the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * When ads are loaded late, the ad is placed in the content ad layout as well.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * The base class's ParentChecker decides from the "material" key whether a parent activity can
     * be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Names of the parent activity classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * The activity title used as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522339_activity_title);
    }


    /**
     * Yields "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Fixed type name reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Sets up the control bar and list, restores saved state, then either asks the playlist
     * manager to load or builds the list straight from resources. The music service is not touched
     * here; onStart binds it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522339_activity_title);

        // The control bar is inflated into the stub; with NO_ID as the inflated id, the inflated
        // root keeps whatever id its layout gives it. If inflation returns nothing, the stub is
        // hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // All six control buttons route clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a layout pass when only row contents change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the art resource as not resolved yet.
        if (artResource == -1) {
            artResource = ThemeHelper.getDefaultResource(this);
        }
        boolean gettingTrackInfo;
        // Restores the track-info dialog state, titles and refresh flags. The key strings must
        // match onSaveInstanceState exactly; a saved pending item means a lookup was under way.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            canExpand = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The launch intent's autoplay index is read only on a fresh start, so a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // If the manager is not already loading, an expandable list is requested from the saved
        // file, and any other list is built from the four resource arrays and shown at once.
        if (!Audio522339_PlaylistManager.isLoading(this)) {
            canExpand = Playlist.isExpandable(this,
                    R.array.Audio522339_track_types,
                    R.array.Audio522339_track_files);

            if (canExpand) {
                // note: menu item will be null until menu is created
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // Normally a saved list up to one day old is accepted: 60 * 60 * 24 * 1000 =
                // 86,400,000 ms. While the track-info dialog is up or its lookup is pending, 0 is
                // passed instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 60 * 60 * 24 * 1000; // one day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio522339/playlist_959765_714959_522339";
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                        R.array.Audio522339_track_files,
                        R.array.Audio522339_track_titles,
                        R.array.Audio522339_track_descriptions,
                        R.array.Audio522339_track_types);
                // The resource-built list takes the stored modes and the class name as its id.
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // A load is already running, as after a rotation: the expandable flags are recomputed
            // only on a fresh start because otherwise they were restored above, and the spinner is
            // shown if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = canExpand = Playlist.isExpandable(this,
                        R.array.Audio522339_track_types,
                        R.array.Audio522339_track_files);
            }
            if (Audio522339_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }


    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound with a START action only once per start; serviceStarting blocks a
        // second bind until onStop clears it.
        if (!serviceBound &&
                !serviceStarting) {
            serviceStarting = true;
            final Intent serviceIntent = new Intent("com.talrodex.music.insurance.audio.action.START", // start the service if it isn't open yet
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound separately; its connection sets the cache file and starts
            // a sync.
            bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.broadcast.STATE_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.POSITION_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.TRACK_CHANGED");
            filter.addAction("com.talrodex.music.insurance.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Status changes and cache loads both trigger a new sync pass.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for every manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talrodex.music.insurance.Audio522339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is refreshed right away, even before the service connects, so a stale view is
        // reset.
        refreshPlaybackUi();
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
     * Only flags the retention; the base class supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The scroll position and player state are saved on every pause so refreshList and later
     * visits can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }



    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving it.
        super.onStop();
        if (canExpand &&
                !Audio522339_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A running sync is cancelled because its services are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both service flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped, making later calls look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    protected void onDestroy() {
        // A pending info lookup is cancelled so its callback cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Saves the track-info state, titles, refresh flags and status text under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", canExpand);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onToolbarSwatchReady(final int actionBarColorParam,
                                        final int actionBarTitleTextColorParam) {
        // -1 means no toolbar color was found, leaving the control bar background unchanged.
        if (actionBarColorParam != -1) {
            toolbarColor = actionBarColorParam;
            final LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarTitleTextColorParam);
    }

    private void applyThemeColors(final int titleColor) {
        // With -1, themeColor becomes the primary text color of the toolbar theme, when one
        // resolves; otherwise the given title color is used. accentColor is then derived from
        // themeColor as its inactive shade, or equals themeColor without a toolbar theme.
        if (titleColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeId));
            }
        } else {
            themeColor = titleColor;
        }
        accentColor = themeColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeId), themeColor);
        }
        ImageView imgVw = (ImageView) findViewById(R.id.play);
        if (imgVw != null) {
            imgVw.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgVw = (ImageView) findViewById(R.id.pause);
        if (imgVw != null) {
            imgVw.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textVw = (TextView) findViewById(R.id.track_title);
        if (textVw != null) {
            textVw.setTextColor(themeColor);
        }
        textVw = (TextView) findViewById(R.id.time_current);
        if (textVw != null) {
            textVw.setTextColor(themeColor);
        }
        imgVw = (ImageView) findViewById(R.id.prev);
        if (imgVw != null) {
            imgVw.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgVw = (ImageView) findViewById(R.id.next);
        if (imgVw != null) {
            imgVw.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the "off" color here; updateShuffleIcon and updateRepeatIcon
        // recolor them when a mode is on.
        imgVw = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgVw != null) {
            imgVw.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // color for "off"
        }
        imgVw = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgVw != null) {
            imgVw.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // color for "off"
        }
        textVw = (TextView) findViewById(R.id.time_total);
        if (textVw != null) {
            textVw.setTextColor(themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload on restart: an expanded list is expanded again, and a saved
        // one is loaded if no older than one day (86,400,000 ms).
        if (canExpand) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio522339_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxMillis = 60 * 60 * 24 * 1000; // one day
                loadPlaylist(maxMillis);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needed, and a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's own overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle entry follows the stored mode: SEQUENTIAL checks "off",
                // anything else "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat entries are checked from the stored mode, with "off" as the default.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle entries return processed false, so the base class's onOptionsItemSelected
            // also sees them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries work only once a list exists; otherwise the base class handles
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            // Refresh saves the scroll and state first, then asks the manager to expand the list
            // again and shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop goes to the service as a start intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                // The shared text prefers the service's now-playing title, then its shareable uri;
                // e.g. title "Song" with a shareable item gives the listening_to text for "Song"
                // followed by a space and the uri. Without a prepared service the local current
                // item is described, and an empty result falls back to the app title.
                String currentTrackString = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        currentTrackString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isShareable()) {
                        if (currentTrackString.length() > 0) {
                            currentTrackString += " ";
                        }
                        currentTrackString += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    currentTrackString = describeItem(playlist.getCurrentItem());
                }
                if (currentTrackString.length() == 0) {
                    currentTrackString = getString(R.string.listening_to, ThemeHelper.getTitle(this, artResource));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackString);
                startActivity(intent);
                break;
            default:
                processed = false;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Named preferences that hold the shuffle and repeat modes; scroll position and player state
     * use the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.talrodex.music.insurance.AudioActivity",
                MODE_PRIVATE);
    }


    /**
     * Saves the first fully visible row, or 0 when none is, plus the list's player state and
     * current index; refreshList scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 50 comes back from the system write-settings screen. With permission
            // granted, a pending sound request continues; without it, the pending request is
            // dropped.
            case 50: // write settings request
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * True when the service holds a list matching the shown one, whatever the playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }


    // Called when the user touches the button
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this list to the service and starts the list's current index, or 0
                // when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // With this list active the service moves to the previous track; otherwise only
                // the local cursor moves and the rows redraw. The next button below works the same
                // way.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        final Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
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
                    if (isPlaylistPlaying()) {
                        final Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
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
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for
                    // each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE from the stored mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item ID is the context menu's list index
        int index = item.getItemId();
        // -1 is not a row index, so the base class handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3; onPrepareDialog(3) then starts
        // the lookup.
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Sound entries first need the system write-settings permission; without it the
            // settings screen is offered, and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                // Sharing a row sends its description as plain text; a missing list or item shows
                // an error toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeHelper.getTitle(this, artResource));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-then-play builds a service PendingIntent that plays this row of this list
            // once the download ends, along with a PendingIntent that lets the service ask the
            // manager to reload the saved list. Each PendingIntent gets a fresh IdGenerator
            // request code so none replaces another.
            case 11:
                // download to the cache, then start playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.talrodex.music.insurance.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522339_PlaylistManager.getActionPrefix());
                        if (title != null &&
                                !title.isEmpty()) {
                            serviceIntent.putExtra("com.talrodex.music.insurance.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio522339_PlaylistManager.createLoadIntent(this, "Audio522339_playlist.json");
                        serviceIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                serviceIntent,
                                0);
                        // The cache service downloads directly when bound, and otherwise is
                        // started with a DOWNLOAD intent carrying the uri and the autoplay
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            // Log analytics event or activity
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without autoplay, for cacheable items that are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                // Log analytics event or activity
                getActivityTitleForAnalytics();
                return true;
            // Pause and the stop entry below act only when the row is the current track of the
            // list the service is playing.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 18:
                // rewind to the start
                if (audioService != null &&
                        playlist != null) {
                    // Rewinding the playing row seeks to 0 and resets its cached progress; any
                    // other row only has its cached progress reset, which needs the cache service.
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound service or an explicit DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.talrodex.music.insurance.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks out of the switch ends here and reports the item as handled.
        return true;
    }


    /**
     * Builds "title (album, artist, year)" using only the parts present, adds the uri for
     * shareable items, and wraps the result in the listening_to text. E.g. title "Song", album
     * "A", year "1999", no artist gives "Song (A, 1999)". An item without a title is described by
     * its uri alone.
     */
    private String describeItem(final AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    name = item.uri;
                }
            } else {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    name = title + " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                } else {
                    name = title;
                }
                if (item.isShareable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }
        final String msg = getString(R.string.listening_to, name);
        return msg;
    }


    /**
     * The type and row are stored first because the storage permission may be granted later in
     * onRequestPermissionsResult, which uses the type as its request code.
     */
    private void setSoundWithPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio522339.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // reset for next use
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset for next use
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                // no default
            }
            // reset for next use
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * The same listener serves both buttons and tells them apart by the button argument;
     * dismissing the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Before API 23 writing system settings needs no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * OK opens the system screen that grants this package permission to write settings, with
     * request code 50 for onActivityResult; the other outcomes clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talrodex.music.insurance"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset for next use
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset for next use
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * The shared playlist is set before the service starts, so the manager finds the list to write
     * to the named JSON file.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.talrodex.music.insurance.Audio522339.PlaylistManager.action.SAVE",
                null,
                this,
                Audio522339_PlaylistManager.class);
        serviceIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522339_playlist.json");
        Audio522339_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1–3 are the sound types from setSoundWithPermission; an empty result array
        // means the request was cancelled, and nothing is applied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset for next use
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Needs mounted external storage, a list, a valid row and an item that is not a live stream; a
     * ringtone also needs a phone service. The item, the list folder and the RingtoneManager type
     * go to SetRingtoneService, and each failed condition shows its own toast.
     */
    private void setAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // start the service
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the three RingtoneManager types used by setAsSound are valid; any other value throws.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * An empty list carrying the name, modes and id is placed in the shared slot, and the manager
     * fills it from the four resource arrays and saves it to the JSON file afterwards. The spinner
     * appears until an EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talrodex.music.insurance.Audio522339.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio522339_PlaylistManager.class);


        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio522339/playlist_959765_714959_522339";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio522339_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522339_track_files);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522339_track_titles);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522339_track_descriptions);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522339_track_types);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522339_playlist.json");
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }


    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved list
     * fits the age limit.
     */
    private void loadPlaylist(long maxMillis) {
        Intent intent = new Intent("com.talrodex.music.insurance.Audio522339.PlaylistManager.action.LOAD",
                null,
                this,
                Audio522339_PlaylistManager.class);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522339_playlist.json");
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(intent);
    }


    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and reused afterwards with the new list; the
        // saved row from getPreferences is then scrolled into view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522339));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if ( preferences != null ) {
            final int foundIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(foundIndex);
            }
        }
        if (playlist != null &&
                audioService != null) {
            // Pending autoplay starts only if the service is stopped, or paused on another list,
            // so a track already playing or paused on this list is not interrupted. The request is
            // cleared whether or not it started, and without any request the method returns early.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !isCurrentList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }


    /**
     * May be called from a worker thread: the fields are cleared at once, and the dialog work is
     * posted to the main thread, where the progress dialog is removed and dialog 2 is filled.
     */
    void showTrackInfo(final AudioItem audio, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Without info, the title is the item's title. With a song title, both are
                    // joined by two line separators; e.g. "Radio" and "Tune" give "Radio", a blank
                    // line, then "Tune".
                    if (trackInfo == null ||
                            trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audio.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audio.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audio.title;
                        }
                        // Status, listener counts, peak, maximum and bitrate are joined on
                        // separate lines; a nonzero online value means online.
                        shoutcast = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Only the title, status text and description come from this path; artist,
                    // album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A lookup that failed left its address in lastBadHtml.
                    if (!differsFromLastHtml(audio.uri)) {
                        uiHandler.post(new TrackInfoErrorRunnable(Audio522339.this));
                    }
                }
            });
        }
    }


    /**
     * Clears the pending lookup.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }


    /**
     * The track-info dialog opens at its top.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }


    /**
     * Nothing to clear: onPrepareDialog(2) refills every view of the track-info dialog.
     */
    void clearTrackInfoViews() {
    }


    /**
     * False for a null value or one equal to lastBadHtml; e.g. a stream whose uri is stored there
     * is not looked up again.
     */
    private boolean differsFromLastHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (title, artist, album, year, status, description) is refilled on
                // every show, and empty values hide their heading, divider and text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = trackInfoTitle;
                            // An empty title shows the no-title text instead.
                            if (title == null ||
                                    title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else { // hide if list switched to a file that doesn't have this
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
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else { // hide if list switched to a file that doesn't have this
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null &&
                                trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else { // hide if list switched to a file that doesn't have this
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

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else { // hide if list switched to a file that doesn't have this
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

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // restore the saved scroll position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else { // hide if list switched to a file that doesn't have this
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
                }
                break;
            case 3:
                // Live streams get a remote lookup unless their uri is the last failed one, in
                // which case empty info is shown at once. Asset tracks are read with a metadata
                // task, and other tracks with a local loader; each task is stored so cancel and
                // onDestroy can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) { // remote
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item; // save in case rotation changes
                            AudioItemDownloadCallback callback = new AudioItemDownloadCallback(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                    pendingTrackItem = item; // save in case rotation changes
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are prefixed with the list folder when it is set; e.g.
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackDialogRunnable(this, item));
                            }
                        }
                        return;
                    }
                    LocalTrackLoader localTrackLoader = new LocalTrackLoader(callback);
                    trackInfoTask = localTrackLoader;
                    localTrackLoader.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, such as after a cancelled lookup, the progress dialog is
                // removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: // track info modal
                // The info view is inflated anew whenever the dialog is created; OK or cancel
                // marks it as no longer shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

}
