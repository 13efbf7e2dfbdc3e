/*
 * Shows a playlist of tracks with a bottom player bar and per-track long-press menus, and drives
 * playback, caching and system sound changes through services rather than playing audio itself.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop undoes all of it, so every service or receiver use must tolerate a null or unbound
 * reference. Commands go out as startService intents, while state comes back as broadcasts that
 * AudioServiceReceiver turns into seek bar, time, title and button updates. When the resource
 * track list is expandable, Audio487209_PlaylistManager loads or expands the playlist and hands it
 * back through its static current-playlist slot on a PlaylistManagerReceiver broadcast; otherwise
 * the playlist is built straight from resource arrays. Track info uses two managed dialogs:
 * progress dialog 3 starts a background fetch in onPrepareDialog, and its listener fills the
 * track* fields before info dialog 2 shows them.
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

public class Audio487209 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Resolved in onCreate from ThemeColors while still -1; its theme name becomes the fallback
	 * share text when a track yields no now-playing text.
	 */
	int appLabelId = -1;

	/**
	 * Background for the player bar, stored only when onToolbarSwatchReady receives something
	 * other than -1.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;

	/**
	 * Both colors are replaced by applyThemeColors at the end of onCreate; primary tints the main
	 * controls and texts, secondary the off state of shuffle and repeat.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only in the connection callback, while serviceBinding turns true as
	 * soon as a bind is requested; onStart binds only when both are false and onStop unbinds when
	 * either is true, which keeps one bind per start.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver is created and registered in onStart only when null, then unregistered and
	 * nulled in onStop, so a null reference means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheServiceBound;

	/**
	 * Cancelled and dropped in onStop; its onPostExecute checks isCancelled and then skips the
	 * redraw.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2, filled by showTrackInfo or TrackMetadataListener and carried through
	 * onSaveInstanceState; a null or empty artist, album, year, shoutcast or description hides
	 * that section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable, and finding it on restore tells onCreate that the dialog is coming back.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by MetadataFetchListener.onError and compared by isNewBadHtml; a live stream whose
	 * URI equals this value is not fetched again and gets empty metadata instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource track list must go through the playlist
	 * manager; it selects load or expand over building the playlist directly, and decides whether
	 * onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when set, track 0 is played by whichever of the service
	 * connection or refreshPlaylistView runs first with both a playlist and a service, and the
	 * flag is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can start the progress once it does; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be up; its OK and cancel handlers clear it, and while it is
	 * true onSaveInstanceState also stores the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheRequest;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound change waiting for a permission.
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One reused Toast, so a quick series of mode changes replaces the shown text instead of
	 * queueing messages.
	 */
	private Toast toast = null;
	/**
	 * Each flag gates both adding its context menu entry and acting on it in
	 * onContextItemSelected; shareActionEnabled governs the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each Blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built when the activity object is constructed, on the main thread, so runnables posted from
	 * fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * whichever of the service connection or refreshPlaylistView first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The bound service is reached through the binder's reference; the null checks below
			// allow for it being empty.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The bar is refreshed before the playlists are reconciled, so it reflects the service
			// state at once.
			updatePlaybackUi();
			// A paused track on this list keeps its time steady instead of blinking.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			// Reconcile lists: a service with no or an empty playlist takes this one, a service
			// already on the same list lends its instance so both share one current index and
			// state, and a service on another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					// After adopting the service's instance, later setCurrentIndex or shuffle
					// calls act on the object the service plays from; the adapter is pointed at it
					// so rows show the service's position.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}

					}
				}
				// Pending autoplay runs only after reconciliation, so playTrackAt hands the
				// service the final playlist; an explicit index wins over autoPlayPending.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Modes are read again now that the service can serve as a fallback source.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first, then the per-activity file is merged into
			// it and deleted; the two calls are kept in this order.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487209_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The pending cache request is dropped along with the connection.
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Each tick toggles the current-time view; startBlinkingIndicator starts it, and the Paused
	 * handling and onDestroy stop it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the loop ends by itself on pause or stop and is restarted by updatePlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the time text then shows 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487209_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. With access granted, a remembered sound change continues to
	 * the storage permission step; without it the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the system "modify system settings" screen
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemId != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingItemId);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player bar buttons. Play, pause and stop are sent as intents to the bound service's own
	 * class and do nothing while no service is known.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts at its current index,
			// or at 0 without a playlist, so a row chosen with prev or next while idle is where
			// playback begins.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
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
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	}

	/**
	 * Context menu items carry the list position as their item id, as added by
	 * onCreateContextMenu, so each branch looks its track up by that id. Handled groups return
	 * true even when their feature flag is off or no track is found.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 carries no position and goes straight to the superclass.
		if (item.getItemId() != -1) {
			// Group ids: 1-4 sound/share entries, 6 track info, 11-19 cache and playback entries
			switch (item.getGroupId()) {
				// Sound entries first need system-settings write access; with it the storage
				// permission step follows at once, and without it the type and position are
				// remembered while the user is sent to grant it.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, item.getItemId());
						} else {
							requestWriteSettingsPermission(1, item.getItemId());
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, item.getItemId());
						} else {
							requestWriteSettingsPermission(2, item.getItemId());
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, item.getItemId());
						} else {
							requestWriteSettingsPermission(3, item.getItemId());
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(item.getItemId());
							if (audioItem != null) {
								String shareLink = getNowPlayingText(audioItem);
								// An item with neither title nor URI yields empty text, so the
								// share falls back to the app's theme name.
								if (shareLink.length() == 0) {
									shareLink = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// The track is remembered and progress dialog 3 shown; onPrepareDialog then starts
				// the fetch for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deletion goes straight to the bound cache service, or as a DELETE intent that
				// starts that service when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Download then play: a PendingIntent for a PLAY command is handed to the cache
				// service for autoplay. The command carries the track index, playlist id, manager
				// prefix, title and a nested PendingIntent that loads the saved playlist file, so
				// it needs nothing from this activity when it fires.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						// Only cacheable tracks that are not live streams can be downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code; with flags 0 an
							// existing PendingIntent with the same code and a matching intent
							// would be returned with its old extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent startIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", item.getItemId());
							startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487209_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra("com.ZennoNix.extra.TITLE", title);
							}
							Intent load = Audio487209_PlaylistManager.createLoadIntent(this, "Audio487209_playlist.json");
							startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), load, 0));
							PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
							if (startPendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, startPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", startPendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only: the same eligibility check, with AUTOPLAY false and no
				// PendingIntent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Both entries simply play the selected track.
				case 14:
				case 15:
					playTrackAt(item.getItemId());
					break;
				// Pause and stop apply only when the row is the service's current track on this
				// same list; startIndex and auto-resume are reset first.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Replay: on the service's current track of this list the service seeks to 0 and
				// the stored progress is zeroed; on any other row only the cache service's stored
				// progress is zeroed, which needs a bound cache service. The list redraws only
				// when something changed.
				case 18:
					boolean replayed = false;
					if (audioService != null && playlist != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
							}
							replayed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
							replayed = true;
						}
						if (replayed) {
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
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the player bar and list, restores saved state, then gets the playlist either directly
	 * from resources or through the playlist manager; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487209_activity_title);
		// The stub turns into the player bar; NO_ID leaves the inflated root with the id from its
		// layout, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The fields are checked first because they may already hold the views; every button
		// shares onClick.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The layout must provide R.id.recycler, since it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingDialog = false;
		// The theme id is resolved once per instance.
		if (appLabelId == -1) {
			appLabelId = ThemeColors.getThemeId(this);
		}
		// Reads back what onSaveInstanceState wrote; the keys must match on both sides.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// PermissionRequestCode carries the pending sound type and PendingSoundType the list
			// position, matching the save side.
			pendingRingtoneType = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingItemId = savedInstanceState.getInt("PendingSoundType", -1);
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means progress dialog 3 is being restored.
			if (pendingItem != null) {
				showingDialog = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, nothing new is requested; its result
		// arrives through PlaylistManagerReceiver.
		if (!Audio487209_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio487209_track_types, R.array.Audio487209_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused unless a track info dialog is being restored
				loadPlaylist(showingTrackInfo || showingDialog ? 0 : 86400000L);
			} else {
				// Non-expandable list: built at once from the resource arrays with the current
				// shuffle and repeat modes, then shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio487209/playlist_15";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio487209_track_files,
						R.array.Audio487209_track_titles,
						R.array.Audio487209_track_descriptions,
						R.array.Audio487209_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On first creation the flags still need computing; a recreated instance keeps its
			// restored ones.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio487209_track_types, R.array.Audio487209_track_files);
			}
			// An expansion in progress shows the refresh progress.
			if (Audio487209_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors for theme colors; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress during a fetch; their
	 * contents are set each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from bringing the
								// dialog back.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so it
				// is neither reused nor restored; with no task set it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is always shown in the toolbar with its icon; with the flag off it is
		// removed.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only for expandable playlists, and a refresh requested before
		// the menu existed starts its progress now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The fetch and the blinker are stopped and the service reference dropped as the activity
	 * ends.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Toolbar items. Shuffle items leave result false, so the superclass also sees them; repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// This entry always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// The scroll position is saved before the expansion replaces the list.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// Share text starts from the service's now-playing text wrapped in listening_to,
			// followed by a space and the current track's URI when shareable; without a service
			// track the local current item is used, and empty text falls back to the theme name.
			case R.id.share:
				String shareLink = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareLink = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareLink.length() > 0) {
							shareLink = shareLink + " ";
						}
						shareLink = shareLink + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareLink = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareLink.length() == 0) {
					shareLink = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
				startActivity(sendIntent);
				result = true;
				break;
		}
		// The superclass is consulted only for items not handled here.
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Keeps the scroll position, player state and current index so restoreListScroll can return to
	 * the same rows.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the track* fields, or starts the fetch behind dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each optional section (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when the value is non-empty, and hides all three
			// otherwise.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackArtist);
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
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackAlbum);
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
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackYear);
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
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackShoutcast);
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
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied from a posted runnable, after the
							// dialog has laid out its text.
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
				break;
			// Picks a fetch for pendingItem: live streams read stream metadata, assets are read
			// from the APK, and other tracks are fetched by URI. Each result goes through a
			// listener that ends by showing dialog 2.
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A stream whose URI matches lastBadHtml skips the fetch and shows its
						// info without metadata.
						if (isNewBadHtml(audioItem.uri)) {
							pendingItem = audioItem;
							MetadataFetchListener listener = new MetadataFetchListener(this, audioItem);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						pendingItem = audioItem;
						TrackMetadataListener listener = new TrackMetadataListener(this, audioItem);
						if (audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String fromFileName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// An asset path is prefixed by the playlist folder when one is
								// set: URI "song.mp3" in folder "audio" opens "audio/song.mp3".
								if (folder != null && !"".equals(folder)) {
									fromFileName = folder + '/' + fromFileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(fromFileName);
								task.execute(fd);
							} catch (IOException e) {
								// Opening failed: the fetch state is cleared and a posted runnable
								// swaps the progress dialog for the info dialog with empty
								// metadata.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(audioItem, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed from a posted runnable
					// instead of during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu menuGroup = shuffleMode.getSubMenu();
			if (menuGroup != null) {
				MenuItem item = menuGroup.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// The shuffleMode variable is reused here for the repeat submenu.
		shuffleMode = menu.findItem(R.id.repeat_mode);
		if (shuffleMode != null) {
			SubMenu menuGroup = shuffleMode.getSubMenu();
			if (menuGroup != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = menuGroup.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the sound types 1, 2 and 3 sent by setSoundWithPermission, mapped to
	 * RingtoneManager types. A denial or an empty result leaves the sound unchanged, other codes
	 * go to the superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	/**
	 * Returning to a stopped activity re-syncs with the manager: an expanded list is expanded
	 * again, and a saved one is loaded if at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio487209_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that an instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PermissionRequestCode", pendingRingtoneType);
		outState.putInt("PendingSoundType", pendingItemId);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown.
		if (showingTrackInfo && trackInfoView != null) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// Binding also creates the service; the connection callback then reconciles playlists and
		// runs pending autoplay.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers use local broadcasts only, each registered once per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ZennoNix.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ZennoNix.Audio487209.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// If the service is not connected yet this shows the idle state; onServiceConnected calls
		// it again.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves the playlist when needed, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is written out only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio487209_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes later lookups fetch them again; a null trackTitleView
		// also lets updatePlaybackUi rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh progress and clears progressWhenReady.
		stopRefreshing();
	}

	/**
	 * Row taps; negative positions such as RecyclerView's no-position value are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	/**
	 * A swatch of -1 keeps the current bar background; textColor goes to applyThemeColors, where
	 * -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Items are added with the row position as their id in groups 1, 2, 3, 4 and 6, which
	 * onContextItemSelected dispatches on; an invalid position adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a device with phone service.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Callable from a fetch listener: the fetch state is cleared at once, while the dialog work is
	 * posted to the handler and so runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// Empty metadata is recognised by identity with TrackMetadata.empty().
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// A non-empty stream title goes below the track title after a blank line:
						// "Radio" and "Song" give "Radio", two line separators, then "Song".
						trackTitle = metadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : audioItem.title;
						// Five lines: online when status is non-zero, else offline; then current
						// and unique listeners, peak, maximum and bitrate.
						trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					// Artist, album and year stay blank on this path, and the dialog opens
					// scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * These three helpers let TrackMetadataListener reset private state.
	 */
	private void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	private void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private void clearPendingTrackInfoItem() {
		pendingItem = null;
	}

	/**
	 * With the refresh item present its action view is expanded and progressWhenReady cleared;
	 * without it the flag is set so onCreateOptionsMenu starts the progress later.
	 */
	private void startRefreshing() {
		boolean prevProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			prevProgress = true;
		}
		progressWhenReady = prevProgress;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Maps RingtoneManager types to names for messages; any other type throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	/**
	 * A swatchTextColor of -1 takes the primary color from the toolbar theme, and any other value
	 * is used directly. The secondary color is derived from the primary through the same theme and
	 * equals it when no theme attribute resolves.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context context = ThemeUtils.getThemedContext(this, themeId);
				primaryColor = ThemeUtils.getPrimaryColor(context);
			}
		} else {
			primaryColor = swatchTextColor;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context context = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryColor(context, primaryColor);
		}
		// Main controls and time texts use the primary color; shuffle and repeat start with the
		// secondary until their update methods pick per-mode colors.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Views are looked up lazily and cached in fields, which onStop partly clears.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Puts the seek bar and current time back at zero, as for a stopped player.
	 */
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
	 * Sequential shows the shuffle icon in the secondary color, shuffle keeps the current drawable
	 * in the primary color, and any other value is drawn like sequential.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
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
	 * Off and all-tracks use the repeat icon, one-track the repeat-one icon; active modes end with
	 * the primary color and off with the secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present. For example, title "Song" with
	 * artist "Band" and no album or year gives "Song (Band)". URL items get a space and the URI
	 * appended, and an item without a title falls back to its URI. A non-empty result is wrapped in
	 * the listening_to string; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasArtist) {
							title = title + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				nowPlaying = title;
			} else {
				String source = audioItem.uri;
				if (source != null && source.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
		return nowPlaying;
	}

	/**
	 * The mode goes to the service, the local playlist, the icon and the shared preferences, where
	 * getRepeatMode reads it first; commit writes before returning. A null or empty message shows
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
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
	 * A playlist built only with name, origin, modes and owner is placed in the manager's static
	 * slot, then the manager is told which resource arrays to expand and to save to the playlist
	 * file; PLAYLIST_EXPANDED reports the result.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ZennoNix.Audio487209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487209_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio487209/playlist_15";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio487209_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487209_track_files);
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487209_track_titles);
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487209_track_descriptions);
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487209_track_types);
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487209_playlist.json");
		expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshing();
	}

	/**
	 * Asks the manager to load the playlist file, passing maxAgeMilliseconds as the accepted age;
	 * it answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which the receiver expands
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.ZennoNix.Audio487209.PlaylistManager.action.LOAD", null, this, Audio487209_PlaylistManager.class);
		loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487209_playlist.json");
		loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping playback on the same track; with
	 * no service or no list it does nothing.
	 */
	private void setPlaylistFromManager(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds the activity's playlist no index search is
				// needed.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service on an unrelated list keeps it, and the new list is not handed
					// over.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the loaded list holds the
					// playing item there. Otherwise it is searched in the loaded list,
					// first as an item and then by URI. A result of -1 means it was not found.
					if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = loadedPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service is on index 3 playing track X and the loaded list holds
					// X at 5; index 3 fails areSame, indexOf returns 5, and 5 becomes current.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, which then simply takes the loaded
			// one.
			audioService.setPlaylist(loadedPlaylist);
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
	 * Creates the adapter on first use and swaps the playlist into it afterwards, then restores
	 * the scroll and runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487209));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list;
				// a track playing, or paused on this list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Mode preferences live in a named file, while the list scroll uses getPreferences, which is
	 * private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value wins whenever preferences are available, since getSavedRepeatMode defaults
	 * to OFF; playlist, service and OFF are consulted only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
	 * Records the pending request, then needs WRITE_EXTERNAL_STORAGE: with it the sound is set at
	 * once and the request cleared; without it the user may first see a rationale, and the answer
	 * arrives in onRequestPermissionsResult with the sound type as request code.
	 */
	private void setSoundWithPermission(int ringtoneType, int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;
		final int requestType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field is read at click time, so it still carries the type
								// recorded above.
								ActivityCompat.requestPermissions(Audio487209.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio487209.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Records the request and asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and any other outcome drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ZennoNix"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a constant; with
	 * nothing stored SEQUENTIAL is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String modeName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * Same as the shuffle lookup, with OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		String modeName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the row index stored by saveListState, or to 0.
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
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index.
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
	 * True when the service holds this same list, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the player bar from the service. With the service on this list it syncs range,
	 * position, times and title and starts polling while playing; otherwise it disables the seek
	 * bar, zeroes the times, shows the placeholder title, starts blinking and redraws the list.
	 */
	private void updatePlaybackUi() {
		// The seek bar is fetched again on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no view is cached, no text is set
					// yet, or the no_track placeholder shows, so a status or error text is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}
					int progress = audioService.getCurrentPosition();
					String progressText = "0:00";
					// A position or duration of -1 shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(progressText);
					int duration = audioService.getDuration();
					progressText = "0:00";
					if (duration != -1) {
						progressText = TimeFormatter.format(duration);
					}
					setTotalTimeText(progressText);
					// Each call made while playing posts another poll.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this list; programmatic setProgress
						// calls are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				// Idle state for a service that is absent or on another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String nowPlaying = getString(R.string.no_track);
				setTrackTitleText(nowPlaying);
				startBlinkingIndicator();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Null never counts as new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean result = badHtml != null && !badHtml.equals(lastBadHtml);
		return result;
	}

	/**
	 * Exactly one of play and pause is visible; pause only when asked for and the service is on
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		playerActive = playerActive && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot, which is set before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ZennoNix.Audio487209.PlaylistManager.action.SAVE", null, this, Audio487209_PlaylistManager.class);
		saveIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487209_playlist.json");
		Audio487209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so the check passes; from 23 on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	/**
	 * Without a TelephonyManager the result stays true.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The blinker starts only once an earlier setCurrentTimeText has found the time view.
	 */
	private void startBlinkingIndicator() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Selects the index in the playlist before the playlist goes to the service, so the service
	 * receives it already pointing at the track. Nothing plays when the adapter has no item at
	 * that index or no service is known.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view lets updatePlaybackUi take the new title from the
				// service.
				this.trackTitleView = null;
				// If the connection was lost the play intent is also bound (flag 1 is
				// BIND_AUTO_CREATE) so the connection callback refreshes the bar; otherwise the
				// bar is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, 1);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title survives into saved
	 * state.
	 */
	private void setTrackTitleText(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Turning shuffle on reorders the local list, and also the service's list unless its order
	 * already matches, as when both hold the same instance; turning it off reorders neither. The
	 * mode is then saved to preferences and announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			Playlist savedPlaylist = playlist;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				savedPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean sameList = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					sameList = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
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
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtones phone service; each failure shows a toast. A passing item goes to
	 * SetRingtoneService with the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background pass that reconciles cache records with files and with the service's playback for
	 * every playlist track, returning whether any record changed so onPostExecute redraws the
	 * list. The activity field is not set by the constructor and must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio487209 activity;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			boolean cancelled = isCancelled();
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!cancelled && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			// Without a playlist or a cache service nothing is checked and false is returned.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheSvc = activity.cacheService;
				}
			} else {
				// Cache settings are read once per pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Cancellation is checked before each track, so a cancelled pass stops early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentAudioItem);
							if (activity.cacheService.isItemCached(itemUrl)) {
								CacheItem item = activity.cacheService.getItem(itemUrl);
								// A saved record loses its mark when caching is off or its file is
								// missing; a DOWNLOADED record becomes saved when its file exists
								// and caching is on, and otherwise drops to NONE.
								if (item.saved) {
									if (!cacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() <= 0 ||
											!(new File(activity.cacheService.getItemPath(item.fileName))).exists()) {
										activity.cacheService.setItemSaved(itemUrl, false);
										cacheChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											(new File(activity.cacheService.getItemPath(item.fileName))).exists()) {
										activity.cacheService.setItemSaved(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = item.state;
								// With auto download on, queued eligible tracks start downloading;
								// a PLAYING or STREAMING record that is not the service's current
								// track on this list becomes STOPPED.
								if (downloadOnWifi && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(listItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

									if (!sameList || !isCurrentItem) {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state, counted as a change even if the record
							// already held it.
							if (sameList && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
										activity.cacheService.setItemStatus(itemUrl, newState);
										cacheChanged = true;
									} else {
										newState = CacheItem.CacheState.PLAYING;
										activity.cacheService.setItemStatus(itemUrl, newState);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemStatus(itemUrl, newState);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							if (activity.cacheService.isItemCached(itemUrl)) {
								CacheItem item = activity.cacheService.getItem(itemUrl);
								if (item.saved) {
									if (!cacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() <= 0 ||
											!(new File(activity.cacheService.getItemPath(item.fileName))).exists()) {
										activity.cacheService.setItemSaved(itemUrl, false);
										cacheChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 &&
											(new File(activity.cacheService.getItemPath(item.fileName))).exists()) {
										activity.cacheService.setItemSaved(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while no service is known or it is on another list, so they
			// cannot overwrite this bar.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent.getStringExtra("com.ZennoNix.extra.STATE");
				intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(serviceState)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinkingIndicator();
						break;
					// Preparing shows the upcoming title and zeroed progress, with the pause
					// button.
					case Preparing:
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitleText(nowPlaying);
						}
						updatePlayPauseButtons(true);
						startBlinkingIndicator();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					// Stopped resets the bar and blanks the title, unless it already shows the
					// placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinkingIndicator();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; while stopped, new text is blanked unless
				// the title already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message.
				String trackTitle = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
				if (trackTitle != null) {
					setTrackTitleText(trackTitle);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Results from the playlist manager. LOADED and EXPANDED install the manager's playlist with
	 * the current modes and reconcile it with the service, NOT_LOADED falls back to expanding, and
	 * an ERROR while expanding stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service follows the new list only
				// if it had none or was on the old one.
				boolean playlistLoaded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the replacement, and they override the loaded list's own
				// modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio487209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through savePlaylist.
					savePlaylist();
					if (playlistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no load, the list is expanded from resources instead.
				expandPlaylist();
			} else if ("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistLoaded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio487209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress ends even when the manager has no playlist to give.
				stopRefreshing();
			} else if ("com.ZennoNix.Audio487209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ZennoNix.Audio487209.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String value = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
				if (value != null) {
					// An unknown status name throws from valueOf; only ERROR_EXPANDING is acted
					// on.
					status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Passes MetadataFetchTask results for one live-stream item to the activity.
	 */
	static final class MetadataFetchListener implements MetadataFetchTask.FetchListener {
		final Audio487209 activity;
		final AudioItem item;

		MetadataFetchListener(Audio487209 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadataFetched(TrackMetadata result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String htmlContent, int errCode) {
			// Only the not-status and no-page errors record the page content, which isNewBadHtml
			// later compares with a stream URI.
			if ((errCode == MetadataFetchTask.ERROR_NOT_STATUS) ||
					(errCode == MetadataFetchTask.ERROR_NO_PAGE)) {
				activity.lastBadHtml = htmlContent;
			}
		}
	}

	/**
	 * Fills the activity's dialog fields from an asset or URL fetch and shows dialog 2 directly,
	 * without the handler post that showTrackInfo uses.
	 */
	static final class TrackMetadataListener implements TrackInfoListener {
		final Audio487209 activity;
		final AudioItem item;

		TrackMetadataListener(Audio487209 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.clearTrackInfoTask();
			activity.trackTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blank.
			if (trackInfo != null) {
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
				activity.trackYear = trackInfo.year;
			} else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			// The fields must be set before dialog 2 is shown.
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.clearPendingTrackInfoItem();
			activity.showDialog(2);
		}
	}
}
