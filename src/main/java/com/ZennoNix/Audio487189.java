/*
 * Runs a music-player screen that lists one playlist's tracks in a RecyclerView and drives
 * playback through two bound services: an audio playback service and an audio cache service. The
 * screen binds both services in onStart and unbinds them in onStop. Button, menu and context-menu
 * choices become start-service intents or direct service calls. The playlist is built straight
 * from string-array resources, unless Playlist.isExpandable says it must come from a
 * playlist-manager service; that service loads, expands and saves it and reports back through
 * local broadcasts. Playback state returns through AudioServiceReceiver, which updates the seek
 * bar, time labels, title and play/pause buttons. Track details, modes, permission requests and
 * scroll position are kept in fields, the saved-instance Bundle and SharedPreferences so they
 * survive recreation.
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

import com.ZennoNix.AudioService.PlaybackState;
import com.ZennoNix.Playlist.ShuffleMode;
import com.ZennoNix.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio487189 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean sTrackInfoEnabled = true;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady. The same colour is painted onto the
     * music-controls bar.
     */
    private int toolbarColor;
    /**
     * Cache record name passed to the cache service's switchCache as soon as that service
     * connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name under which the playlist manager loads and saves this screen's playlist. It is
     * also placed in the load intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio487189_playlist.json";
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. A null value
     * therefore means it is not currently registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Main-thread handler. Task callbacks post their dialog and field updates through it, so those
     * updates run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Track index to play once both the playlist and the service are ready. It comes from the
     * launch intent's AutoPlayTrack extra. -1 means no request, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the first track is played once the playlist and the service are both ready.
     * onCreate sets it to false.
     */
    private boolean pendingRefreshPlay;
    /**
     * Refresh entry of the options menu, or null when the menu has no refresh action.
     * showRefreshProgress expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu then shows the progress. It is saved under StartProgressWhenActionReady.
     */
    private boolean isRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean isRetainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown by this screen. It is null until built from resources or delivered by the
     * playlist manager. When the service already holds the same playlist, the service's own
     * instance replaces it.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track-info dialog, inflated when that dialog is first created.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Looked up again by updateSeekBar and set to null in onStop. While it is null, position
     * broadcasts and the progress poll leave the bar alone.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cache reconciliation task. onStop cancels it and sets it to null if one is running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One toast reused by showMessage, so a new message replaces the text on screen instead of
     * queueing behind the previous one.
     */
    private Toast toast = null;
    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean trackTitleBlinkState = false;
    /**
     * Bound playback service. It is set in onServiceConnected and set to null in onDestroy. While
     * it is null, the play, pause and stop buttons do nothing.
     */
    private AudioService audioService;
    /**
     * Bound cache service. When it is null, download and delete actions fall back to starting the
     * service with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean isCacheServiceBound;
    private CacheRequest cacheRequest;
    /**
     * isServiceBound becomes true in onServiceConnected. isServiceBinding marks that bindService
     * was called. Together they stop onStart from binding twice and tell onStop whether it must
     * unbind.
     */
    private boolean isServiceBound = false;
    private boolean isServiceBinding = false;
    /**
     * Control tints. activeColor is used for buttons, labels and indicators whose mode is on;
     * inactiveColor for indicators whose mode is off. applyThemeColors recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Running fetch for the track-info request. It is kept so that cancelling the progress dialog,
     * or onDestroy, can cancel it. It is null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. It is saved and restored
     * with the instance state, and checked before starting another fetch.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown, read
     * by onPrepareDialog, and cleared when the result arrives or the fetch is cancelled. It is
     * saved as GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Feature switches for context-menu entries and the toolbar share action. All of them start as
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand. In that case the playlist is saved in onStop and refreshed in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True while the track-info dialog should be visible. Its OK button or a cancel clears it. It
     * is saved across recreation, and while set, onCreate passes a maximum age of 0 to the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by the track-info dialog. The fetch callbacks fill them, and they are saved so
     * the dialog can be rebuilt after recreation. trackInfoScrollY is the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the track details, and the
     * indeterminate progress shown while those details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Storage-permission request codes, one per sound type. When the grant arrives, the code
     * itself tells which sound type to set.
     */
    private static final int PERM_RINGTONE = 1;
    private static final int PERM_NOTIFICATION = 2;
    private static final int PERM_ALARM = 3;
    /**
     * Request code for the system page that grants permission to write settings. Its result
     * arrives in onActivityResult.
     */
    private static final int PERM_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the track's playlist index as
     * its item id. onContextItemSelected can then tell the action and the track apart from the
     * MenuItem alone.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Class names of possible parent screens, read from a string-array resource for the base
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared parentChecker for the given style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons to onClick, sets up the list and
     * restores saved state. It then either builds the playlist from resources at once or asks the
     * playlist manager to load it. If a load is already running, it only restores the refresh
     * state and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487189_activity_title);
        // The controls sit in a ViewStub. An inflated id of -1 (View.NO_ID) lets the inflated root
        // keep the id from its own layout. The stub is hidden if inflation returns nothing.
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        // Buttons are looked up only if not already cached. A view absent from the layout simply
        // gets no listener.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        final ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // A fixed size lets the list skip re-measuring itself when the adapter's contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appLabelId later supplies the app name used in share text.
        if (this.appLabelId == -1) {
            // Look up the app label id once
            this.appLabelId = ThemeColors.getThemeId(this);
        }
        // Set when a track-info fetch was running at save time. Such a fetch, or an open info
        // dialog, makes the playlist load below pass a maximum age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Reads back every key that onSaveInstanceState wrote. The key strings must match
            // exactly on both sides.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingPermissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingPermissionTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view straight away.
            if (statusText != null)
                setTrackTitle(statusText);
            this.isRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play request is read only on a fresh start, so recreating the screen after a
        // rotation does not start the track again.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefreshPlay = false;
        // When no load is running, decide now how to get the playlist. Otherwise a load started by
        // an earlier instance is still running, and its broadcast will deliver the result.
        if (!Audio487189_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio487189_track_types,
                    R.array.Audio487189_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day. It becomes 0 when the
                // info dialog is showing or a fetch was pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel string
                // arrays, with the effective shuffle and repeat modes, and attached to the list at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487189/playlist_6";
                builder = builder.fromResources(this, R.array.Audio487189_track_files, R.array.Audio487189_track_titles,
                    R.array.Audio487189_track_descriptions, R.array.Audio487189_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh instance recomputes these flags. A recreated one already restored them
            // from the Bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio487189_track_types, R.array.Audio487189_track_files);
            }
            // Shows the spinner for an expansion already in progress. The menu may not exist yet,
            // in which case showRefreshProgress only records the request in isRefreshing.
            if (Audio487189_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save screen orientation
        Display screenDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screenDisplay != null) {
            lastRotation = screenDisplay.getRotation();
        }
        // -1 means no text colour is known yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Receives the toolbar colour pair. A colour of -1 leaves the controls background unchanged.
     * The text colour goes on to applyThemeColors, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Works out activeColor and inactiveColor and tints the controls. Play, pause, previous, next
     * and the labels get activeColor. The shuffle and repeat indicators start with inactiveColor
     * until the update methods tint them by mode. If textColor is -1 and no toolbar theme
     * resolves, activeColor keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // No text color given; take it from the toolbar theme
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Derive the inactive color from the active one
        inactiveColor = activeColor;
        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary colour
        // derived from it.
        int inactiveThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, inactiveThemeResId), activeColor);
        }

        // Change controls
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only while it plays this playlist; otherwise they move the local
     * current index and redraw the rows. Shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start streaming
                    audioService.setPlaylist(playlist);
                    // Play gives the service this playlist, then asks it to play the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null audioService, so using the
                // service below is covered.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles the shuffle mode. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL, each time with a toast.
                final ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode. Other values leave the mode unchanged.
                final RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Creates each managed dialog once. The activity caches it until removeDialog is called, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio487189.this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both the OK button and a cancel clear showingTrackInfo, so the dialog is not
                // reopened after recreation.
                dlg = new AlertDialog.Builder(Audio487189.this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_PROGRESS:
                final ProgressDialog progress = new ProgressDialog(Audio487189.this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the pending item. removeDialog discards
                // the cached dialog, so the next request creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });

                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
     * starts the fetch for pendingTrackItem: live streams get a metadata fetch, assets and other
     * URIs get a tag read. Every path ends by filling the fields on the main thread and showing
     * the info dialog. With no pending item, the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)  {
            // Filled only while showingTrackInfo is set and the content view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headingText != null) {
                    // A null or empty title shows the no-title placeholder instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        headingText.setText(trackInfoTitle);
                    else
                        headingText.setText(R.string.track_has_no_title);
                }

                // Each optional field has a heading, a divider line and a value. All three are
                // shown together, or hidden with GONE, which also removes the space they take.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it runs after the
                        // view has handled the new text. A fresh fetch sets the offset to 0; a
                        // recreated dialog uses the saved one.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_PROGRESS) {
            // A pending item exists only when a context-menu request or a restored state set it.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                final String html = item.uri;
                // For live streams, a fetch starts when the URI differs from lastBadHtml. If it
                // equals the last URI whose fetch failed, empty metadata is shown at once and no
                // fetch is retried. A null URI also takes the empty path.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromCurrent(html)) {
                        pendingTrackItem = item;

                        // Live stream
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.FetchListener() {
                            @Override
                            public void onMetadataFetched(TrackMetadata metadata) {
                                // A null result records this URI, so the next request for the same
                                // stream skips the fetch.
                                if (metadata == null) lastBadHtml = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // For non-live tracks, a tag read with this listener runs for both assets and
                    // other URIs.
                    pendingTrackItem = item;
                    final TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Missing tag info leaves artist, album and year null, which the
                            // dialog hides. The stream-status text is empty, and the description
                            // always comes from the playlist item.
                            final AudioItem taggedItem = item; final String artistName = info != null ? info.artist : null, albumName = info != null ? info.album : null,
                                    year = info != null ? info.year : null, shoutcast = "", description = item.description;
                            // Clearing these marks the fetch as finished, so onSaveInstanceState
                            // no longer stores a pending item.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                // The dialog and field changes are posted to the main handler
                                // before they run.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                        trackInfoTitle = taggedItem.title;
                                        trackInfoArtist = artistName;
                                        trackInfoAlbum = albumName;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = shoutcast;
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isDifferentFromCurrent(html);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened inside the playlist folder when one is set: folder music
                    // with uri a.mp3 opens music/a.mp3. Otherwise the bare uri is used.
                    if (item.isAsset()) {
                        AssetMetadataTask audioTagTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = audioTagTask;
                        try {
                            final String folder = playlist != null ? playlist.folder : null;
                            AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ?
                                    folder + "/" + item.uri : item.uri);
                            audioTagTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = null;
                                        trackInfoAlbum = null;
                                        trackInfoYear = null;
                                        trackInfoShoutcast = null;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isDifferentFromCurrent(html);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read by HtmlFetchTask, which reports to the same
                        // listener.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(tagListener);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{html});
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed. The removal is posted and
                // runs after this prepare call returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Completes a live-stream fetch. It clears the pending state, then on the main thread builds
     * the title and status text from the metadata and opens the info dialog. Artist, album and
     * year are set to empty strings, which the dialog hides.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final AudioItem infoItem = item;
        final TrackMetadata infoMetadata = metadata;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    final AudioItem item = infoItem;
                    final TrackMetadata metadata = infoMetadata;
                    // Real metadata puts the stream title under the item title, separated by a
                    // blank line, and adds a status block: online state, listeners, peak, maximum
                    // and bitrate, one per line. Null or empty() metadata gives the plain title
                    // and no status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromCurrent(item.uri);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml, the last live-stream URI whose
     * fetch returned null. A null html gives false. For example, with lastBadHtml null, any
     * non-null URI gives true.
     */
    private boolean isDifferentFromCurrent(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml))
                return true;
        }

        return false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the effective shuffle and
     * repeat modes. OFF, and any mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem option;
        SubMenu subMenu;

        // Shuffle mode
        option = menu.findItem(R.id.shuffle_mode);
        if (option != null) {
            subMenu = option.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // SEQUENTIAL checks the off item; every other shuffle mode checks the on item.
                option = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (option != null)
                    option.setChecked(true);
            }
        }

        // Repeat mode
        option = menu.findItem(R.id.repeat_mode);
        if (option != null) {
            subMenu = option.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                option = subMenu.findItem(id);
                if (option != null)
                    option.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then adjusts two items. Share is pinned to the toolbar with its icon, or
     * removed. Refresh is kept only when needRefreshAction is set. A refresh requested before the
     * menu existed is shown now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (isRefreshing)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Any item not marked handled here goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, so restoreListPosition can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists. Otherwise they go on
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share text prefers what the service is playing: its now-playing text, unless empty
            // or the no_track placeholder, followed by the item's URI when shareable. Without a
            // service track it describes this playlist's current item. With neither, it falls back
            // to the app name below.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = describeItem(currentItem);
                }
                // Nothing usable was found, so the share text is the listening_to string filled
                // with the theme name looked up for appLabelId.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds share text for one item. The title comes first, then in parentheses whichever of
     * artist, album and year are non-empty, comma-separated, then the URI when shareable, all
     * wrapped in listening_to. Title Song, artist A, no album, year 1999 gives Song (A, 1999). A
     * null item gives an empty string, and so does an item with neither title nor URI.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            title = item.title;
            // The parentheses appear only if at least one of the three fields has text, so a bare
            // title gets none.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.hasShareableUri()) {
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            }
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
                title = item.uri;
        }

        title = title.length() > 0 ? getString(R.string.listening_to, title) : title;

        return title;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed according
     * to the manager's stored status. EXPANDED starts a new expansion; SAVED reloads the file with
     * the one-day age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained for recreation. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the screen loses focus, stores the list position, the player state and the current
     * track.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        isRetainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back. Changing a key here requires the same change
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a track-info fetch is outstanding. onCreate treats its presence as a
        // fetch to resume.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingPermissionRequestCode);
        outState.putInt("PendingSoundType", pendingPermissionTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured, so the rebuilt dialog can scroll back to
        // it.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Whether the refresh spinner was still waiting for its menu item.
        outState.putBoolean("StartProgressWhenActionReady", isRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. The playback binding and each
     * receiver are guarded by flags or null checks, so repeating onStart without an onStop does
     * not bind or register them twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // isServiceBinding is set before the call, so a second onStart before the connection
        // arrives skips binding. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.isServiceBound && !this.isServiceBinding) {
            this.isServiceBinding = true;
            Intent serviceIntent = new Intent("com.ZennoNix.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding always happens here, and onStop always unbinds it.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Playback broadcasts arrive through LocalBroadcastManager, which delivers only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls now. Before the service connects, this shows the idle state.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist state to persistent storage
        if (this.playlistIsExpandable && !Audio487189_PlaylistManager.isSaving(this))
            savePlaylistState();

        // Stop any running cache sync
        if (cacheSyncTask != null) {
            // Cancelling with true may interrupt the worker thread. The task also checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (isServiceBound || isServiceBinding) {
            // Also unbinds when the bind is still pending, because bindService registers the
            // connection at once and it must be released either way.
            unbindService(audioServiceConnection);
            isServiceBound = false;
            isServiceBinding = false;
        }
        unbindService(cacheServiceConnection);

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop cached views
        trackTitleView = null;
        // Dropped views are looked up again when next needed. A null seekBar also stops
        // progressUpdater from rescheduling itself.
        seekBar = null;
        // Also clears isRefreshing, so a stopped screen does not report a pending spinner.
        hideRefreshProgress();
    }

    /**
     * Cancels any running fetch, stops the blinker and drops the service reference. The unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (timeBlinker != null)
            timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the paused-state blinking and leaves the current-time label visible.
     */
    private void showTrackTotalView() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on
     * Paused and stopped by showTrackTotalView.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackTitleBlinkState ? View.VISIBLE : View.INVISIBLE);
                trackTitleBlinkState = !trackTitleBlinkState;
            }
        }
    });

    /**
     * Tapping a row plays that track. Negative positions, such as a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
    }

    /**
     * Adds entries for the long-pressed track, using the group id as the action and the position
     * as the item id. Ringtone needs both its switch and a phone radio. Info, ringtone,
     * notification, alarm and share are the only groups added here.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony get no ringtone entry, since a ringtone needs a phone
            // radio.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. Sound-setting
     * actions first make sure writing system settings is allowed, then go through the storage
     * permission. Download, cancel and delete call the bound cache service when present, otherwise
     * start it with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem audioItem;
        // An id of -1 carries no track index and is left to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog starts the fetch for this
                            // item.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SET_RINGTONE:
                    if (this.ringtoneEnabled) {
                        // Before API 23, canWriteSystemSettings is always true, so this goes
                        // straight to the storage-permission step.
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(PERM_RINGTONE, playlistIndex);
                        } else
                            requestWriteSettingsPermission(PERM_RINGTONE, playlistIndex);
                    }
                    handled = true;
                    break;

                case GROUP_SET_NOTIFICATION_SOUND:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(PERM_NOTIFICATION, playlistIndex);
                        } else
                            requestWriteSettingsPermission(PERM_NOTIFICATION, playlistIndex);
                    }
                    handled = true;
                    break;

                case GROUP_SET_ALARM_SOUND:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(PERM_ALARM, playlistIndex);
                        } else
                            requestWriteSettingsPermission(PERM_ALARM, playlistIndex);
                    }
                    handled = true;
                    break;

                case GROUP_SHARE:
                    if (this.shareEnabled) {
                        Intent share = null;
                        if (this.playlist != null) {
                            audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null) {
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;

                // Download and play ignores live streams and items that are not cacheable. The
                // download carries a PendingIntent that later starts playback of this track in
                // this playlist, together with a second PendingIntent built from the manager's
                // load intent for PLAYLIST_FILENAME.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Generate play intent
                            int requestCode = RequestCodes.next();
                            // Both PendingIntents get their own code from RequestCodes.next.
                            // Intents that differ only in extras would otherwise match an existing
                            // PendingIntent, and with flags 0 that existing one would be reused
                            // unchanged.
                            Playlist location = this.playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                            if (location != null)
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", location.id);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio487189_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.ZennoNix.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio487189_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly. Otherwise
                                // the service is started with the same URI, the autoplay flag and
                                // the play PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI",
                                            track.uri);
                                    serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.ZennoNix.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;

                case GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem downloadItem = playlist.getItem(playlistIndex);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            Intent downloadService = null;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri);
                            } else {
                                downloadService = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.ZennoNix.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadService.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound service; without it the entry does nothing.
                case GROUP_CANCEL:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(playlistIndex);
                        if (cancelItem != null)
                            audioCacheService.cancelDownload(cancelItem.uri);
                    }
                    handled = true;
                    break;

                // Play and resume both start the track through playTrackAt, which sets it current.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrackAt(playlistIndex);
                    handled = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. startIndex is reset and auto-resume turned off before the
                // intent is sent.
                case GROUP_PAUSE:
                    if (audioService != null) {
                        boolean pauseNow = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(playlistIndex)) {
                                    pauseNow = true;
                                }
                            }
                        }
                        if (pauseNow) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_STOP:
                    if (audioService != null) {
                        boolean stopNow = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(playlistIndex)) {
                                    stopNow = true;
                                }
                            }
                        }
                        if (stopNow) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                // For the playing track, seeks to 0 and clears the stored progress. For any other
                // track, only the stored progress is cleared, which requires the cache service.
                // The rows redraw only if something changed.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file for the track's URI, through the bound service or by
                // starting it with a DELETE intent.
                case GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem deleteItem = playlist.getItem(playlistIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }

        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Both time labels are looked up lazily and cached. A label missing from the layout is
     * ignored.
     */
    private void setCurrentTimeText(String progressText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(progressText);
        }
    }

    private void setTotalTimeText(String tracktimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(tracktimeText);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and restored
     * with the state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position once a second. It reschedules itself through the seek bar only
     * while the service reports playing, so a pause ends the loop; it also stops once seekBar is
     * null. A position of -1 sets progress -1, which SeekBar clamps to 0, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes the track current in the local playlist, then asks the service to play it with this
     * playlist. The item comes from the adapter, so an index with no item plays nothing. If the
     * service is not bound it binds with the same intent; otherwise the controls refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter check means a tap before the list is attached starts nothing.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                // Start streaming
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Dropping the cached title view makes setTrackTitle look it up again.
                trackTitleView = null;
                // After a lost connection, rebinding restores audioService updates; the next
                // onServiceConnected refreshes the controls.
                if (!isServiceBound) {
                    // Bind to service
                    isServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Tints the shuffle icon: inactiveColor with the standard icon for SEQUENTIAL, activeColor
     * with the current drawable for SHUFFLE. Other modes fall back to the inactive look.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;

                case SHUFFLE:
                    tint = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon by mode: the single-track icon for ONE_TRACK, the normal icon
     * otherwise. OFF and unknown modes are tinted inactiveColor, and the two active modes
     * activeColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int useColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(useColor);
                    tint = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode name and shows the message. The service's playlist is shuffled again only
     * when hasSameOrder reports it differs from the local one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            // The local playlist was shuffled just above, so a service playlist with the same
            // order is left as it is.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !activePlaylist.hasSameOrder(this.playlist))
                    activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences savedState;
        if ((savedState = getPlayerPreferences()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = savedState.edit()) != null) {
                // Stored by enum name. loadSavedShuffleMode parses it with valueOf, so renaming a
                // constant makes old stored values unreadable.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showMessage(toastMsg);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, stores the mode name
     * and shows the message. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences savedState;
        if ((savedState = getPlayerPreferences()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = savedState.edit()) != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showMessage(toastMsg);
    }

    /**
     * Records which sound type and track are waiting. If storage write permission is already held,
     * the sound is set at once. Otherwise it shows an explanation when the system asks for a
     * rationale, or requests the permission directly. The request code doubles as the sound type
     * for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int playlistIndex) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain first when the system asks for a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button starts the request with the stored code. Cancel, or dismissing the
                // dialog, clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio487189.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String[] requestActions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // No explanation is needed, so the request goes straight to the system dialog. The
                // result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, requestActions, requestCode);
            }
        } else {
            // Permission already granted: the sound type follows from the request code. An unknown
            // code does nothing.
            switch (requestCode) {
                case PERM_RINGTONE: {
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERM_NOTIFICATION: {
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERM_ALARM: {
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Finished in place, so nothing is left pending.
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system page where write-settings access is granted for
     * this package. The outcome returns to onActivityResult under PERM_REQUEST_WRITE_SETTINGS,
     * with the pending request still recorded.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = playlistIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the page for this app's own entry rather than
                            // the full list.
                            intent.setData(Uri.parse("package:com.ZennoNix"));
                            startActivityForResult(intent, PERM_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The write-settings grant exists only from API 23 (M). Earlier versions are treated as
     * granted.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Back from the settings page: if access was granted and a request is still pending, continue
     * with the storage permission; otherwise drop the request. Every request code also reaches the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a sound type and sets it only when the first result is a
     * grant. An empty results array, which the system delivers when a request is interrupted, sets
     * nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone. Each failure shows a toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOfType(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(playlistIndex) ?
                        this.playlist.getItem(playlistIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio only notification and alarm sounds can be set.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int titleResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(titleResId);
    }

    /**
     * Defaults to true when no telephony service is returned. Only PHONE_TYPE_NONE counts as
     * having no phone, as on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows progress as the refresh item's expanded action view. When the menu is not built yet,
     * it sets isRefreshing so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshProgress() {
        boolean startRefreshing = true;
        if (this.refreshMenuItem != null) {
            startRefreshing = false;
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.isRefreshing = startRefreshing;
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.isRefreshing = false;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loaderIntent = new Intent("com.ZennoNix.Audio487189.PlaylistManager.action.LOAD",
                null, this, Audio487189_PlaylistManager.class);
        loaderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loaderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loaderIntent);
    }

    /**
     * Puts the current playlist into the manager's static slot before sending the save intent for
     * PLAYLIST_FILENAME.
     */
    private void savePlaylistState() {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487189.PlaylistManager.action.SAVE",
                null, this, Audio487189_PlaylistManager.class);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio487189_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Re-reads the whole control state from the service. With no service, or a service on another
     * playlist, everything returns to the idle look under the no_track title. Otherwise the bar
     * takes the duration as its maximum and the current position, and polling starts while
     * playing. A listener is attached that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle branch also redraws the rows, so no row keeps a playing mark.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTotalView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set by a broadcast is kept; only an empty title or the
                    // placeholder is replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress;
                    if ((progress = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int sizeMs = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(sizeMs != -1 ? TimeFormatter.format(sizeMs) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls pass fromUser as false, so only a drag
                        // seeks. Seeking also requires the service to hold this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    /**
     * True only when both objects exist and isSameAs matches. Many controls use this to choose
     * between commanding the service and changing the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && this.playlist != null) {
            return this.playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Hands the loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service holds a playlist other than this.playlist but isSameAs the new
                // one, its current track is carried over. The service's index is kept if the new
                // playlist has the same item there; otherwise the new list is searched by item,
                // then by URI. A service playing an unrelated playlist is left untouched.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service is at index 3, the new list has a different item at 3,
                    // and the playing item's URI sits at 5. The new current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's playback state onto the new playlist before handing it
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Pending ringtone request: the PERM_* code and the track index, both -1 when none. They are
     * saved in the instance state, so a grant delivered after recreation still finds its track.
     */
    int pendingPermissionRequestCode = -1;
    int pendingPermissionTrackIndex = -1;

    /**
     * Theme id looked up once in onCreate. Share text uses it to fetch the app name.
     */
    int appLabelId = -1;

    /**
     * Starts a rebuild of the playlist from the resource arrays by the playlist manager. A
     * playlist built only from name, origin, modes and owner goes into the manager's slot; the
     * four resource ids and the file name go in extras, with a request to save afterwards.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.ZennoNix.Audio487189.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio487189_PlaylistManager.class);
        // The name and modes match those used in onCreate, so both paths describe the same
        // playlist.
        Playlist.PlaylistBuilder expandBuilder = new Playlist.PlaylistBuilder(this);
        expandBuilder.name = "Audio487189/playlist_6";
        expandBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expandBuilder.shuffleMode = getEffectiveShuffleMode();
        expandBuilder.repeatMode = getEffectiveRepeatMode();
        expandBuilder.ownerClassName = getClass().getName();
        Audio487189_PlaylistManager.setLoadedPlaylist(expandBuilder.build());
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487189_track_files);
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487189_track_titles);
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487189_track_descriptions);
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487189_track_types);
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    // Attaches the playlist to the list and starts any pending auto-play
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null)
            return;
        // The adapter is created once and afterwards only given the new playlist, so existing rows
        // are rebound rather than replaced.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio487189);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play runs only when both the playlist and the service are ready. Otherwise the
        // request waits for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts a track that is running or paused on this list.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Cleared even if playback was not started, so the request is used at most once.
                autoPlayTrackIndex = -1;
            } else if (pendingRefreshPlay) {
                boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingRefreshPlay = false;
        }
    }

    /**
     * Player-mode preference file shared by name. It is separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks apply only when no preferences object is returned,
     * because loadSavedShuffleMode otherwise defaults to SEQUENTIAL.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same order as the shuffle lookup: the stored name, then the playlist, then the service, and
     * finally OFF.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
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
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * Ignores null or empty messages. Otherwise it changes the text of the single reused toast and
     * shows it.
     */
    private void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text; later calls only change its text.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487189_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get last position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's player
     * state and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    // Save last position
                    editor.putInt("listIndex", index);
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
     * Reacts to playback broadcasts only while the service holds this playlist. STATE_CHANGED
     * switches the controls by PlaybackState and redraws the rows. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message in the title area.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist are dropped, so this screen's controls show
            // only its own playlist.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early, resets the position to 0:00 and
                    // takes the title from the service.
                    case Preparing:
                        // Playback started, change play icon to pause icon
                        boolean isPlaying = true;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(isPlaying);

                        showTrackTotalView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and shows play. The title is cleared to empty unless
                    // it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Playback stopped, change pause icon to play icon
                        isPlaying = false;
                        updatePlayPauseButtons(isPlaying);
                        showTrackTotalView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);

                        showTrackTotalView();
                        break;

                    // Paused starts the blinking time label. Preparing, Stopped and Playing end it
                    // through showTrackTotalView.
                    case Paused:
                        // Playback paused, change pause icon to play icon
                        isPlaying = false;
                        updatePlayPauseButtons(isPlaying);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, real text is
                // blanked unless the title currently shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Handles playlist-manager results. A loaded or expanded playlist replaces the local one,
     * takes the effective modes, is synced to the service and attached to the list; a loaded one
     * is also saved again. NOT_LOADED falls back to expanding from resources. An ERROR with status
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is true when the service has no
                // playlist or holds the old local one, and in that case the service is switched to
                // the new instance below. It is false with no service.
                boolean wasPlaying = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) :
                    false;
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist result = Audio487189_PlaylistManager.getLoadedPlaylist();
                // A null slot means nothing usable arrived, and the screen keeps its current
                // playlist.
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Stores the freshly loaded playlist, with the modes just applied, back
                    // through the manager.
                    savePlaylistState();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if ("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) :
                    false;
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist result = Audio487189_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden whether or not a playlist was delivered.
                hideRefreshProgress();
            } else if ("com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZennoNix.Audio487189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws if it names no
                // PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with this playlist in the background. Saved entries
     * whose file is gone, or with caching off, lose the saved flag. DOWNLOADED entries become
     * saved when the file exists, otherwise NONE. Queued entries download when auto-download is
     * on, and PLAYING or STREAMING marks on tracks not playing become STOPPED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        /**
         * Activity whose playlist and services are read. It must be set before execute.
         */
        Audio487189 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean change = false;

            // Nothing is reconciled without both a playlist and the cache service, and the result
            // stays false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean current = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // current is false when the service plays another playlist, so no item is
                    // treated as the playing one below.
                    AudioItem currentItem = current ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A saved entry stays saved only when caching is on and its named
                                // file exists in the cache directory.
                                if (cacheItem.saved) {
                                    boolean rightState = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        rightState = true;
                                    }
                                    if (!rightState) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldStream = false;
                                    if (cacheEnabled &&
                                            owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                                shouldStream = true;
                                    }
                                    if (shouldStream) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so it does not reflect changes made in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && CacheItem.CacheState.QUEUED == cacheState) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (CacheItem.CacheState.PLAYING == cacheState ||
                                        CacheItem.CacheState.STREAMING == cacheState) {
                                    // Only the track the service is actually playing from this
                                    // playlist keeps a PLAYING or STREAMING mark.
                                    if (!(current && isCurrent)) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }

                            // Marks the playing track as STREAMING or PLAYING, or PAUSED when
                            // paused. A stopped service leaves the mark unchanged.
                            if (current && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    change = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't running; only sync the cached files
                    int playlistSize = this.owner.playlist.size();
                    // Same file checks as above, without the queue and play-state handling.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean rightState = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        rightState = true;
                                    }

                                    if (!rightState) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldStream = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        shouldStream = true;
                                    }
                                    if (shouldStream) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return change;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The boxed change flag from doInBackground. The list redraws only if something
            // changed and the task was not cancelled.
            Boolean change = (Boolean) result;
            if (!isCancelled() && change) {
                // Force list redraw
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // AudioService bind/unbind methods
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect, takes the service from the binder, refreshes the controls and reconciles
        // playlists. A service with no or an empty playlist receives this one. A service already
        // holding the same playlist has its instance adopted here and given to the adapter. A
        // service on another playlist is left alone. Then pending auto-play runs and the
        // indicators refresh.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            isServiceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }
            // Reconciliation needs both a local playlist and the service.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(activePlaylist)) {
                    // Adopting the service's instance keeps the current index and the state in one
                    // shared object.
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // Unlike refreshPlaylistAdapter, this plays the requested track without checking
                // whether the service is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefreshPlay = false;
                } else if (pendingRefreshPlay) {
                    playTrackAt(0);
                    pendingRefreshPlay = false;
                }
            }
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // Called by the system when the connection is lost, not on unbindService. Only the bound
        // flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    // AudioCacheService bind/unbind methods
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect, points the cache service at AUDIO_CACHE_FILENAME, then calls mergeAndDelete
        // with this screen's own cache file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            isCacheServiceBound = true;
            audioCacheService.switchCache(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio487189_cache.dat");
        }

        // The connection was lost, so the bound flag and the pending cache request are cleared.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isCacheServiceBound = false;
            cacheRequest = null;
        }
    };
}
