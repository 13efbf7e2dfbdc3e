/*
 * Shows one playlist as a list of tracks with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and a bound AudioCacheService.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Audio487206_PlaylistManager to load or expand it. The manager's answer arrives as a local
 * broadcast that PlaylistManagerReceiver handles: it replaces currentPlaylist, hands it to the
 * audio service and redraws the list. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so every service call must check for a null service. Context menu
 * actions such as setting a ringtone pass through the write-settings screen and then the storage
 * permission before SetRingtoneService is started. Track info is fetched in the background and
 * shown through two numbered dialogs whose state is kept across recreation.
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
 * The activity is its own click listener for the control buttons, and TrackListAdapter calls back
 * into it for row clicks and for building a row's context menu. The adapter is created with this
 * activity for all three listener roles in refreshList.
 */
public class Audio487206 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids are passed to showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_TRACK_INFO_PROGRESS is also what starts the metadata fetch, because onPrepareDialog
     * launches the task; DIALOG_TRACK_INFO then displays the result.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A context menu item carries its action as the group id and the track index as the item id.
     * The ringtone, notification and alarm group values are also used as permission request codes,
     * and onRequestPermissionsResult switches on them to pick the ringtone type.
     * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, while onContextItemSelected also has branches for the download and playback groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE_PLAY = 16;
    private static final int MENU_GROUP_STOP_PLAY = 17;
    private static final int MENU_GROUP_PLAY_FROM_START = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean initialized = true;
    // Parent activity resolution
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // App label id
    int appLabelId = -1;
    // Permission requests
    private int pendingRequestCode = -1;
    /**
     * Both values are set together by requestStoragePermission or requestWriteSettings and reset
     * together to -1, which means nothing is pending. They survive the trip to the system settings
     * screen and the permission dialog, and they are also written to the instance state, so the
     * request can still complete after the activity is recreated.
     */
    private int pendingItemIndex = -1;
    // Audio state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved and restored, and other code compares it with R.string.no_track to decide whether a
     * real title is showing.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Placeholder colors only: applyColors overwrites tintColor and accentColor. onCreate calls it
     * with -1, which means take the colors from the toolbar theme, and onToolbarSwatchReady calls
     * it with the toolbar's title text color.
     */
    private int tintColor = -536870913;
    private int swatchColor;
    private int accentColor = -536870913;
    /**
     * serviceBinding becomes true just before bindService and serviceBound becomes true in
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true, so one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again before acting. The ringtone entry additionally needs hasPhoneService.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by the
     * playlist manager. It selects load-versus-build in onCreate, the save in onStop and the
     * reload in onRestart, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next place that sees both a playlist and a bound service (onServiceConnected
     * or refreshList) plays track 0 and clears the flag. autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    // Animation
    private boolean blinkOn = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * seekBar is found again by updateControls on every call and set to null in onStop. A null
     * seekBar ends progressTicker's reposting chain, and the next start then finds a fresh view.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Orientation
    private int displayRotation = -1;
    // Track info
    View trackInfoView;
    /**
     * The trackInfo fields are what the DIALOG_TRACK_INFO dialog displays. They are filled by
     * showTrackInfo, AssetCallback or FailureRunnable and written to the instance state, so a
     * dialog that is showing during recreation is filled in again from these values by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched. onPrepareDialog reads it to choose a
     * task, and it is saved as a parcelable. A non-null value on recreation tells onCreate that a
     * fetch was in progress. metadataTask is the running task, cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Written by MetadataCallback.onError and read by isNewBadHtml; volatile keeps a write from
     * another thread visible here. A live-stream url equal to this value is not fetched again:
     * onPrepareDialog shows empty metadata for it instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState records the scroll position only while it is true.
     */
    boolean showingTrackInfo;
    // Auto play parameters
    private int autoPlayTrack = -1;
    // Image buttons
    private ImageButton playButton;
    /**
     * Play and pause buttons are cached but looked up again whenever they are null.
     * updatePlayPauseButtons always shows exactly one of the two when both exist.
     */
    private ImageButton pauseButton;
    // Menu items
    private MenuItem refreshItem;
    /**
     * Records a request to show progress that was made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found, and showProgress or hideProgress
     * clear it.
     */
    private boolean progressPending;
    // List view
    protected RecyclerView recycler;
    /**
     * layoutManager is also the source and target of the saved list position in saveListPosition
     * and restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist and is kept across recreation.
     */
    private boolean refreshNeeded;
    // Audio service
    private AudioService audioService;
    /**
     * Each of these is non-null only between its service's onServiceConnected and the point where
     * onStop releases it. The receivers are created in onStart and unregistered and nulled in
     * onStop.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Current audio state
    private Playlist currentPlaylist;
    /**
     * cacheRequest is dropped when the cache service disconnects. cacheBound mirrors the cache
     * connection state.
     */
    private CacheRequest cacheRequest;
    private boolean cacheBound;
    /**
     * Cancelled and nulled in onStop; its loop checks isCancelled on every item, so cancelling
     * stops it early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * All receivers register through this manager, so they receive only broadcasts sent inside
     * this app's process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Threading support
    private final Handler handler = new Handler();
    // Blinker to indicate progress
    private Blinker blinker = new Blinker(new Runnable() {

        // Each run flips the current-time view between visible and invisible, which makes the time
        // blink while playback is paused. stopBlink stops the blinker and leaves the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // Update seek position
    private Runnable progressTicker = new Runnable() {

        // Reads the service position, shows it on the seek bar and as text, and reposts itself
        // after 1000 ms only while the service reports playing. Pausing therefore ends the chain,
        // and a null service or seek bar ends it as well. A position of -1 is shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the bound AudioService. serviceRef.get() can yield null, which is why every later
     * use checks audioService. onServiceDisconnected clears serviceBound only.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audioService object
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The controls are refreshed first, so the seek bar and buttons match the service
            // before the playlist hand-off below.
            serviceBound = true;
            updateControls();
            // Blink the time display when playback is paused
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Transfer current list to service, if different
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no list or an empty one, ours is given to it. If
                // the service already holds the same list, the activity adopts the service's
                // instance so both share one index and state, and the adapter is pointed at it. If
                // the service holds a different list, it is left alone and keeps playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits for this point because playTrack needs a bound service;
                // autoPlayTrack wins over autoPlayPending. refreshList runs the same check for the
                // case where the playlist arrives after the service has connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update playlist options for actual modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            serviceBound = false;
        }
    };
    /**
     * Receives the bound AudioCacheService. This runs on every onStart bind: the service is
     * switched to audio_cache.dat before mergeAndDelete is called with Audio487206_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the cacheService object
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487206_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // A disconnected cache service also drops the current cache request, so nothing refers
            // to state held by the old service.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // in the adapter, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    // Create a context menu to offer options for an item
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // No menu is built for a missing playlist or an out-of-range index. Every entry uses the
        // index as its item id, which is how onContextItemSelected finds the track again.
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only on devices that hasPhoneService accepts. setRingtone
        // repeats that check for the ringtone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics label and type for this screen; the title comes from the same string resource
        // as the toolbar title.
        return getString(R.string.Audio487206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Parent activity resolution
    /**
     * Get the application's parent class names array for parent resolution.
     *
     * @return String[] The parent class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from R.array.activity_000_classes, which the base class uses to resolve
        // this screen's parent.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // One static ParentChecker is shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return path from the system write-settings screen opened by requestWriteSettings. The
        // result code is ignored and canWriteSettings is checked directly. On grant, the saved
        // request continues with the storage permission step. On refusal, the pending pair is
        // cleared so a later permission result cannot act on it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check Settings.System.canWrite(Context)
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1) {
                    if (this.pendingItemIndex != -1) {
                        requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                    }
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Playback buttons send intents with startService rather than calling the service
        // directly, so the service also runs as a started service and is not tied only to this
        // activity's binding. Each branch needs a bound service to learn the action strings and
        // the service class.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set playlist and start playing
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Start playing track at currentTrack...
                    int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                Intent intent;
                // When this list is in the service, the service moves to the previous track.
                // Otherwise only the local index moves and the list is redrawn, so the next play
                // starts there. isCurrentPlaylistPlaying is true only with a non-null service, so
                // the service call cannot fail on null.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                Intent intent;
                // Same split as for the previous button. The local move passes
                // AdvanceReason.MANUAL, so the playlist can tell a user skip from an automatic
                // advance.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states only: SEQUENTIAL becomes SHUFFLE, and
                // anything else becomes SEQUENTIAL. The toast text reflects the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, tapping
                // three times from OFF returns to OFF and shows three toasts.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the track index set in onCreateContextMenu. An id of -1 is not one of
        // these entries and goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    // Setting a sound takes three steps: write-settings access, then the storage
                    // permission, then setRingtone. When settings can already be written, the
                    // first step is skipped. The group value travels along as the request code so
                    // the final step knows which sound type to set.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    // Only the item is stored here. Showing the progress dialog runs
                    // onPrepareDialog, which starts the fetch for pendingItem.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                // nowPlayingText returns an already formatted string or an empty
                                // one. An empty result falls back to the listening-to text with
                                // the app's theme name. The share intent is started only when an
                                // item was found.
                                String text = nowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    // For either play or resume actions, start playing track at trackIndex
                    playTrack(trackIndex);
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded. Without a bound cache
                            // service, the download is requested by a DOWNLOAD intent with
                            // autoplay off; with one, the service is called directly.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // The play request is wrapped in a PendingIntent so the cache
                                // service can start playback when the download ends. It carries
                                // the playlist id, the manager prefix, an optional title and a
                                // nested PendingIntent that loads the playlist json. Each
                                // PendingIntent gets a fresh RequestCodes value: with flags 0, a
                                // matching existing PendingIntent would otherwise be returned
                                // still holding its earlier extras.
                                int requestCode = RequestCodes.next();
                                // Intent for autoplay of downloaded track
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487206_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio487206_PlaylistManager.createLoadIntent(this, "Audio487206_playlist.json");
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With a bound cache service the download is queued directly,
                                // passing the autoplay PendingIntent. Otherwise a DOWNLOAD intent
                                // with AUTOPLAY true carries the same PendingIntent.
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        // Intent for download of track
                                        intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        // Start intent to download and autoplay
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting works whether or not the cache service is bound, falling
                            // back to a DELETE intent.
                            if (cacheService == null) {
                                intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling has no intent fallback, so it only works while the cache service
                    // is bound.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE_PLAY:
                    // Pause and stop act only when this list is the service's list and the chosen
                    // row is its current track. Choosing them on another row does nothing.
                    if (audioService != null) {
                        boolean current = false;
                        if (currentPlaylist != null) {
                            boolean playlistsSame = currentPlaylist.isSameAs(audioService.getPlaylist());
                            current = playlistsSame && currentPlaylist.isCurrentIndex(trackIndex);
                        }
                        if (current) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_PLAY:
                    if (audioService != null) {
                        boolean current = false;
                        if (currentPlaylist != null) {
                            boolean playlistsSame = currentPlaylist.isSameAs(audioService.getPlaylist());
                            current = playlistsSame && currentPlaylist.isCurrentIndex(trackIndex);
                        }
                        if (current) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FROM_START:
                    // If the row is the service's current track, playback seeks to 0 and the saved
                    // progress is reset. If it is not, only the saved progress is reset, and only
                    // while the cache service is bound. The list is redrawn only when something
                    // changed.
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        boolean playlistsSame = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (playlistsSame && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group returns true. An unknown group reaches the default branch, which
            // lets the superclass decide.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Becomes true when a track info fetch was in progress before recreation; it changes the
        // max age used for loading the saved playlist below.
        boolean pendingTrackInfo = false;
        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title for the toolbar
        setToolbarTitle(R.string.Audio487206_activity_title);
        // Set up the playback controls if present
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub with View.NO_ID, so the inflated view
        // keeps its own id. That matters because onToolbarSwatchReady later looks the ribbon up by
        // R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get and set up buttons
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
        // Each control is wired only if the layout has it, so layouts without some buttons still
        // work.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set up RecyclerView
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only the adapter's contents
        // change.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Set the app label id, if not set
        if (appLabelId == -1) {
            // The theme id is looked up once and later used as the app name in share texts.
            appLabelId = ThemeColors.getThemeId(this);
        }
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState, and missing int keys default to -1
            // or 0. A saved status text is put back in the title view at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingItem != null;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Handle intent extras
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Initialize autoplay pending flag
        autoPlayPending = false;
        // Check for initial list load needed
        boolean loading = Audio487206_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list. An expandable list is loaded from the saved json with a
        // max age of 86400000 ms (24 hours), or 0 when a track info dialog is showing or being
        // fetched. A non-expandable list is built right away from the four resource arrays, with
        // the saved shuffle and repeat modes.
        if (!loading) {
            // Build playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487206_track_types, R.array.Audio487206_track_files);
            if (playlistExpandable) {
                // Playlist can be expanded...
                refreshNeeded = true;
                // ...load saved list
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487206/playlist_13";
                builder = builder.fromResources(this, R.array.Audio487206_track_files, R.array.Audio487206_track_titles, R.array.Audio487206_track_descriptions, R.array.Audio487206_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, and the same id is set in
                // expandPlaylist, so lists built from resources and by expansion carry the same
                // id.
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // Loading or expanding the playlist
            if (savedInstanceState == null) {
                // The flags are recomputed only on first creation; after recreation they were
                // already restored from the bundle. A spinner is shown only while the manager is
                // expanding.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio487206_track_types, R.array.Audio487206_track_files);
            }
            if (Audio487206_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Set media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Check orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is recorded only when a default display is available; otherwise it stays
        // -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set toolbar icons to themed default
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Creates the two dialogs once per id; onPrepareDialog fills them each time they are
        // shown. Other ids go to the superclass.
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and forgets the pending item,
                // so no result can open the info dialog afterwards. removeDialog discards the
                // dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position. Both the OK button and
                // cancelling clear showingTrackInfo, so a closed dialog is not shown again after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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
                dialog = trackInfoDialog;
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
        // When shown, the share item is forced into the toolbar as an action with its own icon.
        // Otherwise it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while a refresh is needed, and a spinner requested earlier is
        // shown now that the item exists. Otherwise refreshItem is nulled, so showProgress and
        // hideProgress have no item to change.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into the content ad layout again once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch task and the pending item are dropped and the blinker stopped. audioService is
        // nulled so later callbacks find no service.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text when the service has a track,
                // then appends the item's uri when it is shareable. For example, now playing
                // "Song" gives the listening-to text for "Song", followed by a space and the uri.
                // Without a service track, the text comes from the local current item, and an
                // empty result falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        text = nowPlayingText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before the list is replaced, so refreshList can
                // scroll back to it.
                saveListPosition();
                // Expand the playlist
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Shuffle menu entries leave handled false, so the superclass also gets these ids
            // after the mode has been set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat menu entries need a playlist; without one the id is passed to the
                // superclass instead.
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list position
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Chooses a fetch by item kind. A live stream is asked for stream metadata unless its
            // url matches lastBadHtml, in which case empty metadata is shown at once. A bundled
            // asset is read from the app's assets. Anything else goes through HtmlFetchTask. With
            // no pending item, a toast is shown instead.
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem trackInfoItem = pendingItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            // Show progress
                            pendingItem = trackInfoItem;
                            MetadataCallback callback = new MetadataCallback(this, trackInfoItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { trackInfoItem.uri });
                        } else {
                            showTrackInfo(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        // Show progress
                        pendingItem = trackInfoItem;
                        AssetCallback callback = new AssetCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String fileName = trackInfoItem.uri;
                                // Assets are opened relative to the playlist's folder. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FailureRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { trackInfoItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is true. An empty or missing
                // title shows the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections (artist, album, year, stream status, description)
                    // shows its heading, divider and text only when its value is non-empty;
                    // otherwise all three views are GONE. For example, an empty year hides the
                    // year heading and divider as well as the text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scroll to the last position in the description
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entry in each submenu is synced with the current modes each time the menu is
        // prepared. getShuffleMode and getRepeatMode prefer the saved preferences.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem item = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu group values stored by requestStoragePermission, and a grant
        // sets the matching sound type for the saved track. The pending pair is cleared afterwards
        // in every case, including denial and unknown codes.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear request fields
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped activity re-reads the manager's status for an expandable list.
        // EXPANDED starts a new expansion, and SAVED reloads the json with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487206_PlaylistManager.readStatus(this);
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
     * Called when activity is being recreated in different configuration.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when activity is being recreated and may be killed because of low
     * memory.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key names must match those read in onCreate. The pending item is written only when a
        // fetch is in progress.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putInt("PermissionRequestCode", pendingRequestCode);
        bundle.putInt("PendingSoundType", pendingItemIndex);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    // Start binding if not already bound
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start. The audio service is bound only
        // when no binding is active or pending, and onServiceConnected finishes the setup.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered only when null, and onStop nulls them after
        // unregistering, so each start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so it usually shows the disabled state until
        // onServiceConnected calls it again.
        updateControls();
    }

    // Disconnect from the service and unregister receivers
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved only when the manager is not already saving or expanding, so
        // two writes to the json file do not overlap.
        if (playlistExpandable && !Audio487206_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist status
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // which is why it is guarded by serviceBound and serviceBinding. Clearing serviceBinding
            // here lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are released so the next start looks them up again, and the spinner is collapsed.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch color; the controls ribbon keeps its background then. The title text
        // color is still passed on as the tint.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ribbon = (LinearLayout) findViewById(R.id.music_controls);
            if (ribbon != null) {
                ribbon.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the screen's layout, audio_main.
        this.setContentView(R.layout.audio_main);
    }

    // Build the share text for an item
    private String nowPlayingText(AudioItem audioItem) {
        // Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song
        // (A, 1999)", followed by " " and the url when the url is visible. Without a title only
        // the url is used. A non-empty result is formatted through R.string.listening_to, and an
        // empty one is returned as is.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined in the order artist, album, year, separated by commas, and
                // parentheses appear only when at least one is present. For example, title "Song"
                // with only album "B" gives "Song (B)", and a title with no details stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // The uri is appended only when the item reports a shareable uri.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // Ask the playlist manager to load the saved list
    private void loadPlaylist(long maxAgeMillis) {
        // The playlist manager service does the loading; its answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.ZennoNix.Audio487206.PlaylistManager.action.LOAD", null, this, Audio487206_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487206_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clears the task and pending item at once, then does all dialog work in a posted
        // runnable, so it runs on the handler's thread even when the fetch calls back from
        // elsewhere.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity. Only real metadata adds the
                    // stream title and the status lines. For example, title "Radio" and stream
                    // title "Song" give "Radio", two line separators, then "Song". Status is
                    // online when status is non-zero.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no artist, album or year, so those are cleared, and the
                    // scroll offset is reset for the new content.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * These helpers let the static callback classes reset the task, the scroll offset and the
     * pending item.
     */
    private void clearTrackInfoTask() {
        metadataTask = null;
    }

    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Update the shuffle icon.
     *
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE is tinted with tintColor; SEQUENTIAL and any other mode reset the drawable and
        // use accentColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to both the local list and the service's list, and the local list is
     * reshuffled when shuffle turns on. The service list is shuffled separately unless isEqualTo
     * matches it with the local list, so one list is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE with commit, a synchronous write. The toast appears only for a non-empty
     * message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        // Set mode in playlists and service
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle(); // Shuffle the list
            }
        }
        AudioService audio = audioService;
        if (audio != null) {
            servicePlaylist = audio.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.isEqualTo(currentPlaylist)) {
                    servicePlaylist.shuffle(); // Shuffle the list
                }
            }
        }
        // Update UI
        updateShuffleIcon(shuffleMode);
        // Save shuffle mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Alert user to change, if message present
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain one; both are
     * tinted with tintColor. OFF and unknown modes use accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list and the REPEAT_MODE preference all receive the new mode, so
     * getRepeatMode returns it from the preferences next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set mode in service and playlists
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        // Update the UI
        updateRepeatIcon(repeatMode);
        // Save repeat mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Alert user to change, unless message is absent
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by BUTTON_POSITIVE
     * and BUTTON_NEGATIVE; onCancel covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean forPlay) {
        // Pause is shown only when asked for and this list is the one in the service. For example,
        // a service playing a different list still shows the play button here.
        boolean showPause = forPlay && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Check whether the cached file of an item exists on disk
    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose resolved path exists on
        // disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // A null url counts as not new, so a live item without a uri gets empty metadata instead
        // of a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestStoragePermission(int requestCode, int itemIndex) {
        // Save request and item for permission check
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Check permission
        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            // Check for need to show dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Create an explanation for user
                String rationale = getString(R.string.file_save_permission_request);

                // Ask user
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio487206.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No need to explain; can be requested directly
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear request after running
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Save request and item for permission check
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Create an explanation for user
        String rationale = getString(R.string.write_settings_permission_request);

        // Ask user
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZennoNix"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Pass a newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded list to the service. If the service's list is neither the current
        // list nor the same as the new one, the method returns and the service keeps its own list.
        // For example, a service at index 3 playing X, with X at index 5 of the new list, makes
        // the new list current at 5. A service with no list just receives the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // When the new list holds the playing item at the service's own index, that
                    // index is reused as is. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by url. An index the new list rejects leaves
                    // its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-off, so
                // rows can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Show a simple toast message.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // One Toast object is reused, so quick successive messages replace its text instead of
        // queuing separate toasts. Empty messages are ignored.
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

    private void applyColors(int titleTextColor) {
        // With -1, the tint is the toolbar theme's primary color when the theme attribute exists;
        // otherwise the previous tint stays. Accent starts equal to the tint and is replaced by
        // the theme's secondary color, with the tint as fallback. Transport buttons and time texts
        // take the tint, and the shuffle and repeat indicators take the accent.
        if (titleTextColor == -1) {
            // Get toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Set tint color from theme
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // Set tint color from given value
            tintColor = titleTextColor;
        }
        // Use same base color for accent color, as default
        accentColor = tintColor;
        // Set accent color from theme or default theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Set accent color from theme
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in a fixed order, each with its own toast: external storage mounted, a
        // playlist, a valid index, not a live stream, and, for the ringtone type only, a phone
        // service. SetRingtoneService receives the item, the playlist folder and the type, and its
        // result comes back to SetRingtoneReceiver.
        boolean ok = true;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            ok = false;
        } else {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                boolean isValidIndex = currentPlaylist.isValidIndex(index);
                if (isValidIndex) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        ok = false;
                    } else {
                        boolean hasPhone = hasPhoneService();
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            ok = false;
                        }
                    }
                    if (ok) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    ok = false;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                ok = false;
            }
        }
    }

    private void setTotalTime(String timeStamp) {
        // Looked up lazily and cached for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    // Start playing audio at the given index
    private void playTrack(int index) {
        // Set the index
        if (currentPlaylist != null) {
            // The local index is set first, so the list highlights the row even when nothing can
            // play. The item comes from the adapter, and playback needs both an item and a bound
            // service.
            currentPlaylist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem audioItem = adapter != null ? ((TrackListAdapter) adapter).getItem(index) : null;
        // Play the selected track, if found, and service is available
        if (audioItem != null && audioService != null) {
            // Set playlist and start playing
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing titleView makes updateControls look the title view up again and replace the
            // title with the new now-playing text. If the service is not bound yet, it is bound
            // with the same intent and the controls update on connect.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String timeStamp) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    private String getTypeLabel(int ringtoneType) {
        int id;
        // Only the three sound types have labels; any other value throws, and callers pass only
        // these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it can still be saved and compared
        // later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Start playlist manager to expand the list
        Intent intent = new Intent("com.ZennoNix.Audio487206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487206_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487206/playlist_13";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio487206_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487206_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487206_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487206_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487206_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487206_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show progress
        showProgress();
    }

    // Refresh the track list from the current playlist
    private void refreshList() {
        // The adapter is created on first use with this activity as all three listeners; later
        // calls only swap in the current playlist. Without a recycler nothing happens.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio487206);
            recycler.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Set the current list position
        restoreListPosition();
        // Auto play, if pending
        if (currentPlaylist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // playback the user paused or started on this list is not interrupted. For example, a
            // service paused on this same list skips autoplay but still clears the flags.
            if (autoPlayTrack >= 0) {
                // Current song playing in the service?
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Current song playing in the service?
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes are stored in this named preferences file, separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the current repeat mode.
     *
     * @return RepeatMode The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences win. readRepeatMode returns null only when no preferences object is
        // available, and only then are the local list, the service and finally OFF consulted.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences, then the local list, the service and finally
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // With no stored value the default name OFF is used. valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode.
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Defaults to SEQUENTIAL; valueOf throws for a stored name that is not a ShuffleMode.
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    // Restore the list to the saved position
    private void restoreListPosition() {
        // Reads the activity-private preferences, defaulting to the top row when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    // Save the current list position to restore later
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with NO_POSITION (an empty or fully scrolled
            // list) stored as 0. The player state and current index are stored alongside when a
            // playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Reset the seek bar and the current time display
    private void resetProgress() {
        // Resets the seek bar and the time text together, finding the seek bar first if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Check to see if the current playlist is as same as what is running in the
     * service, if the service is available.
     *
     * @return boolean True if the current playlist is same, false if not.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Compares playlists only, so it is true for a paused or stopped service as long as its
        // list isSameAs ours.
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, apps did not need this grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Only Android M and greater need to check for Settings canWrite permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Check for a phone service on the device
    private boolean hasPhoneService() {
        // Devices with phone type NONE, such as some Wi-Fi-only tablets, are treated as having no
        // phone. A missing TelephonyManager counts as having one.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showProgress() {
        // Without the refresh item, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideProgress() {
        // Collapses the refresh item's action view if the item exists, and always drops any
        // remembered request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void updateControls() {
        // Update state of playback controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The enabled branch runs only for this list in the service. The title is replaced only
        // when none is known or it shows no_track, and each time display falls back to 0:00 for
        // -1. A playing service restarts progressTicker.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Set time display values
                String timeStamp;
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeStamp = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeStamp = "0:00";
                }
                setCurrentTime(timeStamp);
                int duration = audioService.getDuration();
                timeStamp = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(timeStamp);
                // Update seek bar if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is in the service; programmatic
            // progress changes from the ticker or broadcasts are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Otherwise every control is reset to the idle state and the list is redrawn so rows
            // drop their playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Start playlist manager to save the list
        Intent intent = new Intent("com.ZennoNix.Audio487206.PlaylistManager.action.SAVE", null, this, Audio487206_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487206_playlist.json");
        Audio487206_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void stopBlink() {
        // Stop blinking for pause
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Receiver to handle SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Constructor
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the ringtone-set and error broadcasts registered in onStart; neither action
            // changes anything in this activity.
            String action = intent.getAction();
            // Process actions
            if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver to handle playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's broadcasts; only PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
            // PLAYLIST_EXPANDED and ERROR lead to work.
            String action = intent.getAction();
            boolean loaded = "com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean sendToService = true;
            if (loaded) {
                // sendToService is false when there is no service, or when the service holds a
                // list that is not the same as the current one. A service with no list gets the
                // new list. Because a null service always gives false, the later service call
                // cannot fail on null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    sendToService = false;
                }
                // Modes are read before currentPlaylist is replaced, so the saved modes override
                // whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio487206_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved again so the modes just applied are written to the json
                    // file.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // The blinker starts here because a paused service may not send another Paused
                    // broadcast after the list changes.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion, which shows the
                // spinner.
                expandPlaylist();
                return;
            }
            if ("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded list, without the extra save, because
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // in any case.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio487206_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sendToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgress();
                return;
            }
            if (!"com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZennoNix.Audio487206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by hiding the spinner. valueOf throws for a name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        // Constructor
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about a list other than this one are ignored, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();
            // Actions are only processed if this activity is playing the audio
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // Check state name
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Play current item
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show pause button to indicate playing
                        updatePlayPauseButtons(true);
                        stopBlink();
                        // Clear seek position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        // Show play button to indicate stopped
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update controls to show playing state
                        updateControls();
                        // Show pause button to indicate playing
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Show play button to indicate paused
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. For a stopped service, a new text is dropped while
                // a real title is showing, so a stale title is not brought back.
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    AudioService.PlaybackState state = (audioService != null ? audioService.getState() : null);
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                // Get the error message details
                String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the disk, the cache settings and the
     * service's playback; onPostExecute redraws the list when anything changed. activity is the
     * screen whose playlist and services are read.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio487206 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Synchronize cache items with playlist
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // allowed says whether caching is on at all, and auto whether queued items should
                // download now.
                boolean allowed = CacheSettings.isCacheEnabled();
                boolean auto = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, currentItem is the service's current item only when its list
                    // is ours; otherwise AudioItem.empty() stands in.
                    boolean current = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Get current state
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isItemCached(url)) {
                                // Cached item
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A saved entry stays saved only while caching is allowed and its
                                // file exists. A DOWNLOADED entry becomes saved under the same
                                // test, and is reset to NONE otherwise. For example, with caching
                                // turned off, a saved entry is marked unsaved.
                                if (cacheItem.saved) {
                                    // Is this still supposed to be saved?
                                    if (!(allowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        // No, change cache item
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is this cached, but maybe should be saved?
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Yes
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        // No
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto download is on. A
                                // PLAYING or STREAMING entry that is no longer the service's
                                // current item is set to STOPPED.
                                if (auto && status == CacheItem.CacheState.QUEUED) {
                                    // Download queued items, if auto
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!current || !itemIsCurrent)) {
                                    // Stop playing or streaming, if not current
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused.
                            if (current && itemIsCurrent) {
                                // Set current state for current item
                                if (activity.audioService.isPlaying()) {
                                    // Playing or streaming?
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, and continue
                    // skips marking a change for entries that are already right.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isItemCached(url)) {
                                // Cached item
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    // Is this still supposed to be saved?
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // No, change item
                                    activity.cacheService.setItemSaved(url, false);
                                } else {
                                    // Is this cached, but maybe should be saved?
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Yes
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        // No
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Redraws only when the pass finished uncancelled and changed something; changed is
            // auto-unboxed from the returned Boolean.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forwards stream metadata to showTrackInfo, which posts the dialog update.
     */
    static final class MetadataCallback implements MetadataFetchTask.FetchListener {
        final AudioItem item;
        final Audio487206 audio;

        MetadataCallback(Audio487206 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(TrackMetadata meta) {
            audio.showTrackInfo(item, meta);
        }

        @Override
        public final void onError(String html, int error) {
            // Only ERROR_NOT_STATUS and ERROR_NO_PAGE record the html in lastBadHtml; other error
            // codes leave it as it is.
            if (error == MetadataFetchTask.ERROR_NOT_STATUS || error == MetadataFetchTask.ERROR_NO_PAGE) {
                audio.lastBadHtml = html;
            }
        }
    }

    static final class AssetCallback implements TrackInfoListener {
        final AudioItem item;
        final Audio487206 audio;

        AssetCallback(Audio487206 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner is removed and the task cleared before the fields are filled; the title
            // and description always come from the item.
            audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            audio.clearTrackInfoTask();
            audio.trackInfoTitle = item.title;
            // With no info, the fields are cleared so a previous track's values do not show. All
            // fields are set before dialog 2 is shown.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.clearPendingTrackInfoItem();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class FailureRunnable implements Runnable {
        final AudioItem item;
        final Audio487206 audio;

        FailureRunnable(Audio487206 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the dialog with only the item's title and description after a failed asset
            // open, clearing the other fields so earlier values do not show.
            audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            audio.clearTrackInfoTask();
            audio.clearPendingTrackInfoItem();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoItemRunnable implements Runnable {
        final Audio487206 audio;

        NoItemRunnable(Audio487206 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Runs when the progress dialog was prepared without a pending item: the spinner is
            // removed and an error toast shown.
            audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
