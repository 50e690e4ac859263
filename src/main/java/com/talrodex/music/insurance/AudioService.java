/*
 * Runs playback from a service that is both started and bound: start commands carry one of the
 * action strings, and play requests name a playlist and a track index. playCurrent builds a new
 * player for each track from a pinned downloaded file, a bundled asset or the web address, and
 * prepares it asynchronously; onPrepared then seeks to any saved position and starts it. Every
 * state change goes through setPlaybackState, which copies it into the playlist and broadcasts it
 * locally, while a main-thread runnable broadcasts the position each second during play. Stopping
 * releases the player, gives up focus, leaves the foreground and stops the service.
 */
package com.talrodex.music.insurance;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist in the background: bundled assets or files and streams at web addresses, through a
 * MediaPlayer, in the foreground with a notification, holding audio focus. Screens bind to it, start it with the
 * actions below, and follow the local broadcasts it sends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState {
		NoFocus, Focused
	}

	private static final String ACTION = "com.talrodex.music.insurance.audio.action.";
	private static final String BROADCAST = "com.talrodex.music.insurance.broadcast.";
	private static final String EXTRA = "com.talrodex.music.insurance.extra.";
	private static final String CHANNEL_ID = "audio";
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/** The screens' running service (not the soundboard), for the playlist manager's hooks. */
	private static AudioService instance;

	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Null while no track is loaded; a new one is made for each track.
	 */
	AudioPlayer adLoader;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusListener;
	private AudioFocusRequest focusRequest;

	/** Where the next prepared track starts, in ms, when a resume is pending. */
	public int startPosition;
	/**
	 * Set when a downloaded track is loaded, so onPrepared seeks to its saved position; cleared
	 * after every prepare.
	 */
	private boolean autoResume;
	private Playlist playlist;
	private AudioItem currentItem;
	/** The download cache entry the current track plays from, or null when it plays from elsewhere. */
	private CacheItem cachedItem;
	private boolean streaming;
	/**
	 * Whether startForeground has run since the last stop, so later notifications only update it.
	 */
	private boolean foreground;
	/** A play request waiting for the playlist manager to load its playlist. */
	private Intent pendingPlay;
	/**
	 * Main-thread handler; the position loop and the playlist-loaded work both run on it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable posts itself again only while playing, so a pause or stop ends the loop
			// even without removeCallbacks.
			if (playbackState == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Each action is ACTION plus a verb, and getNextAction answers SKIP; as instance methods, a
	 * subclass can override them to answer other actions in onStartCommand.
	 */
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "SKIP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/**
	 * Used both for the stream-type request and for the AudioFocusRequest builder.
	 */
	int getFocusGain() {
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	/**
	 * A fixed id, so every updateNotification replaces the same notification.
	 */
	int getNotificationId() {
		return 1;
	}

	/**
	 * Empty hooks for a subclass; playCurrent, onPrepared, startPlayback, pause and stop call
	 * them.
	 */
	protected void onSourceChanged(String url) {
	}

	protected void onTrackInfo(String title, long length) {
	}

	protected void onPrepareStart() {
	}

	protected void onPlayStart() {
	}

	protected void onPauseStart() {
	}

	protected void onStopStart() {
	}

	/** Called by the playlist manager's worker thread with a playlist it loaded: starts a play request that waited for it. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Read once on the calling thread; the runnable then acts on that service even if instance
		// changes later.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the waiting request whose PLAYLIST_ID equals the loaded id is started;
					// a load of any other id is ignored and the request keeps waiting.
					Intent request = service.pendingPlay;
					if (request != null && loaded.id != null && loaded.id.equals(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
						service.pendingPlay = null;
						service.setPlaylist(loaded);
						String title = request.getStringExtra(EXTRA + "TITLE");
						int index = request.getIntExtra(EXTRA + "TRACK_INDEX", -1);
						AudioItem item = loaded.getItem(index);
						// When the indexed track's title differs from the requested title, the
						// index is corrected by title, and with duplicate titles the last match
						// wins. Example: index 2 with title "B" over tracks A, B, C, B moves to
						// index 3.
						if (title != null && (item == null || !title.equals(item.title))) {
							for (int i = 0; i < loaded.size(); i++) {
								if (title.equals(loaded.getItem(i).title)) {
									request.putExtra(EXTRA + "TRACK_INDEX", i);
								}
							}
						}
						// play now finds the playlist id matching, so it does not wait a second
						// time.
						service.play(request);
					}
				}
			});
		}
	}

	/** Called by the playlist manager with the list it has just replaced; the screen hands the new list over itself. */
	static void onPlaylistExpanded(Playlist previous) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only this exact class registers itself; a subclass never becomes the instance.
		if (getClass() == AudioService.class) {
			instance = this;
		}
		focusListener = new AudioFocusHelper(this);
		// Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
		// without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPreviousAction().equals(action)) {
			// The current track is reloaded only when previous() returns true.
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		// Not sticky: a service killed by the system is not recreated without a new start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The position loop is stopped first so it cannot read a released player.
		handler.removeCallbacks(positionUpdater);
		if (adLoader != null) {
			adLoader.mediaPlayer.release();
			adLoader = null;
		}
		// Gives up audio focus, as stop does.
		resumeAfterFocusGain();
		// Cleared only while it still points at this service.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean isPrepared() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	/** The current track plays from a web address rather than from the app's assets. */
	public boolean isStreaming() {
		return streaming;
	}

	public int getDuration() {
		// -1 for a live stream and when nothing is loaded.
		return isPrepared() && !adLoader.liveStream ? adLoader.mediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? adLoader.mediaPlayer.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		// Seeking needs a prepared player that is not a live stream; any other request is dropped.
		if (adLoader != null && adLoader.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
			adLoader.seekTo(ms);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// Falls back to the uri when the title is null or empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** What the screens show as now playing: the track's title with its artist, album and year when known. */
	public String getNowPlayingText() {
		if (currentItem == null || playbackState == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		StringBuilder text = new StringBuilder(getTrackTitle());
		String details = "";
		// Example: artist "X", no album and year "1999" give "Title (X, 1999)".
		for (String part : new String[]{currentItem.artist, currentItem.album, currentItem.year}) {
			if (part != null && part.length() > 0) {
				details += (details.length() > 0 ? ", " : "") + part;
			}
		}
		if (details.length() > 0) {
			text.append(" (").append(details).append(')');
		}
		return text.toString();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** Asks for audio focus before playback starts (despite its name, which tells what holding focus leads to). */
	void pauseOnFocusLoss() {
		// Asks only when focus is not already held; a refused request leaves the state NoFocus so
		// the next call asks again, and the result does not stop playback.
		if (focusState != FocusState.Focused && focusListener != null) {
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.requestFocus(buildFocusRequest())
					: focusListener.requestFocus(AudioManager.STREAM_MUSIC);
			if (granted) {
				focusState = FocusState.Focused;
			}
		}
	}

	AudioFocusRequest buildFocusRequest() {
		// Built once and reused, because abandoning focus on API 26 and later takes the same
		// request object that gained it.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(getFocusGain()).setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener).build();
		}
		return focusRequest;
	}

	/** Gives up audio focus when playback stops. */
	void resumeAfterFocusGain() {
		// Only held focus is released; a failed release leaves the state Focused.
		if (focusState == FocusState.Focused && focusListener != null) {
			boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.abandonFocus(buildFocusRequest())
					: focusListener.abandonFocus();
			if (abandoned) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	/**
	 * Plays the TRACK_INDEX of the playlist; the paused current track resumes. A request naming another playlist
	 * waits for the playlist manager to load that list, through the PLAYLIST_LOAD_INTENT it carries.
	 */
	void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A request naming another playlist is parked in pendingPlay while the load intent is
		// fired, and onPlaylistLoaded picks it up; a newer request of this kind replaces an older
		// one, and a cancelled load intent drops it.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			try {
				if (load != null) {
					load.send();
				}
			} catch (PendingIntent.CanceledException e) {
				pendingPlay = null;
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX the playlist's current index is used.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		// Only a paused player on the same index and the same track resumes; anything else reloads
		// the track from the start.
		if (playbackState == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			playIfPaused(intent);
			return;
		}
		// An invalid index, such as -1, advances the playlist instead, as a manual next would.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrent();
		} else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playCurrent();
		}
	}

	/** Loads the playlist's current track and prepares it; playback starts once it is prepared. */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		pauseOnFocusLoss();
		// Releasing the old player saves its position when it played a downloaded file and clears
		// cachedItem.
		releasePlayer();
		adLoader = new AudioPlayer();
		MediaPlayer player = adLoader.mediaPlayer;
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		currentItem = item;
		// Set before preparing, so seek support is known as soon as the player is ready.
		adLoader.liveStream = item.type.isLiveStream();
		streaming = !item.isAsset();
		onSourceChanged(item.uri);
		// Only the cache registered under this fixed name is consulted; with none registered,
		// every track plays from its source.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Assets never use the cache; a key with no entry gives CacheItem.empty().
		CacheItem cached = cache != null && !item.isAsset() ? cache.getCacheItem(item.uri) : CacheItem.empty();
		try {
			// A pinned entry whose file is gone falls through to the asset or web address
			// branches.
			if (cached.pinned && new File(cached.localPath).exists()) {
				// A downloaded track plays from its file, from where it was left.
				player.setDataSource(cached.localPath);
				cachedItem = cached;
				streaming = false;
				startPosition = cached.progress;
				autoResume = true;
			} else if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder when it has one, e.g. folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure to set the source stops the service and broadcasts ERROR, without moving
			// on to the next track.
			failPlayback();
			return;
		}
		// Preparing is announced and the notification posted before prepareAsync, so the service
		// is already in the foreground while the track loads.
		setPlaybackState(PlaybackState.Preparing);
		onPrepareStart();
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		updateNotification(getTrackTitle());
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		onTrackInfo(getTrackTitle(), mediaPlayer.getDuration());
		// Seeks only for a resume set up by playCurrent or setAutoResume; both fields are then
		// reset so the next track starts at zero.
		if (autoResume && startPosition > 0) {
			adLoader.seekTo(startPosition);
		}
		autoResume = false;
		startPosition = 0;
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	/** Starts the prepared player and the position broadcasts. */
	void startPlayback() {
		// Set before start, so seeking is allowed from now on.
		adLoader.prepared = true;
		pauseOnFocusLoss();
		onPlayStart();
		adLoader.mediaPlayer.start();
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		// Removed before posting, so resuming never runs two loops.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	/** A track's end moves on by the playlist's shuffle and repeat modes, or stops at the end of the list. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// A finished downloaded track saves position 0 so it starts over next time; cachedItem is
		// then cleared so releasePlayer cannot overwrite that with the end position.
		keepPosition(0);
		cachedItem = null;
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		failPlayback();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}

	/** Stops, then tells the screens that the current track cannot be played, so the error is the last they hear. */
	private void failPlayback() {
		// stop does not clear currentItem, so the message can still name the track.
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_unable_to_play, getTrackTitle())));
	}

	/** Pauses playback; a pause that finds nothing playing re-announces the stopped state unless told to ignore it. */
	void pause(boolean ignoreIfStopped) {
		// In Preparing or Paused a pause does nothing.
		if (playbackState == PlaybackState.Playing) {
			onPauseStart();
			adLoader.mediaPlayer.pause();
			handler.removeCallbacks(positionUpdater);
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getTrackTitle());
		} else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
			// Stopped is broadcast again, so listeners receive it even though nothing changed.
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			// The state is Playing here, so the flag passed is never consulted.
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		// Only a paused player resumes; the intent is not read.
		if (playbackState == PlaybackState.Paused) {
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayback();
		}
	}

	/** Plays the next track of the playlist. */
	void skip() {
		// Nothing happens when next returns false.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playCurrent();
		}
	}

	/** Goes back to the start of the current track. */
	void rewind() {
		if (isPrepared()) {
			// The seek is skipped for a live stream, yet position 0 is still broadcast.
			seekTo(0);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
		}
	}

	/** Plays the address in the intent's data as a playlist of its own. */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// Builds a playlist from one-element arrays holding the url, the url again, an empty
			// string and the URL type name, then plays its first track.
			setPlaylist(new Playlist.PlaylistExpander(url, null).expand(new String[]{url}, new String[]{url},
					new String[]{""}, new String[]{AudioItem.TrackType.URL.name()}).build());
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	void stop() {
		onStopStart();
		// The position loop goes before the player is released, so it cannot read a released
		// player.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		streaming = false;
		setPlaybackState(PlaybackState.Stopped);
		// An empty text tells screens that nothing is playing.
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
		resumeAfterFocusGain();
		stopForeground(true);
		foreground = false;
		// stopSelf ends the started state; screens still bound keep the service alive until they
		// unbind.
		stopSelf();
	}

	/** Keeps a downloaded track's play position in the download cache, to resume it from there. */
	private void keepPosition(int ms) {
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Only a track that played from a downloaded file has cachedItem, so other tracks save
		// nothing; the entry's fileName is the cache key.
		if (cachedItem != null && cache != null) {
			cache.setProgress(cachedItem.fileName, ms);
		}
	}

	private void releasePlayer() {
		if (adLoader != null) {
			// A player that is not yet playing or paused saves no position.
			if (isPrepared()) {
				keepPosition(getCurrentPosition());
			}
			cachedItem = null;
			adLoader.mediaPlayer.release();
			adLoader = null;
		}
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// The playlist keeps its own copy of the state.
			playlist.playerState = state;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	/** Shows the text in the service's notification, which keeps it in the foreground; tapping it opens the playlist's screen. */
	void updateNotification(String text) {
		Intent open = new Intent();
		if (playlist != null && playlist.id != null) {
			// The playlist id is used as the class name of its screen; without one, tapping opens
			// the Dashboard.
			open.setClassName(this, playlist.id).putExtra("fromNotification", true);
		} else {
			open.setClass(this, Dashboard.class);
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
		// 0; FLAG_IMMUTABLE keeps whoever receives it from changing it.
		PendingIntent content = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_audio_notification).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setContentIntent(content).setOngoing(true);
		// The first call enters the foreground; later calls only post the notification again under
		// the same id, until stop resets the flag.
		if (foreground) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), builder.build());
		} else {
			startForeground(getNotificationId(), builder.build());
			foreground = true;
		}
	}

	private void broadcast(Intent intent) {
		// CATEGORY_DEFAULT is added to every broadcast, so receivers whose filters list that
		// category match it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
