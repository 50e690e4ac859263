/*
 * Shows a list of audio tracks with a player control bar, and drives a bound playback service and
 * a bound cache service through intents and local broadcasts. The playlist is either built at once
 * from resource arrays or loaded and expanded by a background playlist manager, which hands back a
 * shared Playlist by broadcast; the receivers then install it, align it with the service's
 * playlist and rebind the list. onStart binds both services and registers four receivers, and
 * onStop undoes all of that and saves the playlist, so the service fields are valid only while the
 * activity is started. Track actions from the context menu cover set-as-sound (behind a
 * write-settings then storage permission flow kept in two pending fields), share, a track info
 * dialog, and download, play and cache commands. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local and the service playlist.
 */
package com.talrodex.music.insurance;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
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

public class Audio520353 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
	// Debugging
	private static boolean ENABLE_LOGD = true;

	// Checks whether the parent activity is reachable
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Request codes for the context menu: set as ringtone/notification sound/alarm sound
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it
	 * differs from the three sound request codes, which go through the runtime-permission callback
	 * instead.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids for the managed dialogs of onCreateDialog/onPrepareDialog; they share values with the
	 * request codes above, but the two sets are never compared with each other.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_DIALOG_ID = 3;

	// for modules
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	private boolean retainingInstance;

	/**
	 * White acts as an "unset" marker: onCreate swaps it for the theme's default resource, and the
	 * value is later passed to ThemeHelper.getTitle when share text has to fall back to the app
	 * title.
	 */
	int defaultColor = Color.WHITE;
	/**
	 * -1 in either pending field means no set-as-sound request is waiting; both are set before
	 * asking for a permission and cleared on every outcome, so a late result can't replay an old
	 * request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from preferences in each onStart, so this starting value only holds until the
	 * activity first becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu options
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	/**
	 * When true the share action is pinned to the toolbar in onCreateOptionsMenu; when false the
	 * share item is removed from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Check if can set as ringtone/notification/alarm.
	 * If must request either permission, first call this method and set pending
	 * variables, then request permission or launch WRITE_SETTINGS activity.
	 * @param requestCode One of RINGTONE_REQUEST, NOTIFICATION_REQUEST, ALARM_REQUEST
	 * @param trackIndex Audio track to set when permission(s) granted
	 */
	 private void startSetSoundWithPermission(final int requestCode, final int trackIndex)
	 {
		// store requests while waiting for permission status
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
 		// Storage permission is checked first. When it is missing the request goes out either
 		// after a rationale dialog or at once, and the answer arrives in
 		// onRequestPermissionsResult, which reads the track index from pendingTrackIndex because
 		// the callback carries only the request code.
 		final int PermissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
 		if (PermissionStatus != PackageManager.PERMISSION_GRANTED)
 		{
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
 			{
 				// Ask for explanation, then request permission
 				showConfirmDialog(getString(R.string.file_save_permission_request),
 						new DialogInterface.OnClickListener()  // Handle user's response
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// User chose OK, request permission
										ActivityCompat.requestPermissions(Audio520353.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// User chose No, cancel the request
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// User pressed Back, cancel the request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
 			}
 			else
 			{
 				// No explanation needed, request the permission
 				ActivityCompat.requestPermissions(this,
 						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
 						requestCode);
 				// callback onRequestPermissionsResult() will handle the case based on pending flags
 			}
 		}
 		else
 		{
 			// Already have the permission
            switch (requestCode)
 			{
 				case RINGTONE_REQUEST:
 					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
 					break;
 				case NOTIFICATION_REQUEST:
 					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
 					break;
 				case ALARM_REQUEST:
 					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
 					break;
 			}
 			// clear the pending flags since done

 			pendingRequestCode = -1;
 			pendingTrackIndex = -1;
 		}
	}

	/** Ask the user to allow modifying system settings, then launch the WRITE_SETTINGS screen. */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// The request is parked in the pending fields while the system settings screen is open;
		// onActivityResult reads them back and continues into startSetSoundWithPermission, which
		// may still need the storage permission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package: URI opens the write-settings page for this app only
								// rather than the general list.
								settingsIntent.setData(Uri.parse("package:com.talrodex.music.insurance"));
								startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener and are told apart by the which argument; Back or
		// an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install time, so it counts as
		// held.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Result of WRITE_SETTINGS permission request
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
		if (requestCode == WRITE_SETTINGS_REQUEST)
        {
			// The permission is checked again instead of trusting resultCode, because the settings
			// screen returns the same result whether or not the switch was flipped.
			if (canWriteSettings()) {
				// permission was granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					startSetSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// User chose not to grant permission

				// clear the pending flags since done
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
            }
		}
		// Passed on for every request code, so requests started by the base class still reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Build a message about the current track
	 * @param item The audio item to describe
	 * @return String description
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year) uri", leaving out empty parts. Example: title
		// "Song", artist "A", no album, year "1999", shareable uri "u" gives "Song (A, 1999) u".
		// With no title the uri alone is used, and a null item leaves msg empty; the result is
		// always wrapped in the listening_to format.
		String msg = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			msg = item.title;
			final String albumArtist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean foundAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
			final boolean foundAlbum = (album != null && album.length() > 0);
			final boolean foundYear = (year != null && year.length() > 0);
			// The parentheses appear only when at least one of artist, album or year is non-empty,
			// so a bare title gets no empty "()".
			if (foundAlbumArtist || foundAlbum || foundYear)
			{
				msg += " (";
				if (foundAlbumArtist)
				{
					msg += albumArtist;
					if (foundAlbum)
					{
						msg += ", " + album;
						if (foundYear)
							msg += ", " + year;
					} else if (foundYear)
					{
						msg += ", " + year;
					}
				} else if (foundAlbum)
				{
					msg += album;
					if (foundYear)
					{
						msg += ", " + year;
					}
				} else if (foundYear)
				{
					msg += year;
				}

				msg += ")";
			}

			// Only shareable items add their uri, separated by one space from the text before it.
			if (item.isShareable())
			{
				if (msg.length() > 0)
					msg += " ";
				msg += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			msg = item.uri;
		}
		return getString(R.string.listening_to, msg);
	}

	private Playlist playlist;
    private boolean refreshPending;				// play first track once the player service is available

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheLoader cacheStatusUpdater;
	/**
	 * At most one cache sync runs at a time: startCacheSync cancels the old task before starting a
	 * new one, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;

	private AudioService audioService;							// Audio Playback service
	private boolean serviceBound = false;
	/**
	 * Set while bindService is pending, so onStart and playTrack don't bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBinding = false;
    private boolean startProgressWhenReady;		// Start progress indication on refresh item when action item ready
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistReceiver;	// for PLAYLIST_LOADED and PLAYLIST_EXPANDED msgs

	private MenuItem refreshItem;

	// Player controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Starting tints for the active and inactive control icons; applyToolbarColors replaces both
	 * from the toolbar theme or swatch, offTint becoming a dimmed variant of onTint.
	 */
	private int onTint = 0xdfffffff;
	private int offTint = 0xdfffffff;

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
		// A track info lookup in progress is saved as its item, so onCreate can tell it is pending
		// and load a fresh playlist before the progress dialog is rebuilt.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog is up;
		// otherwise no scroll key is written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollable = trackInfoView.findViewById(R.id.scrollview);
			if (scrollable != null)
			{
				trackInfoScrollY = scrollable.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match the ones onCreate reads; a key with no match is simply restored as
		// null or false.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * State for the two track-info dialogs: pendingItem is the track being looked up, pendingTask
	 * the cancellable lookup, and the track* strings are what onPrepareDialog puts in the info
	 * dialog.
	 */
	AudioItem pendingItem;
	AsyncCallback pendingTask;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackShoutcast;
	String trackYear;
	String trackDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Volatile because the remote lookup's error callback writes it, while main-thread code reads
	 * it to decide whether to fetch a stream's status page again.
	 */
	volatile String lastBadHtml;

	/**
	 * Track to start from the launching intent, or -1; it is read only on a fresh start and
	 * cleared after one use by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	private LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;			// Contains the track list

	/** Create, find, or restore data and UI. */
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // If Toolbar is enabled, title must be set before getting actionBar
        setToolbarTitle(R.string.Audio520353_activity_title);

		// The control bar is inflated into the stub at runtime; when inflation yields nothing the
		// stub is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(0xffffffff);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
        }

		// The buttons are looked up only if not already held, and each click goes to this
		// activity's onClick, which switches on the view id.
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is expected in the layout; it has no null check here, and later code
		// calls getAdapter on it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == Color.WHITE)
			defaultColor = ThemeHelper.getDefaultResource(this);

		// restore data
		final boolean hasPendingRequestData;
		// Restores what onSaveInstanceState wrote, with the same keys; statusText is put back in
		// the title view at once so the bar doesn't blink empty.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the track info lookup must start over, which also makes
			// the playlist load skip the cached file below.
			hasPendingRequestData = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);		// scroll position for track info screen

			statusText = savedInstanceState.getString("StatusText");								// title, status message
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");		// refresh action button on the top menu
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			hasPendingRequestData = false;
		}

		// Determine AUTO_PLAY_TRACK flag
		final Intent startingIntent = getIntent();
		// The intent extra is read only on a fresh start, so a rotation doesn't start the same
		// track again.
		if (startingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// Load playlist in background service
		if (!Audio520353_PlaylistManager.isLoadingOrExpanding(this))
		{
			final boolean isExpandable = Playlist.isExpandable(this,
					R.array.Audio520353_track_types,
					R.array.Audio520353_track_files);
			playlistExpandable = isExpandable;

			if (isExpandable)
			{
				needRefreshAction = true;				// flag for onCreate menu
				// 60*60*24*1000 = 86,400,000 ms, one day, the same age limit onRestart passes for
				// a saved playlist.
				long acceptableCacheAge = 60*60*24*1000;
				// A track info dialog needs the freshest list, so an age limit of 0 makes no saved
				// playlist file young enough to use.
				if (showingTrackInfo || hasPendingRequestData)
				{
					// for track info dialog, don't use the cached playlist
					acceptableCacheAge = 0;
				}
				loadPlaylistService(acceptableCacheAge);
			}
			else
			{
				// Create list from resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio520353/playlist_959765_714959_520353";

				final Playlist.PlaylistExpander filesExpander = expander.loadFromResources(this,
						R.array.Audio520353_track_files,
						R.array.Audio520353_track_titles,
						R.array.Audio520353_track_descriptions,
						R.array.Audio520353_track_types);
				filesExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				filesExpander.shuffleMode = getShuffleMode();
				filesExpander.repeatMode = getRepeatMode();
				filesExpander.id = getClass().getName();
				playlist = filesExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation these flags come from the bundle; on a fresh start they are worked out
			// from the resource arrays while the manager is busy.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio520353_track_types,
						R.array.Audio520353_track_files);
			}

			// An expansion still running shows the refresh spinner, or marks it to be shown once
			// the menu exists.
			if (Audio520353_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Set the hardware volume controls to control audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the last rotation so can see in future whether it changes
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display may be unavailable, in which case lastRotation keeps its -1 start value.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// By default, apply theme colors to the control bar
		applyToolbarColors(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** Save UI states and list position. */
	@Override
    protected void onPause()
    {
		super.onPause();

		// Saving on every pause means the list position is stored even if the process is killed
		// while in the background.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Save the list position and the playlist's player state and current track. */
	private void savePlaybackPosition()
	{
		// Stores the first fully visible row under "listIndex" in the activity's own preferences,
		// where refreshPlaylistView reads it back, plus the playlist's player state and current
		// index. NO_POSITION, when no row is fully visible, is stored as 0. commit writes
		// synchronously before returning.
		if (layoutManager != null)
		{
			// first fully visible row
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					// save list view position
					prefsEdit.putInt("listIndex", listIndex);

					// save player state
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playerState.name());

						// save track position
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// save changes
					prefsEdit.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are managed by the background manager. An EXPANDED status
		// expands again and returns; a SAVED status reloads the saved file if it is at most one
		// day old.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			final PlaylistStatus status = Audio520353_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(86400000L);
			}
		}
	}

	/** Bind to the player service and register the broadcast receivers. */
	@Override
    protected void onStart()
    {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent bindIntent = new Intent("com.talrodex.music.insurance.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service binds here and is flagged bound only in onServiceConnected.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.talrodex.music.insurance.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once, and its field is nulled in onStop, so the
		// null checks keep registrations paired with unregistrations.
		if (audioServiceReceiver == null)
		{
			final IntentFilter statusIntentFilter = new IntentFilter("com.talrodex.music.insurance.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.talrodex.music.insurance.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.talrodex.music.insurance.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.talrodex.music.insurance.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();		// Start listening for audio player events
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			final IntentFilter cacheIntentFilter = new IntentFilter("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneIntentFilter = new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.talrodex.music.insurance.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

        if (playlistReceiver == null)
        {
	        final IntentFilter playlistIntentFilter = new IntentFilter("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistIntentFilter.addAction("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
		}

		// Set the UI to what it is
		refreshPlaybackUi();
	}

	@Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it,
        // which would write the same file.
        if (playlistExpandable && !Audio520353_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

		// Cancelled before unbinding so the background pass stops touching the services once they
		// go away.
		if (cacheTask != null)
        {
			cacheTask.cancel(true);
			cacheTask = null;
        }

        // Unbind to the service
		if (serviceBound)
		{
	        unbindService(playerConnection);
	        serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

		// Nulled so the next update looks the views up again, and any spinner on the refresh item
		// is cleared.
		trackTitleView = null;							// get again if resume
		seekBar = null;									// get again if resume
		stopProgressRefresh();
     }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog; the info dialog's
		// view is kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
		switch (id)	{
		case INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops onSaveInstanceState and
							// onCreate from bringing the dialog back after a rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case TRACK_INFO_DIALOG_ID:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next request builds a fresh one and starts a new lookup in
					// onPrepareDialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_DIALOG_ID);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
        }
	}

	/** Fill in the track info dialog, or start getting the track info for the pending item. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG_ID)
		{
			// Each of the artist, album, year, stream-status and description sections is shown
			// only when its string is non-empty; otherwise the heading, divider and text are all
			// hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog's layout pass; scrolling
							// before layout would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == TRACK_INFO_DIALOG_ID)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// The lookup depends on the item: live streams fetch remote status info, assets
				// read tags from an asset file descriptor, and anything else reads tags from the
				// uri. Each path reports back through a callback that swaps the progress dialog
				// for the info dialog.
				if (item.type.isLiveStream())
				{
					// Shoutcast status page, unless it already failed for this stream
					if (isDifferentHtml(item.uri))
					{
						pendingItem = item;
						// A stream without a status page records this uri in lastBadHtml, so later
						// requests for the same stream skip the fetch and show empty info.
						final RemoteInfoTask shoutcastTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
							@Override
							public void onError(String url, int code) {
								// Only these two errors mark the uri as bad; other failures leave
								// it free to be tried again.
								if (code == RemoteInfoTask.ERROR_NO_STATUS_PAGE || code == RemoteInfoTask.ERROR_UNPARSABLE)
									lastBadHtml = url;
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A stream whose uri matches lastBadHtml is not fetched again; empty info is
					// shown, and showTrackInfo then adds a toast because the uri still matches.
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				pendingItem = item;
				// The listener's dialog work is posted to the handler, which was created on the
				// main thread with the activity, so dialogs are only touched there.
				final MetadataListener tagsListener = new MetadataListener() {
					@Override
					public void onMetadataLoaded(final Metadata metadata) {
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_DIALOG_ID);
									// The tag title wins when non-empty, else the playlist title;
									// the empty stream-status string hides that section.
									trackTitle = (metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
									trackArtist = metadata.artist;
									trackAlbum = metadata.album;
									trackYear = metadata.year;
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				if (item.isAsset())
				{
					final MetadataTask assetTask = new MetadataTask(tagsListener);
					pendingTask = assetTask;
					try
					{
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3" from the asset root.
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// If the asset can't be opened the dialog still appears, filled by
						// fillTrackInfo from the item's own title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_DIALOG_ID);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				final LocalTrackLoader urlTask = new LocalTrackLoader(tagsListener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item (for example, the dialog rebuilt after state was lost) just removes
			// the progress dialog.
			if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept so the spinner can be put on it later; if expansion started before
		// the menu existed, startProgressWhenReady shows the spinner now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Checked items come from preferences each time the menu opens, so they match the
				// control bar indicators.
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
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
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back to it when the new list arrives.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// The service's now-playing text is used when it is prepared, except the no_track
				// placeholder; otherwise text is built from the playlist's current item. If both
				// give nothing, the app title is shared.
				if (audioService != null && audioService.isPrepared())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0
						? getString(R.string.listening_to, ThemeHelper.getTitle(this, defaultColor)) : text;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Stopping goes through a service intent rather than a direct call, using the
					// service's own stop action and class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Call to run code that should wait until an ad is being loaded. */
	@Override
	public void onDelayedAdLoad()	{
		super.onDelayedAdLoad();

		// Load ad into UI
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** For detecting the rotation changes */
	private int lastRotation = -1;

	/** Return the event name for analytics. */
	private static String getEventName()
	{
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
	}

	/** Start playing a track
	 * @param trackId Track to play from list
	 */
	private void playTrack(int trackId) {
		// Set the active playlist to the current track
		if (playlist != null)
			playlist.setCurrentIndex(trackId);

		// Get the item to play
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackId) : null;
		if (item != null && audioService != null) {
			// Always update playlist in service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", trackId);
			startService(playIntent);

			trackTitleView = null;

			// Bind to the service if it isn't already bound
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private String statusText;

	/** Set the status text, kept for onSave. */
	private void setTrackTitleText(String text) {
		// statusText is kept for onSaveInstanceState and is also checked by the receivers to
		// decide whether a broadcast may overwrite the title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private String getSoundTypeName(final int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types reach here from the request-code switches.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

    private void setAsSound(final int position, final int soundType)
    {
		// Checks run in order (storage mounted, playlist present, valid index, not a live stream,
		// telephony for ringtones), and each failure shows a toast and stops. The work itself is
		// done by SetRingtoneService, which broadcasts its outcome.
		final String folder = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(folder))
		{
			Toast.makeText(this, 
						   getString(R.string.unable_to_set_no_external_storage,
								   getSoundTypeName(soundType)),
						   Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
						   getString(R.string.unable_to_set_live_stream,
								   getSoundTypeName(soundType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(ringtoneIntent);
    }

	/** Result from permissions requested in context menu for Ringtone, Notification, Alarm */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each sound code acts only when the first result is a grant; an empty array means the
		// request was cancelled. The pending fields are cleared afterwards for every code,
		// including those passed to the base class.
		switch (requestCode) {
			case RINGTONE_REQUEST:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Toast toast = null;

	/**
	 * One Toast is reused, so rapid mode toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text)	{
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Handle playback events sent by the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();

			// Do nothing if this isn't the playlist that is currently playing
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.talrodex.music.insurance.broadcast.STATE_CHANGED".equals( intentAction ) )
			{
				final String stateString = intent.getStringExtra("com.talrodex.music.insurance.extra.STATE");
				intent.getIntExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch (state)
				{
				// Preparing shows the pause button and resets the seek bar and time, since the new
				// track's position starts at zero.
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showProgressBar();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = ( SeekBar )findViewById( R.id.seekbar );
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					showProgressBar();
					// On stop, any title other than the no_track placeholder is blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleText( "" );
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					showProgressBar();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Pausing makes the current time blink until showProgressBar stops it.
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}

				// Every state change rebinds the rows so the playing or paused highlight follows
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.talrodex.music.insurance.broadcast.POSITION_CHANGED".equals( intentAction ) )
			{
				// Position updates are applied only while the seek bar is held; onStop nulls it
				// and refreshPlaybackUi looks it up again.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.talrodex.music.insurance.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String posStr = TimeFormatter.format(position);
				 	setCurrentTimeText(posStr);
				}
			}
			else if ("com.talrodex.music.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) )
			{
				// An empty text becomes the no_track placeholder. While stopped, any new text is
				// replaced by "" whenever the current title is something other than the
				// placeholder.
				String text = intent.getStringExtra("com.talrodex.music.insurance.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// Don't overwrite in-app message if stopped
					if (audioService != null)
					{
						final AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.talrodex.music.insurance.broadcast.TRACK_CHANGED".equals( intentAction ) )
			{
				// nothing to do
			}
			else if ("com.talrodex.music.insurance.broadcast.ERROR".equals( intentAction ) ) {
				final String errMsg = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitleText(errMsg);
				}
			}
		}
	}

	/** Handle SetRingtoneService events sent to LocalBroadcastManager. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();

			if (!"com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
				"com.talrodex.music.insurance.SetRingtoneService.ERROR".equals(intentAction);
            }
		}
	}

	/** Handle AudioCacheService events sent to LocalBroadcastManager: a loaded cache or a changed entry syncs the list again. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every cache broadcast, whether a loaded cache or a changed entry, starts a new sync pass
		 * over the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			startCacheSync();
		}
	}

	/** (Re)starts the pass that brings the list's cache entries in line with the files and the player. */
	private void startCacheSync()
	{
		// The previous pass is cancelled so only the newest one refreshes the list; onPostExecute
		// skips cancelled tasks.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.execute();
	}

	/** Handle PlaylistManager events sent to LocalBroadcastManager (ie playlist loaded or expanded). */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();

			if ("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				boolean playingThisPlaylist = true;
				// && binds tighter than ||: this is false when the service is null, or when it
				// holds a non-null playlist that isn't this one; a null service playlist still
				// counts as this one.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playingThisPlaylist = false;
				// remember mode
				final Playlist.RepeatMode repeatModeSetting = getRepeatMode();
				final Playlist.ShuffleMode playlistModeSetting = getShuffleMode();

				final Playlist tempPlaylist = Audio520353_PlaylistManager.getSharedPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatModeSetting;
					playlist.shuffleMode = playlistModeSetting;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					// The loaded list is saved back at once; the expanded case below skips this
					// because its expand intent already asks the manager to save.
					savePlaylist();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			}
			else if ("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// No usable saved list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
            else if ("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
				boolean playingThisPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playingThisPlaylist = false;
				// remember mode
				final Playlist.RepeatMode repeatModeSetting = getRepeatMode();
				final Playlist.ShuffleMode playlistModeSetting = getShuffleMode();

				final Playlist tempPlaylist = Audio520353_PlaylistManager.getSharedPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatModeSetting;
					playlist.shuffleMode = playlistModeSetting;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion finished, so the refresh spinner is removed; the error branch below
				// does the same for ERROR_EXPANDING only.
				stopProgressRefresh();
            }
			else if ("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
				// nothing to do
			}
			else if ("com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				final String errStr = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS");
				if (errStr != null)
				{
					final PlaylistStatus errStatus = PlaylistStatus.valueOf( errStr );
					switch (errStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							stopProgressRefresh();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/** Bring a newly loaded playlist in line with the playlist in the audio service, then give it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist first, so the equals check compares the service
		// list with the new list itself. If the service already holds this object, only its state
		// is copied; if it holds an unrelated list, nothing changes. Otherwise the current index
		// is moved to the service's current item: for example, when the item is found at 5 in the
		// new list by identity, or failing that by uri, index 5 becomes current.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				if (!serviceList.equals((Object) playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					int newCurrentTrack = serviceList.getCurrentIndex();
					if (newCurrentTrack == -1 || !AudioItem.areSame(serviceList.getItem(newCurrentTrack), audioService.getCurrentItem()))
					{
						final AudioItem itemToPlay = audioService.getCurrentItem();
						if (itemToPlay != null)
						{
							newCurrentTrack = newPlaylist.indexOf(itemToPlay);
							if (newCurrentTrack == -1)
								newCurrentTrack = newPlaylist.indexOfUri(itemToPlay.uri);
						}
						else
						{
							newCurrentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(newCurrentTrack))
					{
						newPlaylist.setCurrentIndex(newCurrentTrack);
					}
				}
				// The new list takes the service's playback state, so saved state matches what is
				// actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; get() may return null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}

			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// When the service already plays the same list, its object is adopted so the
					// activity and service share one current index; otherwise an empty or missing
					// service list is replaced by this one.
					if (playlist.isSameAs( serviceList ))
					{
						playlist = serviceList;

						audioService.startPosition = 0;
						audioService.setAutoResume( false );

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// give the service this playlist
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
				}

				// A track from the launching intent is played before the pending refresh, and both
				// are then cleared so neither runs twice.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					// Play first track when service is ready if refresh pending
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is reset; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache is switched to the shared file, this screen's cache file is loaded, and a
			// sync pass starts once the service is there.
			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Audio520353_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheStatusUpdater = null;
		}
	};

	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager)
										   getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony manager the device is assumed to have a phone, so the ringtone entry
		// stays available.
		if (telephony != null) {
			return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;		// assume it does
		}
	}

	private void updateRefreshAction()
	{
		// If no action item, must wait until created.
        boolean startPending = startProgressWhenReady;
		if (refreshItem != null)
		{
			startPending = false;
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else
		{
			startPending = true;
		}
        startProgressWhenReady = startPending;
	}

	private void stopProgressRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
		}
        startProgressWhenReady = false;
	}

	// Update player screen to current state
	private void refreshPlaybackUi() {
		// The seek bar is looked up on each call. With the service playing this list and prepared,
		// max becomes the duration, position and time texts are set, and while playing
		// progressRunner is posted every second. Otherwise everything resets to 0:00 and the
		// no_track title.
		seekBar = ( SeekBar )findViewById( R.id.seekbar );
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled( true );
				if (audioService.isPrepared())
				{
					String posStr;
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when unset or showing the placeholder, so error
					// or status messages stay until playback changes them.
					if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ))
					{
						setTrackTitleText( audioService.getNowPlayingText() );
					}

					// set time position
					final int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so 0 and "0:00" are shown.
					if (position != -1) {
						seekBar.setProgress( position );
						posStr = TimeFormatter.format( position );
					} else {
						seekBar.setProgress( 0 );
						posStr = "0:00";
					}
					setCurrentTimeText( posStr );

					// set total time
					final int totalTime = audioService.getDuration();
					setTotalTimeText( (totalTime != -1) ? TimeFormatter.format( totalTime ) : "0:00" );

					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressRunner, 1000 );
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set seek position if user slides thumb
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list; the
						// time label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				} );

				// Set the correct pause/play buttons
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				// clear seekbar and time and adapter
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitleText( getString( R.string.no_track ) );
				showProgressBar();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays; it stops once playback stops or the
	 * seek bar is nulled by onStop.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress( position );
						timeText = TimeFormatter.format( position );
					} else {
						seekBar.setProgress( 0 );
						timeText = "0:00";
					}
					setCurrentTimeText( timeText );
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressRunner, 1000 );
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service plays this list; another list's
		// playback shows the play button here.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	final private Handler handler = new Handler();
	// Blinks the current time while paused
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	private void showProgressBar() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 with no playlist; the service gets this
				// list first so the index refers to it.
				final int playlistTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", playlistTrack);
				playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				final Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			break;
		case R.id.prev:
			// With the service on this list the command goes to the service; otherwise only the
			// local selection moves and the rows are redrawn to show the new highlight.
			if (isPlayingCurrentPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();							// previous or next highlighted
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();							// previous or next highlighted
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)			// toggle
			{
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			break;
		case R.id.indicator_repeat:
			final Playlist.RepeatMode repeatModeSetting = getRepeatMode();
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// state.
			switch (repeatModeSetting) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, so a stale row can't start playback.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected uses as the track index. Cache entries come from AudioCacheService
		// with their own group ids (11 to 19 below).
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Downloads for offline listening, by the track's cache state
			if (item != null && item.isCacheable())
			{
				// The last argument is true only when the service is not stopped, holds this list,
				// and has this row as its current index.
				AudioCacheService.addCacheMenuItems(menu, position, cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty(),
						audioService != null && !audioService.isStopped() && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// The item is parked in pendingItem; showDialog then triggers onPrepareDialog, which
		// starts the lookup.
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
				// The write-settings permission comes first; only when it is held does the storage
				// permission step run.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						startSetSoundWithPermission(RINGTONE_REQUEST, itemId);
						return true;
					}
					requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
					return true;
				}
				break;
			case 2:
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						startSetSoundWithPermission(NOTIFICATION_REQUEST, itemId);
						return true;
					}
					requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
					return true;
				}
				break;
			case 3:
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						startSetSoundWithPermission(ALARM_REQUEST, itemId);
						return true;
					}
					requestWriteSettingsPermission(ALARM_REQUEST, itemId);
					return true;
				}
				break;
			case 4:
				if (canShare)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							final String text = buildNowPlayingText(track);
							final String shareText = text.length() == 0
									? getString(R.string.listening_to, ThemeHelper.getTitle(this, defaultColor)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 11:
				// Download, then play when done
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntents with the same intent and request code would otherwise
						// match and be reused.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = track.title;
						final Intent playIntent = new Intent("com.talrodex.music.insurance.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_MANAGER_PREFIX",
								Audio520353_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.talrodex.music.insurance.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent for the manager's load
						// action from the saved playlist file, along with the playlist id, manager
						// prefix and title.
						final Intent loadIntent = Audio520353_PlaylistManager.createLoadIntent(this, "Audio520353_playlist.json");
						playIntent.putExtra("com.talrodex.music.insurance.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound service gets the download call directly; otherwise an intent
							// starts the cache service with the same uri and autoplay
							// PendingIntent.
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true, autoplayIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// If the PendingIntent can't be made the user is told, and true is still
						// returned since the menu item was handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri);
							return true;
						}
						final Intent downloadIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop apply only when this row is the service's current track in this list.
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Rewind to the start of the track
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// For the current track the service seeks to 0 and the stored progress resets;
					// for any other track only the stored progress resets, and only if the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(track.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("com.talrodex.music.insurance.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", track.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups whose conditions failed still end here, so the selection counts as handled.
		return true;
	}

	/**
	 * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled too,
	 * unless it already shares this list's order, so the two don't diverge. The mode is stored
	 * under PLAYLIST_MODE, which getShuffleMode reads.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// shuffle the service's playlist too, unless it already has this playlist's order
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder( playlist )))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if ( (msg != null) && (msg.length()>0) )
		{
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the service and the local list, updates the indicator and stores it under
	 * REPEAT_MODE, so getRepeatMode and new playlists pick it up.
	 */
	private void setRepeatMode(Playlist.RepeatMode status, String status_str) {
		if (audioService != null)
			audioService.setRepeatMode(status);
		if (playlist != null)
			playlist.repeatMode = status;

		updateRepeatIndicator(status);

		// save repeat status as setting
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", status.name());
				prefsEdit.commit();
			}
		}

		if ((status_str != null) && (status_str.length()>0)) {
			showToast(status_str);
		}
	}

	// True if the audio service is playing this activity's playlist
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ));
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL. The playlist and service fallbacks run only
	 * when mode is still null, which can only happen when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if (mode == null) {
			// if no shared pref, get mode from list, or from the service
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return (mode);
	}

	/** Shared prefs for playlist mode and repeat mode. */
	private SharedPreferences getPrefs() {
		// A named preferences file separate from getPreferences, which holds the list position and
		// player state.
		return getSharedPreferences("com.talrodex.music.insurance.AudioActivity", MODE_PRIVATE);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Handle UI updates for shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton indicatorView = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if (indicatorView != null) {
			int tint;
			// SHUFFLE keeps the current drawable and only changes the tint; SEQUENTIAL resets the
			// drawable and uses the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				tint = offTint;
				break;
			case SHUFFLE:
				tint = onTint;
				break;
			default:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicatorView.setColorFilter( offTint, PorterDuff.Mode.SRC_IN );
				return;
			}
			indicatorView.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView indicatorView = ( ImageView ) findViewById( R.id.indicator_repeat );
		if (indicatorView != null) {
			int tint;
			switch (mode) {
			case OFF:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				tint = offTint;
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				tint = onTint;
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicatorView.setColorFilter( ThemeAttrs.resolveColor( this, R.attr.colorPrimary ) );
				tint = onTint;
				break;
			default:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicatorView.setColorFilter( offTint, PorterDuff.Mode.SRC_IN );
				return;
			}
			indicatorView.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
		}
	}

	/** Show the playlist in the list, restore the list position and start any pending playback. */
	private void refreshPlaylistView()
	{
		// The adapter is created once and rebound to new lists after that; the list scrolls back
		// to the stored row. Then a pending autoplay track, or track 0 if refreshPending is set,
		// plays when the service is stopped, or is paused on a different list.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520353));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter: plays when stopped, or when paused and the service holds
				// another list, so a pause on this list is left as it is.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!refreshPending)
				{
					return;
				}
				final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * The age limit in milliseconds is the oldest saved playlist file the manager may use: 0 from
	 * onCreate while track info is pending, one day otherwise.
	 */
	private void loadPlaylistService(long maxPlaylistAge) {
		final Intent listIntent = new Intent("com.talrodex.music.insurance.Audio520353.PlaylistManager.action.LOAD", null, this, Audio520353_PlaylistManager.class);
		listIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520353_playlist.json");
		listIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);		// max playlist file age to use, in milliseconds
		startService(listIntent);
	}

	/** Ask the playlist manager to expand the playlist from the resource arrays. */
	private void expandPlaylist()
	{
		// A shell playlist with name, modes and id goes into the shared slot before the expand
		// intent starts; the manager's broadcast later hands the shared playlist back. The intent
		// also asks for a save when expansion is done, and the spinner is shown.
		final Intent expandIntent = new Intent("com.talrodex.music.insurance.Audio520353.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio520353_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio520353/playlist_959765_714959_520353";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio520353_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio520353_track_files);
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio520353_track_titles);
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio520353_track_descriptions);
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio520353_track_types);
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520353_playlist.json");
		expandIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshAction();
	}

	/** Ask the playlist manager to save the current playlist. */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.talrodex.music.insurance.Audio520353.PlaylistManager.action.SAVE", null, this,
				Audio520353_PlaylistManager.class);
		saveIntent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio520353_playlist.json");
		// The shared slot is set before the save intent starts, so the manager has this list when
		// the intent arrives.
		Audio520353_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

    private boolean isDifferentHtml(String content) {
        // A null uri counts as not different, so it is never fetched; any other uri is fetched
        // unless it is the last one that failed.
        return ((content != null) && !content.equals(lastBadHtml));
    }

	/** True if the cache service has the file at the given path on disk. */
	private boolean cachedFileExists(String path)
	{
		// Asks the cache service where an entry's file lives and checks that it exists; an unbound
		// service or empty path counts as missing.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/** Fill the track info fields from the item and its Shoutcast info, if any. */
	private void fillTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		// With real stream info the title becomes the item title, two line breaks and the current
		// song, and the status block lists online state, listeners, peak, maximum and bitrate.
		// TrackInfo.empty() is compared by identity. Artist, album and year are blanked so their
		// sections stay hidden.
		String status_str = "";
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			final String BR = System.getProperty("line.separator");
			trackTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + BR + BR + trackInfo.getSongTitle() : item.title;

			if (trackInfo.online != 0) {
				status_str = getString( R.string.metadata_status_online );
			} else {
				status_str = getString( R.string.metadata_status_offline );
			}
			status_str += BR + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			status_str += BR + getString( R.string.metadata_peak_listeners, trackInfo.peakListeners );
			status_str += BR + getString( R.string.metadata_max_listeners, trackInfo.maxListeners );
			status_str += BR + getString( R.string.metadata_bitrate, trackInfo.bitrate );
		}
		else
		{
			trackTitle = item.title;
		}

		trackShoutcast = status_str;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        // Pending state is cleared before posting, so a rotation in between doesn't restart the
        // lookup.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_ID);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( INFO_DIALOG_ID);

					// A lookup that failed left its address in lastBadHtml.
					if (!isDifferentHtml(item.uri)) {
						removeDialog(TRACK_INFO_DIALOG_ID);
						Toast.makeText(Audio520353.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
                }
            });
        }
    }

    private void applyToolbarColors(final int foregroundColor)
    {
		final int fgColor;
    	// 0xffffffff is the int -1 that onCreate passes, meaning "take the color from the toolbar
    	// theme"; any other value is used as given.
    	if (foregroundColor == 0xffffffff) // use the toolbar theme
    	{
	        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
        	    fgColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, toolbarTheme));
				onTint = fgColor;
        	}
        	else {
				fgColor = onTint;
        	}
		}
    	else {
			fgColor = onTint = foregroundColor;
		}

		// The inactive tint starts equal to onTint and is dimmed only when a toolbar theme is
		// found.
		offTint = onTint;
		final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			offTint = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, toolbarTheme), fgColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
    		iv.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
    		iv.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		final TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
    		tv.setTextColor(fgColor);
		final TextView curTimeTv = (TextView) findViewById(R.id.time_current);
		if (curTimeTv != null)
    		curTimeTv.setTextColor(fgColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
    		iv.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
    		iv.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
    		iv.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
    		iv.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);

		final TextView totalTimeTv = (TextView) findViewById(R.id.time_total);
		if (totalTimeTv != null)
    		totalTimeTv.setTextColor(fgColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means the swatch has no background color, so the bar keeps its current one and only
		// the foreground colors change.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/** Clean up and destroy things to get rid of leaks. */
	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and its item dropped, so a late callback has nothing to restore.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio520353_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Brings the cache status of the playlist's items in line with the files on disk and the player state. */
	final class PlaylistCacheTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null)
			{
				final boolean storageAvailable = NetworkState.isCacheAllowed();
				final boolean networkAvailable = NetworkState.isAvailable();
				if (audioService != null)
				{
					final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so no track
					// of this list counts as playing.
					final AudioItem playingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					changed = false;
					// Checked each pass so a cancelled sync stops early instead of finishing
					// against unbound services.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							final String uri = track.uri;
							final boolean isPlayingItem = track.isSameAs(playingItem);
							if (cacheService.containsEntry(uri))
							{
								final CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										cacheService.downloadFile(track.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isPlayingItem))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isServicePlaylist && isPlayingItem)
							{
								final CacheItem.CacheState newStatus;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A stopped service leaves the playing track's entry
									// untouched; only playing or paused states are written.
									if (!audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							final String uri = track.uri;
							if (cacheService.containsEntry(uri))
							{
								final CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean) result;
			// Cancelled passes and passes with no changes leave the list alone, so an old pass
			// can't redraw after a newer one starts.
			if (!isCancelled() && changed && recyclerView != null)
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
