/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, shuffle and repeat
 * indicators, a seek bar and per-track context actions, and forwards every playback command to a
 * bound AudioService as a started-service intent. onCreate either builds the playlist from
 * resource arrays or asks Audio487373_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result, syncs it with the service and refreshes the list.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
 * AudioServiceReceiver turns service broadcasts into title, button, seek bar and row updates.
 * Shared fields carry two multi-step flows across callbacks and recreation: pendingRequestCode and
 * pendingItemIndex for setting a track as a ringtone, notification or alarm sound, and pendingItem
 * plus the trackInfo fields for the fetch-then-show track info dialogs.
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
 * The adapter reports row taps through onItemClick and context menu creation through
 * onCreateContextMenu, both with the row position, which this class maps back to playlist indexes.
 */
public class Audio487373 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener {

	/**
	 * Keys ending in _KEY name entries in the saved instance state Bundle, read back in onCreate
	 * and written in onSaveInstanceState.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * These two keys live in the "com.ZennoNix.AudioActivity" shared preferences and hold enum
	 * constant names that loadSavedRepeatMode and loadSavedPlaylistMode parse with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Stored in the activity's own private preferences by saveListIndex and read by
	 * restoreListIndex.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Request code for the system write-settings screen opened in setSoundWithPermission; storage
	 * permission requests use codes 1 to 3 instead, so onActivityResult and
	 * onRequestPermissionsResult can tell the two flows apart.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Action of the play intent wrapped into a PendingIntent and handed to the cache service, so
	 * playback starts once a download finishes.
	 */
	private static final String COMMAND_PLAY = "com.ZennoNix.audio.action.PLAY";
	/**
	 * Every intent built in this class puts 0 under this extra.
	 */
	private static final String PLAYER_TYPE_EXTRA = "com.ZennoNix.extra.PLAYER_TYPE";
	private static final String TRACK_INDEX_EXTRA = "com.ZennoNix.extra.TRACK_INDEX";

	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * Mirrors the text last given to setTrackTitle; other code compares it with the no_track
	 * string to decide whether the title needs replacing.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	int appLabelId = -1;
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarColor overwrites both in onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private static boolean firstRun = true;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set before
	 * bindService, so onStop unbinds even when the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags gate both which context menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Flipped on every blinker tick so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when the refresh action is
	 * removed; showRefreshSpinner then only records progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu shows it once
	 * the item is available, and it survives recreation through the Bundle.
	 */
	private boolean progressWhenReady;
	private boolean refreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen; saved so the dialog
	 * content is restored after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheRequest;
	/**
	 * Created with the activity on the main thread; task callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int rotation = -1;
	/**
	 * Index from the "AutoPlayTrack" launch extra, -1 for none; consumed once by refreshList or
	 * onServiceConnected, which reset it to -1.
	 */
	private int autoPlayIndex = -1;
	/**
	 * When true and no autoplay index is set, the first track is played once the service and
	 * playlist are both ready; onCreate starts it at false.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	private boolean playlistExpandable;
	/**
	 * The pending sound type (1 ringtone, 2 notification, 3 alarm) and the row it applies to while
	 * a permission is asked for; both are -1 when nothing is pending and both are saved across
	 * recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private int toolbarColor;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog displays; the fetch callbacks and
	 * showTrackInfoDialog fill them and onPrepareDialog copies them into trackInfoView.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The item whose info is being fetched; saved as a Parcelable so that after recreation
	 * onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; onPrepareDialog skips
	 * fetching that uri again and shows empty metadata instead. Volatile because the fetch
	 * listener writes it.
	 */
	volatile String lastBadHtml;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0)
			return;

		playTrack(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id of each added entry encodes the action and the item id carries the row
		// position, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem selectedItem = playlist.getItem(position);

		// Track info (group 6) is offered only when the playlist has an item at that position.
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry additionally needs a phone radio, as reported by hasTelephony.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487373_activity_title);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Reached on return from the system write-settings screen; if permission is now granted
		// the stored sound request resumes through requestWriteSettingsThenSetSound, which still
		// checks storage permission, otherwise the pending request is dropped.
		if (requestCode == Audio487373.WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestWriteSettingsThenSetSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Each branch sends its command to the service through startService with an action string
		// the service itself supplies, rather than calling the service directly.
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service first, then asks it to play
				// the playlist's current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				String serviceName = audioService.getPlayAction();
				Intent intent = new Intent(serviceName, null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
				intent.putExtra(PLAYER_TYPE_EXTRA, 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String serviceName = audioService.getPauseAction();
				Intent intent = new Intent(serviceName, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String serviceName = audioService.getStopAction();
				Intent intent = new Intent(serviceName, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this same playlist it is told to skip back; otherwise
			// only the local playlist cursor moves and the rows are redrawn so the highlighted row
			// follows.
			if (isPlayingCurrentPlaylist()) {
				String serviceName = audioService.getPrevAction();
				Intent intent = new Intent(serviceName, null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				String serviceName = audioService.getNextAction();
				Intent intent = new Intent(serviceName, null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode persists the choice and
			// shows the matching toast.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu; -1 means the entry did not
		// come from that menu and goes to the superclass.
		int track = item.getItemId();
		if (track == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();

		AudioItem trackItem;
		switch (group) {
			// Groups 1 to 3 share one shape: when canWriteSettings already holds, the
			// storage-permission path in requestWriteSettingsThenSetSound runs; otherwise
			// setSoundWithPermission first asks the user for the system write-settings permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestWriteSettingsThenSetSound(1, track);
					}
					else {
						setSoundWithPermission(1, track);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestWriteSettingsThenSetSound(2, track);
					}
					else {
						setSoundWithPermission(2, track);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestWriteSettingsThenSetSound(3, track);
					}
					else {
						setSoundWithPermission(3, track);
					}
				}
				break;
			case 4:
				// The share text comes from describeTrack; when that is empty it falls back to
				// listening_to formatted with the theme name.
				if (shareAllowed) {
					Intent chooser = null;
					String bodyText;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null) {
							bodyText = describeTrack(selectedItem);
							if (bodyText.length() == 0)
								bodyText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
							chooser = new Intent(Intent.ACTION_SEND);
							chooser.setType("text/plain");
							chooser.putExtra(Intent.EXTRA_TEXT, bodyText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (chooser != null)
						startActivity(chooser);
				}
				break;
			case 6:
				if (playlist != null) {
					trackItem = playlist.getItem(track);
					if (trackItem != null) {
						// The item is parked in pendingItem and the progress dialog is shown;
						// onPrepareDialog for id 3 then starts the actual fetch.
						pendingItem = trackItem;
						//noinspection deprecation
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					trackItem = playlist.getItem(track);
					// Download-then-play is offered only for cacheable items that are not live
					// streams.
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next so
						// that a later one does not replace an earlier one with the same intent.
						int reqId = RequestCodes.next();
						Playlist pl = playlist;
						String label = trackItem.title;
						Intent intent = new Intent(Audio487373.COMMAND_PLAY, null, this, AudioService.class);
						intent.putExtra(TRACK_INDEX_EXTRA, track);
						intent.putExtra(PLAYER_TYPE_EXTRA, 0);
						if (pl != null) {
							intent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
								Audio487373_PlaylistManager.getPrefsName());
						if (label != null && !label.isEmpty()) {
							intent.putExtra("com.ZennoNix.extra.TITLE", label);
						}
						// A second PendingIntent that reloads the saved playlist JSON travels
						// inside the play intent, alongside the playlist id and title.
						Intent loadIntent = Audio487373_PlaylistManager.createLoadIntent(this, "Audio487373_playlist.json");
						intent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService
								(
										this,
										RequestCodes.next(),
										loadIntent,
										0
								));
						PendingIntent playContinuation = PendingIntent.getService
								(
										this,
										reqId,
										intent,
										0
								);
						if (playContinuation == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
									.LENGTH_LONG).show();
							break;
						}
						// With the cache service bound the download is queued directly with the
						// play continuation; otherwise the service is started with a DOWNLOAD
						// intent carrying the same uri and continuation.
						if (cacheService != null) {
							cacheService.enqueueDownload(trackItem.uri, false, true, playContinuation);
						} else {
							Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT",
									playContinuation);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					trackItem = playlist.getItem(track);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Same download path as group 11 but with AUTOPLAY false and no
						// continuation.
						if (cacheService == null) {
							Intent intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it the selection is
					// silently ignored.
					if (cacheService != null) {
						trackItem = playlist.getItem(track);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(track);
				break;
			case 16:
				// Pause and stop (groups 16 and 17) act only when the row is the service's current
				// track in this same playlist, and they turn off auto-resume first.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						String serviceName = audioService.getPauseAction();
						Intent intent = new Intent(serviceName, null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						String serviceName = audioService.getStopAction();
						Intent intent = new Intent(serviceName, null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean doUpdate = false;
					// For the playing track, restart seeks to 0 and clears the cached progress;
					// for any other row it only clears the cached progress, which needs the cache
					// service. Rows are redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(track), 0);
						}
						doUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(track), 0);
						doUpdate = true;
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					trackItem = playlist.getItem(track);
					if (trackItem != null) {
						// Deletion goes through a DELETE intent when the cache service is not
						// bound, and through a direct call when it is.
						if (cacheService == null) {
							Intent intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed, even when its preconditions
		// failed and nothing happened.
		return true;
	}

	/**
	 * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
	 * user is asked, with a rationale dialog first when the system suggests one, and
	 * onRequestPermissionsResult finishes the job; if it is granted the sound is set at once. For
	 * example, requestCode 2 and item 5 with permission granted calls setAsSound(5,
	 * TYPE_NOTIFICATION) and clears both pending fields.
	 */
	private void requestWriteSettingsThenSetSound(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingItemIndex = item;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending request code doubles as the permission
										// request code, so onRequestPermissionsResult can map 1, 2
										// or 3 back to the sound type.
										ActivityCompat.requestPermissions(Audio487373.this, new String[]{ permission
										}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
			}
			// The pending fields stay set here because the permission result arrives later and
			// needs them.
			return;
		}
		// Maps the private codes 1 to 3 to RingtoneManager types; any other code does nothing but
		// still clears the pending state.
		switch (requestCode) {
			case 1:
				setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487373_activity_title);

		// The controls are inflated from a ViewStub; with inflated id -1 the inflated root keeps
		// the id from its layout, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub cc = (ViewStub) findViewById(R.id.music_controls);
		if (cc != null) {
			cc.setLayoutResource(R.layout.music_controls);
			cc.setInflatedId(-1);
			if (cc.inflate() == null)
				cc.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not already cached; all share this activity as click
		// listener and onClick dispatches by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a null check here and in several later methods, so
		// the layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label id as not yet chosen.
		if (appLabelId == -1) {
			appLabelId = ThemeColors.getThemeId(this);
		}

		// Set when track info was showing or still being fetched
		boolean trackInfoPending = false;
		// Restores the dialog, permission and menu state written by onSaveInstanceState; a
		// restored pendingItem also counts as track info pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingSoundType", -1);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the autoplay extra, so recreating the activity does not
		// trigger autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When no load is running: an expandable playlist is requested from the playlist manager,
		// otherwise it is built here from resource arrays and shown at once. Max age is 86400000
		// ms (24 hours) normally, but 0 while track info is showing or pending.
		if (!Audio487373_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio487373_track_types,
					R.array.Audio487373_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				long ms = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(ms);
			} else {
				// The static playlist takes its tracks from four parallel resource arrays and the
				// saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio487373/playlist_25";
				builder = builder.fromResources(this, R.array.Audio487373_track_files,
						R.array.Audio487373_track_titles, R.array.Audio487373_track_descriptions,
						R.array.Audio487373_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				Playlist.ShuffleMode mode = getPlaylistMode();
				builder.shuffleMode = mode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				builder.repeatMode = repeatMode;
				String className = getClass().getName();
				builder.ownerClassName = className;
				playlist = builder.build();
				refreshList();
			}
		} else {
			// A load is already running: a fresh launch recomputes whether the playlist is
			// expandable, while a recreated activity keeps the flags restored from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio487373_track_types,
						R.array.Audio487373_track_files);
				refreshAction = playlistExpandable;
			}
			if (Audio487373_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's default colours until a swatch arrives.
		applyToolbarColor(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		// Id 3 is the indeterminate progress dialog shown while track info is fetched; id 2 is the
		// track info dialog itself.
		switch (id) {
			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the fetch and removes the
						// dialog, so the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							//noinspection deprecation
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills its child views and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Both ways of closing clear showingTrackInfo, so
										// onSaveInstanceState no longer records the dialog as
										// shown.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry stays only for an expandable playlist; a spinner requested before the
		// menu existed is shown now.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to a three-argument overload supplied by the superclass.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch so its callback does not try to show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
				Intent chooser;
				String bodyText = "";
				// Share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, followed by a space and the current item's uri when that uri is
				// shareable; without a service track it describes the playlist's current item. For
				// example, now-playing "Song" gives listening_to formatted with "Song", then a
				// space and the uri.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						bodyText = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (bodyText.length() > 0)
							bodyText += " ";
						bodyText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					bodyText = describeTrack(currentItem);
				}
				if (bodyText.length() == 0)
					bodyText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
				chooser = new Intent(Intent.ACTION_SEND);
				chooser.setType("text/plain");
				chooser.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(chooser);
				return true;
			case R.id.refresh:
				// The scroll position is saved first because the expanded playlist replaces the
				// list contents.
				saveListIndex();
				expandPlaylist();
				return true;
			case R.id.stop:
				if (audioService != null) {
					String serviceName = audioService.getStopAction();
					Intent intent = new Intent(serviceName, null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// The shuffle entries fall through to the superclass result, while the repeat entries
			// return true whenever a playlist exists.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persists the first visible row, the player state and the current track so they can be
		// restored when the list is rebuilt.
		saveListIndex();
		retainingConfig = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View headingView;
		View lineView;
		TextView textView;
		switch (id) {
			case 2:
				// Content is filled only while the dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// An empty or missing title falls back to track_has_no_title.
						if (title != null && title.length() > 0)
							textView.setText(title);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					// Artist, album, year, stream info and description each follow one pattern: a
					// non-empty value shows its heading, divider line and text; an empty or null
					// value hides all three.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the newly set text has been
							// laid out, restoring the saved offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}

				}
				break;
			case 3: {
				// Starts the fetch for pendingItem. Live streams use MetadataFetchTask unless the
				// uri last failed; assets use AssetMetadataTask on an opened file descriptor;
				// everything else uses HtmlFetchTask on the uri. Each path ends by removing dialog
				// 3 and showing dialog 2.
				final AudioItem infoItem = pendingItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						String url = infoItem.uri;
						if (differsFromLastHtml(url)) {
							pendingItem = infoItem;
							MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener() {
								@Override
								public void onMetadataFetched(TrackMetadata result) {
									// A null result marks this uri so the next request for it
									// skips the fetch.
									if (result == null) lastBadHtml = infoItem.uri;
									showTrackInfoDialog(infoItem, result);
								}
							};
							MetadataFetchTask trackLoader = new MetadataFetchTask(listener);
							infoTask = trackLoader;
							final String[] urls = new String[]{url};
							trackLoader.execute(urls);
							return;
						}
						TrackMetadata result = TrackMetadata.empty();
						showTrackInfoDialog(infoItem, result);
						return;
					}
					pendingItem = infoItem;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info leaves every field null, so the title falls back to the
							// item's own title below.
							final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
									album = info != null ? info.album : null, year = info != null ? info.year : null;
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										//noinspection deprecation
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										// Non-stream tracks have no stream section, so it is set
										// empty and onPrepareDialog hides it.
										trackInfoShoutcast = "";
										trackInfoDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										//noinspection deprecation
										showDialog(2);
									}
								});
							}
						}
					};
					if (infoItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						try {
							String assetName = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "tracks" and asset "a.mp3" give "tracks/a.mp3";
							// a null or empty folder uses "a.mp3" alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(infoItem, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}
					String url = infoItem.uri;
					HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
					infoTask = fetchTask;
					fetchTask.execute(new String[]{url});
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed from a posted runnable that runs after this method returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							//noinspection deprecation
							removeDialog(3);
						}
					});
				}
				break;
			}
			default:
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode, then the one for the
		// repeat mode, each resolved through the saved preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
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
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1 to 3 come from requestWriteSettingsThenSetSound and use the row kept in
		// pendingItemIndex; an empty result array, as when the request is interrupted, sets
		// nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared for every request code, including ones passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to an expandable playlist, the manager's stored status decides whether to
		// expand again (EXPANDED) or reload the saved file with a 24-hour max age (SAVED).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio487373_PlaylistManager.readStatus(this);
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
		// Marks a configuration-change restart; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is written only when a fetch is under way, so onCreate reads null otherwise.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingSoundType", pendingItemIndex);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing; otherwise the last
		// stored offset is not written under its key.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(REFRESH_ACTION_KEY, refreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second bind from being issued while one is already bound or
		// requested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ZennoNix.audio.action.START", null, Audio487373.this,
					AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it on every stop.
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only if the previous one was unregistered and
		// cleared in onStop.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ZennoNix.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ZennoNix.Audio487373.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// If the service is not connected yet this shows the stopped state; onServiceConnected
		// calls it again once bound.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves do not run at once.
		if (playlistExpandable && !Audio487373_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes later updates look them up again.
		titleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// -1 means no background colour; the music controls keep their current background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);
			if (cl != null)
				cl.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 takes the primary colour from the toolbar theme, while any other value is the swatch's
	 * body text colour; the secondary colour is derived from the toolbar theme when one is set,
	 * otherwise it equals the primary. Transport buttons and time texts use the primary colour,
	 * the shuffle and repeat indicators the secondary.
	 */
	private void applyToolbarColor(int swatchBodyTextColor) {
		if (swatchBodyTextColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				int defaultTextColor = ThemeUtils.getPrimaryColor(themeContext);
				primaryColor = defaultTextColor;
			}
		} else
			primaryColor = swatchBodyTextColor;
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
		}
		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		control = (ImageView) findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) the write-settings permission needs no runtime grant, so it
		// counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns OFF when nothing is saved and null only when the preferences are unavailable;
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences pp = getAudioPreferences();
		if (pp != null) {
			String modeName = pp.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		} else
			return null;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		SharedPreferences pp = getAudioPreferences();
		if (pp != null) {
			String modeName = pp.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeName);
		} else
			return null;
	}

	private void restoreListIndex() {
		SharedPreferences pp = getPreferences(Context.MODE_PRIVATE);
		if (pp != null) {
			// Defaults to row 0 when nothing is saved.
			int listIndex = pp.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListIndex() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences pp = getPreferences(Context.MODE_PRIVATE);
			if (pp != null) {
				SharedPreferences.Editor ed = pp.edit();
				if (ed != null) {
					ed.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * For example, title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)".
	 * Without a title the uri is used. A non-empty result is wrapped in the listening_to text; an
	 * empty one is returned as is.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// The parenthesised part joins whichever of artist, album and year are present
				// with ", ", for example album "Best" and year "1999" only give "Song (Best,
				// 1999)".
				if (showArtist || showAlbum || showYear) {
					message = item.title + " (";
					if (showArtist) {
						message += artist;
						if (showAlbum)
							message += ", " + album;
						if (showYear)
							message += ", " + year;
					}
					else if (showAlbum) {
						message += album;
						if (showYear)
							message += ", " + year;
					}
					else if (showYear)
						message += year;
					message += ")";
				}
				else
					message = item.title;
				// A shareable uri is appended after a space, for example "Song (Band) " followed
				// by the uri.
				if (item.hasShareableUri()) {
					if (message.length() > 0)
						message += " ";
					message += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				message = item.uri;
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	private boolean differsFromLastHtml(String url) {
		// A null url counts as not differing, so no fetch is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; since loading defaults to OFF, the playlist, service and OFF
	 * fallbacks apply only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = loadSavedPlaylistMode();
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void playTrack(int track) {
		if (playlist != null)
			playlist.setCurrentIndex(track);

		// The item is looked up through the adapter, so nothing is sent to the service until the
		// list has an adapter and the service is connected.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			String serviceName = audioService.getPlayAction();
			Intent intent = new Intent(serviceName, null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_EXTRA, track);
			startService(intent);

			// Clearing titleView forces the next title update to look the view up again.
			titleView = null;
			// If the service is not bound yet the same intent is used to bind, and
			// onServiceConnected then updates the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.ZennoNix.Audio487373.PlaylistManager.action.EXPAND", null, context,
				Audio487373_PlaylistManager.class);

		// Builds an empty playlist carrying only name, origin, modes and owner, and gives it to
		// the manager, which fills it from the resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		Playlist.PlaylistOrigin origin = Playlist.PlaylistOrigin.AUTOMATIC;
		Playlist.ShuffleMode mode = getPlaylistMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		String className = getClass().getName();

		builder.name = "Audio487373/playlist_25";
		builder.origin = origin;
		builder.shuffleMode = mode;
		builder.repeatMode = repeatMode;
		builder.ownerClassName = className;

		Playlist pl = builder.build();
		Audio487373_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487373_track_files);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487373_track_titles);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487373_track_descriptions);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487373_track_types);

		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487373_playlist.json");

		// The manager saves the expanded playlist itself, which is why the EXPANDED handler does
		// not call savePlaylist.
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata result) {
		// Clearing these first means a cancel arriving after this point does nothing.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					//noinspection deprecation
					removeDialog(3);
					String shoutcastMessage;
					// A result is treated as real unless it is null or the very object
					// TrackMetadata.empty() returns. A non-empty stream title goes under the item
					// title after a blank line, and the stream section lists online status,
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (result != null && result != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
						else
							trackInfoTitle = item.title;
						shoutcastMessage = getString(result.status != 0 ? R.string.metadata_status_online : R.string.
								metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastMessage = "";
					}
					trackInfoShoutcast = shoutcastMessage;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface
			.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves both buttons and tells them apart by the which argument.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean overridePausedCheck) {
		// Shows pause only when the caller reports playback and the service is playing this
		// playlist; otherwise shows play.
		boolean playing = overridePausedCheck && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the seek bar and current time once, then reschedules itself every 1000 ms only
	 * while the service is playing; a -1 position shows "0:00". The loop ends on pause or stop, or
	 * when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					String currentTimeLabel;
					if (current != -1) {
						seekBar.setProgress(current);
						currentTimeLabel = TimeFormatter.format(current);
						setCurrentTimeText(currentTimeLabel);
					}
					else {
						seekBar.setProgress(current);
						currentTimeLabel = "0:00";
						setCurrentTimeText(currentTimeLabel);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void stopTitleBlink() {
		// Also forces the time visible so a stop in mid-blink does not leave it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time's visibility; it is started when playback pauses, marking
	 * the paused state.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int vis = titleVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(vis);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
	 * PlaylistManagerReceiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ZennoNix.Audio487373.PlaylistManager.action.LOAD", null, this,
				Audio487373_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487373_playlist.json");
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setCurrentTimeText(String current) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(current);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the reference held by the binder, so audioService may stay
			// null if that reference is empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinkTimer != null)
					blinkTimer.start();
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this one; one with the same
				// playlist is adopted instead, so activity, adapter and service share one instance
				// and its current index.
				if (asPlaylist == null || asPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else {
					if (playlist.isSameAs(asPlaylist)) {
						playlist = asPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(asPlaylist);
					}

				}
				// A pending autoplay index takes priority over refreshPending, and both are
				// consumed here.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Both calls take file names; the second is given the per-activity cache file.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487373_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears the request field when the cache service goes away.
			cacheRequest = null;
		}
	};

	private void setTotalTimeText(String total) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service plays this playlist; its maximum is the
			// track duration, and the title is refreshed when no title is set or it shows the
			// no_track placeholder.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				String timeLabel;
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						timeLabel = TimeFormatter.format(current);
					}
					else {
						seekBar.setProgress(0);
						timeLabel = "0:00";
					}
					setCurrentTimeText(timeLabel);
					int total = audioService.getDuration();
					// A -1 duration, as when it is unknown, shows "0:00".
					timeLabel = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(timeLabel);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				// A new listener replaces the previous one on each call; user drags seek only when
				// the service plays this playlist, but the time label follows the drag in any
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
							if (isPlayingPlaylist) {
								audioService.seekTo(progress);
							}
							String currentTimeLabel = TimeFormatter.format(progress);
							setCurrentTimeText(currentTimeLabel);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing this playlist: the controls return to the no-track state and the
				// rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// The state extra must be the name of an AudioService.PlaybackState constant. valueOf
				// throws for any other value and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the now-playing text and the pause button and resets the
					// position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// Stopped resets position and buttons and blanks the title unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their per-track indicators follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and a real title is
				// shown, the title is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ZennoNix.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Records the request, then asks the user to grant write-settings permission; OK opens the
	 * system screen for this package and onActivityResult resumes the request, while cancel or
	 * back clears it.
	 */
	private void setSoundWithPermission(final int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingItemIndex = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ZennoNix"));
								startActivityForResult(intent, Audio487373.WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * item is a row index and requestCode here is a RingtoneManager type. The request needs
	 * mounted external storage, a playlist, a valid row and a non-live track, and a ringtone also
	 * needs telephony; each failure shows a toast naming the sound type or the error.
	 */
	private void setAsSound(int item, int requestCode) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String type = getSoundTypeName(requestCode);
						String s = getString(R.string.unable_to_set_live_stream, type);
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, s, duration).show();
					} else if (hasTelephony() || requestCode != RingtoneManager.TYPE_RINGTONE) {
						// The actual work is done by SetRingtoneService, which receives the item,
						// the playlist folder and the type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", requestCode);
						startService(intent);
					} else {
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
					}
				} else {
					int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
				}
			} else {
				int duration = Toast.LENGTH_LONG;
				Toast.makeText(this, R.string.error_no_playlist, duration).show();
			}
		} else {
			String type = getSoundTypeName(requestCode);
			String s = getString(R.string.unable_to_set_no_external_storage, type);
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, s, duration).show();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to push the new playlist to the service is decided against the old
				// playlist, before the field is replaced: only when the service exists and either
				// has no playlist or holds the same one.
				boolean refreshAudioService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					refreshAudioService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands over its current playlist through a static accessor; the saved
				// modes are applied to it before it is synced, shown and saved.
				Playlist nextPlaylist = Audio487373_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					playlist = nextPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (refreshAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinkTimer != null)
							blinkTimer.start();
				}
			} else if ("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED but without saving, since the expand
				// request asked the manager to save, and it ends the refresh spinner.
				boolean refreshAudioService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					refreshAudioService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist nextPlaylist = Audio487373_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					playlist = nextPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (refreshAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.ZennoNix.Audio487373.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types.
	 */
	private String getSoundTypeName(int requestCode) {
		switch (requestCode) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + requestCode);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			// OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
			// the primary colour, and ALL_TRACKS the repeat icon whose final filter is the primary
			// colour.
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, persists the
	 * mode name and shows the text, if any, as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String newRepeatModeText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences pp = getAudioPreferences();
		if (pp != null) {
			SharedPreferences.Editor editor = pp.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (newRepeatModeText != null && newRepeatModeText.length() > 0)
			showToast(newRepeatModeText);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// SHUFFLE keeps whatever drawable is set and only tints it with the primary
				// colour.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is shuffled first; the service's playlist is shuffled only if its order
	 * now differs from the local one, so a shared instance is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String newShuffleModeText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences pp = getAudioPreferences();
		if (pp != null) {
			SharedPreferences.Editor editor = pp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (newShuffleModeText != null && newShuffleModeText.length() > 0)
			showToast(newShuffleModeText);
	}

	protected void showRefreshSpinner() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	protected void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ZennoNix.Audio487373.PlaylistManager.action.SAVE", null, this,
				Audio487373_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487373_playlist.json");
		// The manager saves whatever playlist it holds as current, so it is set here just before
		// the SAVE request.
		Audio487373_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	protected void refreshList() {
		if (recyclerView == null)
			return;

		// The adapter is created on first use and afterwards only given the new playlist; the
		// scroll position is restored in both cases.
		if (recyclerView.getAdapter() == null) {
			int layoutId = R.layout.audio_list_row_audio487373;
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, layoutId));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListIndex();

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			// An autoplay index or refreshPending starts playback only if the service is stopped,
			// or paused on a different playlist; the autoplay index is consumed even when nothing
			// plays.
			if (autoPlayIndex >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				if (!refreshPending)
					return;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Hands nextPlaylist to the service, and when the service holds a different version of the
	 * same playlist, moves the service's current track onto the matching index in nextPlaylist
	 * first.
	 */
	private void syncPlaylistWithService(Playlist nextPlaylist) {
		if (audioService != null && nextPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(nextPlaylist))
						return;
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if nextPlaylist has the same item there;
					// otherwise the item is searched by identity and then by uri. For example, if
					// the service is on index 3 and nextPlaylist holds that track at 5, index
					// becomes 5; if no match is found the current index is left unchanged.
					if (index == -1 || !AudioItem.areSame(nextPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = nextPlaylist.indexOf(currentItem);
							if (index == -1)
								index = nextPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if (nextPlaylist.isValidIndex(index))
						nextPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so row rendering agrees with it.
				nextPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(nextPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTrackTitle(String title) {
		// Stored even when the view is missing, so later comparisons with no_track still work.
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so rapid mode changes replace the text instead of queueing
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with what the service is playing, then redraws the list if any entry changed; it reads all
	 * its state through owner.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio487373 owner;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = owner.playlist;
			boolean needsRefresh = false;

			if (playlist != null && owner.cacheService != null) {
				// The setting read here decides whether cached files count as valid at all, and
				// the second whether queued items are downloaded now.
				boolean cacheOnCellularNetwork = CacheSettings.isCacheEnabled();
				boolean bufferOnCellularNetwork = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no row
					// matches as current.
					AudioItem currentTrackItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int len = owner.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchesCurrent = item.isSameAs(currentTrackItem);
							if (owner.cacheService.isItemCached(uri)) {
								// Item is cached
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// Saved entries whose file is missing or whose cache setting is
								// off are unsaved; downloaded but unsaved entries become saved if
								// the file is valid, otherwise they reset to NONE.
								if (cacheItem.saved) {
									String fileName = cacheItem.fileName;
									boolean isLinkValid = cacheOnCellularNetwork && owner.cachedFileExists(fileName);
									if (!isLinkValid) {
										// ... but it is no longer valid
										owner.cacheService.setItemSaved(uri, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// There is a downloaded file for this item...
									String fileName = cacheItem.fileName;
									boolean isLinkValid = cacheOnCellularNetwork && owner.cachedFileExists(fileName);
									if (isLinkValid) {
										// ... and it is still valid
										owner.cacheService.setItemSaved(uri, true);
									} else {
										// ... but the file itself is no longer valid
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								// Keep the cache state in step with playback
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download enabled, queued items that are cacheable and
								// not live streams are downloaded now.
								if (bufferOnCellularNetwork && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track is set to STOPPED.
									if (!isPlaying || !matchesCurrent) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// Sync currently playing item
							if (isPlaying && matchesCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
									continue;
								needsRefresh = true;
							}
						}
					}
				} else {
					// No audio service available
					int len = owner.playlist.size();
					// Without a service only the file checks run, since there is no playback state
					// to mirror.
					for (int i = 0; i < len; i++) {
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.isItemCached(uri)) {
								// Item is cached
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.saved) {
									String fileName = cacheItem.fileName;
									boolean isLinkValid = cacheOnCellularNetwork && owner.cachedFileExists(fileName);
									if (!isLinkValid) {
										// ... but it is no longer valid
										owner.cacheService.setItemSaved(uri, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// There is a downloaded file for this item...
									String fileName = cacheItem.fileName;
									boolean isLinkValid = cacheOnCellularNetwork && owner.cachedFileExists(fileName);
									if (isLinkValid) {
										// ... and it is still valid
										owner.cacheService.setItemSaved(uri, true);
									} else {
										// ... but the file itself is no longer valid
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// Boxed to Boolean, which onPostExecute unboxes.
			return needsRefresh;
		}


		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean) result;
			// Skips redrawing after cancellation or when no entry changed.
			if (!isCancelled() && needRefresh && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
