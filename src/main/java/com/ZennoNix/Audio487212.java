/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService. The
 * playlist is built at once from resource arrays, or, when it can be expanded, loaded or expanded
 * by the playlist manager service, which reports back through local broadcasts that replace the
 * playlist and refresh the list. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the service reference and
 * receivers are only live between those calls. Broadcasts from the audio service and a one-second
 * updater keep the seek bar, times, title and play/pause buttons in step. Per-track context menus
 * set a track as a system sound through a two-step permission flow, share it, show a track info
 * dialog filled by background fetch tasks, or act on the download cache. Shuffle and repeat
 * choices are stored in shared preferences and take priority over the playlist's own modes.
 */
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
 * Acts as the click listener for the playback buttons and, through TrackListAdapter, as the
 * listener for row taps and for building each row's context menu; all three roles are passed to
 * the adapter as this in refreshAdapter.
 */
public class Audio487212 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The six trackX fields hold the contents of the track info dialog. They are filled by
	 * setTrackInfo or by the non-stream fetch callback, read in onPrepareDialog, and saved and
	 * restored across recreation so the dialog can be redrawn.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * -1 means the app label id has not been resolved yet; onCreate fills it.
	 */
	int appLabelId = -1;

	/**
	 * Returned as the activity type for analytics.
	 */
	private static final String ANALYTICS_EVENT_PREFIX = "Audio";

	// Permission request codes, also used as context menu group ids
	private static final int PermWrite_RingtoneChoice = 1;
	/**
	 * Values 1 to 3 serve at once as permission request codes, as context menu group ids (the
	 * *_MENU_TYPE aliases below) and as the pending choice kept in permissionRequestCode, so one
	 * int carries the choice through every step of the permission flow.
	 */
	private static final int PermWrite_NotificationChoice = 2;
	private static final int PermWrite_AlarmChoice = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; kept apart
	 * from 1 to 3 so it cannot be taken for a storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means no sound request is pending. Set before any permission prompt and reset to -1 once
	 * the request finishes, is refused or is cancelled; both values are saved in instance state so
	 * a result that arrives after recreation still finds its track.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting to be set as a sound; -1 when none is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Filled from the AutoPlayTrack extra only on a fresh create. It is used by refreshAdapter or
	 * onServiceConnected, whichever first has both a playlist and a service, and then set back to
	 * -1 so the track starts once.
	 */
	private int autoPlayTrack = -1;	//handle an auto play request when service connection not ready yet
	/**
	 * When true, the first track (index 0) is played once a playlist and service are both
	 * available; onCreate starts it as false.
	 */
	private boolean refreshPending;

	/**
	 * Reset to the user's stored player type on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu group ids dispatched to the cache and audio services
	private static final int DOWNLOAD_AND_PLAY = 11;
	/**
	 * Group ids 11 to 19 are handled in the default branch of onContextItemSelected and are then
	 * sent to the cache or audio service; they stay clear of the menu types 1 to 6 so the two
	 * switches cannot match the same id.
	 */
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_ITEM_CACHED = 14;
	private static final int RESUME = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int PLAY_FROM_START = 18;
	private static final int DELETE_ITEM = 19;

	// Context menu item types
	private static final int RINGTONE_MENU_TYPE = PermWrite_RingtoneChoice;
	private static final int NOTIFICATION_MENU_TYPE = PermWrite_NotificationChoice;
	private static final int ALARM_MENU_TYPE = PermWrite_AlarmChoice;
	/**
	 * Values 4 and 6 are the context menu groups for sharing a track and showing its info; 5 is
	 * not used as a group here.
	 */
	private static final int SHARE_MENU_TYPE = 4;
	private static final int TRACK_INFO_MENU_TYPE = 6;

	/**
	 * Cancelled and dropped in onStop so a sync cannot outlive the service bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog to fill in the fields, and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be open. The OK button and cancel clear it, it
	 * is saved across recreation, and onCreate uses it to pick a maximum age of 0 for the playlist
	 * load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info text; saved with the instance and reapplied by a
	 * posted scroll after the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Ids for the framework's managed dialogs built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Menu enabled flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * The four menu flags are checked both when the context menu is built and again when an item
	 * is chosen, so turning a flag off removes the option and also ignores any stale selection.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each timeBlinker tick to alternate the current-time label between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleBlinkOn = false;	//managed by Blinker

	// Set when onRetainCustomNonConfigurationInstance is called
	private boolean retainingInstance;

	// Toolbar colors
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors during onCreate; used to tint the playback buttons, the time
	 * labels and the active state of the shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;	//marker value
	private int secondaryColor = -536870913;

	// UI elements
	private TextView trackTitleView;
	/**
	 * Compared with the no_track string to decide whether a title may be overwritten or blanked;
	 * saved and restored with the instance state.
	 */
	private String statusText;			//cached because trackTitleView may be null
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Result of Playlist.isExpandable for the track type and file arrays. It decides whether the
	 * playlist goes through the playlist manager (load, expand, save on stop, reload on restart)
	 * or is built straight from resources.
	 */
	private boolean playlistExpandable;

	// Whether AudioService is bound
	private boolean serviceBound = false;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; it is not cleared in
	 * onStop or on disconnect, so the code checks it for null before use.
	 */
	private AudioService audioService;

	/**
	 * Set as soon as bindService is called so a second onStart or playTrack does not bind again
	 * before the connection arrives; cleared with serviceBound in onStop.
	 */
	private boolean bindRequested = false;

	// Playlist to display
	private Playlist playlist;

	// Toast instance reused for every message
	private Toast toast = null;

	/**
	 * Null until cacheServiceConnection connects. While it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;

	/**
	 * The refresh menu item, whose expanded action view serves as the busy indicator; null before
	 * the options menu exists or when refresh is turned off.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance.
	 */
	private boolean refreshEnabled;
	/**
	 * Remembers a request to show the busy indicator that arrived before refreshItem existed, so
	 * onCreateOptionsMenu can start it later; saved and restored with the instance.
	 */
	private boolean refreshSpinning;

	/**
	 * Receives the playlist manager's local broadcasts that answer loadPlaylist, expandPlaylist
	 * and savePlaylist; registered in onStart and unregistered in onStop, so results that arrive
	 * while the screen is stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Action strings must match those the playlist manager broadcasts; onStart adds all five
		 * to this receiver's filter.
		 */
		private final static String ACTION_PLAYLIST_LOADED = "com.ZennoNix.Audio487212.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private final static String ACTION_PLAYLIST_LOAD_FAILED = "com.ZennoNix.Audio487212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private final static String ACTION_PLAYLIST_EXPANDED = "com.ZennoNix.Audio487212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private final static String ACTION_PLAYLIST_SAVED = "com.ZennoNix.Audio487212.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private final static String ACTION_ERROR = "com.ZennoNix.Audio487212.PlaylistManager.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine which message was sent
			String action = intent.getAction();

			boolean wasPlaying;
			// wasPlaying is worked out before the playlist field is replaced because it compares
			// the service against the old playlist. It is also true when the service has no
			// playlist at all.
			if(ACTION_PLAYLIST_LOADED.equals(action))
			{
				// Set playing flag based on whether playlist is playing in AudioService
				wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				// Save shuffle and repeat so they can be applied to the loaded
				// playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the swap because getRepeatMode and getShuffleMode
				// fall back to the current playlist's modes; the loaded playlist then takes on the
				// modes already in use.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace old playlist with loaded playlist and apply repeat and
				// shuffle
				Playlist loadedPlaylist = Audio487212_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current list and UI as they are.
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the list is refreshed so the new playlist's current index
					// follows the track the service is on, and the highlighted row matches.
					syncServicePlaylist(playlist);

					// Update all UI elements effected by playlist load
					refreshAdapter();
					updateModeIndicators();
					// Writes the loaded playlist back through the manager with the modes just
					// applied.
					savePlaylist();

					// Update selecting service if it's playing to switch to new playlist
					if (wasPlaying) {
						// The service is pointed at the new instance so the list and the service
						// share one object; startIndex is reset to 0 here as everywhere else a
						// playlist is handed over.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service gets its blinking time label back, since the updateSeekBar
					// call above stops nothing but does not start the blink.
					if( (audioService != null) && isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
			}
			else if(ACTION_PLAYLIST_LOAD_FAILED.equals(action))
			{
				// Load failed, expand playlist
				expandPlaylist();
			}
			else if(ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Set playing flag based on whether playlist is playing in AudioService
				wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				// Save shuffle and repeat so they can be applied to the loaded
				// playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace old playlist with expanded playlist and apply repeat and
				// shuffle
				Playlist loadedPlaylist = Audio487212_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update all UI elements effected by playlist load
					refreshAdapter();
					updateModeIndicators();
					// Unlike the loaded branch there is no savePlaylist call, because
					// expandPlaylist already asks the manager to save after expanding, and the
					// seek bar is left as it is.
					if (wasPlaying)
					{
						// Reselect playback service if it was selected
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide busy/progress indicator
				stopRefreshAnimation();
			}
			else if(ACTION_PLAYLIST_SAVED.equals(action))
			{
			}
			else if(ACTION_ERROR.equals(action))
			{
				// Get error code from intent
				String statusCode = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
				// The extra holds a PlaylistStatus name; valueOf throws IllegalArgumentException
				// on a name that is not in the enum. Only ERROR_EXPANDING changes the screen.
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch(status)
					{
						case ERROR_EXPANDING:
							// Stop the refresh indicator so the user can try
							// again
							stopRefreshAnimation();
							break;

						default:break;
					}
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from AudioService and mirrors them in the seek bar, time
	 * labels, title, buttons and list rows; registered between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts unless this playlist is the one in the audio service
			if (!isCurrentPlaylistPlaying()) {
				// Another screen's playlist may be the one playing, so its state, position and
				// text changes must not reach these controls.
				return;
			}

			// Check action, and extract extras
			if("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
			{
				// Get current play state
				String playStateValue = intent.getStringExtra("com.ZennoNix.extra.STATE");
				intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
				// A missing state extra would make valueOf throw, so the service is expected to
				// always send one.
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateValue);

				// Update UI based on state
				switch(playState)
				{
					// Preparing shows the pause button and zeroes the seek bar and time before any
					// duration is known, and fills the title from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped zeroes the position and shows the play button.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// Clear title text unless it already shows no track
						if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing hands off to updateSeekBar, which reads the duration and starts the
					// one-second progress updater.
					case Playing:
						// Enable seek bar and update time indicators
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn so each one shows its current playback state; recyclerView
				// is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar position if it exists
				if(seekBar != null)
				{
					// Positions are passed straight to the seek bar, whose maximum was set from
					// the service's duration in updateSeekBar.
					int currentPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
				// Three cases: empty or missing text shows the no_track string; when the service
				// is stopped and the title shows anything other than no_track, such as an error
				// message, the title is blanked; otherwise the text is shown as sent.
				if ( (nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";	//suppress when stopped after error message shown
				}
				setTrackTitle(nowPlaying);
			}
			else if("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.ZennoNix.broadcast.ERROR".equals(action))
			{
				// The error text stays on screen because, while the service is stopped, a later
				// now-playing change blanks the title instead of replacing it.
				String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle action
			if("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.ZennoNix.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Call when status and progress should start animating
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows progress. Before the menu exists the
		// request is kept in refreshSpinning, and onCreateOptionsMenu calls this method again once
		// the item is found.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Call when status and progress should stop animating
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Cleared even when there is no item, so a later onCreateOptionsMenu does not restart an
		// indicator that has already been stopped.
		refreshSpinning = false;
	}

	/**
	 * Call when audio service becomes available
	 */
	private void updateSeekBar()
	{
		// Looked up again on every call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Real values are shown only when the service exists and plays this playlist;
			// otherwise every control is reset in the else branch.
			if((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// A service without a track leaves the seek bar enabled but at 0, and the times
				// and title unchanged.
				boolean isActive = audioService.hasTrack();
				if(isActive)
				{
					// Use the reported duration as the maximum
					int totalTime = audioService.getDuration();
					// The maximum is the track duration, so progress values are positions in the
					// same units the service reports and seekTo accepts.
					seekBar.setMax(totalTime);

					// Update title text
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Get current player position to update seek bar
					int currentTime = audioService.getCurrentPosition();
					// -1 from the service means no position is known; the bar and label then show
					// zero.
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					currentTime = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTime((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");

					// Start update message if playing
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Service not playing, set progress to zero
					seekBar.setProgress(0);
				}

				// Add change listener to handle user seeking and update
				// position
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
					{
						// Only user drags act, so the progress updates set from code (fromUser
						// false) never seek the player. The time label follows the thumb even when
						// another playlist owns the service, but seeking needs this playlist to be
						// the playing one.
						if(fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar view) {}

					@Override
					public void onStopTrackingTouch(SeekBar view) {}
				});

				// Update play/pause state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset seek bar and playback controls
				seekBar.setEnabled(false);
				// No service, or another playlist playing: the bar is disabled, times read 0:00,
				// the title shows no_track, blinking stops and the rows are redrawn.
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A lighter reset than updateSeekBar: it zeroes the position and current time but leaves the
	 * enabled state, the maximum and the total time alone.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Show the play or pause button depending on playback state
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and this playlist owns the service; exactly one of the
		// two buttons is visible after the call.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		// Buttons are looked up on first use and then kept, since onStop does not clear them.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startTitleBlink()
	{
		// timeBlinker is set when the screen object is built, so the check only guards against it
		// being null.
		if(timeBlinker != null)
			timeBlinker.start();
	}

	private void stopTitleBlink()
	{
		// Stopping also forces the label back to visible, since a tick may have left it hidden.
		if((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		// Reads the modes through the getters, so the stored preferences win over the playlist's
		// own values.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Call when playlist changes
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		// Update shuffle icon
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SEQUENTIAL and any other mode reset the icon and tint it with the secondary color;
		// SHUFFLE keeps the current drawable and only switches to the accent tint.
		if(button != null)
			switch(shuffle)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Apply shuffle mode to audio service, playlist, save setting, and update status bar indicator.
	 * @param optionalMessage Optional message to display as toast
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String optionalMessage)
	{
		Playlist servicePlaylist = null;
		// The local playlist is shuffled at once when shuffle is turned on; turning it off only
		// changes the mode field and does not restore any order.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffle;

			// Shuffle playlist if needed
			if(shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// The service's playlist is shuffled separately only when its order differs from this
		// playlist's, so a shared instance that was just shuffled above is not shuffled a second
		// time; with no local playlist it is always shuffled.
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;

			// Shuffle service playlist unless it already has the order of the current playlist
			if( (shuffle == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		// Update shuffle indicator in media bar
		updateShuffleIndicator(shuffle);

		// Also record shuffle mode in shared preferences
		SharedPreferences prefs = getPrefs();
		// The PLAYLIST_MODE key is what readSavedShuffleMode reads back; commit writes at once, so
		// the next getShuffleMode already sees the new value.
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		// Show success message
		if( (optionalMessage != null) && (optionalMessage.length() > 0) )
			showToast(optionalMessage);
	}

	/**
	 * Call when playlist changes
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		// Update repeat icon
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			switch(repeat)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode with its own repeat-one icon; OFF and the default use
				// the secondary tint, ONE_TRACK and ALL_TRACKS the accent tint.
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Apply repeat mode to audio service, playlist, save setting, and update status bar indicator.
	 * @param optionalMessage Optional message to display as toast
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String optionalMessage)
	{
		// Update audio service and playlist
		if(audioService != null)
			audioService.setRepeatMode(repeat);
		// Repeat reaches the service through its own setter, whereas setShuffleMode writes the
		// mode onto the service's playlist.
		if(playlist != null)
			playlist.repeatMode = repeat;

		// Update repeat indicator in media bar
		updateRepeatIndicator(repeat);

		// Also record repeat mode in shared preferences
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Read back by readSavedRepeatMode, so this stored value decides getRepeatMode
				// from now on.
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		// Show success message
		if( (optionalMessage != null) && (optionalMessage.length() > 0) )
			showToast(optionalMessage);
	}

	/**
	 * Show toast with message, reusing a single toast instance
	 */
	private void showToast(String message)
	{
		// Empty messages are ignored. One Toast is reused so quick toggles replace the text on
		// screen instead of queueing a new toast for each tap.
		if( (message == null) || (message.length() == 0) )
			return;

		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Show a message dialog with confirm and cancel handling
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener that tells them apart by the which value; back or a tap
		// outside the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks external storage permission before setting a track as ringtone, notification or alarm sound.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
	{
		// Save ringtone type and item selecting
		permissionRequestCode = ringtoneType;
		// Both values are stored before any prompt because onRequestPermissionsResult gets only
		// the request code; ringtoneType doubles as that code, so the result handler knows which
		// kind of sound to set for pendingTrackIndex.
		pendingTrackIndex = itemIndex;

		// Check external storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// With a rationale, OK asks for the permission with the stored request code, while
				// Cancel, any other button or dismissing the dialog clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										//clear request when Cancel pressed
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio487212.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									default:
										//clear request for all other buttons
										permissionRequestCode = -1;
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
								//clear request when dialog cancelled
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			// The answer arrives in onRequestPermissionsResult, which sets the sound and clears
			// the pending state.
			return;
		}

		// Storage permission already granted
		switch(ringtoneType)
		{
			// With storage already granted, the menu choice maps to the matching RingtoneManager
			// type and the sound is set at once.
			case PermWrite_RingtoneChoice:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PermWrite_NotificationChoice:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PermWrite_AlarmChoice:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after acting directly, so no stale request is saved or replayed.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings before setting a sound.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		// The pending choice is stored first because the system settings screen returns only
		// REQUEST_WRITE_SETTINGS to onActivityResult.
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// OK opens the system screen for allowing this package to change
								// system settings; the result is checked again in
								// onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ZennoNix"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								permissionRequestCode = -1;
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
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a grant from the user; older versions always
		// report true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// The write-settings grant is the first of two steps: after it,
			// setRingtoneWithPermission runs the storage permission check. If the grant was
			// refused, the pending request is dropped.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super is called for every request code, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// requestCode is the 1 to 3 choice from setRingtoneWithPermission and picks the sound
		// type; pendingTrackIndex, stored beforehand, picks the track. Other codes go to super.
		switch (requestCode)
		{
			case PermWrite_RingtoneChoice:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case PermWrite_NotificationChoice:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case PermWrite_AlarmChoice:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Clear request when action done
		permissionRequestCode = -1;
		// Cleared whatever the outcome, so a refused or unknown request leaves nothing pending.
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the service that sets the track as a system sound.
	 *
	 * @param itemIndex
	 * @param type      As in RingtoneManager.TYPE_RINGTONE
	 */
	private void setAsSound(int itemIndex, int type)
	{
		// Checks run in order: external storage mounted, a playlist exists, the index is valid,
		// the track is not a live stream, and, for ringtones only, the device has phone service.
		// Each failure shows its own long toast and stops.
		if (!isExternalStorageMounted())
		{
			// getRingtoneTypeName throws for any other type, but this class calls setAsSound only
			// with the three RingtoneManager constants.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get selected item from playlist
		AudioItem item = null;
		if (playlist != null)
		{
			// An invalid index leaves item null and falls through to the could-not-get-item toast
			// below.
			if(playlist.isValidIndex(itemIndex))
				item = playlist.getItem(itemIndex);
		} else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be used as sounds
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Don't do anything if it's a ringtone and there's no phone service
		if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE) )
		{
			// Notification and alarm sounds are still allowed on devices without phone service.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start ringtone set service
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService gets the item, its playlist folder and the type; it answers with
		// broadcasts that SetRingtoneReceiver is registered for.
		intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private String getRingtoneTypeName(int type)
	{
		// Convert the provided ringtone type to a string
		int id;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setCurrentTime(String time)
	{
		// The time labels are looked up once and kept; unlike trackTitleView and seekBar they are
		// not cleared in onStop.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setTrackTitle(String title) {
		statusText = title;            //cache it

		// statusText is updated even when the view is missing, so onSaveInstanceState and the
		// no_track checks see the latest text.
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Start playback of the selected track. Must have an audio service reference.
	 *
	 * @param index Track index within the list.
	 */
	private void playTrack(int index)
	{
		// The local current index moves even when nothing can play, so the list selection follows
		// the tap.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		// Without an adapter item or a bound service the method stops after only moving the
		// selection.
		if ((item == null) || (audioService == null))
			return;

		//set service playlist to match current one
		audioService.setPlaylist(playlist);
		// The service gets this playlist instance with startIndex 0 and auto-resume off before the
		// play intent is sent.
		audioService.startIndex = 0;
		audioService.setAutoResume(false);

		// Start playback service using action
		Intent intent = new Intent(
			audioService.getPlayAction(), null, this,
			audioService.getClass());

		// The play action comes from the service itself, and the index says which track to start.
		intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);

		// Starting the service as well as binding it keeps playback going after this screen
		// unbinds in onStop.
		startService(intent);

		//force title update on next updateSeekBar
		trackTitleView = null;

		// Bind to audio service to allow track position updates
		if(!serviceBound)
		{
			// Binding with the same intent delivers the service to onServiceConnected, which runs
			// updateSeekBar; when already bound, the controls are updated at once.
			bindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are dropped before they reach playTrack.
		if (index < 0)
			return;
		playTrack(index);
	}

	/**
	 * Define action to take when back button is pressed
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The string-array in arrays.xml with the parent activity class names.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Lists the class names this screen may use as its parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The title of the current activity
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio487212_activity_title);
	}

	/**
	 * Returns the activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_EVENT_PREFIX;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;	//this activity doesn't use custom window color
	}

	/**
	 * Indicates a toolbar should be present
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
	{
		// Record toolbar color for later use
		if (statusBarColor != -1)
		{
			// The field records the status bar color, not the toolbarColor parameter, which
			// shadows it and is passed on to applyThemeColors; -1 means no status bar color was
			// given.
			this.toolbarColor = statusBarColor;

			LinearLayout containerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(containerLayout != null)
				containerLayout.setBackgroundColor(this.toolbarColor);
		}

		// Apply toolbar color to text and icons
		applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487212_activity_title);

		// Initialize UI elements
		ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
		if(layoutStub != null)
		{
			// The stub is replaced by the music_controls layout; setInflatedId(-1) keeps whatever
			// id that layout's root declares.
			layoutStub.setLayoutResource(R.layout.music_controls);
			layoutStub.setInflatedId(-1);

			// Inflate the layout
			View inflated = layoutStub.inflate();
			if(inflated == null)
				layoutStub.setVisibility(View.GONE);
		}
		// All six playback controls send their taps to onClick, which tells them apart by view id.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
        // recyclerView is used without null checks in many places, so the audio_main layout must
        // contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// appLabelId is read later to build the default share text.
		if (appLabelId == -1)
			appLabelId = ThemeColors.getThemeId(this);

		// True if the track info dialog is showing or being prepared
		boolean gettingTrackInfo = false;

		if(savedInstanceState != null)
		{
			// Restore track information, if any.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The last stream address whose metadata fetch failed, so the info dialog does not
			// fetch from it again after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
			// A saved pendingItem means the progress dialog was up when the screen was recreated;
			// gettingTrackInfo then makes the playlist load below use a maximum age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown before any service data arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh create, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// Load playlist from file. After it's loaded a broadcast will send
		// the new data to the adapter.
		if (!Audio487212_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, expandable playlists are loaded from the saved file
			// through the manager; the result arrives later as a broadcast. Other playlists are
			// built here at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
			R.array.Audio487212_track_types, R.array.Audio487212_track_files);
			if (playlistExpandable)
			{
				refreshEnabled = true;
				// The usual maximum file age is passed unless the track info dialog is open or
				// being prepared, in which case 0 is passed.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio487212/playlist_17";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio487212_track_files,
						R.array.Audio487212_track_titles, R.array.Audio487212_track_descriptions, R.array.Audio487212_track_types);

				playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				// The class name is used as the playlist id, the same id expandPlaylist gives its
				// template playlist.
				playlistBuilder.id = this.getClass().getName();

				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is already loading or expanding, for example after a rotation, so no new
			// request is sent and the receiver takes the result; only on a fresh create is
			// expandability computed here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio487212_track_types, R.array.Audio487212_track_files);

				refreshEnabled = playlistExpandable;
			}

			// An expansion in progress shows the busy indicator again, since the restored
			// refreshSpinning may not reflect it.
			if (Audio487212_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Use volume keys to adjust audio stream by default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys adjust the music stream while this screen is in front.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		// Records the display rotation at creation.
		if(display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors read the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Applies the toolbar text color to the music controls; -1 selects the theme's color.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// -1 takes the accent from the toolbar theme's primary color; if the theme attribute is
		// missing, the accent keeps its previous value. Any other value becomes the accent
		// directly.
		if (toolbarColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = toolbarColor;
			}
		}
		else
		{
			accentColor = toolbarColor;
		}
		secondaryColor = accentColor;	//recalculated below

		// Read secondary text color if available
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// The secondary color starts as the accent and is replaced with the theme's secondary
		// color when the toolbar theme is defined.
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		// The accent tints the buttons and time labels, while the shuffle and repeat indicators
		// start in the secondary tint until updateModeIndicators recolors them.
		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if (playBtn != null)
			playBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if (pauseBtn != null)
			pauseBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);

		TextView curTimeText = (TextView)findViewById(R.id.time_current);
		if (curTimeText != null)
			curTimeText.setTextColor(accentColor);

		ImageView prevBtn = (ImageView)findViewById(R.id.prev);
		if (prevBtn != null)
			prevBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextBtn = (ImageView)findViewById(R.id.next);
		if (nextBtn != null)
			nextBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(accentColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// The framework builds each dialog once and keeps it until removeDialog; onPrepareDialog
		// runs before every showing and refreshes the contents.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater factory = LayoutInflater.from(this);
					// The track info view is kept in a field so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll offset.
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Closing by OK or by cancel both clear showingTrackInfo, so the
							// dialog is not redrawn after recreation.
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
					}).create();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showing builds it again and onPrepareDialog starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown as an action with the share icon; otherwise
		// it is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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

		if (refreshEnabled)
		{
			// When refresh is allowed, the item is kept so the busy indicator has somewhere to
			// show, and a request deferred in refreshSpinning is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass's own three-argument overload with the inflater rather than the
		// framework method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded again into the same container used in onCreate.
		View containerLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)containerLayout);
	}

	/**
	 * Cancel background task before exiting activity
	 */
	@Override
	public void onDestroy()
	{
		// The fetch task is cancelled so its callback does not post UI work after the screen is
		// gone.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if(timeBlinker != null)
		{
			timeBlinker.stop();
		}
		// The service reference is dropped here rather than in onStop, which only unbinds.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// consumed decides whether the superclass handler also sees the item.
		boolean consumed = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The top row is saved so refreshAdapter can scroll back to it when the expanded
				// playlist arrives.
				saveListPosition();		// Save position so it can be restored after expansion
				expandPlaylist();
				break;

			case R.id.repeat_mode_all:
				// Repeat choices need a loaded playlist; without one the item is passed to the
				// superclass.
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
					consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
					consumed = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
					consumed = false;
				break;

			case R.id.share:
				String announcement = "";
				// The share text is built from the service when it has a track: its now-playing
				// text, unless empty or no_track, wrapped in listening_to, plus the item's address
				// when it can be shared. Otherwise the local playlist's current item is used
				// through buildNowPlayingText.
				if ((audioService != null) && (audioService.hasTrack()) )
				{
					String metadata = audioService.getNowPlayingText();
					if ( (metadata != null) && (metadata.length() > 0) &&
							!metadata.equals(getString(R.string.no_track)))
						announcement = getString(R.string.listening_to, metadata);
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.hasShareableUri())
					{
						if (announcement.length() > 0)
							announcement += " ";
						announcement += item1.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					announcement = buildNowPlayingText(playlist.getCurrentItem());

				// Falls back to a listening_to message built from the app's theme name when
				// nothing else gave any text.
				if (announcement.length() == 0)
				{
					announcement = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
				startActivity(shareIntent);

				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// Shuffle choices leave consumed false, so the superclass handler still sees them
				// after the mode is set.
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				consumed = false;
				break;

			case R.id.stop:
				// Stop goes to the service only when one is known.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:consumed = false;
				break;
		}

		// Use handler from super class if item not handled above
		return(consumed || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		// The list position and playlist state are saved on every pause.
		super.onPause();

		// Record list position, player state and track
		saveListPosition();

		// onRetainCustomNonConfigurationInstance sets this flag again when the pause comes from a
		// configuration change.
		retainingInstance = false;
	}

	// Called when a dialog is about to be displayed.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled in when the dialog is not meant to be open or its view was
				// never inflated.
				if(!showingTrackInfo)
					break;
				if(trackInfoView == null)
					break;

				// Update title and all sections
				TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null)
				{
					// An empty or missing title shows the track_has_no_title text.
					String localTrackInfo = (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
							getString(R.string.track_has_no_title);
					titleLabel.setText(localTrackInfo);
				}

				View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
				View lineLabel = trackInfoView.findViewById(R.id.artist_line);
				TextView textLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream data, description) shows its heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if( (trackArtist != null) && (trackArtist.length() > 0) )
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.VISIBLE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.VISIBLE);
					if (textLabel != null)
					{
						textLabel.setText(trackArtist);
						textLabel.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.GONE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.GONE);
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
				}

				headingLabel = trackInfoView.findViewById(R.id.album_heading);
				lineLabel = trackInfoView.findViewById(R.id.album_line);
				textLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( (trackAlbum != null) && (trackAlbum.length() > 0) )
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.VISIBLE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.VISIBLE);
					if (textLabel != null)
					{
						textLabel.setText(trackAlbum);
						textLabel.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.GONE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.GONE);
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
				}

				headingLabel = trackInfoView.findViewById(R.id.year_heading);
				lineLabel = trackInfoView.findViewById(R.id.year_line);
				textLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( (trackYear != null) && (trackYear.length() > 0) )
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.VISIBLE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.VISIBLE);
					if (textLabel != null)
					{
						textLabel.setText(trackYear);
						textLabel.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.GONE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.GONE);
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
				}

				headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineLabel = trackInfoView.findViewById(R.id.shoutcast_line);
				textLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if( (trackShoutcast != null) && (trackShoutcast.length() > 0) )
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.VISIBLE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.VISIBLE);
					if (textLabel != null)
					{
						textLabel.setText(trackShoutcast);
						textLabel.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.GONE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.GONE);
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
				}

				headingLabel = trackInfoView.findViewById(R.id.description_heading);
				lineLabel = trackInfoView.findViewById(R.id.description_line);
				textLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( (trackDescription != null) && (trackDescription.length() > 0) )
				{
					if (headingLabel != null)
						headingLabel.setVisibility(View.VISIBLE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.VISIBLE);
					if (textLabel != null)
					{
						textLabel.setText(trackDescription);
						textLabel.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The saved offset is applied in a posted runnable so the scroll happens
						// after the dialog's layout has measured the text.
						if(scrollView != null)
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
					if (headingLabel != null)
						headingLabel.setVisibility(View.GONE);
					if (lineLabel != null)
						lineLabel.setVisibility(View.GONE);
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Call correct process based on item type
				final AudioItem item = pendingItem;
				// No item is pending, for example when the dialog came back after recreation
				// without one, so the dialog is removed in a posted runnable that runs after this
				// prepare call returns.
				if (item == null)
				{
					if(handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					break;
				}

				// Live streams fetch server metadata, except when this address was the last one
				// that failed, which skips straight to the basic item info.
				if (item.type.isLiveStream())
				{
					// Start metadata retrieval task unless this stream failed last time
					if (differsFromLastBad(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener()
						{
							@Override
							public void onMetadataFetched(TrackMetadata metadata)
							{
								// A null result marks this address as the last failure so later
								// requests skip the fetch.
								if (metadata == null)
									lastBadHtml = item.uri;
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					// Files and other non-stream items read their tags through a
					// TrackInfoListener; the result is copied with null checks and shown from a
					// runnable posted to the main thread.
					pendingItem = item;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							final String title = info != null ? info.title : null, album = info != null ? info.album : null,
									artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty fetched title falls back to the item's title,
										// the stream section is blanked and the description comes
										// from the item.
										trackTitle = (title != null) && (title.length() > 0) ? title : item.title;
										trackAlbum = album;
										trackArtist = artist;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					};
					// Packaged assets are read through a file descriptor; other addresses are
					// fetched as HTML by HtmlFetchTask.
					if (item.isAsset())
					{
						// For asset items, read track info from file metadata
						AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
						trackInfoTask = metadataTask;

						try
						{
							String filename = item.uri;
							// A non-empty playlist folder is put before the asset name; for
							// example folder "music" and item "a.mp3" open "music/a.mp3".
							if ( (playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
							{
								filename = playlist.folder+"/"+filename;
							}
							metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the dialog still shows, filled from
							// the item alone with empty metadata.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							// Show basic track info on main thread
							if(handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, TrackMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					}
					else
					{
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem checkedMenuItem;

		// Check shuffle mode menu
		checkedMenuItem = menu.findItem(R.id.shuffle_mode);
		if(checkedMenuItem != null)
		{
			// The checked shuffle item is set each time the menu opens; any mode other than
			// SEQUENTIAL checks the "on" item.
			SubMenu subItem = checkedMenuItem.getSubMenu();
			if(subItem != null)
			{
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				checkedMenuItem = subItem.findItem(
						(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedMenuItem != null)
					checkedMenuItem.setChecked(true);
			}
		}

		// Check repeat mode menu
		checkedMenuItem = menu.findItem(R.id.repeat_mode);
		if(checkedMenuItem != null)
		{
			SubMenu subItem = checkedMenuItem.getSubMenu();
			if(subItem != null)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int targetId;
				switch(currentRepeatMode)
				{
					// Unknown repeat modes share the OFF case, so some radio item is always
					// checked.
					default:
					case OFF:
						targetId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						targetId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetId = R.id.repeat_mode_all;
						break;
				}
				checkedMenuItem = subItem.findItem(targetId);
				if(checkedMenuItem != null)
					checkedMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react: the manager's EXPANDED status triggers a new expansion,
		// and SAVED reloads the file with the usual maximum age; other statuses change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio487212_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The key is written only while a fetch is pending, so onCreate reads null otherwise and
		// does not treat the dialog as being prepared.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		outState.putInt("PendingSoundType", pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and the restore defaults to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		// The refresh and expandability flags are saved so the menu and busy indicator can be
		// rebuilt after recreation without asking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Expand the playlist from the track resources in the background
	 */
	private void expandPlaylist()
	{
		// The EXPAND request goes to the playlist manager with the application context; its result
		// arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
		Intent intent = new Intent("com.ZennoNix.Audio487212.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio487212_PlaylistManager.class);

		// Create playlist builder
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio487212/playlist_17";

		// Update shuffle, repeat, and other dynamic metadata
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();

		// The template playlist handed to the manager carries the name, modes, origin and id; the
		// track resource ids travel separately as the extras below.
		Audio487212_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487212_track_files);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487212_track_titles);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487212_track_descriptions);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487212_track_types);

		// Save the playlist after expanding it
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487212_playlist.json");

		// With this flag the manager saves the expanded result to the same file that loadPlaylist
		// and savePlaylist use.
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expand service
		startService(intent);

		// Indicate play list is loading
		startRefreshAnimation();
	}

	/**
	 * Refreshes (or sets) the adapter when the playlist changes and restores the scroll position in the list.
	 */
	private void refreshAdapter()
	{
        // Called from onCreate and from the playlist broadcasts; with no list view there is
        // nothing to refresh.
        if(recyclerView == null) {
			return;
		}

		// Initialize adapter if needed then set playlist
        if(recyclerView.getAdapter() == null) {
	        // The first call creates the adapter with this screen as row-tap, context menu and
	        // adapter listener; later calls only swap its playlist.
	        recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio487212));
        } else {
	        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
	        if(adapter != null)
		        adapter.setPlaylist(playlist);
        }
		// Scrolls back to the row saved by saveListPosition.
		restoreListPosition();

		boolean wasPlaying;
		// Start a pending auto play request
		if((playlist != null) && (audioService != null)) {
			// Pending auto-play needs both a playlist and a service. The track starts only when
			// the service is stopped, or paused on a different playlist; a service paused on this
			// playlist is left alone. For example autoPlayTrack 3 with the service paused on this
			// list plays nothing, yet the request is still used up.
			if (autoPlayTrack >= 0) {
				wasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				wasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, refreshPending is left untouched.
				return;
			}
			// If the playlist or service is still missing, both pending requests stay set for
			// onServiceConnected.
			refreshPending = false;
		}

	}

	/**
	 * Get preferences where playlist shuffle and repeat settings are stored.
	 */
	private SharedPreferences getPrefs()
	{
		// A named preference file for shuffle and repeat, separate from the per-screen
		// getPreferences file that holds the list position.
		return getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Return repeat mode from saved preferences, playlist or audio service.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// readSavedRepeatMode returns a value whenever the preferences exist, defaulting to OFF
		// for a missing key, so the fallbacks below only apply when getSharedPreferences gives
		// null.
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;	// Default to no repeat
		}

		return repeat;
	}

	/**
	 * Return shuffle mode from saved preferences, playlist or audio service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the stored mode (default SEQUENTIAL) wins whenever the preferences
		// exist; the playlist and service modes are only fallbacks.
		Playlist.ShuffleMode shuffle = readSavedShuffleMode();
		if (shuffle == null)
		{
			if(playlist != null)
				shuffle = playlist.shuffleMode;
			else if(audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;	// Default to sequential play order
		}

		return shuffle;
	}

	/**
	 * Get repeat mode from shared preferences or return null if preferences aren't available.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return(prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Get shuffle mode from shared preferences or return null if preferences aren't available.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
		return(prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restore saved position of item displayed at top of the list.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// A missing key gives 0, which scrolls to the top of the list.
			int index = prefs.getInt("listIndex", 0);

			// Scroll list to saved position
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Store position of item displayed at top of the list.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// Get index of item at top edge. If no items are fully visible use the first one
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the first row is saved instead.
			if(index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playlist's player state and current index are stored with the list
						// position in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487212.PlaylistManager.action.SAVE", null, this,
				Audio487212_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487212_playlist.json");

		// The manager reads the playlist from its static current-playlist slot, so it must be set
		// before the SAVE request starts.
		Audio487212_PlaylistManager.setCurrentPlaylist(playlist);

		// Start service
		startService(intent);
	}

	private void loadPlaylist(long maxFileAge) {
		// Load playlist using manager
		Intent intent = new Intent("com.ZennoNix.Audio487212.PlaylistManager.action.LOAD", null, this,
				Audio487212_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487212_playlist.json");
		// The maximum file age in milliseconds goes to the manager, which answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	/**
	 * Makes the given playlist the audio service's playlist, keeping the service's current track and state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service on the track it is already
		// using.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			// When the service's playlist differs from this screen's but is the same playlist as
			// newPlaylist, the service's current track is found in the new list. A different
			// playlist makes the method return, and the service keeps its own.
			if (!servicePlaylist.isEqualTo(playlist))
			{
				// Only update the current track if it's the same playlist
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int position = servicePlaylist.getCurrentIndex();
				// The service's index is reused when the new list has the same item there;
				// otherwise the item is searched by identity and then by address. For example a
				// track at index 4 that sits at index 6 after expansion ends up as index 6.
				if ((position == -1) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						position = newPlaylist.indexOf(currentItem);
						if (position == -1) {
							position = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						position = -1;
					}
				}
				// If the track cannot be found the new playlist keeps its own current index.
				if (newPlaylist.isValidIndex(position)) {
					newPlaylist.setCurrentIndex(position);
				}
			}

			// Update playlist to current service play state
			newPlaylist.playerState = audioService.getState();
		}
		// The new playlist also takes the service's playback state before it becomes the service's
		// playlist.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Returns true if the current playlist is the audio service's playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever this playlist is the service's playlist, whether or not anything is
		// playing.
		return( (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// Built on request from the adapter. The group id is the menu type and the item id is the
		// track index; onContextItemSelected reads both back.
		if((playlist == null) || !playlist.isValidIndex(itemIndex))
			return;

		AudioItem item = playlist.getItem(itemIndex);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_TYPE, itemIndex, 0,
					R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone option is offered only on devices with phone service; notification, alarm
		// and share depend only on their flags.
		if(ringtoneMenuEnabled && hasPhoneService())
			menu.add(RINGTONE_MENU_TYPE, itemIndex, 0,
					R.string.audio_context_menu_ringtone);
		if(notificationMenuEnabled)
			menu.add(NOTIFICATION_MENU_TYPE, itemIndex, 0,
					R.string.audio_context_menu_notification_sound);
		if(alarmMenuEnabled)
			menu.add(ALARM_MENU_TYPE, itemIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		if(shareMenuEnabled)
			menu.add(SHARE_MENU_TYPE, itemIndex, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * @return True if phone hardware is found or the telephony service is unavailable
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Define action to take when a context menu item is selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Read selected item type
		int itemIndex = item.getItemId();
		// Items with no id did not come from the track menu and go to the superclass.
		if(itemIndex == -1)
			return super.onContextItemSelected(item);
		int itemType = item.getGroupId();

		switch (itemType)
		{
			case RINGTONE_MENU_TYPE:
				if(!ringtoneMenuEnabled)
					break;
				// Each sound option first needs permission to write system settings; once that is
				// granted, the storage permission flow runs.
				if(canWriteSettings())
					setRingtoneWithPermission(PermWrite_RingtoneChoice, itemIndex);
				else
					requestWriteSettingsPermission(PermWrite_RingtoneChoice, itemIndex);
				break;
			case NOTIFICATION_MENU_TYPE:
				if(!notificationMenuEnabled)
					break;
				if(canWriteSettings())
					setRingtoneWithPermission(PermWrite_NotificationChoice, itemIndex);
				else
					requestWriteSettingsPermission(PermWrite_NotificationChoice, itemIndex);
				break;
			case ALARM_MENU_TYPE:
				if(!alarmMenuEnabled)
					break;
				if(canWriteSettings())
					setRingtoneWithPermission(PermWrite_AlarmChoice, itemIndex);
				else
					requestWriteSettingsPermission(PermWrite_AlarmChoice, itemIndex);
				break;
			case TRACK_INFO_MENU_TYPE:
				{
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if(audioItem != null) {
						    // The progress dialog's onPrepareDialog reads pendingItem and starts
						    // the fetch for it.
						    pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
				}
				break;
			case SHARE_MENU_TYPE:
				if(!shareMenuEnabled)
					break;

				Intent shareIntent = null;
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null)
					{
						// The share text comes from buildNowPlayingText, with the app-name message
						// as fallback when it is empty.
						String announcement = buildNowPlayingText(selectedItem);

						if (announcement.length() == 0)
						{
							announcement = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			default:
				// Dispatch to the cache and audio services
				Intent serviceIntent = null;
				switch (itemType)
				{
					// A download that should start playback when finished. The play intent names
					// the track index, playlist id, manager prefix, title and a pending load
					// intent, so the service can reload the playlist from its file before playing.
					case DOWNLOAD_AND_PLAY:
						if (playlist != null)
						{
							AudioItem downloadItem = playlist.getItem(itemIndex);
							if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
							{
								// Fresh request codes from RequestCodes.next keep each
								// PendingIntent distinct, since PendingIntents with equal intents
								// and the same request code would be reused.
								int requestCode = RequestCodes.next();

								Playlist downloadPlaylist = playlist;
								String trackTitle = downloadItem.title;

								// Create play intent started when the download completes
								Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", itemIndex);
								playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
								if (downloadPlaylist != null)
									playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", downloadPlaylist.id);
								playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
										Audio487212_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty())
									playIntent.putExtra("com.ZennoNix.extra.TITLE", trackTitle);

								// Create load intent
								Intent loadIntent = Audio487212_PlaylistManager.newLoadIntent(this, "Audio487212_playlist.json");
								playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service takes the download directly; otherwise
									// a DOWNLOAD intent is sent with auto-play and the pending
									// play intent.
									if (cacheService != null)
									{
										cacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
									}
									else
									{
										Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", downloadItem.uri);
										downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
								}
								else
								{
									Toast.makeText(
											this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case DOWNLOAD:
						if (playlist != null)
						{
							AudioItem downloadItem = playlist.getItem(itemIndex);
							if (downloadItem != null && downloadItem.isCacheable() &&
									!downloadItem.type.isLiveStream())
							{
								// Without a bound cache service the intent is started after the
								// inner switch; with one the download starts directly.
								if (cacheService == null)
								{
									serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", downloadItem.uri);
									serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
								}
								else
								{
									cacheService.downloadFile(downloadItem.uri);
								}
							}
						}
						break;
					case CANCEL_DOWNLOAD:
						// Cancelling needs the bound cache service; without it nothing happens.
						if (playlist != null && cacheService != null)
						{
							AudioItem removeItem = playlist.getItem(itemIndex);
							if (removeItem != null)
							{
								cacheService.cancelDownload(removeItem.uri);
							}
						}
						break;
					// Playing a cached item and resuming both go through playTrack.
					case PLAY_ITEM_CACHED:
					case RESUME:
						playTrack(itemIndex);
						break;
					// Pause and stop act only when the chosen row is the service's current track
					// on this playlist; the service intent is sent after the inner switch.
					case AUDIO_PAUSE:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
						break;
					case AUDIO_STOP:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
						break;
					case PLAY_FROM_START:
						if (audioService != null && (playlist != null))
						{
							boolean redrawList = false;
							// For the current track, playback seeks to 0 and the cached progress
							// is reset; for any other track only the stored progress is reset,
							// which needs the cache service. The rows are redrawn when something
							// changed.
							boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
							if (currentTrack)
							{
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
								redrawList = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
								redrawList = true;
							}

							if (redrawList)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case DELETE_ITEM:
						if (playlist != null)
						{
							AudioItem deleteItem = playlist.getItem(itemIndex);
							if(deleteItem != null)
							{
								// Deleting uses the bound service when there is one, or else a
								// DELETE intent started after the inner switch.
								if (cacheService == null)
								{
									serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", deleteItem.uri);
								}
								else
									cacheService.deleteCachedFile(deleteItem.uri);
							}
						}
						break;

					// Unknown groups return here, so no service intent is sent for them.
					default:return super.onContextItemSelected(item);
				}

				if (serviceIntent != null)
				{
					startService(serviceIntent);
				}
				break;
		}

		// Every handled type reports the selection as consumed, including ones whose checks
		// failed.
		return true;
	}

	/**
	 * Define action to take when OnClickListener event fires
	 */
	@Override
	public void onClick(View view)
	{
		// Check valid reference
		if(view == null)
			return;

		// Get view id
		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts its current index, or index 0
			// without a playlist; the updates then arrive as broadcasts.
			if ((audioService != null))
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());

				intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop are sent to whichever playlist the service is playing.
			if ((audioService != null) )
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if ((audioService != null))
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When this playlist owns the service, the service moves to the previous track;
			// otherwise only the local selection moves back and the rows are redrawn, with nothing
			// played.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Next works like previous, with a manual advance on the local playlist when the
			// service is not playing it.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			Playlist.ShuffleMode shuffle = getShuffleMode();
			// Any mode other than SEQUENTIAL turns shuffle off; each change shows a toast.
			if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fills the track info fields from the item and, for streams, the server metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// The check compares with TrackMetadata.empty() by reference, so only that exact instance
		// counts as having no metadata.
		if ( (metadata != null) && (metadata != TrackMetadata.empty()) )
		{
			String defaultNewline = System.getProperty("line.separator");

			// A non-empty stream title goes under the item title after a blank line; for example
			// "Radio" and "Song" give "Radio", an empty line, then "Song".
			trackTitle = metadata.getStreamTitle().length() > 0 ? item.title+defaultNewline + defaultNewline + metadata.getStreamTitle() : item.title;

			// Add metadata
			trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + defaultNewline +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + defaultNewline +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + defaultNewline +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + defaultNewline +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			// Without metadata the title is the item's own and the stream section is empty.
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Stream items have no artist, album or year, so those sections are always hidden for
		// them.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The task and pending item are cleared at once, so a cancel or onDestroy after this point
		// has nothing left to stop.
		trackInfoTask = null;
		pendingItem = null;

		// Show track info on the main thread
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is filled and shown,
					// all on the main thread.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);

					// Scroll to top
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
	}

	private String buildNowPlayingText(AudioItem item) {
		// The result is empty only when the item is null or has neither a title nor an address;
		// callers then use the app-name message.
		String nowPlayingText = "";
		if (item != null)
		{
			if ( (item.title != null) && (item.title.length() > 0) )
			{
				String album = item.album;
				String artist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				nowPlayingText = item.title;

				// Append the available details in parentheses
				if (hasAlbum || hasArtist || hasYear)
				{
					// For example, title "Song", album "Pop", no artist and year "1999" give
					// "Song (Pop, 1999)". A web address is appended after a space.
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasArtist)
							nowPlayingText += ", " + artist;
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					}
					else
						nowPlayingText += trackYear;
					nowPlayingText += ")";
				}

				// Append the track address if it has one
				if (item.hasShareableUri())
				{
					// Only addresses the item reports as shareable are appended, after a space.
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}

			}
			// Otherwise use local file path or URL
			else if ( (item.uri != null) && (item.uri.length() > 0) )
				nowPlayingText = item.uri;
		}

		// Non-empty text is wrapped in the listening_to format.
		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Created with the main looper of the thread that built the screen, so the runnables posted by
	 * the fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Task that retrieves information for the track info dialog
	TrackInfoTask trackInfoTask;

	// Moves the seek bar while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Rescheduling stops once the service is gone, the seek bar was cleared by onStop, or
			// playback is no longer running.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// Get current position from audio service
					int position = audioService.getCurrentPosition();

					// -1 means the service has no position; the label then shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Post another update in one second if still playing
					if(audioService.isPlaying())
					{
						// Reposts itself each second while playing; updateSeekBar posts the first
						// run.
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
			}
		}
	};

	/**
	 * A null address returns false, so it is never fetched; an address equal to the last failure
	 * also returns false.
	 */
	protected boolean differsFromLastBad(String contentString)
	{
		// Return true if the url string differs from the last failed one
		return contentString != null && !contentString.equals(lastBadHtml);
	}

	/**
	 * Volatile, so a write from the fetch callback's thread is seen by later reads on the main
	 * thread; saved with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; it is set before the progress dialog is shown and
	 * cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Each tick flips the current-time label's visibility; started on pause and stopped, with the
	 * label made visible again, when playback resumes or stops.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Toggle visibility of player progress
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after use; starting from false, the first tick hides the
				// label and the second shows it.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Connection to player service
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's serviceRef; the controls are brought up to date
			// at once, and the blink resumes if this playlist is paused.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if( (audioService != null) && isCurrentPlaylistPlaying()
					&& (audioService.getState() == AudioService.PlaybackState.Paused) ) {
				startTitleBlink();
			}

			// Update current playlist to match what service has
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist that is the same playlist gives its instance
				// to this screen and its adapter so both share one object; a service with no
				// playlist, or an empty one, takes this screen's instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Same playlist: use the service's instance
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					//AudioService has no playlist, initialize to current one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				//start selected track as soon as service is available
				if (autoPlayTrack >= 0) {
					// Here a pending auto-play starts even if the service is already playing,
					// unlike in refreshAdapter; with no playlist yet, the request waits for
					// refreshAdapter.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update playlist indicators
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is switched to the shared cache file and then given this screen's
			// own cache file name through mergeAndDelete, on every connection.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487212_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheService keeps its reference; only the bound flag and the pending request are
			// cleared.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	// Receiver for playlist manager status alerts
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Updates the cache state of every playlist item to match the files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Must be set before execute. doInBackground reads the playlist and both services through
		 * this reference off the main thread and returns whether any cache entry changed;
		 * onPostExecute then redraws the list.
		 */
		Audio487212 activity;

		@Override
		protected Object doInBackground(Object... objects)
		{
			boolean update = false;
			// With no playlist or cache service there is nothing to sync, and false is returned.
			if((activity.playlist == null) || (activity.cacheService == null))
				return update;

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean resumeEnabled = CacheSettings.isAutoDownloadEnabled();

			if(activity.audioService != null)
			{
				// Check if audio service is playing the current playlist
				boolean activeCacheTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When another playlist is playing, an empty placeholder stands for the active
				// item; activeCacheTrack is then false, so the active-track checks below stay off
				// anyway.
				AudioItem activeItem = activeCacheTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				// Each pass checks isCancelled, so cancel in onStop ends the loop early.
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
						continue;

					String key = item.uri;
					boolean activeTrack = item.isSameAs(activeItem);

					if(activity.cacheService.isItemCached(key))
					{
						CacheItem cacheItem = activity.cacheService.getItem(key);

						// A saved entry whose file is gone, or whose cache is turned off, is
						// marked unsaved; a finished download is marked saved if its file exists
						// and reset to NONE if not.
						if(cacheItem.saved)
						{
							// Forget saved state if the file is gone
							if(!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)))
							{
								activity.cacheService.setItemSaved(key, false);
								update = true;
							}
						}
						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
								activity.cacheService.setItemSaved(key, true);
							else
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							update = true;
						}

						// Resume queued downloads or stop items no longer playing
						CacheItem.CacheState dlstate = cacheItem.state;
						// Queued downloads resume only when auto-download is on and the item can
						// be cached and is not a live stream; an entry marked playing or streaming
						// that is not the active track becomes STOPPED.
						if(resumeEnabled && (dlstate == CacheItem.CacheState.QUEUED))
						{
							if(item.isCacheable() && !item.type.isLiveStream())
								activity.cacheService.downloadFile(item.uri);
						}
						else if( ( (dlstate == CacheItem.CacheState.PLAYING) || (dlstate == CacheItem.CacheState.STREAMING) )
							&& (!activeCacheTrack || !activeTrack))
						{
							activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
							update = true;
						}
					}

					// Update play state if current track is playing
					if(activeCacheTrack && activeTrack)
					{
						CacheItem.CacheState state;
						// The active track gets STREAMING or PLAYING from the service, or PAUSED;
						// when the service is neither playing nor paused, the entry is left as it
						// is.
						if(activity.audioService.isPlaying())
						{
							state = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						}
						else
						{
							if(!activity.audioService.isPaused())
								continue;
							state = CacheItem.CacheState.PAUSED;
						}
						activity.cacheService.setItemStatus(key, state);
						update = true;
					}
				}
			}
			else
			{
				// Without an audio service only the saved and downloaded checks run; no play
				// states are changed.
				int count = activity.playlist.size();
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
						continue;

					String key = item.uri;
					if(activity.cacheService.isItemCached(key))
					{
						CacheItem cacheItem = activity.cacheService.getItem(key);
						if(cacheItem.saved)
						{
							if(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
								continue;
							activity.cacheService.setItemSaved(key, false);
						}
						else
						{
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))
								activity.cacheService.setItemSaved(key, true);
							else
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
						}
						update = true;
					}
				}
			}

			return update;
		}

		@Override
		protected void onPostExecute(Object returnValue)
		{
			// doInBackground always returns an autoboxed boolean, so the cast never yields null.
			Boolean metadataUpdated = (Boolean)returnValue;

			if (!isCancelled() && metadataUpdated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {}
	}

	private boolean isCachedFileExisting(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and the file it maps to
		// exists.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Bind the audio service and register receivers
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Initialize player type to user's preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to audio service
		if(!serviceBound && !bindRequested)
		{
			// The audio service is bound once per start with the START action; playTrack may
			// already have sent a bind request, in which case this is skipped.
			bindRequested = true;

			Intent intent =
					new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// them, so every start registers a fresh set.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZennoNix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// The sound-setting results from SetRingtoneService are received while the screen is
		// started.
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// All five playlist manager actions are listened for, including SAVED, which changes
		// nothing.
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_LOAD_FAILED);

			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
			filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Enables the seek bar if the service is already playing
		updateSeekBar();
	}

	/**
	 * Save the playlist, unbind the service and unregister receivers
	 */
	@Override
	public void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// would write the file itself.
		super.onStop();

		if(playlistExpandable && !Audio487212_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stop cache sync task
		if(cacheSyncTask != null)
		{
			// The sync task is cancelled before the services it reads are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind player service
		if(serviceBound || bindRequested)
		{
			// Unbinding also covers a bind that was requested but not yet connected.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is always unbound, since onStart always binds it.
		unbindService(cacheServiceConnection);

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped so the next start looks them up again,
		// which also makes updateSeekBar rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Clears any busy indicator so a stale spinner is not restored with the menu.
		stopRefreshAnimation();
	}

	/**
	 * Broadcast manager for the service receivers
	 */
	private LocalBroadcastManager broadcastManager;
}
