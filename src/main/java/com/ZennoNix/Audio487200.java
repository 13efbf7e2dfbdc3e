package com.ZennoNix;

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

import com.ZennoNix.AudioService.PlaybackState;
import com.ZennoNix.CacheItem.CacheState;
import com.ZennoNix.Playlist.PlaylistBuilder;
import com.ZennoNix.Playlist.PlaylistOrigin;
import com.ZennoNix.Playlist.RepeatMode;
import com.ZennoNix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio487200 extends AndromoActivity implements
	View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING_METADATA = 3;

	// Context menu groups
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int RESUME_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int DELETE_FILE_GROUP = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
	/** Request code for the system "modify settings" screen. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** One day, in milliseconds. */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	private static final String PLAYLIST_FILENAME = "Audio487200_playlist.json";

	// Saved instance state keys
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Intent extras
	private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

	// Preference keys
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	private static boolean firstLaunch = true;
	/** Checks whether the parent activity is reachable. */
	private static ParentChecker parentChecker = new ParentChecker();

	/** The string id of the app's label; see {@link ThemeColors}. -1 if not yet set. */
	int appLabelId = -1;
	/** The toolbar color; see {@link #onToolbarSwatchReady(int, int)} */
	private int toolbarColor;

	/** The currently displayed status text. */
	private String statusText;

	/** The local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;
	/** Receiver for notifications from the playback service */
	private AudioServiceReceiver audioServiceReceiver;
	/** Receiver for notifications from the SetRingtoneService */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** True if the audio cache service is currently bound. */
	private boolean cacheServiceBound;
	/** Interface to the audio cache service */
	private AudioCacheService audioCacheService;
	/** Interface to the playback service. */
	private AudioService audioService;
	/** Task that synchronizes the cache states with the playlist. */
	private CacheSyncTask cacheSyncTask;
	/** Receiver for notifications from the PlaylistManager service. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The currently visible track info view, if any */
	private View trackInfoView;
	/** The scroll position of the track info page. */
	int trackInfoScrollY;
	/** The title to display in the track info dialog */
	String trackInfoTitle;
	/** The album to display in the track info dialog */
	String trackInfoAlbum;
	/** The artist to display in the track info dialog */
	String trackInfoArtist;
	/** The year to display in the track info dialog */
	String trackInfoYear;
	/** The SHOUTcast dialog string to display */
	String trackInfoShoutcast;
	/** The description to display in the track info dialog */
	String trackInfoDescription;
	/** The item about which we're getting info. */
	AudioItem pendingTrackInfoItem;
	/** The task that is getting metadata for the item. */
	TrackInfoTask trackInfoTask;
	/** The last bad HTML path */
	volatile String lastBadHtml;

	/** True if the playlist can be expanded. */
	private boolean playlistIsExpandable;
	/** If true, auto play the first song in the playlist. */
	private boolean autoPlayPending;

	/** True if the system is retaining a non-configuration instance. */
	private boolean retainingInstance;

	/** The recycler view used to show the playlist. */
	protected RecyclerView recyclerView;
	/** The layout manager for the playlist; used to get current position. */
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item, if any. */
	private MenuItem refreshMenuItem;
	/** If true, show progress on the refresh item once it exists. */
	private boolean startProgressWhenReady;
	/** True if we need to show the Refresh menu option. */
	private boolean needRefreshAction;

	/** True if the track info view is shown */
	boolean showingTrackInfo;

	/** The current playlist (may not be the one in the audio service). */
	private Playlist playlist;
	/** The cache loader that gets and caches tracks. */
	private CacheRequest cacheRequest;
	/** The player type preference. */
	private PlayerType playerType = PlayerType.STREAM;
	/** The seek bar in the player. */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/** Reused toast for short messages. */
	private Toast toast = null;

	/** Color of the main player controls. */
	private int primaryColor = -536870913;
	/** Color of the shuffle and repeat indicators. */
	private int secondaryColor = -536870913;

	// Options
	/** True to show the ringtone in the context menu. */
	private boolean ringtoneMenuEnabled = true;
	/** True to show the notification sound in the context menu. */
	private boolean notificationMenuEnabled = true;
	/** True to show the alarm sound in the context menu. */
	private boolean alarmMenuEnabled = true;
	/** True to show the share option in the context menu. */
	private boolean shareMenuEnabled = true;

	/** True to show the share option in the options menu */
	private boolean shareOptionEnabled = true;

	/** The current visible state of the blinker. */
	private boolean blinkVisible = false;

	/** Handler for main thread */
	private final Handler handler =  new Handler();

	/** The display rotation when the activity was created. */
	private int lastRotation = -1;

	/** Index of track to auto play */
	private int autoPlayTrack = -1;

	/** Request code of the pending permission request, or -1. */
	private int pendingRequestCode = -1;
	/** Playlist index of the item waiting for a permission, or -1. */
	private int pendingItemIndex = -1;

	/**
	 * Set up the play list adapter and other things
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487200_activity_title);

		// Insert the music control layout
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View controlsLayout = musicControls.inflate();
			if (controlsLayout == null)
			{	// Hide if inflate failed
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If we have no app label id yet, use the default.
		if (appLabelId == -1)
			appLabelId = ThemeColors.getThemeId(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
			pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingSoundType", -1);
			pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			// Either a visible dialog or an unfinished fetch counts. Both must keep the saved
			// playlist in the load below.
			gettingTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
			// Restore the track info:
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		// Check for extras
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{	// Some values may come in from a notification, not the launcher
			autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// If the playlist manager is not already loading or expanding, start now.
		if (!Audio487200_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio487200_track_types,
					R.array.Audio487200_track_files);
			if (playlistIsExpandable)
			{
				// Show the refresh button while the tracklist is expanded.
				needRefreshAction = true;
				// Reuse the saved playlist if we're getting or showing track info.
				boolean getNewPlaylist =
						!(showingTrackInfo || gettingTrackInfo);
				// A fresh start passes one day (86,400,000 ms) as the maximum age of the saved
				// playlist. After a recreation that is showing or fetching track info, 0 is passed
				// instead, so the list the dialog refers to is kept.
				loadPlaylist(getNewPlaylist ? DEFAULT_MAX_AGE : 0);
			}

			else
			{
				// There are no expandable audio items in the track list.
				// Set up the playlist now.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio487200/playlist_10";
				builder = builder.fromResources(this,
						R.array.Audio487200_track_files,
						R.array.Audio487200_track_titles,
						R.array.Audio487200_track_descriptions,
						R.array.Audio487200_track_types);
				builder.origin = PlaylistOrigin.AUTOMATIC;

				ShuffleMode shuffleMode = getShuffleMode();
				RepeatMode repeatMode = getRepeatMode();
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = repeatMode;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{	// We're either loading or expanding.
			// On a recreation, the expandable and refresh flags were already restored from the
			// bundle above. Only a first start has to compute them.
			if (savedInstanceState == null)
			{	// Activity is starting for the first time
				playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Audio487200_track_types,
						R.array.Audio487200_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// If it's already expanding, show the refresh progress
			if (Audio487200_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		// The volume keys control music playback while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Initial button states: start with default
		applyThemeColors(-1);
	}

	/** Bind to the player service and register the local broadcast receivers. */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingStarted stops a second bind while one is still pending. playTrackAt() can also
		// start a bind.
		if (!serviceBound && !bindingStarted)
		{
			bindingStarted = true;
			Intent serviceIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Create a local receiver for notifications from the audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Create a local receiver for notifications from the SetRingtoneService service
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Register a local receiver for notifications from PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZennoNix.Audio487200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlayerUi();
	}

	/** Unbind from the service connection and clean up. */
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only if it is expandable and the manager is not already saving or
		// expanding. An expansion's own save must not be overwritten.
		if (playlistIsExpandable &&
				!Audio487200_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingStarted)
		{
			// Both flags are reset so the next onStart() binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		unbindService(cacheConnection);
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared views are looked up again on first use after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/** Cancel the track info task and drop the service reference. */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**************************** Implementation methods *************************/

	/**
	 * Create the options menu.
	 * @param menu - The menu.
	 * @return True if the menu was created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem shareSongItem = menu.findItem(R.id.share);
			if (shareSongItem != null)
			{
				shareSongItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareSongItem != null)
				{
					shareSongItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareSongItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Refresh item, if any
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh progress requested before the menu existed is started now that the item is
			// found.
			if (startProgressWhenReady)
				showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Update the menu contents before showing. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = true;

		// The Shuffle Mode submenu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		// The Repeat Mode submenu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Action bar menu click handler.
	 * @param item - The item that was clicked.
	 * @return True if the click was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			// Leaving this unhandled lets the base class also process the shuffle choice.
			handled = false; // let the default handler see it too
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false; // let the default handler see it too
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
		{
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		case R.id.share:
		{
			// The share text comes, in order, from the service's current track, then the
			// playlist's current item, then the label for the theme.
			String currentTrack = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track)))
					currentTrack = getString(R.string.listening_to, trackTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri())
				{
					if (currentTrack.length() > 0)
						currentTrack += " ";
					currentTrack += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{	// Show what would be playing if user starts playback.
				AudioItem audioItem = playlist.getCurrentItem();
				currentTrack = describeTrack(audioItem);
			}
			if (currentTrack.length() == 0)
			{
				currentTrack = getString(R.string.listening_to,
						ThemeColors.getThemeName(this, appLabelId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		default:
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/** Handle clicks on the player controls. */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Playback starts at the playlist's current index, or at 0 when there is no
				// playlist.
				playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, it moves to the previous track itself. Otherwise
			// only the local cursor moves, and the list is redrawn to show it.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	/************************ Methods for subclasses to override *********************/
	/**
	 * Set the content view for the activity. This is only called from onCreate().
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** The Audio487200 activity has a toolbar. */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Tell the base class whether I'm on the details page.
	 * @return The boolean.
	 */
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Return true if the parent activity of this one is available to the
	 * user, so it can be shown in the Action Bar.
	 * @return True if the parent activity should be shown.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 *  Get an array of strings describing the parent activity hierarchy.
	 * @return The string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get the analytics activity type of this activity.
	 * @return Same for all instances of this activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Get the analytics activity title of this activity.
	 * @return Same for all instances of this activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio487200_activity_title); }

	/**
	 * Should the base class handle the window color by itself?
	 * @return False; this activity handles it.
	 */
	@Override
	protected boolean getHandleCustomWindowColor(){ return false; }

	/**
	 * Called when the toolbar color swatches are ready.
	 * @param dominantColor - The toolbar background color swatch, or -1.
	 * @param foregroundColor - The toolbar text color swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(final int dominantColor, final int foregroundColor)
	{
		// -1 means no swatch. It is also the int value of opaque white, so a white swatch cannot
		// be used here.
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;
			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null)
				mc.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/*
	 * Audio487200-specific stuff
	 */
	/** Inner class to receive notifications from the SetRingtoneService service */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither result needs any handling here.
			String action = intent.getAction();
			if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/** Inner class to receive notifications from the audio playback service */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service's playlist matches this
			// activity's list. Another playlist's playback therefore never updates these controls.
			if (!isPlayingCurrentPlaylist())
			{
				// Ignore notifications from other playlists
				return;
			}
			if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
			{	// Update the UI
				String state = intent.getStringExtra("com.ZennoNix.extra.STATE");
				intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				PlaybackState playerState = PlaybackState.valueOf(state);
				switch (playerState)
				{
				case Stopped:
				{
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// Stopping clears any status except the no-track text, which stays visible.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}

				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String text = TimeFormatter.format(pos);
					setCurrentTimeText(text);
				}
			}

			else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String track = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no-track text. After the user has stopped
				// playback, a non-empty text clears the status instead.
				if ((track == null) || (track.length() == 0))
					track = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
				{	// Clear the status message if the user has stopped play
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						track = "";
				}
				setTrackTitle(track);
			}

			else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.ZennoNix.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/** Inner class to receive notifications from the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Inner class to receive notifications from the PlaylistManager */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Determine whether we are currently playing this playlist
				boolean isPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487200_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The modes returned by getRepeatMode() and getShuffleMode() overwrite
					// whatever the loaded file stored. When a saved preference exists, it wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load path saves here. The expand request asks the playlist manager
					// to save after expanding, so the expanded branch below does not save.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}

			else if ("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{	// We don't have a playlist yet; start expanding
				expandPlaylist();
			}

			else if ("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Determine whether we are currently playing this playlist
				boolean isPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487200_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expanding is finished, whatever the outcome, so stop the refresh progress even
				// when no playlist came back.
				hideRefreshButton();
			}

			else if ("com.ZennoNix.Audio487200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ZennoNix.Audio487200.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.ZennoNix.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Make a newly loaded playlist keep the track the service is playing,
	 * then hand it to the service.
	 * @param loaded - The newly loaded playlist.
	 */
	private void syncWithServicePlaylist(Playlist loaded)
	{
		if ((audioService != null) && (loaded != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				// The remapping below runs only when the service holds a playlist object other
				// than the activity's current one. If it already holds that object, the loaded
				// list is handed over with its own current index, but it still takes the service's
				// playback state.
				if (!current.isEqualTo(playlist))
				{
					// If the service is playing a different playlist, return without touching it.
					// The loaded list then stays local to the activity, and the service keeps what
					// it is playing.
					if (!current.isSameAs(loaded))
						return;
					// The service's current index is trusted only if the loaded list holds the item
					// the service reports as playing there. If it is -1, or the loaded list holds
					// another track there, search the loaded list for that item.
					int nowPlaying = current.getCurrentIndex();
					if ((nowPlaying == -1) || !AudioItem.areSame(loaded.getItem(nowPlaying), audioService.getCurrentItem()))
					{
						// Find the playing track in the new list
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							// Look the item up by identity first, then fall back to its path. A
							// reloaded or re-expanded list may hold new item objects for the same
							// tracks.
							nowPlaying = loaded.indexOf(playingItem);
							if (nowPlaying == -1)
								nowPlaying = loaded.indexOfUri(playingItem.uri);
						}
						else
							nowPlaying = -1;
					}
					// -1 and any out-of-range result leave the loaded list's own current index
					// unchanged instead of moving it.
					if (loaded.isValidIndex(nowPlaying))
						loaded.setCurrentIndex(nowPlaying);
				}
				// Copy the service's state so the list view shows the same playing or paused state
				// as the player.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Refills the playlist view.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{	// Create the adapter
			recyclerView.setAdapter(new TrackListAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio487200));
		}
		else
		{	// Make sure the adapter has the current playlist
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Each refresh scrolls back to the saved list position.
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			// An explicit track index from the launching intent takes priority over the plain
			// auto-play request.
			if (autoPlayTrack >= 0)
			{
				boolean playingListEqualSavedList = playlist.isSameAs(
						audioService.getPlaylist());
				// Start playback only if the service is active, or if it is paused on a different
				// list. A list paused on this same playlist is left paused.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playingListEqualSavedList))
				{
					playTrackAt(autoPlayTrack);
				}
				// The request is used up whether or not playback started. A later refresh
				// therefore never replays it.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingListEqualSavedList = playlist.isSameAs(
						audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playingListEqualSavedList))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

    private void setAsRingtone(int index, int type)
    {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, telephony for the ringtone type. Each failure shows its own toast.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // We don't set a live stream to be a ringtone.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

	/**
	 * Return true if this device has external storage that's mounted.
	 * @return The boolean.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Request write storage permission if needed, then set the sound.
	 * @param requestCode - The request code for the permission request.
	 * @param itemIndex - The playlist index of the item.
	 */
    private void requestStoragePermissionForSet(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// The request code and item index are stored first. The rationale dialog, the permission
		// result and onActivityResult() all read them from the fields.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Do we need to explain to the user why we need it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{	// Yes
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						switch (whichButton)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio487200.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Don't request it.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Don't request it.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(message, dialogListener, cancelListener);
			}
			else
			{	// Just request the permission; the result arrives in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{	// We already have the permission
			// The permission is already held, so act immediately and clear the pending request. No
			// result callback will come to do it.
			switch (requestCode)
			{
			case PERMISSION_REQUEST_FOR_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_FOR_ALARM_SOUND:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Return true if the system lets this app modify the system settings.
	 * @return The boolean.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 (Build.VERSION_CODES.M) there is no runtime check, so writing settings is
		// treated as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Return true if the device has telephony, or if it can't be determined.
	 * @return The boolean.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony. Only a phone type of NONE turns
		// ringtone support off.
		return (tm == null) ||
				(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Ask the user to let the app change the system settings.
	 * @param requestCode - The request code for the permission request.
	 * @param itemIndex - The playlist index of the item.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		{	// Explain to the user why we need another permission
			String message = getString(R.string.write_settings_permission_request);
			DialogInterface.OnClickListener dialogListener =
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int whichButton)
				{
					switch (whichButton)
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// This opens the system's modify-settings screen for this package. The
						// answer is read back in onActivityResult() using REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.ZennoNix"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Don't request it.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Don't request it.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};
			showPermissionDialog(message, dialogListener, cancelListener);
		}
	}
	/**************************** Playlist management methods *************************/

	/**
	 * Start the service to load the playlist from a local file.
	 * @param maxAgeInMillisecs Maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeInMillisecs)
	{
		Intent loadPlaylistIntent = new Intent(
				"com.ZennoNix.Audio487200.PlaylistManager.action.LOAD", null,
				this, Audio487200_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra(
				"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillisecs);
		startService(loadPlaylistIntent);
	}

	/**************************** Track info methods *************************/

	/**
	 * Show the track info dialog for the given item.
	 * @param item - The item to show info about.
	 * @param metadata - The returned metadata, or the empty metadata.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clear these first so that later callbacks and onSaveInstanceState() see the fetch as
		// finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_DOWNLOADING_METADATA);
					// This is a reference comparison. Null or the exact instance returned by
					// empty() means there is no stream metadata, and only the item's own title is
					// shown.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// Any non-zero online status reads as online. The remaining lines use the
						// listener counts and bitrate exactly as received.
						trackInfoShoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Stream metadata has no artist, album or year. Blanking them hides those
					// sections in onPrepareDialog().
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Update the shuffle icon state.
	 * @param shuffleMode - The new mode.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color = secondaryColor;
			// Shuffle on uses the primary color. Off uses the secondary color and resets the icon.
			switch (shuffleMode)
			{
			case SHUFFLE:
				color = primaryColor;
				break;

			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the shuffle mode in the playlists, the indicator and the preferences.
	 * @param shuffleMode - The new shuffle mode.
	 * @param toast - If nonempty, show it in a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast)
	{
		// Read the service's list before changing anything. The identity check below compares it
		// with the activity's list.
		Playlist currentServiceListOrNull = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// If they're not playing this playlist, still change the mode.
		if (currentServiceListOrNull != null)
		{
			currentServiceListOrNull.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// If the service's list is identical to the activity's list, it was already
				// shuffled just above and is not shuffled twice. With no activity list, the
				// service's list is always shuffled.
				boolean reShuffle = (playlist == null) ? true :
						!currentServiceListOrNull.hasSameOrder(playlist);
				if (reShuffle)
					currentServiceListOrNull.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit() writes synchronously, so the new mode is stored before the toast
				// appears.
				prefsEdit.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}

	/**
	 * Update the repeat icon state.
	 * @param repeatMode - The new mode.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color = secondaryColor;
			switch (repeatMode)
			{
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode in the service, the playlist, the indicator and the preferences.
	 * @param repeatMode - The new repeat mode.
	 * @param toast - If nonempty, show it in a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast)
	{
		// Repeat mode goes to the service directly. Shuffle mode is set on the service's playlist
		// object instead.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(REPEAT_MODE, repeatMode.name());
				prefsEdit.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}
	/**************************** UI methods *************************/

	/**
	 * Show a dialog asking the user to grant or deny a permission.
	 * @param message - The alert message to show
	 * @param listener - Notified when user presses a button.
	 * @param cancelListener - Notified when the dialog is cancelled.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show a message in the shared toast.
	 * @param message - The message; nothing is shown if it's empty.
	 */
	private void showToast(String message)
	{
		// Reuses one toast, so a new message replaces the one on screen instead of queuing behind
		// it.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean visible)
	{
		// The "visible" flag means playing. Pause is shown instead of play only while the service
		// is playing this activity's playlist.
		visible = visible && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Compare the given path with the last bad HTML path.
	 * @param path - The path to download.
	 * @return True if the given path is not the last bad one.
	 */
	private boolean isDifferentFromLastBad(String path)
	{
		// A null path is never treated as different, so it is handled like the last bad path.
		boolean result = (path != null) && !path.equals(lastBadHtml);
		return result;
	}

	/**
	 * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable item
	 * then gets its path appended. With no title, only the path is used.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackDescription = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				trackDescription = title;
			}
			else
			{
				String path = audioItem.uri;
				if ((path != null) && (path.length() > 0))
					trackDescription = audioItem.uri;
			}
		}
		// A non-empty result goes through the listening_to format; an empty description is
		// returned as is.
		return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : trackDescription;
	}

	/**
	 * Set the total time text to display in the time view.
	 * @param totalTimeText The time to display.
	 */
	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	/**
	 * Set the current time text to display in the time view.
	 * @param currentTimeText The time to display.
	 */
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	/**************************** Done UI methods *************************/
	/**
	 * Play the specified item.
	 * @param index The track index to play.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{	// Set the audio service's playlist, and then start it on this track
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent trackIntent = new Intent(audioService.getPlayAction(),
					null,
					Audio487200.this,
					audioService.getClass());
			trackIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
			startService(trackIntent);
			// Forces the next title update to look the view up again.
			trackTitleView = null;
			// If the service is not bound yet, bind with the same play intent so the UI can update
			// once it connects.
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Set the track title to display
	 * @param newTrackTitle - The title to display
	 */
	private void setTrackTitle(String newTrackTitle)
	{
		statusText = newTrackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTrackTitle);
	}

	/**
	 * Get the user-readable name of the given sound type.
	 * @param type - The type (e.g., RingtoneManager.TYPE_RINGTONE).
	 * @return The user-friendly label.
	 */
	private String getTypeLabel(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types used by the context menu are accepted. Anything
			// else throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String label = getString(resId);
		return label;
	}
	/**************************** Playlist management methods *************************/
	/**
	 * Start the service to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// The application context is used here. The builder gets no track resources: the resource
		// IDs go in the intent, and the manager fills the list.
		Intent expandPlaylistIntent = new Intent(
				"com.ZennoNix.Audio487200.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio487200_PlaylistManager.class);

		// Tell PlaylistManager what playlist we want it to create.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio487200/playlist_10";
		builder.origin = PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		// The manager reads this static playlist, so it must be set before the service is started.
		Audio487200_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487200_track_files);
		expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487200_track_titles);
		expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487200_track_descriptions);
		expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487200_track_types);
		expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra(
				"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshButton();
	}

	/**************************** Shared preferences methods *************************/
	/**
	 * Get the shared preferences for the player.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Return the "best" repeat mode:
	 * the saved one, else the playlist's, else the service's, else OFF.
	 * @return The best guess at a mode to use.
	 */
	private RepeatMode getRepeatMode()
	{
		// The saved preference wins over both the playlist's mode and the service's mode.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Return the "best" shuffle mode:
	 * the saved one, else the playlist's, else the service's, else SEQUENTIAL.
	 * @return The best guess at a mode to use.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Get the user's last repeat mode preference.
	 * @return The repeat mode, or null if there are no preferences
	 */
	private RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		// The default is the name of OFF, so this returns null only when no preferences object
		// exists. That is also the only case where getRepeatMode() falls back to the playlist or
		// the service. A stored string that is not a constant name makes valueOf throw.
		return (prefs != null) ?
				RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name())) : null;
	}

	/**
	 * Get the user's last shuffle mode preference.
	 * @return The shuffle mode, or null if there are no preferences
	 */
	private ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		// Same rule as loadSavedRepeatMode(): SEQUENTIAL is the default, and a stored string that
		// is not a constant name makes valueOf throw.
		return (prefs != null) ?
				ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scroll the list to the saved position.
	 */
	private void restoreListPosition()
	{
		// The list position lives in the activity's own preferences. The shuffle and repeat modes
		// live in the named player preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}


	/**************************** Done shared preferences methods *************************/
	/**
	 * Save the current list position and playlist state.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// Falls back to row 0 when no row is fully visible.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putInt(LIST_INDEX, index);
				if (playlist != null)
				{
					prefsEdit.putString(PLAYER_STATE, playlist.playerState.name());
					prefsEdit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Return true if the audio service exists and its playlist is the same
	 * playlist held by the activity.
	 * @return The boolean.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
		return result;
	}

	/** Update the seek bar, times, title and play/pause buttons. */
	private void refreshPlayerUi()
	{
		// Looked up again on every refresh, because onStop() clears this field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// An existing status message, such as an error, stays in place. The service's
					// title is written only when the view is not looked up yet, no status is set,
					// or the status is the no-track text.
					if ((trackTitleView != null) && (statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
					{
					}
					else
						setTrackTitle(audioService.getNowPlayingText());
					int trackPosition = audioService.getCurrentPosition();
					String trackPositionTime;
					if (trackPosition != -1)
					{
						seekBar.setProgress(trackPosition);
						trackPositionTime = TimeFormatter.format(trackPosition);
					}
					else
					{
						seekBar.setProgress(0);
						trackPositionTime = "0:00";
					}
					setCurrentTimeText(trackPositionTime);
					int duration = audioService.getDuration();
					String durationTime;
					if (duration != -1)
						durationTime = TimeFormatter.format(duration);
					else
						durationTime = "0:00";
					setTotalTimeText(durationTime);
					if (audioService.isPlaying())
					{
						// Progress is polled every 1000 ms while playing. progressUpdater reposts
						// itself on the same interval.
						int interval = 1000;
						seekBar.postDelayed(progressUpdater, interval);
					}
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service is on this playlist. The
						// time label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Start the playlist manager to save the current playlist to a local file.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent(
				"com.ZennoNix.Audio487200.PlaylistManager.action.SAVE", null,
				this, Audio487200_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager saves whatever list is current, so set it before starting the save.
		Audio487200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/** Show progress on the refresh item, or remember to once it exists. */
	private void showRefreshButton()
	{
		// The menu is not created yet, so leave a flag for onCreateOptionsMenu(). It is also saved
		// across recreation.
		if (refreshMenuItem == null)
			startProgressWhenReady = true;
		else
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/** Stop the progress on the refresh item. */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Set the color of the buttons, text, and indicators.
	 * @param foregroundColor - The color, or -1 for the toolbar theme's color.
	 */
	private void applyThemeColors(final int foregroundColor)
	{
		// If the toolbar theme attribute is 0, the primary color keeps its previous value.
		if (foregroundColor == -1)
		{	// Use the color specified by the default toolbar theme
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context toolbarThemeStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarThemeStyle);
			}
		}
		else
		{
			primaryColor = foregroundColor;
		}
		// By default, the secondary color is the same as the primary.
		secondaryColor = primaryColor;
		// Get the secondary color for the toolbar style
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context toolbarThemeStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeStyle, primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}
	/**************************** Dialogs *************************/

	/**
	 * Called when a dialog with our ID is created.
	 * @param id - The dialog ID.
	 * @return A new dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog() can fill it and
			// onSaveInstanceState() can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clearing the flag stops a recreated activity from reopening the
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_DOWNLOADING_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog ends the fetch. The pending item is cleared
					// so a late result is dropped.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_DOWNLOADING_METADATA);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Called just before a dialog is shown.
	 * @param id - The ID of the dialog.
	 * @param dialog - The dialog's instance.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Fill the view only while the dialog is meant to be shown and its view exists.
			if (!showingTrackInfo || (trackInfoView == null))
			{
				return;
			}
			// Set the title
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
				titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			// Set the artist, if any
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			// Set the album, if any
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}
			// Set the year, if any
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}
			// Set the SHOUTcast stream info, if any
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}
			// Set the description, if any
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// Scroll the view after it has been laid out
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView == null)
						return;
					// The scroll is posted so it runs after layout. Before layout the text has no
					// height to scroll to.
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
			break;

		case DIALOG_DOWNLOADING_METADATA:
		{
			final AudioItem item = pendingTrackInfoItem;
			// Nothing to fetch, for example after the pending item was cleared. The dialog removal
			// is posted so it runs after this preparation step returns.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_DOWNLOADING_METADATA);
						}
					});
				}
				break;
			}
			if (item.type.isLiveStream())
			{
				// A live stream whose path equals the last bad value is not fetched again. It goes
				// straight to the dialog with empty metadata.
				if (isDifferentFromLastBad(item.uri))
				{
					// Fetch the stream's metadata in the background.
					pendingTrackInfoItem = item;
					MetadataFetchTask.FetchListener fetchListener = new MetadataFetchTask.FetchListener()
					{
						@Override
						public void onMetadataFetched(TrackMetadata metadata)
						{
							if (metadata == null) lastBadHtml = item.uri;
							// Identity check. If the user cancelled or asked about another item
							// while the fetch ran, the stale result is dropped and the pending
							// marker is cleared.
							if (pendingTrackInfoItem == item)
								showTrackInfo(item, metadata);
							else
								pendingTrackInfoItem = null;
						}
					};
					MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[]{item.uri});
				}
				else
				{	// Don't retry the last bad path; show what we have.
					showTrackInfo(item, TrackMetadata.empty());
				}
				break;
			}
			pendingTrackInfoItem = item;
			final TrackInfoListener listener = new TrackInfoListener()
			{
				@Override
				public void onTrackInfo(TrackInfo fileInfo)
				{
					if (fileInfo == null) { taskFailed(R.string.unable_to_get_track_info); return; }
					// Ignore callbacks from a task whose item is no longer the pending one, for
					// example after the progress dialog was cancelled.
					if (pendingTrackInfoItem != item)
						return;
					trackInfoTitle = fileInfo.title;
					trackInfoArtist = fileInfo.artist;
					trackInfoAlbum = fileInfo.album;
					trackInfoYear = fileInfo.year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_DOWNLOADING_METADATA);
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}

				public void htmlFetched(String html)
				{
					if (pendingTrackInfoItem != item)
						return;
					// The fetched HTML is stored as the last bad path. isDifferentFromLastBad()
					// later compares item paths against this value.
					lastBadHtml = html;
				}

				public void taskFailed(final int msgResId)
				{
					if (pendingTrackInfoItem != item)
						return;
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_DOWNLOADING_METADATA);
								Toast.makeText(Audio487200.this, msgResId, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			};
			if (item.isAsset())
			{
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				trackInfoTask = assetTask;
				try
				{
					// The asset path is relative to the playlist folder, if any
					String assetPath = item.uri;
					String playlistFolder = playlist != null ? playlist.folder : null;
					// A non-empty folder is joined to the relative asset path. For example, folder
					// "music" and path "a.mp3" give "music/a.mp3". A null or empty folder uses the
					// path as it is.
					assetPath = ((playlistFolder != null) && !"".equals(playlistFolder)) ?
							playlistFolder + "/" + assetPath : assetPath;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showTrackInfo(item, TrackMetadata.empty());
							}
						});
					}
				}
			}
			else
			{
				HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
				trackInfoTask = htmlTask;
				htmlTask.execute(new String[]{item.uri});
			}
			break;
		}

		default:
			break;
		}
	}

	/**************************** Communication *************************/
	/** Handle a click in the playlist. */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes come from rows with no position and are ignored.
		if (index < 0)
			return;
		playTrackAt(index);
	}

	/**
	 * Called by the adapter when a context menu for a row is shown.
	 * @param menu - The context menu to fill.
	 * @param index - The index of the row that was clicked.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The item ID carries the row index. onContextItemSelected() reads it back with
				// getItemId().
				menu.add(TRACK_INFO_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only on devices with telephony. setAsRingtone()
			// refuses a ringtone on devices without it.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(RINGTONE_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_SOUND_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ALARM_SOUND_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(SHARE_GROUP, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle a context menu selection for a row.
	 * @param item - The menu item to handle.
	 * @return - True if the click was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu stores the playlist index as the item ID and the action as the group
		// ID. An ID of -1 did not come from populateContextMenu() and is passed to the base class.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
		case TRACK_INFO_GROUP:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_DOWNLOADING_METADATA);
				}
			}
			break;

		case RINGTONE_GROUP:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermissionForSet(PERMISSION_REQUEST_FOR_RINGTONE, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, index);
			}
			break;

		case NOTIFICATION_SOUND_GROUP:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermissionForSet(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, index);
			}
			break;

		case ALARM_SOUND_GROUP:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermissionForSet(PERMISSION_REQUEST_FOR_ALARM_SOUND, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, index);
			}
			break;

		case SHARE_GROUP:
			if (shareMenuEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String currentTrack = describeTrack(audioItem);
						if (currentTrack.length() == 0)
						{
							currentTrack = getString(R.string.listening_to,
									ThemeColors.getThemeName(this, appLabelId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
					}
					else
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		case DOWNLOAD_AND_PLAY_GROUP:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				// Only remote, non-live items can be downloaded. Local files and live streams are
				// ignored without a message.
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next().
					// Otherwise the system could treat two PendingIntents with equal intents as
					// one and reuse the earlier one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
							Audio487200_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty())
						playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
					Intent loadIntent = Audio487200_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						// Prefer the bound cache service. When it is not bound, the same download
						// is requested by starting the service with an intent that carries the
						// auto-play PendingIntent.
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
				}
			}
			break;

		case DOWNLOAD_GROUP:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService == null)
					{
						Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else
						audioCacheService.downloadFile(audioItem.uri);
				}
			}
			break;

		case CANCEL_DOWNLOAD_GROUP:
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case DELETE_FILE_GROUP:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		case PLAY_GROUP:
		case RESUME_GROUP:
			// Play the selected item
			playTrackAt(index);
			break;

		case PAUSE_GROUP:
			// Pause and stop act only on the list the service is actually playing. Choosing them
			// on another playlist's row does nothing.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case STOP_GROUP:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case RESTART_GROUP:
			if ((audioService != null) && (playlist != null))
			{
				boolean changed = false;
				// Seek to the start only when this playlist is the one in the service and the row
				// is playable. Otherwise only the stored progress for that path is reset, which
				// needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/*********************** Service handling *******************/

	/** True if the service is bound to the activity. */
	private boolean serviceBound = false;
	/** True if we have started binding to the service. */
	private boolean bindingStarted = false;
	/** The audio playback service connection. */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder keeps the service behind a reference, so the value may be null. Later
			// steps check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentListOrNull = audioService.getPlaylist();
				// Adopt the service's copy of the same playlist so the list shows the service's
				// current index. A missing or empty service list receives the activity's list
				// instead.
				if ((currentListOrNull != null) && (currentListOrNull.size() != 0))
				{
					// Use the service's copy of the same playlist
					if (playlist.isSameAs(currentListOrNull))
					{
						playlist = currentListOrNull;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentListOrNull);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play requests that arrived before the service connected are carried out
				// here, once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/** The audio cache service connection. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache file calls run in a fixed order, first merge-and-delete and then switch,
			// each time the service connects.
			audioCacheService.mergeAndDelete("Audio487200_cache.dat");
			audioCacheService.switchCache("audio_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Return true if the cached file with the given name exists.
	 * @param fileName - The cache file name.
	 * @return The boolean.
	 */
	private boolean cachedFileExists(String fileName)
	{
		// Returns false when the cache service is not bound or the name is null or empty, without
		// touching the file system.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/*************************** Blink methods **************************/

	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the visibility of the current time view. Showing it again relies
				// on stopBlink().
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Stop blinking and show the time view. */
	private void stopBlink()
	{
		// This does nothing, including not stopping the blinker, until the time view has been
		// looked up.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/******************************* Handler methods ************************/

	/** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain ends when the service is gone or onStop() has cleared the seek bar, so no
			// updates run after the activity stops.
			if ((audioService == null) || (seekBar == null))
				return;
			final int currentTime = audioService.getCurrentPosition();
			if (currentTime != -1)
			{
				seekBar.setProgress(currentTime);
				String currentTimeString = TimeFormatter.format(currentTime);
				setCurrentTimeText(currentTimeString);
			}
			else
			{
				seekBar.setProgress(currentTime);
				setCurrentTimeText("0:00");
			}
			// Reschedule only while playing. Pausing or stopping ends the polling until
			// refreshPlayerUi() starts it again.
			if (audioService.isPlaying())
			{
				int mSeconds = 1000;
				seekBar.postDelayed(this, mSeconds);
			}
		}
	};

	/********************* Activity lifecycle *******************/

	/**
	 * Save the UI state.
	 * @param outState - The bundle where state info is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved so that onCreate() knows a fetch was under way and keeps the
		// saved playlist.
		if (pendingTrackInfoItem != null)
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
		outState.putInt("PermissionRequestCode", pendingRequestCode);
		outState.putInt("PendingSoundType", pendingItemIndex);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is shown. Otherwise the last stored
		// offset is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{	// Save our scroll position
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * If the playlist can be expanded, refresh the ad and reload or
	 * re-expand the playlist depending on its status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			// On return, an expanded playlist is expanded again, and a saved one is reloaded with
			// the one-day age. Any other status leaves the list as it is.
			PlaylistStatus status = Audio487200_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DEFAULT_MAX_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so restoreListPosition() can bring it back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared in onPause(), so it is true only while the system keeps the
		// instance across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_FOR_RINGTONE:
		{
			// The grant array can be empty when the request was interrupted. That case counts as a
			// denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case PERMISSION_REQUEST_FOR_ALARM_SOUND:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset the pending request
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	// Returning from the system "modify settings" screen
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Continue to the storage permission only if a request is still pending. A
				// cancelled dialog has already reset both fields to -1.
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
					requestStoragePermissionForSet(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				// Reset the pending request
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Brings the cache states in line with the playlist and the player. */
	final class CacheSyncTask extends AsyncTask
	{
		Audio487200 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Without storage access, downloaded files cannot be confirmed, so every
				// downloaded flag is cleared below.
				boolean canCheckFiles = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early when the task is cancelled. onStop() cancels it.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String path = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameAs(playingItem);
							if (activity.audioCacheService.isItemCached(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.saved)
								{
									// The downloaded flag is kept only if storage can be checked
									// and the cached file still exists.
									if (!(canCheckFiles && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (canCheckFiles && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemSaved(path, true);
									else
										activity.audioCacheService.setItemStatus(path, CacheState.NONE);
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued items are re-queued only when downloading is allowed, and
								// only if they are remote and not live.
								if (canDownload && (state == CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.downloadFile(audioItem.uri);
								}
								else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
										&& (!samePlaylist || !isPlayingItem))
								{
									activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isPlayingItem)
							{
								AudioCacheService cacheService;
								CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheService = activity.audioCacheService;
										newState = CacheState.STREAMING;
									}
									else
									{
										cacheService = activity.audioCacheService;
										newState = CacheState.PLAYING;
									}
								}
								else
								{
									// Neither playing nor paused: the playing item's state is left
									// as it is.
									if (!activity.audioService.isPaused())
										continue;
									cacheService = activity.audioCacheService;
									newState = CacheState.PAUSED;
								}
								cacheService.setItemStatus(path, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String path = audioItem.uri;
							if (activity.audioCacheService.isItemCached(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.saved)
								{
									if (canCheckFiles && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemSaved(path, false);
								}
								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
										continue;
									if (canCheckFiles && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemSaved(path, true);
									else
										activity.audioCacheService.setItemStatus(path, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// doInBackground() always returns a Boolean, so unboxing is safe. The list redraws
			// only when some state changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
