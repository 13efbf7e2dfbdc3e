/*
 * Shows one playlist as a track list under a music-control bar and drives playback by sending
 * intents to AudioService, which it also binds to read state. The playlist is either built
 * directly from the track resource arrays or obtained through Audio487154_PlaylistManager, which
 * loads, expands or saves it and hands it over through a static shared slot plus local broadcasts.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * undoes each of these, so both calls must stay paired. Service broadcasts, the bound connection
 * and a one-second progress runnable keep the seek bar, times, title and play/pause buttons
 * current. Setting a track as ringtone, notification or alarm sound passes first through the
 * WRITE_SETTINGS screen and then the storage permission before SetRingtoneService is started.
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
 * Activity for one audio playlist, acting as click and context-menu listener for the track list
 * rows and as click listener for the control bar. Most fields are read and written from UI
 * callbacks, while CacheSyncTask reads the playlist and both services from its background thread.
 */
public class Audio487154 extends AndromoActivity
    implements TrackListAdapter.ItemClickListener,
               TrackListAdapter.ContextMenuListener,
			   View.OnClickListener {

   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    * for the "material" style.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
   private static boolean autoResume = true;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_ITEM_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_CACHED = 19;

	/* Request codes for the WRITE_EXTERNAL_STORAGE permission request,
	*  used when setting the item as a ringtone, notification sound, or alarm sound. */
	private static final int PERMISSION_RINGTONE = 1;
	/**
	 * Together with PERMISSION_RINGTONE these codes serve three roles: the type argument of
	 * setSoundWithPermission, the value held in pendingSoundType, and the request code handed to
	 * requestPermissions, so onRequestPermissionsResult can map each back to its RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	// Request code for the WRITE_SETTINGS permission screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share values with the
	 * permission codes without conflict because each set is only compared within its own
	 * callbacks.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	// One day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

   // The track list
   protected RecyclerView recyclerView;
   /**
    * Created in onCreate; restoreListScroll and saveListState use it to restore and record the
    * first fully visible row.
    */
   protected LinearLayoutManager layoutManager;

	// Views on the music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Primary and secondary foreground colors of the music controls
	private int primaryColor = -536870913;
	/**
	 * Both colors keep their initial value until applyToolbarColors runs at the end of onCreate;
	 * primaryColor also keeps it when no explicit color is passed and the toolbar theme attribute
	 * resolves to 0.
	 */
	private int secondaryColor = -536870913;

   // String id of the app's label
   int appLabelId = -1;

   // For the options menu
   private MenuItem refreshMenuItem;
   /**
    * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
    * item.
    */
   private boolean shareActionEnabled = true;
   /**
    * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
    * replays the animation. Saved across recreation.
    */
   private boolean progressStartPending;
   /**
    * Decides whether the refresh item stays in the options menu; onCreate sets it when the
    * playlist needs expanding.
    */
   private boolean refreshNeeded;
   /**
    * When set, the service connection or refreshList starts track 0 once and clears it; a pending
    * autoPlayTrack takes precedence.
    */
   private boolean refreshPending;

	// Audio cache service
	private boolean cacheBound = false;
	/**
	 * Set by cacheConnection; while null, download and delete requests go to AudioCacheService as
	 * started-service intents instead.
	 */
	private AudioCacheService cacheService = null;
	private CacheSyncTask cacheSyncTask;
	private CacheRequest cacheRequest;

	// Audio playback service
	private AudioService audioService;
	/**
	 * Together with bindRequested, keeps onStart from binding twice while a bind is pending and
	 * tells onStop whether there is a binding to release.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;

	/**
	 * Obtained in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is null while unregistered; onStart only creates one when its field is null,
	 * so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// For displaying detailed track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line listener statistics built by showTrackInfo; an empty value hides that row in the
	 * dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown, parcelled
	 * across recreation, and cleared by showTrackInfo or by cancelling the progress dialog.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose metadata fetch came back null. isNewHtml returns false for
	 * it, so asking again shows the info without fetching. The fetch listener writes it and the
	 * field is volatile.
	 */
	volatile String lastBadHtml;

	// The current status text
	private String statusText;

   // For the context menu
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   // True while the track info dialog is showing
   boolean showingTrackInfo;

   /**
    * True when the track resources must be expanded by the playlist manager. It chooses between
    * loading and building in onCreate, and gates saving in onStop and reloading in onRestart; kept
    * in the saved state.
    */
   private boolean playlistExpandable;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;

	/**
	 * Holds a ringtone, notification or alarm request across the settings screen, the permission
	 * dialog and recreation; -1 means none, and both fields are always reset together.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	// The playlist shown by this activity
	private Playlist playlist;

	// Player type from the podcast preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Track to play as soon as the service is connected
	private int autoPlayTrack = -1;

	// For showing messages in a toast
	private Toast toast = null;

	// Background color of the music controls
	private int toolbarColor;

	/**
	 * Created on the thread that constructs the activity; showTrackInfo and the info dialog post
	 * their UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	// Toggled by the blinker while playback is paused
	private boolean timeVisible = false;

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view. timeVisible starts false, so the first tick hides the
			// time, the second shows it, and so on; stopBlinking forces it back to visible.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seekbar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position on each run. A position of -1 means none is known: the
			// seek bar receives -1, which it clamps to its minimum, and the label reads 0:00. It
			// reschedules itself every 1000 ms only while the service is playing, so a pause ends
			// the loop until refreshPlaybackUi posts it again.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						final String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Saved preference first, then the playlist, then the service, then SEQUENTIAL.
	 * loadSavedShuffleMode falls back to SEQUENTIAL when the key is missing, so the later sources
	 * are only reached when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
	 * Same precedence as getShuffleMode, with OFF as the stored default and final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
	 * Asks the playlist manager to expand the resource tracks. A playlist carrying only the name,
	 * modes and owner class is placed in the manager's static slot first, the EXPAND intent names
	 * the four resource arrays and the file to save to, and the receiver picks up the result on
	 * PLAYLIST_EXPANDED. The refresh animation runs until that broadcast or an ERROR_EXPANDING
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487154.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio487154_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		// Same name as the playlist built directly in onCreate.
		builder.name = "Audio487154/playlist_3";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist builtPlaylist = builder.build();

		// Set before startService because the intent carries only resource ids and a file name,
		// not the playlist.
		Audio487154_PlaylistManager.setSharedPlaylist( builtPlaylist );

		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487154_track_files);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487154_track_titles);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487154_track_descriptions);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487154_track_types);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
				"Audio487154_playlist.json");
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

      startService(intent);
		startRefreshAnimation();
   }

	/**
	 * Named preferences file holding the shuffle and repeat modes. Any activity opening the same
	 * name sees the same modes, unlike the per-activity getPreferences file used for the list
	 * scroll.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant; a
	 * missing key yields OFF.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL; like the repeat mode, an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first completely visible row, using 0 when the layout manager reports -1 (no row
	 * fully visible). When a playlist exists it also stores its player state and current index.
	 * commit writes synchronously; onPause and the refresh menu action call it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
    * Before Android M there is no runtime WRITE_SETTINGS grant, so the check passes.
    */
   private boolean canWriteSettings() {
	   return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
		   Settings.System.canWrite(this) : true;
   }

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu entry and rejects the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	private static boolean isExternalStorageMounted() {
   	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item as its running indicator. If the menu has not been created yet, the
	 * request is remembered so onCreateOptionsMenu can replay it.
	 */
	private void startRefreshAnimation() {
	   if (refreshMenuItem != null) {
		   MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
		   progressStartPending = true;
	   }
   }

	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation won't
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
	   if (refreshMenuItem != null) {
	   	MenuItemCompat.collapseActionView(refreshMenuItem);
	   }
	   progressStartPending = false;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a back press
	 * goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and a ringtone is not being set on a device without telephony. Each
	 * failure shows a toast naming the sound type. On success SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneForTrack(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(ringtoneType);
						String message = getString(
							R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			String message = getString(
				R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other value throws, so callers pass
	 * only those constants.
	 */
	private String getSoundTypeName(int type) {
		int resource;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resource);
	}

	/**
	 * statusText is updated even when the view is missing, since other code compares it with
	 * no_track and it is kept in the saved state. The view is looked up again when needed because
	 * onStop clears the field.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up lazily like the title view; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist. For example,
	 * while the service plays another activity's playlist, this bar shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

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

	// A color of -1 means the foreground color is taken from the toolbar theme
	private void applyToolbarColors(int color) {
		// Theme lookups are used only when color is -1. secondaryColor is derived from
		// primaryColor through the toolbar theme and equals it when the theme attribute is 0.
		// Play, pause, previous, next, title and both times get primaryColor; the shuffle and
		// repeat indicators start with secondaryColor until their update methods recolor an active
		// mode.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(
				this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(
			this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. With a connected service
	 * holding this playlist, it sets max, position, times and title from the service and restarts
	 * the progress loop while playing; otherwise it disables the bar and resets the controls.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A missing title view, a null status or the no_track text gets the service's
					// now-playing text; any other status, such as an error message, is kept. After
					// onStop clears the view, the next call always reloads the title.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String text = TimeFormatter.format(duration);
						setTotalTimeText(text);
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: the service seeks only while it holds this playlist, but
				// the time label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							final String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service yet, or the service is on another playlist: the controls show an idle
				// state and the list redraws so no row looks active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles every control bar button. Previous and next go to the service only while it plays
	 * this playlist; otherwise they move the playlist's current index and redraw the list without
	 * starting playback. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed to the service first so the track index in the intent
					// refers to it; without a playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					final String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					final String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// For example, a saved ONE_TRACK becomes ALL_TRACKS and the toast says all songs
				// repeat.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						final String singleMessage = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, singleMessage);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						final String allMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, allMessage);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						final String offMessage = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, offMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved file, forwarding the maximum age; the receiver
	 * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply, and the latter falls back to
	 * expanding.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ZennoNix.Audio487154.PlaylistManager.action.LOAD", null,
			this, Audio487154_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
				"Audio487154_playlist.json");
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}

	public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Updates the activity when the audio service broadcasts a change
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this playlist. The STATE extra must
		 * name a PlaybackState, since valueOf throws on null or an unknown name. Each state sets
		 * the buttons and blinking, and the list is redrawn after any state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
					final String stateAsString = intent.getStringExtra(
							"com.ZennoNix.extra.STATE");
					intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
					switch (state) {
						// Preparing already shows the pause button and resets the position to 0
						// for the new track.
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
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// The title is cleared on stop unless it already reads no_track, so that
						// placeholder survives.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position =
								intent.getIntExtra(
										"com.ZennoNix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					}
				} else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.ZennoNix.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text arriving while the service
					// is stopped and the title is not no_track becomes "", matching the Stopped
					// case above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do; the position and state broadcasts update the views
				} else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
							"com.ZennoNix.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * True only when both exist and the playlist matches the service's by isSameAs; most UI
	 * updates and every service command here depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Puts the current playlist in the manager's static slot, then asks the manager to save it
	 * under the playlist file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487154.PlaylistManager.action.SAVE", null,
				this, Audio487154_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
			"Audio487154_playlist.json");
		Audio487154_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds no playlist, the new one is simply handed over. Example: the
		// service's current index is 3 pointing at item X, and the new list has X at 5; areSame
		// fails at 3, indexOf finds 5, and the new list's current index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Passing isEqualTo() skips the index search. In both callers newPlaylist is the
				// playlist field itself, so this compares the service's list with the list being
				// handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service is playing an unrelated playlist, so it is left untouched.
						return;
					}
					// The service's own index is kept only while the new list holds the item the
					// service reports as current there. When it doesn't, the item is looked up by
					// identity, then by URI, and becomes -1 when nothing is current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
						audioService.getCurrentItem())) {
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
				// Copies the service's playback state so the list rows reflect what is actually
				// playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the shared playlist
	 * with the saved modes, sync it to the service, rebind the adapter and refresh the indicators.
	 * LOADED also saves and refreshes the controls; EXPANDED stops the refresh animation.
	 * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status only stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before the field is replaced; also true when
				// the service holds no playlist, in which case the new list is handed to the
				// service below.
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist builder = Audio487154_PlaylistManager.getSharedPlaylist();
				if (builder != null) {
					playlist = builder;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(
					playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist builder = Audio487154_PlaylistManager.getSharedPlaylist();
				if (builder != null) {
							playlist = builder;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshList();
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							if (samePlaylist) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}
				stopRefreshAnimation();
			} else if ("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.ZennoNix.Audio487154.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateAsString = intent.getStringExtra(
					"com.ZennoNix.PlaylistManager.extra.STATUS");
				if (stateAsString != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateAsString);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connect, the service reference comes through the binder. If the service already holds
		// a non-empty playlist matching this one, that copy replaces the field and the adapter, so
		// the index and state come from the service; if it holds none or an empty one, this
		// playlist is handed over; a different non-empty playlist stays. A pending auto-play
		// track, or otherwise a pending refresh, then starts once.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist builder = audioService.getPlaylist();
				if (builder != null && builder.size() != 0) {
					// Use the service's copy of this playlist
					if (playlist.isSameAs(builder)) {
						playlist = builder;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter =
							(TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(builder);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once bound, switches the service to the shared audio_cache.dat file and calls
		// mergeAndDelete with this activity's own cache file name.
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487154_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheRequest is cleared with the binding.
			cacheBound = false;
			cacheRequest = null;
		}
	};

   /**
    * True for a non-null URI that differs from the last failed one, so a null URI is never
    * fetched.
    */
   private boolean isNewHtml(String newHtml) {
	   return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	/**
	 * Requires a bound cache service and a non-empty name; the path comes from the service.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace the text instead of queueing several
	 * toasts.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487154_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * releases both service bindings and all three receivers, and clears cached views so the next
	 * start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio487154_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or still pending connection is unbound.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		// onStart binds the cache service on every start, so this unbind pairs with it.
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the title view makes the next refreshPlaybackUi treat the title as missing and
		// reload it from the service.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Binds to the audio service, registers the receivers and updates the UI
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read again on each start, so a changed podcast preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skips binding when already connected or a bind is pending, for example one started by
		// playTrack.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ZennoNix.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter iF = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
			iF.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			iF.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			iF.addAction("com.ZennoNix.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, iF);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter iF = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
			iF.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, iF);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter iF = new IntentFilter("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iF.addAction("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iF.addAction("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iF.addAction("com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iF.addAction("com.ZennoNix.Audio487154.PlaylistManager.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, iF);
			}
		}

		// Runs before the connection completes; with no service reference yet, the controls show
		// the idle state until onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The settings screen reports no useful result code, so the permission is checked again.
		// If granted, the stored request continues to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the track info and playlist state.
 	*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the fetch and dialog state so onCreate can restore it. The key
		// PermissionRequestCode holds pendingSoundType and PendingSoundType holds
		// pendingTrackIndex; onCreate reads them with the same pairing, so changing a key means
		// changing both sides. The dialog scroll is captured only while the track info dialog
		// shows.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PermissionRequestCode", pendingSoundType);
		outState.putInt("PendingSoundType", pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Saves the scroll and player state each time the activity leaves the foreground.
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad into its layout again once the delayed ad load fires.
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/*
	 For TrackListAdapter.ItemClickListener
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for a row that no longer has a position, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/*
	For TrackListAdapter.ContextMenuListener
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Every entry gets the track position as its item id and an action group as its group id.
		// Track info is offered only for an existing item, ringtone only on devices with
		// telephony, and an invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void startBlinking() {
		// The blinker toggles the time view until stopBlinking runs.
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Visibility is restored after stopping, so a stop during the hidden phase doesn't leave
		// the time invisible.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetProgress() {
		// The seek bar may have been cleared by onStop, so it is looked up again.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar when enabled. The refresh item is kept only when
		// refreshNeeded, and its reference lets start and stopRefreshAnimation expand and collapse
		// it; an animation requested before the menu existed starts here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
		   refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

	private void showTrackInfo( final AudioItem item, final TrackMetadata info, final TrackInfo tags ) {
		// May be called from a fetch callback: the task and pending item are cleared at once, and
		// the dialog work is posted to the handler. Null or empty metadata shows only the item
		// title and no listener stats; tags fill artist, album and year. onPrepareDialog then
		// copies these fields into the dialog.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					String shoutcast;

					if (info != null && info != TrackMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");

						if (info.getStreamTitle().length() > 0) {
							// For example, item title "Radio" and stream title "Song" give
							// "Radio", a blank line, then "Song".
							trackInfoTitle =  item.title + lineSeparator + lineSeparator +
								info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status shows online, zero shows offline; the listener, peak,
						// maximum and bitrate lines follow, one per line.
						int id = (info.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString(id) +
							lineSeparator + getString(
								R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							lineSeparator + getString(
								R.string.metadata_peak_listeners, info.peakListeners) +
							lineSeparator + getString(
								R.string.metadata_max_listeners, info.maxListeners) +
							lineSeparator + getString(
								R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// These fields come from a file's tags; without tags they are cleared, so the
					// artist, album and year rows are hidden.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Shuffle and repeat modes are kept in their own prefs file since the toolbar changes them directly
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The playlist is reshuffled when SHUFFLE is chosen. The service's playlist gets the mode
		// too, but is shuffled only when its order differs from this playlist's, so a list already
		// reshuffled here is not shuffled again. The mode is then persisted, and a toast shows
		// only for a non-empty message; the menu passes null.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist builder = (audioService != null) ?
			audioService.getPlaylist() : (Playlist)null;
		if (builder != null) {
			builder.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !builder.hasSameOrder(playlist))) {
				builder.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon in secondaryColor; SHUFFLE keeps the current icon
	 * and colors it primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(
				R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist by field; both are persisted
	 * so getRepeatMode returns it on the next start.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon; both active modes end in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
			(ImageView) findViewById(
				R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				String text2 = "";

				// The current title can be streaming or from a track on the device
				if (audioService != null && audioService.hasTrack()) {
					String listeningTo = audioService.getNowPlayingText();
					if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(
						getString(R.string.no_track))) {
						text2 = getString(R.string.listening_to,
							listeningTo);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.hasShareableUri()) {
						if (text2.length() > 0) {
							text2 = text2 + " ";
						}
						text2 = text2 + selectedItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text2 = buildTrackDescription( currentItem );
				}

				// Use a generic message if nothing is playing
				if (text2.length() == 0) {
					text2 = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text2);
				startActivity(i);
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}

		if (!result) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the submenu entries that match the current
		// shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem item2 = subMenu.findItem(id);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					default:
						break;
				}
				MenuItem item2 = subMenu.findItem(id);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private Dialog createGettingInfoDialog() {
		// Cancelling the progress dialog cancels the running fetch and clears pendingItem, so a
		// recreated activity won't restart the fetch from its saved state.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					pendingItem = null;
					removeDialog(DIALOG_GETTING_INFO);
				}
			}
		});
		return progress;
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		 	case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_INFO:
				dialog = createGettingInfoDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView lastView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (lastView != null) {
					final String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					lastView.setText(text);
				}

				View heading, line;
				TextView text;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted because the restored offset can only apply after
						// the new text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // A live stream uses a metadata fetch, unless its URI last returned nothing, in which
            // case the info shows at once without stats.
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  pendingItem = item;
                  final MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener() {
                     @Override
                     public void onMetadataFetched(TrackMetadata info) {
                        // Recording the failed URI makes the next request for this stream skip the
                        // fetch.
                        if (info == null) lastBadHtml = item.uri;
                        showTrackInfo(item, info, null);
                     }
                  };
			         MetadataFetchTask task = new MetadataFetchTask(listener);
			         infoTask = task;
			         final String[] items = { item.uri };
			         task.execute(items);
                } else {
                   showTrackInfo(item, TrackMetadata.empty(), null);
               }
            } else {
               pendingItem = item;
		         final TrackInfoListener listener =
			            new TrackInfoListener() {
			            @Override
			            public void onTrackInfo(TrackInfo info) {
				            showTrackInfo(item, null, info);
			            }
		            };
	            // Assets are read through a file descriptor, while other items are fetched by URI.
	            if (item.isAsset()) {
		            final AssetMetadataTask task = new AssetMetadataTask(listener);
		            infoTask = task;
		            try {
			            String fileName = item.uri;
			            final String folder = (playlist != null) ? playlist.folder : null;
			            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
			            // or empty folder uses the URI alone.
			            if (folder != null && !"".equals(folder)) {
				            fileName = folder + "/" + fileName;
			            }
			            AssetFileDescriptor fd = getAssets().openFd(fileName);
			            task.execute(new AssetFileDescriptor[]{ fd });
		            } catch (IOException e) {
			            e.printStackTrace();
			            infoTask = null;
			            pendingItem = null;
			            if (handler != null) {
				            handler.post(new Runnable() {
					            @Override
					            public void run() {
						            showTrackInfo(item, TrackMetadata.empty(), null);
					            }
				            });
			            }
		            }
	            } else {
		            final HtmlFetchTask task = new HtmlFetchTask(listener);
		            infoTask = task;
		            task.execute(new String[]{ item.uri });
	            }
            }
         } else {
            if (handler != null) {
               // The removal is posted rather than done inside onPrepareDialog while the dialog is
               // being prepared.
               handler.post(new Runnable(){
                   @Override
                   public void run() {
		               removeDialog(DIALOG_GETTING_INFO);
                   }
               });
            }
         }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does nothing when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reloads or expands the playlist when the activity comes back
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's saved status decides what happens: EXPANDED
		// expands again, SAVED reloads the file if it is at most a day old, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio487154_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch and stops the blinker. The service reference is dropped here,
		// while the binding itself was already released in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no track position and goes to the superclass.
		final int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		// Every context-menu item was added with the track position as its item id (see
		// onCreateContextMenu). The group id selects the action.
		switch (item.getGroupId()) {
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			// Sound types need WRITE_SETTINGS first. Without it, the request is stored and the
			// settings screen is offered, and onActivityResult resumes from there.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
					}
				}
				break;
			case GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
					}
				}
				break;
			case GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_ALARM, id);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM, id);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String text2 = buildTrackDescription( selectedItem );

							if (text2.length() == 0) {
								text2 = getString(R.string.listening_to,
									ThemeColors.getThemeName(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text2);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a PendingIntent that plays this track through AudioService once downloaded.
			// It carries the playlist id, the manager's action prefix, the title when present, and
			// a nested pending intent to reload the playlist file. Each PendingIntent gets a fresh
			// request code so a later one doesn't replace an earlier one that matches it. Without
			// a bound cache service, the download is requested by intent.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
							Audio487154_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
						}
						Intent loadIntent = Audio487154_PlaylistManager.createLoadIntent(this,
							"Audio487154_playlist.json");
						playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
								intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case GROUP_PLAY:
			case GROUP_ITEM_PLAY:
				playTrack(id);
				break;
			case GROUP_PAUSE:
				// Pause and stop act only when this row is the current item of the playlist the
				// service is playing.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case GROUP_RESET_POSITION:
				// For the item playing now, the service seeks to 0 and the cached progress is
				// reset; for any other item only the cached progress is reset, which needs a bound
				// cache service. The list redraws only if something changed.
				if (audioService != null && playlist != null) {
					boolean notifyAdapter = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
						}
						notifyAdapter = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
						notifyAdapter = true;
					}
					if (notifyAdapter) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.ZennoNix.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The current index is set even when nothing can play. Playback needs both an adapter item and
	 * a service reference: the playlist goes to the service, then a play intent with the index.
	 * Without a connection, the same intent is also used to bind, so the connection callback
	 * refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter =
			(TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes refreshPlaybackUi reload the title for the new track.
			trackTitleView = null; // Force refresh

			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Stores the request first so a dialog, permission prompt or recreation can resume it. Without
	 * storage permission it shows the rationale dialog or asks directly with the type as request
	 * code, and onRequestPermissionsResult continues. With permission it maps the type to a
	 * RingtoneManager constant, sets the sound and clears the request.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingSoundType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			final String writeExternal = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternal)) {
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] array = new String[1];
								array[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// The request code is the stored type, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio487154.this, array, pendingSoundType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PERMISSION_RINGTONE:
					setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request, then on OK opens the system WRITE_SETTINGS screen for this package;
	 * onActivityResult with REQUEST_WRITE_SETTINGS resumes. Cancel, back or any other button drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingSoundType = type;
		pendingTrackIndex = position;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ZennoNix"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	// Brings the cache states of the playlist's items in line with the cache files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Reconciles each playlist item's cache record in the background: saved items whose file
		 * is missing, or when caching is off, are unsaved; DOWNLOADED items become saved if their
		 * file exists and otherwise NONE. With a service, queued downloads start when
		 * auto-download is on, other items marked PLAYING or STREAMING become STOPPED, and the
		 * current item gets STREAMING, PLAYING or PAUSED. The loops stop early when cancelled, and
		 * the list redraws only if a record changed.
		 */
		Audio487154 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean needUiRefresh = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheTracks = CacheSettings.isCacheEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem =
						(isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							final String fromUri = listItem.uri;
							final boolean isPlayingItem = listItem.isSameAs(currentItem);
							if (activity.cacheService.isItemCached(fromUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.saved) {
									// For example, a saved item while caching is disabled is
									// marked unsaved and the list is flagged for a redraw.
									if (!(cacheTracks && activity.isCacheFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemSaved(fromUri, false);
										needUiRefresh = true;
									}
								} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
									if (cacheTracks && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									needUiRefresh = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadQueued
									&& state == CacheItem.CacheState.QUEUED) {
									// A live stream can't be cached
									if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(listItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isPlayingItem)) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									needUiRefresh = true;
								}
							}
							if (isCurrentPlaylist && isPlayingItem) {
								// Update current item
								CacheItem.CacheState newCacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newCacheState = CacheItem.CacheState.STREAMING;
									} else {
										newCacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newCacheState = CacheItem.CacheState.PAUSED;
								} else {
									// When the service is neither playing nor paused, the current
									// item's record is left as it is.
									continue;
								}
								activity.cacheService.setItemStatus(fromUri, newCacheState);
								needUiRefresh = true;
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							final String fromUri = listItem.uri;
							if (activity.cacheService.isItemCached(fromUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.saved) {
									if (cacheTracks && activity.isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemSaved(fromUri, false);
								} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
									if (cacheTracks && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								needUiRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needUiRefresh;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is obtained before anything else because onStart registers the
		// receivers with it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487154_activity_title);

		final ViewStub upperStub = (ViewStub) findViewById(R.id.music_controls);
		if (upperStub != null) {
			upperStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			upperStub.setInflatedId(View.NO_ID);
			View view = upperStub.inflate();
			if (view == null) {
				upperStub.setVisibility(View.GONE);
			}
		}

		// Get references to the music controls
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
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Create a new linear layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ThemeColors.getThemeId(this);
		}

		// True if the track info dialog was showing or being prepared
		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			// A dialog that was showing, or a fetch that was pending, counts as pending track
			// info; either forces a fresh load below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingSoundType = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation doesn't replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// While the manager is loading, the load in progress will broadcast its result, so no new
		// request is sent. Otherwise an expandable playlist is loaded from its file, and a plain
		// one is built from the resource arrays and shown at once.
		if (!Audio487154_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio487154_track_types, R.array.Audio487154_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// For example, after recreation with the info dialog showing, the maximum age is 0
				// instead of one day.
				long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending) ?
					MAX_PLAYLIST_AGE_MILLISECS : 0L;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio487154/playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
					R.array.Audio487154_track_files,
					R.array.Audio487154_track_titles,
					R.array.Audio487154_track_descriptions,
					R.array.Audio487154_track_types);
				tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags take the same expandability result; after recreation
				// they keep their saved values.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio487154_track_types, R.array.Audio487154_track_files);
			}
			if (Audio487154_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager =
			(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the foreground colors from the toolbar theme until onToolbarSwatchReady
		// supplies a text color.
		applyToolbarColors(-1);
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", followed by a space and
	 * the URI when shareable, all wrapped in listening_to. An item with no title uses its URI
	 * alone.
	 */
	private String buildTrackDescription(AudioItem selectedItem ) {
		String listeningTo = "";

		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String artist = selectedItem.artist,
					album = selectedItem.album,
					year = selectedItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0),
					hasAlbum = (album != null && album.length() > 0),
					hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				if (selectedItem.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + selectedItem.uri;
				}

				listeningTo = title;
			} else {
				String fileName = selectedItem.uri;
				if (fileName != null && fileName.length() > 0) {
					listeningTo = selectedItem.uri;
				}
			}
		}

		// Wrapped in listening_to when non-empty. An item with no title and no URI yields an empty
		// string, which is returned as is.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// A vibrant color of -1 leaves the control bar background unchanged; the text color still
		// passes to applyToolbarColors, where -1 means the theme color.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout innerLayout =
				(LinearLayout)findViewById(R.id.music_controls);
			if (innerLayout != null) {
				innerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	private void refreshList() {
	   // The adapter is created on the first call and later only receives the new playlist. A
	   // pending auto-play track, or otherwise a pending refresh, plays only when the service is
	   // stopped, or paused on a different playlist, so a paused track of this playlist isn't
	   // restarted; the request is cleared either way.
	   if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio487154);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // Was selected from the notification
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
   }
}
