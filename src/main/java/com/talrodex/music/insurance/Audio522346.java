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
 * Registered in onCreate as the click listener for the transport and mode buttons, and passed to
 * PlaylistAdapter as its first three constructor arguments in setupPlaylistAdapter, so list taps
 * and long presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio522346 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
	
	private static boolean enabled = true;
				
	/**
	 * One checker shared by every instance; isParentReachable delegates to it with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set from onToolbarSwatchReady when a swatch color other than -1 arrives, and painted as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate replaces it with ThemeHelper.getDefaultResource, and
	 * both share paths pass it to ThemeHelper.getTitle when they fall back to the generic
	 * listening text.
	 */
	int themeColor = -1;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Tints for enabled and disabled controls. Both start equal and are recomputed by
	 * setControlColors at the end of onCreate and each time onToolbarSwatchReady runs; the shuffle
	 * and repeat indicators switch between them by mode.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * Track position waiting for a ringtone, notification or alarm permission, -1 when nothing is
	 * pending. It travels with pendingRingtoneType through the write-settings and
	 * storage-permission round trips and is reset to -1 when either one ends.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh action, and kept null when
	 * needRefreshAction is false, in which case startRefreshAnimation and stopRefreshAnimation
	 * only touch progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it. Saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * True when the track resources must go through Audio522346_PlaylistManager; it gates the save
	 * in onStop and the reload in onRestart, and is saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When set, track 0 is played as soon as both a playlist and the service are available; an
	 * explicit pendingAutoPlayTrackIndex takes precedence over it.
	 */
	private boolean pendingAutoPlay;
	
	private boolean configChanging;
	
	/**
	 * The list this screen shows and edits. It is replaced by a new object from the playlist
	 * manager, or by the service's own copy in onServiceConnected when both describe the same
	 * list.
	 */
	private Playlist playlist;
	
	private AudioCacheLoader cacheMonitor;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether a stopped player should blank the
	 * title; it is saved and restored as StatusText.
	 */
	private String statusText;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True while dialog 2 is open; the trackInfo strings below are filled by setShoutcastInfo,
	 * written to the saved state and read back by onPrepareDialog(2).
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied when the description section is prepared; reset to 0 for each newly shown item.
	 */
	int trackInfoScrollY;
	
	/**
	 * The running metadata lookup started by onPrepareDialog(3); it is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and nulled by showTrackInfo and the asset
	 * failure path.
	 */
	AsyncCallback trackInfoTask;
	/**
	 * Item whose info was requested from the context menu. onPrepareDialog(3) reads it to choose
	 * the lookup, and it is parcelled as GettingTrackInfo so a recreated activity knows a lookup
	 * was underway.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value gets no remote request.
	 * Saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Only one sync pass is tracked; startCacheSync cancels the previous one, and onStop cancels
	 * and drops it.
	 */
	private PlaylistInfoTask infoTask;
	
	/**
	 * One Toast is reused, so a quick series of mode changes replaces the visible text instead of
	 * queuing separate toasts.
	 */
	private Toast toast = null;
	
	private int displayRotation = -1;

	/**
	 * serviceBound is set by the connection callback and bindRequested as soon as bindService is
	 * called, so onStart does not bind twice while a connection is still pending. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches, all on here, that decide which context menu entries are added and honoured
	 * and whether the share action is shown.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	// Blink state of the current time label while paused
	private boolean titleBlinkVisible = false;
	
	// Toggles the visibility of the current time label
	private Blinker titleBlinker = new Blinker(new Runnable(){
		@Override
		public void run(){
			// Each tick applies the current flag and then flips it, so successive ticks alternate
			// visible and invisible; ticks before the label has been looked up do nothing.
			if(currentTimeView != null){
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Type code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission, -1 when none.
	 * The same code doubles as the storage-permission request code.
	 */
	private int pendingRingtoneType = -1;
	
	/**
	 * Created during construction on the activity's thread, so runnables posted to it run there;
	 * showTrackInfo and the dialog 3 paths post through it to show or remove dialogs.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Index from the AutoPlayTrack launch extra, -1 for none. Whichever of onServiceConnected and
	 * setupPlaylistAdapter first sees both a playlist and the service consumes it.
	 */
	private int pendingAutoPlayTrackIndex = -1;
	
	/**
	 * Null until the connection reports in; taken from the binder's serviceReference, and dropped
	 * again in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private boolean cacheBound;
	
	////////////////////////////////////////////////////////////////////////////////
	// PlaylistManager
	//	
	// This class handles the responses from the PlaylistManager intent service. 
	//
	////////////////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Delivered on the main thread by LocalBroadcastManager. LOADED and EXPANDED both adopt
		 * the manager's shared playlist and reapply the repeat and shuffle modes stored in
		 * preferences; NOT_LOADED falls back to expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// update is decided against the playlist held before the swap: the service gets the
			// new list when it has none or is on the same list, and is left alone when it plays
			// something else.
			if ("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it is not playing another playlist
				boolean update = (audioService != null) && 
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				
				// Save old playlist info so it can be restored
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				// The manager hands its result over through a static slot rather than the intent;
				// a null result leaves the current playlist and UI unchanged.
				Playlist newPlaylist = Audio522346_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					// Restore shuffle and repeat
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
				
					applyPlaylistToService(playlist);
					
					setupPlaylistAdapter();
					updateModeIndicators();

					// A loaded list is written back through the manager; the EXPANDED branch below
					// skips this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
							
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					// refreshPlaybackUi does not start the blinker, so a service already paused on
					// this list gets it restarted here.
					if ((audioService != null) && isPlayingCurrentPlaylist() && 
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}		
				}
			} else if ("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was usable, so the list is rebuilt from the track resources;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist object now contains the expanded list of tracks.
				boolean update = (audioService != null) && 
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				
				// Save old playlist info so it can be restored
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist newPlaylist = Audio522346_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore shuffle and repeat
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					applyPlaylistToService(playlist);
					
					setupPlaylistAdapter();
					updateModeIndicators();

					if (update) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			} else if (!"com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED is ignored. For ERROR only ERROR_EXPANDING has a visible effect,
				// stopping the spinner started by expandPlaylist; the status name must match a
				// PlaylistStatus constant or valueOf throws.
				String statusText = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// SetRingtoneReceiver
	//	
	// This class handles the responses from the SetRingtone intent service. 
	//
	////////////////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver{
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!"com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(action);
	        }
	    }
	}
	
	// A loaded cache or a changed entry syncs the list again.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any STATUS_CHANGE or LOADED broadcast from the cache service starts a fresh pass,
			// cancelling one that is still running.
			startCacheSync();
		}
	}

	// (Re)starts the pass that brings the list's cache entries in line with the files and the player.
	private void startCacheSync() {
		// cancel(true) only asks the old task to stop: its loop checks isCancelled per track, and
		// AsyncTask skips onPostExecute for a cancelled task, so a stale pass never redraws the
		// list.
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = new PlaylistInfoTask();
		// owner must be set before execute because doInBackground reads the playlist and both
		// services through it.
		infoTask.owner = this;
		infoTask.execute();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// AudioServiceReceiver
	//	
	// This class handles the responses from the audio service. 
	//
	////////////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver{
		
	    /**
	     * Acts only while the service holds this activity's playlist; broadcasts about any other
	     * playlist are dropped before the action is examined.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // If the broadcast refers to a playlist other than the one this activity
	        //    is managing, ignore it.
	        if (!isPlayingCurrentPlaylist()) {
	        	return;
	        }
	        
	        if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals(action)) {
	        	// The state extra must name a PlaybackState constant; valueOf throws on null or an
	        	// unknown name.
	        	String stateText = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
	        	intent.getIntExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
	        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
	        	switch (state) {
	        	// Preparing shows the pause button and a zeroed position at once, before the track
	        	// reports a duration.
	        	case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);					
					}
					setCurrentTime("0:00");
	        		break;
	        	// Stopped blanks the title only when it shows a real track name; a no_track
	        	// message stays.
	        	case Stopped:
	        		resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}	
	        		break;
	        	// Playing goes through refreshPlaybackUi to load the duration and start the
	        	// one-second ticker.
	        	case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
	        		break;
	        	case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
	        		break;
	        	default:
	        		break;
	        	}
				// Every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        } else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and position time label.
				if (seekBar != null) {
					// The position uses the seek bar's units, whose maximum comes from
					// audioService.getDuration; a missing extra reads as 0.
					int position = intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);					
					setCurrentTime(TimeFormatter.format(position));
				}	        	
	        } else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A new title is reported by the service. Set the status text accordingly.
				String newTitle = intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
				// Title rules: null or empty becomes no_track; while the service is stopped and
				// the label shows something other than no_track, the new text is replaced by an
				// empty string; otherwise the reported text is shown.
				if ((newTitle == null) || (newTitle.length() == 0)) {
					newTitle = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
	        } else if (!"com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals(action)
	        		&& "com.talrodex.music.insurance.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED arrives here and changes nothing; ERROR puts the service's message
				// in the title when one is supplied.
				String errorText = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}	        	
	        }
	    }
	}
	
	/**
	 * Background pass that brings the cache service's entries for this list in line with the files
	 * on disk and with what the audio service is doing. doInBackground runs on a worker thread and
	 * reads the activity's fields through owner; onPostExecute runs on the main thread and redraws
	 * the list if anything changed.
	 */
	final class PlaylistInfoTask extends AsyncTask {
		
		Audio522346 owner;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Scan the playlist and pin or unpin cached files based 
			//   on whether they are still downloaded (not deleted).
			
			boolean changesMade = false;
			
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// Both network flags are read once per pass, so a change partway through is only
				// seen by the next pass.
				boolean cacheAllowed = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isAvailable();
				
				// With an audio service, pins are fixed and play states synced per track; without
				// one, the second loop runs only the pin rules.
				if (owner.audioService != null) {
					// An audio service is active.
					boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingCurrentPlaylist ? 
							owner.audioService.getCurrentItem() : AudioItem.empty();
							
					int count = owner.playlist.size();
					// The loop stops early on cancellation; changes already made stay in the cache
					// service.
					for (int index = 0; (index < count) && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						
						if (item != null) {
							String uri = item.uri;
	
							// When another playlist is playing, currentItem is the
							// AudioItem.empty() placeholder rather than a track of this list.
							boolean current = item.isSameAs(currentItem);
							
							// Tracks without a cache entry skip the pin and state rules and only
							// go through the current-track step below.
							if (owner.audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									// Pinned item: unpin it if its file is gone
									if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName))) {
										// Reached when caching is not allowed or the cached file
										// is missing. Either one unpins the entry, even if the
										// file is still on disk.
										owner.audioCacheService.setPinned(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded but unpinned: pin it if the file exists, else reset it
									if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										// Same rule as for pinned entries: pinning needs caching
										// allowed and an existing file. Otherwise a downloaded
										// entry drops back to NONE.
										owner.audioCacheService.setPinned(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// A queued entry starts downloading only when the network is
								// available and the track is cacheable and not a live stream;
								// other queued entries are left as they are.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && 
										!item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingCurrentPlaylist || !current)) {
									// Marked as playing, but not the current track of this playlist
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
									
							// The current track of this list takes its status from the player:
							// STREAMING or PLAYING while playing, chosen by isStreaming, and
							// PAUSED while paused; in any other player state the loop moves on
							// without counting a change.
							if (isPlayingCurrentPlaylist && current) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changesMade = true;
							}
						}
					}
				} else {
					// Without an audio service: a pinned entry whose file exists while caching is
					// allowed is skipped, other pinned entries are unpinned, a downloaded unpinned
					// entry is pinned or reset to NONE by the same test, and every other entry is
					// skipped.
					int count = owner.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						
						if (item != null) {
							String uri = item.uri;
	
							if (owner.audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										// Pinned and its file exists; no change needed
										continue;
									}
									owner.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Neither pinned nor downloaded; no change
										continue;
									}
									if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setPinned(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changesMade = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes results as Object.
			return Boolean.valueOf(changesMade);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changesMade = (Boolean)result;
			
			// Only a pass that was not cancelled and changed something redraws the list.
			if (!isCancelled() && changesMade && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	
	
	// The Runnable used to update the seek bar each second
	private Runnable progressRunnable = new Runnable() {
		// Seek bar ticker: each run copies the service position into the bar and label, then posts
		// itself 1000 ms later while the service is still playing, so it stops by itself once
		// playback ends. A position of -1 shows 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);					
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);					
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);					
					}
				}
			}
		}
	};
	
	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
	 * bar is looked up afresh because onStop clears the field, and nothing is updated without one.
	 * If the service holds this list the bar is enabled and, once prepared, filled from the
	 * service; otherwise everything resets to 0:00 and no_track.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				
				// If the title is not yet shown or shows no track, take it from the service
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// Set the seekbar position and current time label
				int pos = audioService.getCurrentPosition();
				String timeLabel;
				if (pos != -1) {
					seekBar.setProgress(pos);					
					timeLabel = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeLabel = "0:00";
				}
				setCurrentTime(timeLabel);
				
				// Set the total time label
				int duration = audioService.getDuration();
				// Example: a duration of -1 shows 0:00 as the total.
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
						
				// The ticker starts only while playing, so a paused track shows a fixed position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Not prepared yet: the position shows 0 and the maximum keeps its previous value.
				seekBar.setProgress(0);
			}

			// React to seek bar changes by initiating the new playback position in the service
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser keeps the ticker's own setProgress calls from seeking the player;
					// the label follows a drag even when this list is no longer the one in the
					// service.
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);	
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// audioService is non-null here because the branch condition requires it.
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		
		// Service unbound or on another list: controls are reset and disabled, blinking stops and
		// the list is redrawn.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));

		stopTitleBlink();
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * setCurrentTime and setTotalTime look their label up once and cache it; when the layout lacks
	 * the view the call does nothing.
	 */
	private void setCurrentTime(String labelText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);				
		}
		if (currentTimeView != null) {
			currentTimeView.setText(labelText);
		}
	}
	
	private void setTotalTime(String labelText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);				
		}
		if (totalTimeView != null) {
			totalTimeView.setText(labelText);
		}
	}
	
	/**
	 * Looks the seek bar up only when the field is empty, then zeroes the bar and the current-time
	 * label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
		
	private void stopTitleBlink() {
		// Turn off blinker and make the time label visible
		if ((titleBlinker != null) && (currentTimeView != null)) {
			// Both the blinker and the label are required; the label is forced visible so stopping
			// mid-cycle cannot leave it hidden.
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * statusText is updated before the view check, so the no_track comparisons elsewhere see the
	 * latest text even without a title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);				
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Fills the dialog fields for a live stream. With real info the title becomes the item title,
	 * a blank line and the song title, e.g. "Radio", "" and "Song" on three lines, and the server
	 * text lists online status, current and unique listeners, peak, maximum and bitrate, one per
	 * line. With null or the TrackInfo.empty() instance (checked by identity) only the item title
	 * is kept. Artist, album and year are cleared in both cases; the description comes from the
	 * item.
	 */
	private void setShoutcastInfo(AudioItem item, TrackInfo info) {
		String shoutcastText;
		if ((info != null) && (info != TrackInfo.empty())) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			int statusID = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			sb.append(getString(statusID));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, 
				info.currentListeners, info.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Drops the task references immediately, then posts the dialog work to uiHandler so it runs on
	 * the activity's thread: progress dialog 3 is removed, the fields filled, the scroll reset and
	 * dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A lookup that failed left its address in lastBadHtml.
					if (!isNewHtml(item.uri)) {
						uiHandler.post(new Audio522346$19(Audio522346.this));
					}
				}
			});
		}		
	}

	/** Forgets the pending track-info lookup. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/** The track-info dialog opens at its top. */
	void prepareTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** Nothing to clear: onPrepareDialog(2) refills every view of the track-info dialog. */
	void clearTrackInfoViews() {
	}
	
	/**
	 * A null uri counts as not new, so in onPrepareDialog(3) a live stream without a uri gets an
	 * empty info dialog and no request.
	 */
	private boolean isNewHtml(String uriString) {
		return (uriString != null) && !uriString.equals(lastBadHtml);
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise tests for
	 * the file at the service's cache path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Sets the mode on this list and on the service's list, updates the indicator, stores the mode
	 * name and optionally shows a toast. Each switch to SHUFFLE reshuffles this list; the
	 * service's list is reshuffled only when there is no activity list or sharesShuffleOrder
	 * returns false for it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !svcPlaylist.sharesShuffleOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE; getShuffleMode reads it back, so the next toggle and
				// the menu check marks follow the stored value rather than the playlist object.
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}		
	}
	
	/**
	 * SHUFFLE keeps whatever drawable is set and tints it active; SEQUENTIAL and any other mode
	 * show the plain shuffle icon tinted inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
	        switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;    
	        }
	        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, this list, indicator and the REPEAT_MODE
	 * preference, then the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}
	
	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * repeat icon active; unknown modes fall back to the inactive repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
	        switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;    
	        }
	        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both modes are read from preferences, so the indicators reflect stored settings even before
	 * a playlist exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One listener serves OK and Cancel, and callers tell them apart by the which argument;
	 * dismissing with back goes to cancelListener.
	 */
	private void showAlertDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Button views are cached after the first lookup; onStop does not clear them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button while this playlist is playing, else the play button
		boolean showPlayButton = playing && 
			isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Works out the active and inactive tints and applies them to the controls. A color of -1
	 * means use the primary text color of the toolbar theme; if that theme attribute is missing,
	 * activeColor keeps its previous value. The inactive tint is derived from the active one when
	 * the theme exists, else equals it. Shuffle and repeat get the inactive tint here, and the
	 * indicator methods set their mode-specific tint.
	 */
	private void setControlColors(int color) {
		if (color == -1) {
			int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeRes));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeRes), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; if it yields null, the later steps
			// that need the service are skipped.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get(); 
			serviceBound = true;

			refreshPlaybackUi();
			
			if ((audioService != null) && isPlayingCurrentPlaylist() && 
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTitleBlink();
			}
			
			// Reconciling lists: a missing or empty service list is replaced by this one with
			// auto-resume off; when both describe the same list this screen adopts the service's
			// object and points the adapter at it, so both share current index and order; a
			// service busy with a different list is left untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// If they both refer to the same playlist, use the service's copy
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Pending auto-play runs only once both sides are ready; the explicit index wins
				// over pendingAutoPlay, and both are cleared.
				if (pendingAutoPlayTrackIndex >= 0) {
					playTrack(pendingAutoPlayTrackIndex);
					pendingAutoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}				
			}
			
			// Update the playlist icon states
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// switchCache and requestLoad are called in this order before the first sync pass,
			// which works on whatever is loaded by then; the cache service's LOADED broadcast
			// later triggers another pass through AudioCacheServiceReceiver.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.requestLoad("Audio522346_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheMonitor is dropped with the connection; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			cacheMonitor = null;
		}
	};
	
	// Context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id selects the action and its item id is the list position, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
		// notification, 3 alarm, 4 share. Cache entries come from
		// AudioCacheService.addCacheMenuItems, whose last argument says whether this position is
		// the current track of a non-stopped service holding this list.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Downloads for offline listening, by the track's cache state
			if ((item != null) && item.isCacheable()) {
				AudioCacheService.addCacheMenuItems(menu, position, (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty(),
						audioService != null && !audioService.isStopped() && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries with item id -1 carry no position and go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is parked in pendingTrack and dialog 3 is shown, whose
		// onPrepareDialog starts the lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrack = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1 to 3 share one flow: first the system write-settings permission (API 23 and
		// up), then the storage permission in setRingtoneWithPermission; the group number is
		// passed on as the type code.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				// The share text comes from buildNowPlayingText; a missing playlist or item shows
				// an error toast, and the selection is still consumed.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String text = buildNowPlayingText(trackItem);
						String shareText = text.length() == 0
								? getString(R.string.listening_to, ThemeHelper.getTitle(this, themeColor)) : text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Group 11 downloads the track and plays it afterwards: the cache service receives a
		// PendingIntent that starts AudioService with a PLAY intent for this position, the
		// playlist id, the manager's action prefix, the title and a nested PendingIntent that
		// reloads the playlist file. Each PendingIntent gets a fresh IdGenerator request code; the
		// system matches PendingIntents by intent and request code, not extras, so a new code
		// keeps a later request from reusing an earlier one's extras.
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.talrodex.music.insurance.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
							Audio522346_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.talrodex.music.insurance.extra.TITLE", title);
					}
					Intent loadIntent = Audio522346_PlaylistManager.createLoadIntent(this, "Audio522346_playlist.json");
					playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// Download the track and play it when done
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
						} else {
							// With no bound cache service the same request goes out as a DOWNLOAD
							// intent carrying the AUTOPLAY flag and the play PendingIntent.
							Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// getService returned null, so nothing was started.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Group 12 downloads without playing, through the bound service or a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(trackItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		// Group 13 cancels a download and needs the bound service; otherwise the selection is
		// consumed without effect.
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both play the track at this position.
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause (16) and stop (17) apply only when the position is the current track of this list
		// in the service; otherwise they fall through and are consumed without effect.
		case 16:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 18:
			// Reset the saved playback position of the track
			if ((audioService != null) && (playlist != null)) {
				// Example: on the current track the player seeks to 0 and the stored progress for
				// its uri is zeroed; on any other track only the stored progress is zeroed, which
				// needs the cache service.
				boolean clearedProgress = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					clearedProgress = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					clearedProgress = true;
				}
				if (clearedProgress) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Group 19 deletes the cached copy, through the bound service or a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(trackItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", trackItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			// Groups 1 to 4 reach this only when their feature switch is off and are consumed; any
			// other unknown group goes to the superclass.
			if (groupId < 1 || groupId > 4) {
				return super.onContextItemSelected(item);
			}
			break;
		}
		return true;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws, so callers pass only the
	 * three constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int stringID = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringID = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringID = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringID);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * telephony for the ringtone type; each failure shows a toast and stops. Without telephony
	 * only TYPE_RINGTONE is refused, while notification and alarm sounds go ahead. The work is
	 * done by SetRingtoneService, which gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Do not attempt to set the ringtone if SD card is not mounted
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;			
		}
		// A live stream cannot be used as a ringtone
		if (item.type.isLiveStream()) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		boolean setRingtone = true;
		if (!hasTelephony()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				setRingtone = false;
			}
		}
		if (!setRingtone) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {			
			// Start a service that copies the track and sets it as the device sound
			Intent intent = new Intent(Audio522346.this, SetRingtoneService.class);
			intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);		
		}
	}
	
	// Checks the storage permission before setting the sound; the type code doubles as request code
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		// The pending values are stored first because the permission paths finish in other
		// callbacks.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request is made only after OK, using
				// pendingRingtoneType as the request code so cases 1 to 3 of
				// onRequestPermissionsResult map back to the type; Cancel or dismissal clears the
				// pending values.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio522346.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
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
				showAlertDialog(getString(R.string.file_save_permission_request),
					clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else {
			// Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm,
			// and the pending values are cleared at once.
			switch (ringtoneType) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
						
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;				
		}
    }
	
	// Asks the user to allow modifying system settings, which is required for setting a ringtone.
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		// On OK the system write-settings screen for this package opens with request code 50, and
		// onActivityResult resumes from the pending values; Cancel or dismissal clears them.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.talrodex.music.insurance"));
					Audio522346.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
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
		showAlertDialog(getString(R.string.write_settings_permission_request),
			clickListener, cancelListener);
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the playlist manager to load the saved playlist file, passing maxAgeMillisecs
		// along; callers pass 86400000 (one day) or 0. PlaylistManagerReceiver handles the LOADED
		// or NOT_LOADED answer.
		Intent intent = new Intent("com.talrodex.music.insurance.Audio522346.PlaylistManager.action.LOAD", 
			null, Audio522346.this, Audio522346_PlaylistManager.class);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME",
			"Audio522346_playlist.json");
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMillisecs);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.talrodex.music.insurance.Audio522346.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio522346_PlaylistManager.class);
		// A skeleton playlist with name, stored modes and the class name as id goes into the
		// manager's static slot before the service starts, while the track arrays travel as
		// resource ids; the receiver stops the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio522346/playlist_959765_714959_522346";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
		Audio522346_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio522346_track_files);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio522346_track_titles);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio522346_track_descriptions);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio522346_track_types);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", 
			"Audio522346_playlist.json");
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(intent);
	
		startRefreshAnimation();
	}
	
	// Hands a newly loaded playlist to the service, keeping the service's current track if possible
	private void applyPlaylistToService(Playlist newPlaylist) {
		// When the service holds a list that is not this screen's object and isSameAs says it also
		// differs from newPlaylist, the method returns and the service is untouched. For the same
		// list, the service's current index is kept if its item matches the playing item;
		// otherwise the playing item is searched in newPlaylist by item, then by uri. Example: the
		// playing uri sits at index 2 of newPlaylist, so index 2 becomes current. The player state
		// is copied before the list is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void setupPlaylistAdapter() {

		// Creates the adapter on first use and later swaps the playlist into it, restores the
		// scroll position from listIndex (default 0) written by saveListPosition, then settles any
		// pending auto-play. Does nothing without a RecyclerView.
		if (recyclerView == null) {
			return;
		}
		
		// Set the working playlist in the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio522346));
		} else {
			PlaylistAdapter imageAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (imageAdapter != null) {
				imageAdapter.setPlaylist(playlist);
			}
		}
		
		// Restore the list position
		SharedPreferences savedPositionPrefs = getPreferences(Context.MODE_PRIVATE);
		if (savedPositionPrefs != null) {
	        int index = savedPositionPrefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(index);
	        }
		}

		// Automatically play a track if an auto-play attempt is pending
		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrackIndex >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or is paused on a
				// different playlist. The pending request is dropped whether or not playback
				// starts.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(pendingAutoPlayTrackIndex);
				}
				pendingAutoPlayTrackIndex = -1;
			} else if (!pendingAutoPlay) {
				return;
			} else {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes; the list position uses the activity's own
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.talrodex.music.insurance.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored name, or OFF by default, is parsed first; valueOf throws rather than returning null
	 * on an unknown name, so the playlist and service fallbacks only run when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatText = prefs.getString("REPEAT_MODE", 
				Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatText);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	/**
	 * Same as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleText = prefs.getString("PLAYLIST_MODE", 
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleText);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Below API 23 there is no per-app write-settings permission to check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = ((manager == null) || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}
	
	/**
	 * Swaps the refresh action's view for the spinner layout; before the menu exists the request
	 * is remembered in progressPending.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) { 
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the spinner and any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) { 
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		progressPending = false;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Activity Overrides
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: toolbar title, control bar inflation and click wiring, list, theme color,
		// restored state, launch auto-play index, playlist source, volume stream, ad, rotation and
		// tints.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio522346_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id; if inflation yields nothing the stub
			// is hidden.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = ThemeHelper.getDefaultResource(this);
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A recreated activity restores the dialog fields, title, spinner and refresh flags; a
			// pending lookup also counts as restoring track info, which changes the load age
			// below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay it.
		if ((intent != null) && (savedInstanceState == null)) {
			pendingAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// With the manager idle the source is chosen now: expandable resources are loaded from the
		// saved file with a one-day max age, or 0 when track info is shown or being restored;
		// otherwise the list is built straight from the resource arrays. With the manager busy its
		// broadcast delivers the list later, and the spinner resumes while it is expanding.
		if (!Audio522346_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio522346_track_types,
					R.array.Audio522346_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio522346/playlist_959765_714959_522346";
				Playlist.PlaylistExpander trackExpander = expander.loadFromResources(this, R.array.Audio522346_track_files,
						R.array.Audio522346_track_titles,
						R.array.Audio522346_track_descriptions,
						R.array.Audio522346_track_types);
				trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				setupPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Fresh start while the manager is busy: the flags are computed here because no
				// saved state supplies them.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio522346_track_types,
						R.array.Audio522346_track_files);
			}
			if (Audio522346_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes setControlColors take the toolbar theme's text color until a swatch arrives.
		setControlColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		// Play hands this list to the service and starts its current index (0 without a list);
		// pause and stop send the service's actions; prev and next go to the service when it holds
		// this list, otherwise they only move this list's current index and redraw. Shuffle
		// toggles the stored mode; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
		if (view == null) {
			return;
		}
		// One of the playback buttons was clicked.
		int viewID = view.getId();
		if (viewID == R.id.play) {
			// Taps before the service is bound are ignored.
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				Audio522346.this, audioService.getClass());
			intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", playlist != null ? 
				playlist.getCurrentIndex() : 0);
			intent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (viewID == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, 
				Audio522346.this, audioService.getClass());
			startService(intent);
		} else if (viewID == R.id.stop) {
			if (audioService == null) {
				return;
			}
			// Stop the audio service by sending an intent to it.
			Intent i = new Intent(audioService.getStopAction(), null, 
				Audio522346.this, audioService.getClass());
			startService(i);
		} else if (viewID == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, Audio522346.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Go back 1 track in the selected playlist and refresh the list display
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewID == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, Audio522346.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Go forward 1 track in the selected playlist and refresh the list display
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}		
		} else if (viewID == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewID == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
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
		} 
	}
	
	// List item selection handler
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh action stays only when needRefreshAction is set and then replays a spinner
		// request made before the menu existed; the share action is pinned to the toolbar or
		// removed by its switch.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	// Called from the action menu
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Shuffle choices leave handled false, so the superclass also sees them; repeat choices
		// need a playlist. Refresh stores the list position, then re-expands from resources.
		boolean handled = false;
        int itemID = item.getItemId();
        switch (itemID) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        case R.id.stop:
            if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
					Audio522346.this, audioService.getClass());
				startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
        case R.id.repeat_mode_all:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
    		}
            break;
        case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
            handled = true;
        	break;
        case R.id.share:
            // Share the now playing text
			String statusText = "";
            // Share text comes from the service's now playing text once prepared, e.g.
            // listening_to("Song") followed by a space and the current item's uri when it is
            // shareable; otherwise from this list's current item; with nothing, the generic
            // listening text with the app title.
            if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					statusText = getString(R.string.listening_to, title);
				}
	            AudioItem item2 = audioService.getCurrentItem();
	            if ((item2 != null) && item2.isShareable()) {
	            	if (statusText.length() > 0) {
	            		statusText += " ";
	            	}
	            	statusText += item2.uri;
	            }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            	statusText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = statusText.length() == 0
            		? getString(R.string.listening_to, ThemeHelper.getTitle(this, themeColor)) : statusText;
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
            break;
        default:
        	break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
    	// Returns listening_to wrapped around the text. Example: title "Intro", artist "Band",
    	// album "Demo", no year gives "Intro (Band, Demo)"; a shareable item appends a space and
    	// its uri; an item without a title uses its uri alone, and a null item gives an empty text
    	// inside the string.
    	String statusText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));  
				if (hasArtist || hasAlbum || hasYear) {
					// "Title (Artist, Album, Year)"
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				
				// Add the URI if the item can be shared
				if (item.isShareable()) {
					statusText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					statusText = title;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					statusText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, statusText);
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks follow the stored modes, not the playlist object.
		MenuItem mi;
		
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				int mode_id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					mode_id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					mode_id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subItem = subMenu.findItem(mode_id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch: the bar background is left alone, but textColor is still applied,
		// and a -1 there falls back to the theme color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		setControlColors(textColor);
	}
	
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		// Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts the lookup whose
		// result replaces it with dialog 2.
		super.onPrepareDialog(dialogID, dialog);
		TextView tv;
		// Artist, album, year, server info and description each show heading, rule and text only
		// when their string is non-empty, otherwise all three become GONE; the title falls back to
		// track_has_no_title.
		if (dialogID == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Only the description branch restores trackInfoScrollY, and the scroll is
						// posted so it runs after layout has given the view its height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) { 
					        scrollView.post(new Runnable() { 
					        	@Override
					            public void run() { 
					                scrollView.scrollTo( 0, trackInfoScrollY );
					            } 
					        });
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogID == 3) {
			// Start an asynchronous task to get the track info
			final AudioItem item = pendingTrack;
			// Live streams go to RemoteInfoTask unless their uri is the recorded lastBadHtml;
			// assets are opened with openFd for MetadataTask; anything else goes to
			// LocalTrackLoader by uri. Each task reports through its listener.
			if (item != null) {
				// Live streams get server info through RemoteInfoTask. When the uri equals
				// lastBadHtml, no request is made and an empty info dialog is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio522346$16(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				pendingTrack = item;
				MetadataListener metadataListener = new Audio522346$17(this, item);
				if (item.isAsset()) {
					// Open as asset file asynchronously
					MetadataTask audioTask = new MetadataTask(metadataListener);
					trackInfoTask = audioTask;
					try {
						String filepath = item.uri;
						String trackFolder = (playlist != null) ? playlist.folder : null;
						// Asset path example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3".
						// With a null or empty folder, or no playlist yet, the uri is used as it
						// is.
						String assetPath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + filepath : filepath;
						// openFd throws an IOException for a missing asset or one stored
						// compressed; the catch clears the lookup state and posts Audio522346$18.
						audioTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio522346$18(this, item));
						}
						return;
					}
				}
				LocalTrackLoader urlTask = new LocalTrackLoader(metadataListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// No item was set when the dialog is shown
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		// Dialog 2 inflates trackInfoView for onPrepareDialog to fill, and closing it by OK or
		// cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
		// it aborts a running lookup and removes the dialog, so the next request builds a new one.
		switch (dialogID) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(dialogID);
		}
	}	
	
	@Override	
    protected void onDestroy() 	{
		// Cancels an unfinished lookup and drops the service reference; the services were already
		// unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522346_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}

	@Override
	protected void onPause() {
		// Stores the list position on every pause and ends the configuration-change window opened
		// by onRetainCustomNonConfigurationInstance.
		super.onPause();
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Specify that the configuration change is in progress
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate. The scroll position is saved only while dialog 2 is
		// showing; otherwise it is absent and restores as 0.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		// Binds AudioService and AudioCacheService and registers the four local receivers, each
		// guarded so a second onStart without an onStop does not repeat the work, then refreshes
		// the controls; onStop undoes all of it.
		super.onStart();
	
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Make sure the service is bound
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.talrodex.music.insurance.audio.action.START", null, 
				this, AudioService.class);
			audioIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Listen for playlist broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talrodex.music.insurance.Audio522346.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}
	
	@Override
    protected void onStop() {
		// Saves the playlist when expandable and the manager is not already saving or expanding,
		// cancels the sync pass, unbinds both services, unregisters every receiver and nulls it so
		// onStart registers again, and clears the cached title and seek bar so the next start
		// looks them up afresh.
		super.onStop();
		
		if (playlistExpandable && !Audio522346_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbind the service
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			// Granted: the flow goes on to the storage permission check with the stored type and
			// index; refused: the pending values are cleared.
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;			
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// Request codes 1 to 3 are the type codes used by setRingtoneWithPermission; an empty
		// result array, as from an interrupted request, sets nothing. The pending values are
		// cleared in every case.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;				
	}
	
	// AndromoActivity override
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed: after an EXPANDED status the resources are expanded
		// again, after SAVED the file is reloaded with a one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio522346_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void saveListPosition() {
		// Stores the first fully visible row (0 when none), plus the player state name and current
		// index when a list exists, in the activity's private preferences.
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
		if (listPrefs != null) {
			SharedPreferences.Editor prefsEditor = listPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}
	
	private void showToast(String toastText) {
		if ((toastText == null) || (toastText.length() == 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}
	
	/**
	 * True whenever the service holds this list by isSameAs, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) &&
				(playlist != null) && 
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void savePlaylist() {
		// Request the playlist be saved through the intent service
		Intent intent = new Intent("com.talrodex.music.insurance.Audio522346.PlaylistManager.action.SAVE", 
			null, Audio522346.this, Audio522346_PlaylistManager.class);
		intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", 
			"Audio522346_playlist.json");
		// The shared object passes the current playlist to the intent service
		Audio522346_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	
	private void playTrack(final int index) {
		
		// Marks the index current on this list first, so the selection sticks even without a
		// service; the item is taken from the adapter, and nothing plays when it is missing or the
		// service is unbound. titleView is cleared for a fresh lookup; if not yet bound, the play
		// intent is reused to bind and onServiceConnected refreshes the controls, otherwise they
		// are refreshed now.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if ((item == null) || (audioService == null)) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), 
			null, Audio522346.this, 
			audioService.getClass());
		intent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", index);
		startService(intent);
		
		titleView = null;
		
		// Bind the service or request an update for the current play position and title
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
}
