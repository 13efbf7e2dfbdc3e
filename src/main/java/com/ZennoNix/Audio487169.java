/*
 * Runs an audio player screen that shows a track list in a RecyclerView and binds to AudioService
 * for playback and to AudioCacheService for downloads. Local broadcasts keep the play/pause
 * buttons, seek bar, time labels, title and shuffle/repeat indicators in step with the service.
 * The playlist is built straight from resource arrays when those arrays are not expandable.
 * Otherwise a playlist manager service loads, expands and saves it, and PlaylistManagerReceiver
 * handles its answers. Service bindings and receivers are set up in onStart and released in
 * onStop, so service and cached view references only hold between those two calls. Track context
 * menus lead to ringtone setting after permission checks, sharing, cache actions, and a track info
 * dialog that background fetch tasks fill in.
 */
package com.ZennoNix;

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

import com.ZennoNix.AudioService.PlaybackState;
import com.ZennoNix.CacheItem.CacheState;
import com.ZennoNix.Playlist.AdvanceReason;
import com.ZennoNix.Playlist.PlaylistBuilder;
import com.ZennoNix.Playlist.PlaylistOrigin;
import com.ZennoNix.Playlist.RepeatMode;
import com.ZennoNix.Playlist.ShuffleMode;
import com.ZennoNix.TrackListAdapter.ContextMenuListener;
import com.ZennoNix.TrackListAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio487169 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress dialog
	 * (3) starts the info fetch in onPrepareDialog. When a result arrives, onTrackInfoLoaded
	 * removes it and shows the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Playlist file name handed to the playlist manager for load, expand and save, and for the
	 * load intent attached to cache autoplay requests.
	 */
	private static final String FILENAME_PLAYLIST = "Audio487169_playlist.json";
	private static boolean trackInfoShown = true;
	/**
	 * Static, so every instance of this screen shares one checker. Only isParentReachable uses it.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track info fields below hold what the info dialog displays. fillTrackInfo fills them,
	 * onPrepareDialog reads them, and they go through the instance-state bundle so a recreated
	 * activity can show the dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is meant to be
	 * up, and onCreate treats a restored non-null value as the dialog still showing.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null, written from the fetch
	 * callback. isNewHtml compares against it so the same stream is not fetched again. The value
	 * is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. Only then do
	 * onCreate, onRestart and onStop go through the manager's load, expand and save calls.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service exist. The flag is
	 * cleared after that attempt.
	 */
	private boolean refreshPending;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh action should show progress while its menu item did not exist
	 * yet. onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it from ThemeColors.getThemeId. The share fallbacks use it to
	 * name the app in the message.
	 */
	int appLabelId;
	/**
	 * Permission request code (1, 2 or 3) and track index, carried across the rationale dialog,
	 * the system settings screen and the permission result. -1 means nothing is pending, and both
	 * values are saved in instance state.
	 */
	private int pendingPermissionRequest;
	private int pendingTrackIndex;
	private PlayerType playerType;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast;
	/**
	 * Both colours start at the same fixed value until applyThemeColors replaces them from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor;
	private int secondaryColor;
	/**
	 * bindPending is set whenever bindService is called and cleared only in onStop. Together with
	 * serviceBound it stops onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	/**
	 * The menu option flags start true and are not changed in this class. They gate which context
	 * and options menu entries appear and act.
	 */
	private boolean ringtoneOptionEnabled;
	private boolean notificationOptionEnabled;
	private boolean alarmOptionEnabled;
	private boolean shareOptionEnabled;
	private boolean shareActionEnabled;
	/**
	 * Visibility the blinker applies on its next tick. It flips after every tick.
	 */
	private boolean timeBlinkVisible;
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch. It is played once both the
	 * playlist and the service exist, then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Blinker blinkTimer;
	/**
	 * Reposts itself every second while the service is playing, moving the seek bar and the
	 * current-time label.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets every default and creates the two service connections and the two runnables, so they
	 * exist before onCreate or onStart use them.
	 */
	public Audio487169() {
		super();
		this.appLabelId = -1;
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.serviceBound = false;
		this.bindPending = false;
		this.ringtoneOptionEnabled = true;
		this.notificationOptionEnabled = true;
		this.alarmOptionEnabled = true;
		this.shareOptionEnabled = true;
		this.shareActionEnabled = true;
		this.timeBlinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// The UI is refreshed before the playlists are reconciled, so it first shows the
				// service's own state.
				refreshPlaybackUi();
				if (audioService != null && Audio487169.this.isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
					Audio487169.this.startTimeBlink();
				}
				// Reconciles the two playlists. A service with no playlist, or an empty one, is
				// given this screen's list. If the service holds the same playlist, this screen
				// adopts the service's instance and the adapter is pointed at it, so both share
				// one object and its current index. Any other playlist in the service is left
				// alone.
				if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
					// A pending auto-play track takes precedence over refreshPending. Both are
					// cleared, so the connection starts playback at most once.
					if (autoPlayTrack >= 0) {
						Audio487169.this.playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else if (refreshPending) {
						Audio487169.this.playTrack(0);
						refreshPending = false;
					}
				}
				Audio487169.this.updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;
				// switchCache is called before mergeAndDelete is given this screen's own cache
				// file name.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio487169_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				// A cache request is dropped with the connection, since no service is left to
				// serve it.
				cacheRequest = null;
			}
		};
		// Toggles the current-time label so it blinks while playback is paused.
		this.blinkTimer = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					int visibility;
					TextView view;
					// INVISIBLE keeps the label's
					// space, so the controls do not shift while it blinks.
					if (timeBlinkVisible) {
						view = currentTimeView;
						visibility = View.VISIBLE;
					} else {
						view = currentTimeView;
						visibility = View.INVISIBLE;
					}
					view.setVisibility(visibility);
					// Flips the flag after applying it, so successive ticks alternate between
					// visible and invisible.
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					int position = audioService.getCurrentPosition();
					// The service reports -1 when it has no position. The label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts only while playing, so the loop stops by itself on pause or stop.
					// refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the title with album, artist and year in parentheses, joined by ", ", then adds the
	 * URL when showsUrl(). For title "Song" with only artist "Band" the result is "Song (Band)".
	 * Without a title, only the URL is used. A non-empty result is wrapped in
	 * R.string.listening_to; an empty one is returned as is.
	 */
	private String buildTrackDescription(AudioItem item) {
		String title = "";
		if (item != null) {
			boolean hasTitle;
			String itemTitle = item.title;
			if (itemTitle == null || itemTitle.length() <= 0) {
				hasTitle = false;
			} else {
				hasTitle = true;
			}
			// The album/artist/year part lists only the non-empty fields. Title "Song", album "A",
			// year "1999" and no artist give "Song (A, 1999)".
			if (hasTitle) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				title = itemTitle;
				itemTitle = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				if (itemTitle == null || itemTitle.length() <= 0) {
					hasAlbum = false;
				} else {
					hasAlbum = true;
				}
				if (itemArtist == null || itemArtist.length() <= 0) {
					hasArtist = false;
				} else {
					hasArtist = true;
				}
				if (itemYear == null || itemYear.length() <= 0) {
					hasYear = false;
				} else {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + itemTitle;
						if (hasArtist) {
							title = title + ", " + itemArtist;
						}
						if (hasYear) {
							title = title + ", " + itemYear;
						}
					} else {
						if (hasArtist) {
							title = title + itemArtist;
							if (hasYear) {
								title = title + ", " + itemYear;
							}
						} else {
							if (hasYear) {
								title = title + itemYear;
							}
						}
					}
					title = title + ")";
				}
				// The URL goes after the parenthesis, separated by a space, only when the item
				// reports a shareable URI.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				// A title-less item falls back to its raw uri, whether or not it is shareable.
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					title = item.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * If the permission is already held, sets the sound at once. Otherwise it stores the request
	 * and shows a rationale or asks the system, and onRequestPermissionsResult finishes the job
	 * with the stored track index.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks again through the system only when the user confirms the
			// dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE. The stored request code is
							// reused so onRequestPermissionsResult can map it back to a sound
							// type.
							case -1:
								ActivityCompat.requestPermissions(Audio487169.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								return;
							// Cancel or any other button drops the pending request so a later
							// result cannot act on it.
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes map to ringtone types: 1 to ringtone, 2 to notification and 3 to alarm
		// type 4, the same mapping getSoundTypeName accepts.
		switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
		}
		// Cleared after acting, so a later permission result cannot replay this request.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * receiver expands from resources on the second.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ZennoNix.Audio487169.PlaylistManager.action.LOAD", null, this, Audio487169_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo tags) {
		String shoutcastInfo;
		// TrackMetadata.empty() is compared by identity, so that shared instance counts as no
		// metadata and leaves the Shoutcast section empty.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty stream title goes after a blank line, for example "Radio" + separator +
			// separator + "Live Show".
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
			// A status other than 0 reads as online. Listener counts and bitrate follow, one per
			// line.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year come from a file's tags; without tags they are emptied, so
		// onPrepareDialog hides those sections.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog switch to the handler
	 * created with the activity, so the dialog work runs on that handler's thread.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog dismisses and discards the progress dialog, so a later
					// showDialog builds a new one.
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, metadata, tags);
					// New info starts at the top. onPrepareDialog scrolls to this value after
					// layout.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				// SHUFFLE only changes the tint and keeps whatever drawable the indicator has.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to both the screen's and the service's playlist, which can be the same
	 * object, then updates the indicator, stores the mode and shows the optional toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// When the service list already has the screen list's order, as with a shared
				// object that was just shuffled, it is not shuffled again, so both keep one order.
				// Without a screen playlist it is shuffled anyway.
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads. commit writes
		// synchronously.
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS are tinted with primaryColor, and OFF and unknown modes with
	 * secondaryColor. ONE_TRACK also swaps to the repeat-one icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The indicator and stored preference change even with no service or playlist, so the mode
		// survives until one appears.
		updateRepeatIndicator(mode);
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playRequested) {
		// Pause is shown only when playback is requested and the service holds this screen's
		// playlist. Otherwise play is shown, so exactly one of the two buttons is visible once
		// both are found.
		boolean playing = playRequested && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns a cached file name into a path through the cache service and checks that the file
	 * exists. The result is false while the service is unbound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * A null lastBadHtml makes every non-null string count as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for modifying system settings for this package. Its result comes
	 * back to onActivityResult under request code 50, which then goes on to the storage
	 * permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ZennoNix"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service and carries the service's current track over to it. Callers
	 * assign the screen's playlist first, so the comparison below is made against the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service list is neither equal to nor the same as the new one, the
				// service is playing something else and keeps it. The method returns without
				// handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list holds the item the
					// service is playing there. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by its URL, so a reloaded list made of
					// new objects still lands on the playing track.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so saveListPosition stores the real state
				// with the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// With no playlist in the service, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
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
	 * Passing -1 derives primaryColor from the toolbar theme attribute. If the theme has none, the
	 * previous primaryColor stays. secondaryColor equals primaryColor unless a toolbar theme
	 * derives it from primaryColor. Every player control is then tinted.
	 */
	private void applyThemeColors(int colorPrimary) {
		int toolbarTheme;
		if (colorPrimary == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = colorPrimary;
		}
		secondaryColor = primaryColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a track that is not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		AudioItem track = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The label is looked up on first use and cached. onStop does not clear this cache, while it
	 * does clear trackTitleView and seekBar.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first. The service is then asked to play only when the adapter has
	 * an item at that index and the service is connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate, so this assumes onCreate has already run.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			// startService is used as well as the binding, so the play command reaches the service
			// through onStartCommand with the track index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi take the title from the
			// service, because it rewrites the title whenever this field is null.
			trackTitleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
				return;
			}
			// When not bound, binds with the same intent. onServiceConnected then refreshes the UI
			// and reconciles the playlist.
			bindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only 1, 2 and 4 are valid, and every call site passes one of those. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * statusText records the text even before the view exists. It is saved in instance state and
	 * compared against R.string.no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with setLoadedPlaylist, giving a playlist that carries this screen's name,
	 * origin, current modes and id. It then asks the manager to expand the resource arrays and
	 * save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487169_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio487169/playlist_4";
		builder.origin = PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.id = getClass().getName();
		Audio487169_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487169_track_files);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487169_track_titles);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487169_track_descriptions);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487169_track_types);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress now, or marks it for onCreateOptionsMenu if the menu item is not
		// built yet.
		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once. Later calls only swap its playlist, and the saved
			// scroll position is restored in both cases.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487169));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a session of this same playlist is not restarted. The request is
				// dropped either way.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (refreshPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A fixed preferences file name, not tied to this activity, holds the shuffle and repeat
	 * modes. saveListPosition uses getPreferences, a file per activity class.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ZennoNix.AudioActivity", 0);
	}

	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		// getSavedRepeatMode yields OFF when nothing is stored. The playlist and service fallbacks
		// are reached only when preferences are unavailable.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			result = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return result;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			result = ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Scrolls the list to the index stored by saveListPosition, or to 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(0);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
			// is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(0);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current track are stored next to the scroll index whenever
					// a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen. Most
	 * playback UI updates and broadcast handling depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Writing system settings needs a runtime grant only from API 23. Older versions report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager also counts as having
		// telephony.
		if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
			return true;
		}
		return false;
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item exists, expands its action view and clears progressRunning. Otherwise
	 * it sets progressRunning, so onCreateOptionsMenu expands the item once the menu is built.
	 */
	private void showRefreshAction() {
		boolean delayed = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delayed = false;
		}
		progressRunning = delayed;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or when the service plays another playlist, the controls are
			// reset to an idle "no track" state and the list is redrawn.
			if (audioService == null || !Audio487169.this.isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Replaces the title only when none is set or it reads no_track, so text set by
				// broadcasts is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				position = audioService.getDuration();
				if (position != -1) {
					setTotalTimeText(TimeFormatter.format(position));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is attached on each refresh. A drag seeks only when this playlist is
			// the one playing, while the time label follows the thumb regardless.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487169.PlaylistManager.action.SAVE", null, this, Audio487169_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// The playlist goes to the manager through its static setLoadedPlaylist before the save
		// command is started.
		Audio487169_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the effective modes: stored preferences first, then the playlist, then the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * Makes the label visible again so it does not stay hidden mid-blink. Nothing happens while
	 * the label has not been looked up yet.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id carries the track position. For position 5, the ringtone entry is group 1, id 5,
	 * and onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneOptionEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmOptionEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487169_activity_title);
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

	/**
	 * The parent counts as reachable when the navigation checker accepts this activity with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the settings screen opened by requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Once the write permission is held, continues to the storage permission with the
				// stored code and track. If write permission is still missing, the pending request
				// is dropped.
				if (!(pendingPermissionRequest == -1 || pendingTrackIndex == -1)) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			int i;
			// Play hands the screen's playlist to the service and starts its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						i = playlist.getCurrentIndex();
					} else {
						i = 0;
					}
					playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// toasting each new mode.
				switch (getEffectiveRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem track;
		int index = item.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			// Groups 1 to 3 need write-settings access first. Without it, the settings screen is
			// shown, and onActivityResult continues to the storage permission.
			case 1:
				if (ringtoneOptionEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
						break;
					}
					requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (notificationOptionEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
						break;
					}
					requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (alarmOptionEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
						break;
					}
					requestWriteSettingsPermission(3, index);
				}
				break;
			// The share text comes from buildTrackDescription. When that is empty, a message
			// naming the app is shared instead.
			case 4:
				if (shareOptionEnabled) {
					intent = null;
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null) {
							String message = buildTrackDescription(track);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
							}
							Intent shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", message);
							intent = shareIntent;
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
			// Only stores the item and shows the progress dialog. onPrepareDialog starts the fetch
			// for pendingTrackInfoItem.
			case 6:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						pendingTrackInfoItem = track;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download the track and start playing it once the download is done.
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next, so
						// getService with flag 0 does not return an older matching PendingIntent
						// that carries stale extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487169_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for a playlist load, along
						// with the playlist id and manager prefix.
						Intent loadIntent = Audio487169_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
						playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A connected cache service queues the download directly. Otherwise an
							// explicit DOWNLOAD intent with the same URI and autoplay
							// PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ZennoNix.extra.FROM_URI", track.uri);
								intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
								intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without autoplay, again only for cacheable tracks that are not live
			// streams.
			case 12:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", track.uri);
							intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling works only while the cache service is connected.
			case 13:
				if (playlist != null && audioCacheService != null) {
					track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				break;
			// Pause (16) and stop (17) act only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the row is the current track of this playlist, restart seeks to 0 and clears
			// the cached progress. For any other row it only clears the cached progress. The list
			// is redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean trackChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						trackChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						trackChanged = true;
					}
					if (trackChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the item as handled, even when it did nothing.
		return true;
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
	 * It then chooses the playlist source: loading through the manager for expandable playlists,
	 * or building from the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio487169_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		// The list reports a fixed size and gets a vertical LinearLayoutManager, which
		// saveListPosition and restoreListPosition query.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelId == -1) {
			this.appLabelId = ThemeColors.getThemeId(this);
		}
		boolean showTrackInfo;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
			this.pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				// An info fetch in progress counts as a showing dialog, so the playlist load below
				// asks for a fresh copy.
				showTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity does not start
		// playback again.
		if (startIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// While the manager is already loading or expanding, no new request is started.
		// Expandability is computed only on a fresh launch, since it is otherwise restored from
		// state.
		if (Audio487169_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				boolean isExpandable = Playlist.isExpandable(this, R.array.Audio487169_track_types, R.array.Audio487169_track_files);
				this.playlistExpandable = isExpandable;
				this.refreshNeeded = isExpandable;
			}
			if (Audio487169_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// An expandable playlist is loaded asynchronously and set by PlaylistManagerReceiver.
			// A fixed one is built here from the resource arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487169_track_types, R.array.Audio487169_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				if (this.showingTrackInfo || showTrackInfo) {
					// With the info dialog showing, a max age of 0 is passed instead of the usual
					// 86400000 ms, one day.
					loadPlaylist(0L);
				} else {
					loadPlaylist(86400000L);
				}
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio487169/playlist_4";
				PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio487169_track_files, R.array.Audio487169_track_titles, R.array.Audio487169_track_descriptions, R.array.Audio487169_track_types);
				trackBuilder.origin = PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getEffectiveShuffleMode();
				trackBuilder.repeatMode = getEffectiveRepeatMode();
				trackBuilder.id = getClass().getName();
				this.playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation.
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position. Both the OK and cancel paths
				// clear showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Cancelling the progress dialog cancels the fetch and removes the dialog, but only
			// while a task is running.
			case DIALOG_GET_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
				item.setShowAsAction(2);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and progress that was marked
		// while the menu was missing is replayed.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				showRefreshAction();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, stops the blinker and drops the service reference before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position, then asks the manager to expand the playlist again.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String message = "";
				String title;
				// The share text prefers the service: its now-playing text, unless that is empty
				// or no_track, followed by the current item's shareable URI. Otherwise it
				// describes this playlist's current item, and the last fallback names the app.
				if (this.audioService != null && this.audioService.hasTrack()) {
					title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem track = this.audioService.getCurrentItem();
					if (track != null && track.hasShareableUri()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + track.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = buildTrackDescription(this.playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			// Stop counts as handled even when no service is connected.
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and player state are written on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.activityRetained = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section. For the progress dialog
	 * it picks and starts the fetch task that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String str;
		TextView titleView;
		View headingView;
		View headingLine;
		TextView infoView;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while the dialog is meant to be showing and its view exists.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
							str = getString(R.string.track_has_no_title);
						} else {
							str = this.trackInfoTitle;
						}
						titleView.setText(str);
					}
					// Each section hides its heading, divider line and text together when its
					// value is empty, so no empty heading is left.
					headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					headingLine = this.trackInfoView.findViewById(R.id.artist_line);
					infoView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(this.trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					headingLine = this.trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(this.trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					headingLine = this.trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(this.trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(this.trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					headingLine = this.trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
							return;
						}
						return;
					}
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(this.trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out, when the
						// restored offset can be reached.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
							return;
						}
						return;
					}
					return;
				}
				return;
			case DIALOG_GET_TRACK_INFO: {
				final AudioItem item = this.pendingTrackInfoItem;
				if (item != null) {
					// A live stream whose URI previously failed is not fetched again. The dialog
					// opens at once with empty metadata and no Shoutcast section.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							this.pendingTrackInfoItem = item;
							MetadataFetchTask.FetchListener liveStreamListener = new MetadataFetchTask.FetchListener() {
								@Override
								public final void onMetadataFetched(TrackMetadata metadata) {
									// A null result marks this URI as failed before the dialog is
									// shown with what is known.
									if (metadata == null) lastBadHtml = item.uri;
									onTrackInfoLoaded(item, metadata, null);
								}
							};
							MetadataFetchTask liveTask = new MetadataFetchTask(liveStreamListener);
							this.trackInfoTask = liveTask;
							liveTask.execute(new String[]{item.uri});
							return;
						}
						onTrackInfoLoaded(item, TrackMetadata.empty(), null);
						return;
					}
					this.pendingTrackInfoItem = item;
					TrackInfoListener trackListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo metadata) {
							onTrackInfoLoaded(item, null, metadata);
						}
					};
					// Tracks inside the app's assets are read through an AssetFileDescriptor.
					// Other tracks go to HtmlFetchTask with their uri.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
						this.trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// A playlist folder prefixes the asset path: folder "music" and uri
							// "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					HtmlFetchTask htmlTask = new HtmlFetchTask(trackListener);
					this.trackInfoTask = htmlTask;
					htmlTask.execute(new String[]{item.uri});
					return;
				}
				// With no pending item, the progress dialog is removed through a posted call,
				// after this showDialog call has finished.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Checks the radio entry that matches the effective shuffle and repeat modes, with OFF as the
	 * repeat default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int modeItemId;
				ShuffleMode mode = getEffectiveShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					modeItemId = R.id.shuffle_mode_off;
				} else {
					modeItemId = R.id.shuffle_mode_on;
				}
				MenuItem modeSubItem = subMenu.findItem(modeItemId);
				if (modeSubItem != null) {
					modeSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int modeItemId = R.id.repeat_mode_off;
				RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeSubItem = subMenu.findItem(modeItemId);
				if (modeSubItem != null) {
					modeSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1, 2 and 3 map to sound
				// types 1, 2 and 4, and the pending fields are cleared after any result.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, reacts to the manager's stored status: EXPANDED expands again and
	 * SAVED reloads with the one-day age limit. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio487169_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putInt("PermissionRequestCode", this.pendingPermissionRequest);
		outState.putInt("PendingSoundType", this.pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only when neither bound nor pending. onServiceConnected
		// reconciles the playlist and refreshes the UI.
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent startIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
			bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// The receivers are registered only when absent. onStop unregisters them and clears the
		// fields, so each start registers them once.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioReceiverIntentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
			audioReceiverIntentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverIntentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			audioReceiverIntentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			audioReceiverIntentFilter.addAction("com.ZennoNix.broadcast.ERROR");
			audioReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioReceiverIntentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneReceiverIntentFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverIntentFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			ringtoneReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneReceiverIntentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverIntentFilter = new IntentFilter("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverIntentFilter.addAction("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverIntentFilter.addAction("com.ZennoNix.Audio487169.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerReceiverIntentFilter);
			}
		}
		// Shows the current state straight away. Until the service connects, this is the idle "no
		// track" display.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio487169_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds only if a bind was made, then clears both flags so the next onStart binds again.
		if (this.serviceBound || this.bindPending) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		unbindService(this.cacheServiceConnection);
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
		// Dropping these cached views makes the next refresh look them up again and take the title
		// from the service.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A toolbar colour of -1 leaves the control background unchanged. The swatch's secondary
	 * colour becomes the base for applyThemeColors, where -1 means the theme is used instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolBarColor, int toolBarSecondaryColor) {
		if (toolBarColor != -1) {
			this.toolbarColor = toolBarColor;
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolBarSecondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			"com.ZennoNix.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the effective modes, sync it
	 * with the service and refresh the list. LOADED also saves it and refreshes the playback UI.
	 * NOT_LOADED falls back to expansion, and ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean mustSetPlaylist;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			Playlist newPlaylist;
			if ("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service is
				// connected and either has no playlist or holds the same one as the old screen
				// playlist.
				mustSetPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				newPlaylist = Audio487169_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs after the modes are set, so the service receives a list that
					// already carries them.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					// The handover is forced here even when syncServicePlaylist kept the service's
					// own list.
					if (mustSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && Audio487169.this.isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						Audio487169.this.startTimeBlink();
					}
				}
			} else if ("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved playlist could be loaded, it is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				mustSetPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				newPlaylist = Audio487169_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (mustSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.ZennoNix.Audio487169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ZennoNix.Audio487169.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status changes the UI, by hiding refresh progress. Other
				// error statuses are ignored.
				String statusName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service plays this screen's playlist, so broadcasts about other
	 * playlists leave this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio487169.this.isPlayingCurrentPlaylist()) {
				if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
					intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					// valueOf needs the state extra to name a PlaybackState constant.
					switch (PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// On stop the seek bar and label reset, and the title is blanked only if
						// it showed a track.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing runs a full refresh, which restarts the one-second progress
						// loop.
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							Audio487169.this.stopTimeBlink();
							break;
						// Paused shows play and starts blinking the time label.
						case Paused:
							updatePlayPauseButtons(false);
							Audio487169.this.startTimeBlink();
							break;
						default:
							break;
					}
					// The list is redrawn after every state change, so row state indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						return;
					}
					return;
				} else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track. Non-empty text becomes "" while the service is
					// stopped and the title already shows something other than no_track.
					String playingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
					if (playingText == null || playingText.length() == 0) {
						playingText = getString(R.string.no_track);
					} else if (!(audioService == null || audioService.getState() != PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
						playingText = "";
					}
					setTrackTitle(playingText);
					return;
				} else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
					// A service error message replaces the title. A missing message leaves the
					// title as it is.
					if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	// Brings the cache state of every playlist track in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task reads the playlist and both services of this activity.
		 */
		Audio487169 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Needs both a playlist and a connected cache service. Without them nothing changes
			// and false is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Only the service's current item counts as current, and only when the service
					// plays this playlist. Otherwise AudioItem.empty() stands in and no track
					// matches it.
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each step, so a cancel in onStop ends it
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A saved entry loses its saved flag when caching is off or its
								// file is gone.
								if (cacheItem.saved) {
									if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A downloaded entry becomes saved when caching is on and the
									// file exists. Otherwise its state returns to NONE.
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live tracks are
								// downloaded now.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is reset to STOPPED.
									activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (isServicePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the saved and downloaded states are reconciled.
					// Play states are left untouched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isItemCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and changed at least one cache
		 * entry.
		 */
		@Override
		protected final void onPostExecute(Boolean isChanged) {
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
