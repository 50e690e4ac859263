/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving of the track list
 * through the Audio522349_PlaylistManager service. Lists travel to and from the manager through
 * its static current-playlist accessors. Local broadcasts announce each result, and
 * PlaylistManagerReceiver turns it into a new playlist field, a service sync and a redrawn
 * RecyclerView. onStart binds both services and registers four local receivers; onStop saves the
 * list, unbinds, unregisters and drops cached views, so the view helpers look controls up again on
 * demand and check for null. Row context menus start sound-setting behind write-settings and
 * storage permissions, track-info lookups and cache actions, while CacheSyncTask brings cache
 * entries in line with files on disk and with the player's state.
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
 * Receives clicks from the control buttons through onClick, and row taps and context-menu requests
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu. refreshList creates the
 * adapter and passes this activity to it three times, covering the context and both listener
 * roles.
 */
public class Audio522349 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills or starts it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Group ids for row context menu items. Each item is added with its group as the action and
     * the track position as its item id, so onContextItemSelected reads the action from getGroupId
     * and the track from getItemId. The values 1 to 3 of the sound groups are also the codes
     * passed to setSoundWithPermission.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Cache and playback groups, handled in onContextItemSelected with the same scheme of group as
     * action and item id as track position.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_HERE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_START_OVER = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * -1 means no accent has been chosen; onCreate replaces it with ThemeHelper's default
     * resource, and the share fallback text passes it to ThemeHelper.getTitle.
     */
    int accentColor = -1;
    /**
     * Tints for the control icons. applyThemeColors overwrites both from the toolbar theme or the
     * swatch accent, and the shuffle and repeat indicators switch between them to show a mode as
     * on or off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Obtained in onCreate. onStart registers the receivers on it and onStop unregisters them, so
     * these broadcasts stay within the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list of tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager of the track list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the activity is bound to the cache service.
     */
    private boolean cacheBound;

    /**
     * The cache loader, cleared when the cache service disconnects.
     */
    private AudioCacheLoader cacheLoader;

    /**
     * The background task for synchronizing cache items.
     */
    private CacheSyncTask cacheTask;

    /**
     * A connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and its serviceReference is dereferenced to
            // reach the running cache service, which is used immediately below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // initialize the cache
            audioCacheService.switchCache("audio_cache.dat");
            // The shared cache file is selected first, and this list's own data file is requested
            // afterwards. The sync pass started next reads the entry for every track, and
            // AudioCacheServiceReceiver starts another pass when the LOADED broadcast arrives.
            audioCacheService.requestLoad("Audio522349_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again. The audioCacheService
            // reference itself is left as it was.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private static boolean enabled = true;

    /**
     * Utility class for checking availability of features.
     */
    private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();


    /**
     * The sound type (permission request code) to set after writing is permitted.
     */
    private int pendingRingtoneType = -1;

    /**
     * The index of the track to set as a ringtone.
     */
    private int pendingTrackIndex = -1;

    /**
     * The audio playlist.
     */
    private Playlist playlist;

    /**
     * Whether the playlist can be expanded (has resources that can be included).
     */
    private boolean playlistExpandable;

    /**
     * Whether the first track should be played once the playlist is ready.
     */
    private boolean playFirstPending;

    /**
     * Whether a configuration change is retaining the instance.
     */
    private boolean retainingInstance;

    /**
     * The background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Toast showing status change messages.
     */
    private Toast toast = null;

    /**
     * The player type for the playlist.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The service controlling playback.
     */
    private AudioService audioService;

    /**
     * Whether the activity is bound to the service.
     */
    private boolean serviceBound = false;

    /**
     * Whether the activity is in the process of binding to the service.
     */
    private boolean serviceBinding = false;

    /**
     * Whether the "ringtone" context menu item is shown.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Whether the "notification sound" context menu item is shown.
     */
    private boolean notificationEnabled = true;

    /**
     * Whether the "alarm sound" context menu item is shown.
     */
    private boolean alarmEnabled = true;

    /**
     * Whether the "share" context menu item is shown.
     */
    private boolean shareEnabled = true;

    /**
     * Whether the "share" options menu item is shown.
     */
    private boolean shareMenuEnabled = true;


    /**
     * Whether the options menu should show the "refresh" action.
     */
    private boolean needRefreshAction;

    /**
     * Whether the refresh progress should start once the action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * The current visibility state of the blinking time view.
     */
    private boolean blinkOn = false;

    /**
     * The track title text.
     */
    private String statusText;

    /**
     * The "Refresh" menu item in the toolbar.
     */
    private MenuItem refreshItem;

    /**
     * Handler for posting work to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Media player status receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for playlist manager results.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver for set ringtone results.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receiver for cache service changes.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // last screen rotation observed
    private int lastRotation = -1;

    // position of track to play after playlist has loaded, or -1 to not play a specific track
    private int autoPlayTrack = -1;

    /**
     * Blinks the current time view while playback is paused.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The Blinker calls this repeatedly while playback is paused. Each call shows or hides
            // the current-time view according to blinkOn and then flips the flag, so consecutive
            // calls alternate. Before the view has been looked up, a call changes nothing, not
            // even the flag.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the bound service. With no service, or with no seek bar
            // because onStop has cleared it, the loop ends without rescheduling.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 is the service's value for no position. The bar receives it as is, and the
                // label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Reposting only while the service reports playing ends the loop by itself after a
                // pause or stop. updateControls and the Playing broadcast post it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Initializes the state of the playlist-related buttons and controls.
     */
    private void updateControls() {

        // current position
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // initialize based on whether the service controls the playlist
        if (seekBar != null) {
            // Idle layout, used when no service is bound or the service plays a different list. It
            // disables the bar, shows the play button, shows 0:00 for both times and the no_track
            // title, stops blinking and redraws the rows. statusText becomes the no_track text
            // here, and other methods compare against that text.
            if (audioService == null || ! isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared. Before that,
                // the bar is reset to 0 and its maximum is left unchanged.
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so its progress uses the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing has been set yet, or the no_track placeholder is showing.
                    // Text set by a broadcast, such as an error message, therefore survives a
                    // later updateControls call.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // total time
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00; any other value goes through TimeFormatter.
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second positionUpdater loop, which keeps reposting
                        // itself for as long as the service reports playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar arg0, final int position, final boolean fromUser) {

                        // A new listener is installed on each updateControls call, replacing the
                        // previous one. fromUser excludes the setProgress calls made by
                        // positionUpdater and the receivers, so only the user's drags reach
                        // seekTo.
                        if (fromUser && audioService != null) {

                            // update position
                            if (isPlayingPlaylist()) {
                                // The seek goes to the service only while it plays this list. The
                                // time label follows the drag either way.
                                audioService.seekTo(position);
                            }

                            // update position in UI
                            String display = TimeFormatter.format(position);
                            setCurrentTime(display);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar arg0) {
                    }
                });

                // update the Play and Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the list view position and player state.
     */
    private void saveListState() {
        // Nothing is saved before onCreate has created the layout manager. The first completely
        // visible row is stored under listIndex in the activity's own preferences, and refreshList
        // reads it back to restore the scroll position.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example when the list is
            // empty; 0 is stored in that case.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            // get the activity's preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // put the list position
                    editor.putInt("listIndex", pos);

                    // put the player state
                    if (playlist != null) {
                        // The player state name and the current index go into the same editor and
                        // are written together with listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // save it
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds share text for one item. Any non-empty artist, album and year follow the title in
     * parentheses, joined by ", ", then the URI follows when the item is shareable, and the result
     * is passed into the listening_to string. For title T, an empty artist, album B and year Y the
     * inner text is "T (B, Y)". For title T with artist A only, it is "T (A)". A null item yields
     * the template with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of the three extra fields is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        } else if (hasYear) {
                            extra += year;
                        }
                    }
                    extra += ")";
                    title = extra;
                }
                // The URI follows the title after one space. This branch starts from a non-empty
                // title that only grows, so the space is added.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // no title, so just show the URL
                String url = item.uri;
                // A titleless item falls back to its URI alone, ignoring artist, album, year and
                // shareability. An empty or null URI leaves the text empty.
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the sound of the given type after getting permission to write.
     * @param type the permission request code (1 ringtone, 2 notification sound, 3 alarm sound)
     * @param position the track position
     */
    private void setSoundWithPermission(int type, final int position) {
        // The type and track are stored before anything else, because the dialogs and
        // onRequestPermissionsResult run later and read them from these fields. The type doubles
        // as the permission request code, 1 to 3.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a rationale dialog comes first. Only its positive
            // button goes on to the system prompt; the negative button, any other button and a
            // cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // prompt the user to give the permission
                                ActivityCompat.requestPermissions(Audio522349.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // With no rationale needed, the system prompt is shown at once, and its answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the menu code is mapped to setRingtone's sound
            // type. Codes 1 and 2 keep their values and code 3 becomes 4, so an alarm request for
            // track 5 calls setRingtone(5, 4). Any other code does nothing.
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // The request finishes here, so the pending fields return to -1.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only one of play and pause is visible. Pause shows when the caller reports playing and the
     * service's list is this one; in every other case, including playback of another list, play
     * shows. Both buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enablePlay = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to load the list from the JSON file, passing maxAgeMilliSecs as the
     * age limit. The answer arrives as PLAYLIST_LOADED, after which the list is taken from
     * Audio522349_PlaylistManager.getCurrentPlaylist, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent manager = new Intent("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.LOAD", null, this,
                Audio522349_PlaylistManager.class);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522349_playlist.json");
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(manager);
    }

    /**
     * Rebuilds the list from the resource arrays. The manager receives an empty template with the
     * saved shuffle and repeat modes, plus the resource ids of track files, titles, descriptions
     * and types. It expands the list and saves it to the JSON file, because SAVE_AFTER_EXPANDING
     * is set. It answers with PLAYLIST_EXPANDED or with an ERROR carrying ERROR_EXPANDING, and
     * both stop the refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        Intent manager = new Intent("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522349_PlaylistManager.class);
        // The built playlist reaches the manager through the static setCurrentPlaylist before
        // startService. name must stay equal to the one used in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio522349/" + "playlist_959765_714959_522349";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the list id here and in onCreate. The download-and-play action sends
        // this id to the service as PLAYLIST_ID.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio522349_PlaylistManager.setCurrentPlaylist(playlist);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522349_track_files);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522349_track_titles);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522349_track_descriptions);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522349_track_types);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522349_playlist.json");
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manager);
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has found the RecyclerView. The adapter is created on the first
     * call and is given the new list on later calls. The saved listIndex scroll position is then
     * applied.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio522349);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // set the starting position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // play the specified track
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent and is used up whether or not it
            // plays, so a later refresh does not retry it. Without a bound service this whole
            // block is skipped, and playerConnection handles the request once the service
            // connects.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a different list.
                // A paused session of this same list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track, track 0 plays only when playFirstPending is set and the
                // same test passes: the service is stopped, or it is paused on another list.
                if (! playFirstPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSame)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so once a service is present the first-track request is
            // dropped.
            playFirstPending = false;
        }
    }

    /**
     * The local list moves to the position first. The item is then read through the adapter, so a
     * position the adapter cannot resolve leaves item null and nothing is sent. Otherwise the
     * service receives this list, with startPosition set to 0 and auto-resume off, followed by a
     * play intent naming the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", position);

            // start playback
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If no binding exists yet, playerConnection.onServiceConnected refreshes the controls
            // once it connects; otherwise they are refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the UI
                updateControls();
            }
        }
    }

    /**
     * Shows the specified current time.
     * @param currentTime the time to show
     */
    private void setCurrentTime(final String currentTime) {
        // Looked up on first use and then cached, and a missing view is skipped. The total time,
        // title and seek bar follow the same pattern; onStop and playTrack clear some of those
        // fields, so they are found again later.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows the specified total time.
     * @param totalTime the time to show
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows the specified title in the track title view.
     * @param title the title to show
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing. updateControls compares it with the
        // no_track text, the receivers test it, and onSaveInstanceState stores it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // onStop clears seekBar, so it may need looking up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Maps setRingtone's sound types 1, 2 and 4 to display names. These differ from the menu codes
     * 1 to 3: passing 3 reaches the default branch and throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Sets a sound of the specified type using the given audio item.
     * @param position the track position in the current playlist
     * @param type the sound type (1 ringtone, 2 notification sound, 4 alarm sound)
     */
    private void setRingtone(final int position, final int type) {
        // The checks run in order: external storage mounted, a list present, a valid index holding
        // an item, and an item that is not a stream. Each failure shows its own long toast. An
        // item that passes is handed to SetRingtoneService together with the list folder and the
        // sound type, and the outcome comes back as a RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Stream items cannot become sounds. The next branch sends any type other than
                    // 1, and sends type 1 only when isCellularPhone is true. A device whose
                    // telephony manager reports no phone type gets the Wi-Fi toast for ringtones
                    // instead.
                    if (item.type.isLiveStream()) {
                        // don't allow streams to be set as sounds
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || (type != 1)) {
                        // set ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the shuffle mode, and updates the indicator on the UI.
     * @param shuffleMode the shuffle mode
     * @param message the message to show in a toast, or null to not show a toast
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        // update current list
        if (playlist != null) {
            // Turning shuffle on reshuffles the local list; turning it off only records the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service's list
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode. It is reshuffled only when there is no local list
        // or when sharesShuffleOrder(playlist) returns false.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || ! svcPlaylist.sharesShuffleOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        // update the indicator
        updateShuffleIndicator(shuffleMode);

        // set the last known shuffle mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the player preferences, where getShuffleMode reads
                // it back. The menu checkmarks and the indicator toggle both depend on that read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle mode indicator in the UI.
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable and tints it with activeColor. Sequential, and any
        // other mode, resets the icon and tints it with inactiveColor.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode, and updates the indicator on the UI.
     * @param repeatMode the repeat mode
     * @param message the message to show in a toast, or null to not show a toast
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        // update the service
        if (audioService != null) {
            // The service, the local list, the indicator and the stored REPEAT_MODE value are all
            // updated, in that order, and getRepeatMode reads the stored value back.
            audioService.setRepeatMode(repeatMode);
        }

        // update current list
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the indicator
        updateRepeatIndicator(repeatMode);

        // set the last known repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator in the UI.
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ
        // only in their final tint: inactive for OFF, active for ALL_TRACKS.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gets a value indicating whether a playlist is currently playing.
     * @return true if a playlist is currently playing; otherwise, false
     */
    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a list is loaded, and isSameAs reports the service's
        // list to be this one. Controls, receivers and menu actions use this test to ignore
        // playback of other lists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Gets a reference to the preferences where the player state is persisted.
     * @return a reference to the preferences
     */
    private SharedPreferences getPlayerPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // per-activity preferences that saveListState writes.
        return getSharedPreferences("com.talrodex.music.insurance.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the last saved repeat mode.
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf returns a constant or throws, and the stored default is OFF, so whenever a
        // preferences object exists the result is not null. The fallbacks to the list, the service
        // and OFF apply only when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the last saved shuffle mode.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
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
     * Starts refreshing the action (or requests a refresh after the menu has been fully created).
     */
    private void startRefreshAnimation() {
        // The animation cannot be shown before onCreateOptionsMenu has stored refreshItem. In that
        // case startProgressWhenReady is set, and the menu code calls this method again later.
        // When the item exists, the progress layout becomes its action view and the flag is
        // cleared.
        boolean startWhenReady = false;
        // show the action
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Stops refreshing the action.
     */
    private void stopRefreshAnimation() {
        // hide the action
        if (refreshItem != null) {
            // Removes the progress action view and cancels any deferred start, so a menu created
            // later does not show the animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the playlist in a file in internal storage.
     */
    private void savePlaylist() {
        // The list is handed over through the static setter before startService, because only the
        // filename travels in the intent. The result arrives as a PLAYLIST_SAVED or ERROR
        // broadcast.
        Intent manager = new Intent("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.SAVE", null, this,
                Audio522349_PlaylistManager.class);
        manager.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522349_playlist.json");
        Audio522349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manager);
    }

    /**
     * Stops blinking the current time and makes it visible.
     */
    private void stopBlinking() {
        // Does nothing before the time view has been looked up. Otherwise the blinker stops and
        // the view is made visible, because stopping during an invisible phase would leave it
        // hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track when both lists hold the same tracks.
     * @param newPlaylist the playlist to hand over
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // This applies when the service's list is a different object from playlist, which
                // the receivers have already set to the new list. If that list also isSameAs the
                // new one, the service's current track is located in the new list. If isSameAs
                // rejects it, the method returns and leaves the service untouched.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // find the service's current item in the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the playing item is searched with indexOf, then by URI:
                    // with the service index at -1 and the playing item at position 2 of the new
                    // list, index becomes 2. With no playing item the index is -1, and an invalid
                    // index leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that the new list reports the service's current
                // state. This also happens when both references are the same object.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 with each handover, as in playTrack and the receivers.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the specified text in a Toast.
     * @param message the message to show
     */
    private void showToast(String message) {
        // show the text
        if (message != null && message.length() > 0) {
            // show in a toast
            if (toast == null) {
                // A single Toast is created lazily and reused: each message replaces its text and
                // shows it again, rather than queueing new toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the theme colors.
     */
    private void applyThemeColors(int accentColor) {

        // get the theme color
        if (accentColor == -1) {
            // -1 asks for the toolbar theme's primary text color; if the theme attribute is
            // absent, activeColor keeps its previous value. Any other value is used directly.
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeId));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        // inactiveColor starts equal to activeColor, and the theme's inactive variant of it
        // replaces it when a toolbar theme exists.
        this.inactiveColor = this.activeColor;

        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeId), activeColor);
        }

        // color the button icons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // Buttons, title and time texts get activeColor. The shuffle and repeat indicators start
        // with inactiveColor, and their update methods retint them to match the current mode.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textField = (TextView)findViewById(R.id.track_title);
        if (textField != null) {
            textField.setTextColor(activeColor);
        }
        TextView textField2 = (TextView)findViewById(R.id.time_current);
        if (textField2 != null) {
            textField2.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textField3 = (TextView)findViewById(R.id.time_total);
        if (textField3 != null) {
            textField3.setTextColor(activeColor);
        }
    }

    /**
     * Gets a value indicating whether the device's telephony manager is of the cellular phone type (e.g., not a tablet).
     * @return true if the device's telephony manager is of the cellular phone type; otherwise, false. Note that
     * this value will be true if there is no telephony manager available
     */
    private boolean isCellularPhone() {
        // The ringtone menu item and the type-1 branch of setRingtone both depend on this result.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gets a value indicating whether the app can write settings.
     * @return true if the app can write settings; otherwise, false
     */
    private boolean canWriteSettings() {
        // check if the app can write settings
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from API 23 on; earlier versions report true without
        // checking.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Requests permission to write settings.
     * @param type the permission request code
     * @param position the track position
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Stores the request the same way setSoundWithPermission does, then explains the need in a
        // dialog. The positive button opens the system write-settings screen for this package with
        // request code 50, and onActivityResult resumes from there. The negative button, any other
        // button and a cancel clear the pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // prompt the user to give the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talrodex.music.insurance"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Shows an alert dialog asking for a permission.
     * @param message the message to show in the dialog
     * @param listener the button listener
     * @param cancelListener the cancellation listener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Dismissing
        // the dialog without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    //region Activity lifecycle

    ////////////////////////////////////////////////////////////////////
    //
    // Activity lifecycle
    //
    ////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen and restores the dialog and refresh state from the bundle. It then
        // either starts an asynchronous load or builds the list at once.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522349_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates the music_controls layout. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its layout file. If inflation yields nothing, the stub
        // is hidden.
        if (viewStub != null) {
            // set the music control layout
            viewStub.setLayoutResource(R.layout.music_controls);

            // clear the ID of the inflated view
            viewStub.setInflatedId(View.NO_ID);

            // hide the stub if nothing was inflated
            View mediaControls = viewStub.inflate();
            if (mediaControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which dispatches by view id.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        // The layout manager is kept in a field for saveListState and refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent starts as ThemeHelper's default resource unless one has already been set.
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getDefaultResource(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state saved in onSaveInstanceState. A saved
        // pendingTrackItem means a lookup was running at save time, which changes the age limit
        // given to loadPlaylist below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The last title is shown again, and setTrackTitle stores it in statusText for later
            // comparisons.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability are restored, so the menu created afterwards
            // shows the same refresh action and animation.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // check for a specific track
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. A recreated activity has a bundle, so
        // autoPlayTrack stays -1 after a rotation.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded from its JSON file and rebuilt
        // from resources if loading fails, while a fixed list is built from the resource arrays
        // right here.
        if (! Audio522349_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio522349_track_types,
                    R.array.Audio522349_track_files);
            // The age limit is one day, 24*60*60*1000 = 86,400,000 ms. It becomes 0 when the
            // track-info dialog is showing or its lookup was running.
            if (playlistExpandable) {
                // needed for expanding the action bar menu item
                needRefreshAction = true;

                // load the playlist from storage
                loadPlaylist((! showingTrackInfo && ! gettingTrackInfo)
                        ? (24 * 60 * 60 * 1000) : 0L);
            }
            else {
                // The fixed list is built synchronously with the same name, id and saved modes
                // that expandPlaylist uses, and refreshList shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio522349/" + "playlist_959765_714959_522349";
                Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this,
                        R.array.Audio522349_track_files, R.array.Audio522349_track_titles,
                        R.array.Audio522349_track_descriptions, R.array.Audio522349_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the list. On a fresh
            // start the expandability flags are computed here; after recreation they come from the
            // bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio522349_track_types,
                        R.array.Audio522349_track_files);
            }
            // An expansion in progress gets its refresh animation back, deferred until the menu
            // exists.
            if (Audio522349_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // initialize the theme colors
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Any running track-info task is cancelled, and the pending item and service reference are
        // dropped as the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so another
        // onStart during that gap does not bind twice.
        if (! serviceBound && ! serviceBinding) {
            // start and bind the audio service
            serviceBinding = true;
            Intent audioIntent = new Intent("com.talrodex.music.insurance.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if needed. cacheConnection then initializes
        // the cache and starts a sync pass.
        if (! cacheBound) {
            bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // cache service receiver
        if (cacheReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters all
            // four and sets them to null, so each start registers each receiver once. This one
            // takes cache entry status changes and finished cache loads.
            IntentFilter intentFilter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // receive broadcasts
        if (audioServiceReceiver == null) {
            // Player broadcasts for AudioServiceReceiver: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.talrodex.music.insurance.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talrodex.music.insurance.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talrodex.music.insurance.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talrodex.music.insurance.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // receive broadcasts
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // initialize the control buttons
        updateControls();
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are written on every pause, so refreshList can
        // restore the scroll when the list is shown again.
        super.onPause();

        // save the list position and player state
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list needs this step. EXPANDED status runs the expansion again, SAVED
        // reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // load or expand the playlist if necessary
            PlaylistStatus status = Audio522349_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long autoExpireMillis = 24 * 60 * 60 * 1000; // once per day
                loadPlaylist(autoExpireMillis);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (! Audio522349_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; the service references
        // themselves stay set.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so that later lookups find fresh ones, and stopRefreshAnimation clears
        // any deferred start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region Dialogs

    ////////////////////////////////////////////////////////////////////
    //
    // Dialogs
    //
    ////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The track-info view is inflated here and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState. The OK button and a cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog stops the running lookup, forgets the item and
            // removes the dialog, so the next showDialog builds and prepares it afresh.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog. For track info it copies the trackInfo fields
        // into the views; the title falls back to track_has_no_title when empty.
        if (id == DIALOG_TRACK_INFO) {
            // update the content for the track information dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Each optional section follows this pattern: heading, separator line and text are
                // shown together or hidden together, depending on whether the field is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null&& trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        String description = trackInfoDescription;
                        textDescription.setText(description);
                        textDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            // trackInfoScrollY comes from the saved state, or is 0 for a new
                            // lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // start retrieving the information for the progress dialog
            final AudioItem currentItem = pendingTrackItem;
            // For the progress dialog this starts the lookup for pendingTrackItem. Streams use
            // RemoteInfoTask unless their URL equals lastBadHtml, in which case empty info is
            // shown at once. Other items use MetadataTask on an asset file, or LocalTrackLoader on
            // the URI. The task is stored in trackInfoTask so that cancelling the dialog or
            // destroying the activity can stop it.
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        pendingTrackItem = currentItem;

                        Audio522349$16 callback = new Audio522349$16(this, currentItem);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    } else {
                        // the URL is already known to give no stream information
                        showTrackInfo(currentItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = currentItem;

                    MetadataListener callback = new Audio522349$17(this, currentItem);

                    // if local, get the metadata from the asset
                    if (currentItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String fileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the list's folder when one is set: folder f and
                            // URI a.mp3 open f/a.mp3.
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // Opening the asset failed, so no task started. The pending state is
                            // cleared before the failure is handled on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio522349$18(this, currentItem));
                            }
                        }
                    } else {
                        // otherwise load the metadata from the URL in the background
                        LocalTrackLoader loader = new LocalTrackLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // With no item pending there is nothing to wait for. The removal is posted so that
                // it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * The track info view.
     */
    private View trackInfoView;

    /**
     * The item whose track information is being retrieved.
     */
    AudioItem pendingTrackItem;

    /**
     * The task for asynchronously retrieving track info.
     */
    AsyncCallback trackInfoTask;

    /**
     * The last URL known to give no track information.
     */
    volatile String lastBadHtml;

    /**
     * Gets a value indicating whether the given URL differs from the last one known to give no track information.
     * @param html the URL to check
     * @return true if the URL is new; otherwise, false
     */
    private boolean isNewHtml(String html) {
        // A null URL counts as not new. Once a stream URL is stored in lastBadHtml, asking for its
        // info again shows empty info without a network lookup.
        return html != null && !html.equals(Audio522349.this.lastBadHtml);
    }

    /**
     * Whether we are showing the track information dialog.
     */
    boolean showingTrackInfo;

    /**
     * The track's title.
     */
    String trackInfoTitle;

    /**
     * The track's album.
     */
    String trackInfoAlbum;

    /**
     * The track's artist.
     */
    String trackInfoArtist;

    /**
     * The track's year.
     */
    String trackInfoYear;

    /**
     * The track's Shoutcast information.
     */
    String trackInfoShoutcast;

    /**
     * The track's description.
     */
    String trackInfoDescription;

    /**
     * The scroll position of the view's scroll view.
     */
    int trackInfoScrollY;

    /**
     * Shows the track information dialog with the given info.
     * @param item the media item with the information
     * @param info the Shoutcast metadata from the stream
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The lookup has finished, so the task and item are cleared at once, and the dialog work
        // is posted to the UI handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // hide the "please wait" dialog (if we are still showing it)
                    removeDialog(DIALOG_PROGRESS);

                    // show or update the track information dialog
                    String newTitle;
                    String shoutcast = "";
                    // Empty info is recognized by reference equality with TrackInfo.empty(). With
                    // real info, the title gains two line separators and the song title when one
                    // exists. The Shoutcast block lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            newTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        newTitle = item.title;
                    }
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the item, and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Audio522349.this.showingTrackInfo = true;
                    Audio522349.this.showDialog(DIALOG_TRACK_INFO);
                    // A lookup that failed left its address in lastBadHtml.
                    if (!isNewHtml(item.uri)) {
                        handler.post(new Audio522349$19(Audio522349.this));
                    }
                }
            });
        }
    }

    /**
     * Forgets the pending track-info lookup.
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
     * Nothing to clear: onPrepareDialog refills every view of the track-info dialog.
     */
    void clearTrackInfoViews() {
    }

    /**
     * Lower-cases the literal, returning "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    //endregion

    //region Menus

    ////////////////////////////////////////////////////////////////////
    //
    // Menus
    //
    ////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareMenuEnabled, Share stays as an always-shown action with its icon; otherwise it
        // is removed. Refresh is kept only while needRefreshAction is set, and a start deferred by
        // startRefreshAnimation runs here, once refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure the "Share" menu item
        if (Audio522349.this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // configure the "Refresh" menu item
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items matching the stored modes are checked. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and OFF or an unmatched
        // repeat mode checks repeat_mode_off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                int newId = shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = subMenu.findItem(newId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int newId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        newId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        newId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(newId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group carries the action, as
        // onCreateItemContextMenu sets them.
        Intent intent = null;
        int position = item.getItemId();
        // NO_POSITION is -1, and such an item goes to super unchanged.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    // Sound actions pass two gates in order: write-settings access, granted on a
                    // system screen and resumed in onActivityResult, then storage permission
                    // inside setSoundWithPermission. Only after both does setRingtone run.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // set ringtone
                            setSoundWithPermission(1, position);
                        } else {
                            // request permission to modify settings
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // set notification sound
                            setSoundWithPermission(2, position);
                        } else {
                            // request permission to modify settings
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // set alarm sound
                            setSoundWithPermission(3, position);
                        } else {
                            // request permission to modify settings
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the track's text as plain text through ACTION_SEND. A missing list or
                // item shows an error toast instead.
                case MENU_SHARE:
                    if (shareEnabled) {
                        // start the chooser for choosing an activity
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getTitle(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item to look up is stored first; showDialog then runs
                            // onPrepareDialog, which starts the lookup for it.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and plays it afterwards. The play intent names
                            // the track, player type 0, the list id, the manager's action prefix
                            // and the title, and it carries a second PendingIntent that loads the
                            // list file. IdGenerator gives each PendingIntent its own request
                            // code, so it is not matched to an earlier one with an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String t = audioItem.title;

                            // create the intent for playing the track
                            Intent playIntent = new Intent("com.talrodex.music.insurance.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);

                            // use the specified playlist so it can start properly if it isn't already playing
                            if (p != null) {
                                playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio522349_PlaylistManager.getActionPrefix());
                            if (t != null && ! t.isEmpty()) {
                                playIntent.putExtra("com.talrodex.music.insurance.extra.TITLE", t);
                            }

                            // set the service to load the playlist
                            Intent loadActionIntent = Audio522349_PlaylistManager.createLoadIntent(this, "Audio522349_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadIntent = PendingIntent.getService(this, loadRequestCode, loadActionIntent, 0);
                            playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            // the intent to start playback once the download is done
                            PendingIntent actionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (actionIntent != null) {

                                // The bound service is called directly. Without it, the same
                                // download is requested through a DOWNLOAD intent with AUTOPLAY
                                // set and the play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, actionIntent);
                                } else {
                                    // can't find the service, so start the download via the Intent
                                    Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads without playing; streams and items that are not cacheable are
                        // skipped.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // can't find the service, so start the download via the Intent
                                Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_CANCEL:
                    // Cancelling needs the bound cache service, and there is no intent fallback
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Removes the cached copy, either through the bound service or through
                            // a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                // can't find the service, so delete via the Intent
                                Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Both play entries start playback at the chosen track through playTrack.
                case MENU_PLAY:
                case MENU_PLAY_FROM_HERE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_START_OVER:
                    // For the current track of the playing list, the player seeks to 0 and the
                    // stored cache progress is reset. For any other row only the stored progress
                    // is reset, which needs the cache service. The rows are redrawn when either
                    // case applied.
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked handled return true at once; all others are offered to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll state is saved before expandPlaylist rebuilds the list from resources.
            case R.id.refresh:
                // save current state
                saveListState();

                // refresh
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items take effect only once a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // start the chooser for choosing an activity
                String nowPlaying = "";
                Intent intent = null;
                // While the service has a prepared track, the share text comes from the service:
                // its now-playing text unless that is empty or no_track, plus the item URI when
                // shareable. Without a prepared track, the local current item is used. If that
                // also yields nothing, the app title fills the listening_to text.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getTitle(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                // set the item as handled
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected is
                // still called after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                // stop the service
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // stop playback
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            return handled;
        } else {
            return (super.onOptionsItemSelected(item)) ? true : handled;
        }
    }

    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Actions

    ////////////////////////////////////////////////////////////////////
    //
    // Actions
    //
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and starts its current index; with
                        // no list the index is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", index);
                        intent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);

                        // start playing
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        // pause playback
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        // stop playback
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // While this list is playing, previous and next go to the service. Otherwise
                    // they only move the local selection and redraw the rows.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        // return to the previous track
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        // advance to the next track
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String onMsg = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, onMsg);
                    } else {
                        String offMsg = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, offMsg);
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String msg;
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each
                    // toast names the new mode.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;
                        case OFF:
                            msg = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        case ONE_TRACK:
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //endregion

    private TextView currentTimeView;
    /**
     * Control views are cached after a lazy lookup. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // samePlaylist is computed from the old list before the field is replaced. It is false
            // when no service is bound or when the service holds a list that isSameAs rejects, and
            // true when the service holds no list.
            if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio522349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // The new list takes the stored repeat and shuffle modes, is synced with the
                    // service, is shown, and is saved back to the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service held this list or no list, the new instance is handed to it
                    // once more.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused session of this list restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, except that the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // animation stops.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio522349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation; save and load errors cause
                // no change here. PlaylistStatus.valueOf throws for a name it does not know.
                String statusName = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // play the selected item
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Items are added with the action as group and the position as id, for
        // onContextItemSelected. Track info appears only for a real item. The ringtone item also
        // needs a phone, and the other sound and share items follow their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);

            }
            // downloads for offline listening, by the track's cache state
            if (item != null && item.isCacheable()) {
                // Cache entries come from AudioCacheService.addCacheMenuItems with the row's cache
                // item, or CacheItem.empty() when there is no service. The last argument is true
                // when this row is the current track of the list that a non-stopped service is
                // playing.
                AudioCacheService.addCacheMenuItems(menu, position, audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty(),
                        audioService != null && !audioService.isStopped() && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            }
        }
    }

    //region Audio service

    ////////////////////////////////////////////////////////////////////
    //
    // Audio service
    //
    ////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't do anything if this playlist is not playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
                intent.getIntExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf. Preparing shows the new title and the
                // pause button and resets progress. Stopped resets progress and blanks the title
                // unless no_track is showing. Playing runs updateControls, which also restarts the
                // position updates, and Paused makes the time blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state broadcast for this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position jumps sent by the service move the bar and label at once, between
                    // positionUpdater ticks.
                    int position = intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text from a stopped service becomes an
                // empty title unless no_track is showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talrodex.music.insurance.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title area.
                String message = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, the controls refresh and a paused session of this list resumes blinking;
            // the lists are then reconciled below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist()){
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // sync so service gets any changed list data
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, receives this list. A service holding
                // the same list keeps its own instance, which this field and the adapter then also
                // use, so both sides share one current index and order.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(svcPlaylist)) {

                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // A pending launch track or first-track request plays now that the service is
                // present. refreshList covers the case where the list arrives after the
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }

            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset; serviceBinding keeps its value.
            serviceBound = false;
        }
    };

    /**
     * A loaded cache or a changed entry syncs the list again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any STATUS_CHANGE or LOADED broadcast from the cache service starts a fresh sync
            // pass.
            startCacheSync();
        }
    }

    /**
     * (Re)starts the pass that brings the list's cache entries in line with the files and the player.
     */
    private void startCacheSync() {
        // An AsyncTask instance can execute only once, so each pass uses a new task. The previous
        // task is cancelled first, and its loop stops at its next per-track check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    //endregion

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the list and both services through
         * it.
         */
        Audio522349 activity = null;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean result = false;
            // Returns true when any entry changed, which makes onPostExecute redraw the rows.
            // Nothing happens without a list and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // svcItem is the service's current item when the service plays this list;
                    // otherwise each row is compared with AudioItem.empty().
                    final AudioItem svcItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each track, so a superseded pass stops
                        // partway through.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(svcItem);
                            // Entries unknown to the cache are left alone here, but the current
                            // row still gets its play state below.
                            if (activity.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // The cache flag is part of the file check. When caching is not
                                    // allowed, every pinned entry counts as missing and is
                                    // unpinned, and DOWNLOADED entries below fall back to NONE.
                                    boolean fileExists = (cacheAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and reset to NONE when it does not; either way the rows need
                                    // a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only while downloadAllowed, and never for
                                // streams or items that are not cacheable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on a row the service is not playing
                                    // becomes STOPPED, and the cached file is kept.
                                    if (!playingPlaylist || !isSameItem) {

                                        // not played, so reset state but don't forget it's in the cache
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. Each of these counts as a change, so a pass
                            // made while a row of this list plays ends in a redraw.
                            if (playingPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; queued downloads and play
                    // states wait for a pass made while the service is bound.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (! fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for onPostExecute, which unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the rows alone.
            if (!isCancelled()) {
                boolean needRefresh = ((Boolean)result).booleanValue();
                if (needRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //region Overrides

    ////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code used by requestWriteSettingsPermission. If write access was granted on
        // the settings screen, a stored request continues with the storage-permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission and map to sound types 1, 2 and 4, so a
        // grant for code 3 calls setRingtone(pendingTrackIndex, 4). A denial does nothing, and the
        // pending request is cleared afterwards for every code, including ones passed to super.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the reads in onCreate. The scroll offset is saved only while the
        // track-info dialog is showing, read from its live scroll view.
        super.onSaveInstanceState(outState);

        // save the track information dialog state
        if (pendingTrackItem != null) {
            // A running lookup is recorded by its item; onCreate treats its presence as a lookup
            // in progress.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", Audio522349.this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", Audio522349.this.showingTrackInfo);
        if (Audio522349.this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", Audio522349.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio522349.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio522349.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio522349.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio522349.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio522349.this.trackInfoDescription);

        // save the refresh and playlist state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is set on the toolbar in onCreate.
        return getString(R.string.Audio522349_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //endregion

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {

        // color the media controls bar
        if (backgroundColor != 0xffffffff) {
            // A background other than 0xffffffff is stored in toolbarColor and painted onto the
            // controls bar. The swatch accent then recolors the controls through applyThemeColors.
            toolbarColor = backgroundColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }

        // update the theme colors
        applyThemeColors(accentColor);
    }

}
