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

public class Audio487197 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Name given to the playlist that expandPlaylist hands to the playlist manager. onCreate
     * builds its resource playlist under the same literal, so a list built here and one expanded
     * by the manager carry the same name.
     */
    private static final String currentPlaylistId = "Audio487197/playlist_8";

    /**
     * File the playlist manager reads and writes for this screen. The LOAD, SAVE and EXPAND
     * requests and the reload intent built for download-and-play all pass this same name, so a
     * playlist saved on one path is the one loaded on another.
     */
    private static final String PLAYLIST_FILE = "Audio487197_playlist.json";

    /**
     * Keys for the track info dialog's text, written by onSaveInstanceState and read back in
     * onCreate. A key absent from the bundle reads back as null, or 0 for the scroll offset, and
     * onPrepareDialog then hides the matching section or shows the no-title text.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle keys for the deferred refresh progress, the refresh-action flags and the status line,
     * saved in onSaveInstanceState and restored in onCreate so that a rotation keeps the refresh
     * item and the title text as they were.
     */
    private static final String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * This key holds the pending AudioItem parcelable whose info is being fetched, while
     * SHOWING_TRACK_INFO holds the boolean; onCreate treats a restored item as a track info
     * request that is still under way.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    // Dialog IDs
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids used with showDialog. The progress dialog's onPrepareDialog starts the
     * metadata fetch, and the fetch result then opens AUDIO_TRACK_INFO_DIALOG through
     * showTrackInfo, so the two are always shown in that order.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean showHints = true;

    /**
     * One checker shared by every instance of this class; isParentReachable passes it this
     * activity and the string "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final int INIT_TOOLBAR_COLOR = -1;
    /**
     * INIT_TOOLBAR_COLOR (-1) has two roles: it is the not-yet-set value of appLabelId, which
     * onCreate replaces with the theme id, and it is the no-color argument to applyThemeColors,
     * which then derives the colors from the toolbar theme.
     */
    int appLabelId = INIT_TOOLBAR_COLOR;
    private int toolbarColor;

    private String statusText;

    /**
     * Ringtone request in flight across the permission dialogs: the request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist index of the track. Both return to -1 once a request
     * finishes or is refused, and both go into the instance state so a recreation during a system
     * prompt still knows which track to apply.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Start value for the controls' colors. applyThemeColors replaces accentColor with the given
     * flat color or with the toolbar theme's primary color, and this start value stays only when
     * it is called with -1 and no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Set from accentColor in applyThemeColors and then, when a toolbar theme resolves, from that
     * theme's secondary color; the shuffle and repeat indicators use it for their off states.
     */
    private int tintColor = -536870913;
    /**
     * serviceStarting is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true, so
     * a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it still refers to the last service; until the first connection it is null, which is why
     * almost every user checks it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context menu's download and delete actions start
     * AudioCacheService with an explicit action intent when this is null, instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created in onCreate; refreshList sets its adapter lazily, so code that reaches the adapter
     * checks getAdapter() for null first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Set this true to enable the "Set Ringtone", etc. context-menu command
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled these flags decide both which items onCreateContextMenu
     * adds and whether onContextItemSelected acts on them; the ringtone item is also left out when
     * isTelephonyAvailable is false.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    // Set this true to enable the "Share" context-menu command
    private boolean shareMenuEnabled = true;

    // Set this true to enable the "Share" action bar menu command
    private boolean shareActionEnabled = true;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
     * showRefreshAction expands its action view to show progress; while the menu has not been
     * built the request is remembered in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the Refresh item in the options menu; progressWhenReady records a
     * progress request made before the menu existed, which onCreateOptionsMenu replays once
     * refreshMenuItem is found.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears it before unbinding the cache service whose state the task reads.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Flipped by each blinker tick to alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the next refreshList or service connection starts the first track of the list;
     * onCreate resets it to false and each of those paths clears it again after acting.
     */
    private boolean needsListRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The activity's playlist. It can be swapped for the service's own object in
     * onServiceConnected or for the manager's list in PlaylistManagerReceiver, and stays null
     * until onCreate or the manager supplies one, so most users check it.
     */
    private Playlist playlist;

    /**
     * Created with the activity, on the main thread, so the runnables that showTrackInfo and the
     * dialog code post to it run their UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. It is used once, by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service first,
     * and is reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * True when the resource tracks must be loaded or expanded by the playlist manager instead of
     * being built in onCreate; decides whether onStop saves the list and whether onRestart reads
     * the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Receives the player service. On connection it reconciles the two playlists: an empty service
     * list is given the activity's list, and a service list that isSameAs the activity's replaces
     * it, so afterwards both refer to one object. Then the pending auto-play or list-refresh start
     * runs, since both need the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // the case where get() yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Run before the playlist reconciliation so the controls reflect the service at once;
            // playTrackAt below refreshes them again when a track is started.
            updatePlaybackUi();

            if(audioService != null) {
                // Resumes the blinking time text when the service is paused on this screen's
                // playlist, matching what AudioServiceReceiver does for a Paused broadcast.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start blinking the current track position
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // If the service has no playlist, use the one in the activity
            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // If the service playlist is empty, set it to our playlist
                        audioService.setPlaylist(playlist);
                        // startIndex 0 and auto-resume off are set together with each new
                        // playlist, as in playTrackAt and the other places that hand the service a
                        // list.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // Update our playlist from the service one
                        if (playlist.isSameAs(servicePlaylist)) {
                            // After this assignment the activity and the service share one
                            // Playlist object, so index and mode changes made through either are
                            // visible to both, and the adapter is switched to it so the rows show
                            // the service's current track.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Play the requested track, or the first one if a list refresh was requested
                    if (autoPlayTrack >= 0) {
                        // An explicit AutoPlayTrack index wins over a list refresh; both paths
                        // clear needsListRefresh so refreshList does not start a second track
                        // later.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsListRefresh = false;
                    }
                    else if(needsListRefresh) {
                        playTrackAt(0);
                        needsListRefresh = false;
                    }
                }
            }

            // Shuffle and repeat come from the preferences first, so the indicators are repainted
            // here once the service exists as a fallback source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast through ServiceBinder like the player connection; the cache file is switched
            // and the old per-screen cache merged right after, before any other call reaches the
            // cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache file name for the activity
            audioCacheService.switchCache("audio_cache.dat");

            // Prune the cache as needed
            audioCacheService.mergeAndDelete("Audio487197_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheRequest is dropped along with the binding flag.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time text. It starts when playback pauses on this screen's
     * list and stops through stopBlinking, which also sets the text visible so a pause that ends
     * on a hidden tick does not leave it hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track whose info was requested. The context menu sets it before showDialog, onPrepareDialog
     * reads it to start the fetch, and showTrackInfo, the progress dialog's cancel, the asset
     * error path and onDestroy clear it; onSaveInstanceState stores it under GETTING_TRACK_INFO.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight, held so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty; isDifferentLastHtml
     * compares against it so the same stream is not queried again. It is saved and restored with
     * the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; set by showTrackInfo and cleared by the dialog's OK
     * button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Reschedules itself one second later as long as the service reports playing, so the chain
     * ends by itself when playback stops and updatePlaybackUi starts it again. Since onStop sets
     * seekBar to null, a pending run after onStop also ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        // A position of -1 means the service has none, and the time text shows
                        // 0:00.
                        setCurrentTimeText("0:00");
                    }

                    /* Update the seekbar progress each second until playback stops */
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487197_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires the controls and the list, restores the saved state, then picks where the playlist
     * comes from. While the manager is loading or expanding, it only restores flags and waits for
     * the manager's broadcast; otherwise an expandable list is requested from the manager and a
     * fixed list is built here from four resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487197_activity_title);

        /* Use the ViewStub to set up the player controls because, on small
         * devices, we may not have room for them. */
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // a replacement id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View audioControlsView = viewStub.inflate();

            // If the player controls didn't fit on the screen, they didn't get inflated.
            if(audioControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control may be absent from the layout, so every listener is attached only when
        // findViewById found the view.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton playbackPrevButton = (ImageButton)findViewById(R.id.prev);
        if (playbackPrevButton != null)
            playbackPrevButton.setOnClickListener(this);

        final ImageButton playbackNextButton = (ImageButton)findViewById(R.id.next);
        if (playbackNextButton != null)
            playbackNextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with its content, letting RecyclerView skip relayout of
        // the list itself on item changes.
        recyclerView.setHasFixedSize(true);

        // Use a layout manager to tell the RecyclerView how to
        // display the items.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the app label id
        if(appLabelId == INIT_TOOLBAR_COLOR) {
            // Replaced only while it still holds the -1 sentinel.
            appLabelId = ThemeColors.getThemeId(this);
        }

        boolean gettingTrackInfo;

        // Restore saved settings
        if (savedInstanceState != null) {
            // Restore state variables
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Starts from whether the info dialog was open, and the check below also counts a
            // saved pendingItem as an info request under way.
            showingTrackInfo = gettingTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            // These literal keys must match the ones written in onSaveInstanceState.
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);

            // Restore the pending track info task
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Restore the track info dialog content
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Restore the current title
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null) {
                // The restored text is shown at once; the title view is looked up inside
                // setTrackTitle.
                setTrackTitle(statusText);
            }

            // Start the initial progress on ready flag
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY);

            // Show the refresh action if we need it
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            // Get the refresh action status
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Get the track to start playing
        final Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not restart
        // the requested track.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsListRefresh = false;

        // If we're not loading or expanding the playlist, build it here
        if (!Audio487197_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio487197_track_types, R.array.Audio487197_track_files);
            if (playlistExpandable) {
                // Show the "Refresh" overflow menu item
                needRefreshAction = true;

                // Set the expiration period to 0 ms. if showingTrackInfo or gettingTrackInfo is true.
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist in the activity from the track resources.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same literal as currentPlaylistId.
                builder.name = "Audio487197/playlist_8";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                          R.array.Audio487197_track_files, R.array.Audio487197_track_titles,
                          R.array.Audio487197_track_descriptions, R.array.Audio487197_track_types);

                // The modes come from getShuffleMode and getRepeatMode, which prefer the saved
                // preferences, so a fresh list starts in the modes the user last chose.
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Builds the adapter for the new list and restores the saved scroll position;
                // autoPlayTrack waits for the service if it is not connected yet.
                refreshList();
            }
        } else {
            // Without a saved instance state, get the playlist type from the resource ID files
            if(savedInstanceState == null) {
                // Without saved state these flags are recomputed from the resources; with saved
                // state the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio487197_track_types, R.array.Audio487197_track_files);
            }

            // If the playlist is currently being expanded, show the progress on the refresh item
            if (Audio487197_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case showRefreshAction only records
                // progressWhenReady for onCreateOptionsMenu.
                showRefreshAction();
            }
        }

        // Capture the device volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // later repaints with the swatch color.
        applyThemeColors(INIT_TOOLBAR_COLOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.ZennoNix.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Any progress requested before the menu existed is shown now that the item is known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the field makes later showRefreshAction calls fall back to setting
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the service's current track when it has one, otherwise
                // from the activity playlist's selected item, and otherwise from a generic message
                // naming the app theme.
                String nowPlayingText = "";

                // Get "Listening to... <title> ..." message for the current track
                if (audioService != null && audioService.hasTrack()) {
                    // The now-playing text is used only when it differs from the no_track
                    // placeholder; the item's shareable URI is then appended after a space, or
                    // stands alone when there is no title.
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                        !songTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }

                // Otherwise, use the selected track of the current playlist if there is one
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // buildNowPlayingText returns "" when the item has neither title nor URI,
                        // which leads to the generic message below.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // If one of the cases above didn't update the status text, create a generic message
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    // Playback commands are sent as startService intents carrying the service's
                    // own action strings, which keeps the service running independently of the
                    // binding.
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Save the current track list position
                saveListPosition();

                // Start the refresh process
                expandPlaylist();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int flatColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(flatColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if(audioService != null) {
                    // The service is given this screen's list before the play intent, so the track
                    // index sent with it refers to this list; without a playlist the index sent is
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                                                     null, this, audioService.getClass());
                    intent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    // With the service on another list, only the selection moves and the rows
                    // redraw; nothing starts playing.
                    if(playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Cycle through the shuffle modes
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle has two states, so each press flips between sequential and shuffle and
                // shows a toast naming the new state.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                final Playlist.RepeatMode mode = getRepeatMode();
                // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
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

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBad7Html);
        savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingSoundType", pendingTrackIndex);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESC, trackInfoDescription);

        // Start the progress as soon as the action bar is ready
        savedInstanceState.putBoolean(START_PROGRESS_ON_ACTION_READY, progressWhenReady);

        // Show the refresh action if we need it
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the current status text
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch(dialogId) {
            case AUDIO_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies its own container;
                // the reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = (View)inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so onPrepareDialog and
                            // onSaveInstanceState treat the dialog as closed afterwards.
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

            case GETTING_TRACK_INFO_DIALOG:
                // An indeterminate spinner shown while the metadata task runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If there is an "in progress" metadata task, cancel it
                        if(infoTask != null) {
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one through onCreateDialog; pendingItem is cleared so
                            // the next request begins without the old item.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio487197.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if(dialogId == AUDIO_TRACK_INFO_DIALOG) {
            // Leaves the view untouched unless the info is meant to be shown and the view exists.
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Set the track title
            TextView textView= (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Set the artist name
            View headerView = (View)trackInfoView.findViewById(R.id.artist_heading);
            // Each section has a heading, a divider and a text view that are shown or hidden
            // together: a null or empty value hides all three with GONE so the section takes no
            // space.
            View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set the album name
            headerView = (View)trackInfoView.findViewById(R.id.album_heading);
            lineView = (View)trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set the year
            headerView = (View)trackInfoView.findViewById(R.id.year_heading);
            lineView = (View)trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set the shoutcast info
            headerView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set the description
            headerView = (View)trackInfoView.findViewById(R.id.description_heading);
            lineView = (View)trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Set the scroll position for the restored dialog
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        /* Starts the task that gets the track info; the task shows the info dialog when ready. */
        else if(dialogId == GETTING_TRACK_INFO_DIALOG) {
            // Read into a final local so the listeners below report the item that was requested
            // even after pendingItem changes.
            final AudioItem item = pendingItem;
            if(item == null) {
                // The dialog cannot be removed while it is being prepared, so removal is posted to
                // run afterwards.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            else if(item.type.isLiveStream()) {
                // Don't issue another request for the same metadata
                if(!isDifferentLastHtml(item.uri)) {
                    showTrackInfo(item, TrackMetadata.empty(), null);
                    return;
                }

                // Live streams go through MetadataFetchTask and arrive as TrackMetadata; other
                // items go through a TrackInfo listener and arrive as tags.
                final MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener() {
                    @Override
                    public void onMetadataFetched(TrackMetadata metadata) {
                        showTrackInfo(item, metadata, null);
                    }
                };
                final MetadataFetchTask task = new MetadataFetchTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
            }
            else {
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        showTrackInfo(item, null, metadata);
                    }
                };

                if(item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;
                    try {
                        // Open the asset resource and start the task
                        String filename = item.uri;
                        // A non-empty playlist folder is prefixed to the asset name: folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens the URI as given.
                        String folder = playlist != null ? playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[] { assetDescriptor });
                    }

                    catch(IOException e) {
                        // When the asset cannot be opened, the task is dropped and the dialog
                        // still opens, posted, with the playlist's own info.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty(), null);
                                }
                            });
                        }
                    }
                }

                // Create a task for the URL
                else {
                    // Any item that is neither a live stream nor an asset is fetched by URL.
                    final HtmlFetchTask task = new HtmlFetchTask(listener);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to and start the background audio service
        if(!serviceBound && !serviceStarting) {
            // The START action with player type 0 and BIND_AUTO_CREATE create the service if it is
            // not running.
            serviceStarting = true;
            final Intent intent = new Intent("com.ZennoNix.audio.action.START", null,
                                             this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no flag check, matched by the
        // unconditional unbind in onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioReceiver == null) {
            // The five playback broadcasts AudioServiceReceiver handles; it ignores them unless
            // the service is playing this screen's list.
            final IntentFilter intentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager, handled by
            // PlaylistManagerReceiver.
            final IntentFilter intentFilter =
                new IntentFilter("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZennoNix.Audio487197.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a restart audioService still holds the previous reference, so the controls show its
        // state before the new connection arrives; on a first start they show the idle state.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the playlist is expandable and isn't being saved or expanded, save it
        if(playlistExpandable && !Audio487197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if(serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        // Disconnect the broadcast receivers
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up
        titleView = null;
        // The seek bar is found again by updatePlaybackUi; clearing it also ends any pending
        // progressUpdater chain.
        seekBar = null;
        // Also clears progressWhenReady, so no deferred progress is replayed after the stop.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        // For an expandable list, asks the manager what happened while stopped: an EXPANDED status
        // runs expandPlaylist again, and a SAVED one reloads the file with the 24-hour maximum
        // age.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio487197_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // If the playlist was saved, force a reload
            if(status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Set this to null so when the activity restarts it won't try to show an empty dialog
        pendingItem = null;

        /* The AudioService will still be running and it has its own instance of the
           playlist. */
        if(blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need mounted external storage, checked before any other condition in
        // setRingtoneFor.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used by the context menu; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setRingtoneFor(int position, int type) {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // telephony for a ringtone. Only then does it hand the item, folder and type to
        // SetRingtoneService; each failure shows a toast naming the sound type or the problem.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem audioItem = (playlist.isValidIndex(position)) ?
                                            playlist.getItem(position) : null;
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if(!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start a service to set the selected item as the
                        // ringtone, notification or alarm.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Updates the shuffle mode of the activity's playlist and of the service's playlist,
       shuffling them when shuffle is turned on, and saves the mode in the preferences.
    */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on the activity's list, shuffling it when shuffle is on.
        if(playlist != null) {
            playlist.shuffleMode = mode;

            // If shuffle is ON, shuffle the playlist
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the shuffle mode in the service's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when its order differs from the activity's. When
            // both fields refer to the same object, the shuffle just made above is not repeated.
            if(mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the image and color to indicate that shuffle is on/off
        updateShuffleIndicator(mode);

        // Save the mode in persistent storage for use when the app is
        // re-created.
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE and read back by loadShuffleMode; commit writes
                // synchronously so the next getShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Dialog Box related methods
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons; callers tell them apart by the which argument,
        // treating BUTTON_POSITIVE as consent and anything else as refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this screen's list; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        boolean buttonOn = playing && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // Looked up lazily and cached.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView == null) {
            return;
        }
        currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView == null) {
            return;
        }
        totalTimeView.setText(totalTime);
    }

    private void applyThemeColors(int colorFlat) {
        // Without a given color, derive the accent color from the toolbar theme
        if(colorFlat == -1) {
            final int toolbarType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarType != 0) {
                colorFlat = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarType));
                accentColor = colorFlat;
            }
        }
        else {
            accentColor = colorFlat;
        }
        tintColor = accentColor;

        // Set the tint color for the mode indicators
        final int toolbarType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarType != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarType), accentColor);
        }

        // Now set the colors for the music controls
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Codes for the pending operation during the permissions request process.
    private static final int SET_RINGTONE_PERMISSION_CODE_AUDIO = 1;
    /**
     * Request codes for the three sound types; onRequestPermissionsResult and
     * applySoundWithPermission map them back to RingtoneManager types.
     */
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_CODE_AUDIO = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_CODE_AUDIO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private void applySoundWithPermission(int code, int index) {
        // Recorded first so the rationale dialog, the permission result and onActivityResult all
        // see which sound and track are pending.
        pendingRequestCode = code;
        pendingTrackIndex = index;

        /* Verify that the app has permission to write to external storage
           (required to set the ringtone) and request it if it doesn't. */
        if(ContextCompat.checkSelfPermission(
            this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the request waits for OK in the confirm dialog; Cancel
                // or dismissal clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch(which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(
                                                      Audio487197.this,
                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      pendingRequestCode);
                                                  break;

                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface arg0) {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else {
            // With the storage permission already granted, the sound is set at once and the
            // pending request is cleared.
            int type;

            switch (code) {
                case SET_RINGTONE_PERMISSION_CODE_AUDIO:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(index, type);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSION_CODE_AUDIO:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(index, type);
                    break;

                case SET_ALARM_SOUND_PERMISSION_CODE_AUDIO:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(index, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;

        switch(requestCode) {
            case SET_RINGTONE_PERMISSION_CODE_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(pendingTrackIndex, type);
                }
                break;

            case SET_NOTIFICATION_SOUND_PERMISSION_CODE_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(pendingTrackIndex, type);
                }
                break;

            case SET_ALARM_SOUND_PERMISSION_CODE_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no runtime grant to write system settings, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int code, int index) {
        // Saves the pending request, then asks the user before opening the system screen for this
        // package; the result arrives in onActivityResult.
        pendingRequestCode = code;
        pendingTrackIndex = index;

        // Inform the user that this permission is needed to modify settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch(which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Send user to the modify system settings screen
                                          // for this package.
                                          Intent intent = new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.ZennoNix"));
                                          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                          break;

                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface arg0) {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again with canWriteSettings rather than through resultCode, and the
        // pending request then goes through the storage permission step in
        // applySoundWithPermission.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null) {
                // Determine the shuffle mode and show it in the menu's check box
                final Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = submenu.findItem(modeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null) {
                // Determine the repeat mode and show it in the menu's check box
                final Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem modeItem = submenu.findItem(modeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the four resource arrays and save it
        // afterwards. The new playlist's settings travel through the manager's static current
        // playlist rather than the intent; the result comes back as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent(
            "com.ZennoNix.Audio487197.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio487197_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = currentPlaylistId;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        /* The playlist is handed to the playlist manager through its static current playlist. */
        Audio487197_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio487197_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio487197_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio487197_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio487197_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();

    }

    /* Updates the seek bar, time texts, title and play/pause buttons from the service state. */
    private void updatePlaybackUi() {
        // Found again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Controls are enabled only while the service holds this screen's list; otherwise the else
        // branch resets them to the idle state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Set the title to the current track if the status is empty or not set to a valid message
                boolean setTitleToTrack = titleView == null || statusText == null ||
                                          statusText.equals(getString(R.string.no_track));
                if (setTitleToTrack) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current time
                int progress = audioService.getCurrentPosition();
                String time = "0:00";
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);

                time = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTimeText(time);

                // Start updating the seek bar again if the player is still active
                if(audioService.isPlaying()) {
                    // Restarts the once-a-second poller while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // Otherwise, the seek bar is "invalid" until playback begins
            else {
                seekBar.setProgress(0);
            }

            // Set the seek bar progress listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignore programmatic changes in progress
                    if(fromUser && audioService != null) {

                        // Seek to the new position if the current playlist is playing
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        // Update the current position
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // No-op
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // No-op
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: disabled seek bar, zero times, no_track title, blinking stopped and rows
            // redrawn so none is shown as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Ignores the broadcasts unless this activity's playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                // anything else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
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

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track, and while the player is stopped with a real title
                // shown a new text clears the title instead of replacing it.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    // Don't show a new title while the player is stopped
                    titleText = "";
                }
                setTrackTitle(titleText);
            }

            else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            }

            else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                // The error message replaces the track title.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs the playlist the manager loaded or expanded, falls back to expanding when
         * loading fails, and ends the refresh progress after an expand or an expand error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the playlist has been loaded, use it as the current one
            if("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old playlist before it is replaced: the service receives
                // the new list only if it had none or was playing this screen's list.
                boolean addAllToService = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    addAllToService = servicePlaylist == null ||
                                      servicePlaylist.isSameAs(playlist);
                }
                // Read before the swap so the loaded list takes the saved modes instead of those
                // stored in the file.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio487197_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Carries the service's current track and state into the loaded list before
                    // the adapter and the saved file are updated.
                    mergeServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the merged list back to PLAYLIST_FILE.
                    savePlaylist();

                    // Update the service (if it's running) with the new playlist
                    if(addAllToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the current track position
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // If the playlist couldn't be loaded, expand the list
            else if("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be read, the list is rebuilt from the resources.
                expandPlaylist();
            }

            // If the playlist has been expanded, use the updated info
            else if("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartService = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    restartService = servicePlaylist == null ||
                                     servicePlaylist.isSameAs(playlist);
                }

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio487197_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if("com.ZennoNix.Audio487197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if("com.ZennoNix.Audio487197.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if(errorText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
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

    /* Carries the service's current track and state over to the loaded playlist and
       hands the loaded playlist to the service. */
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Both callers have already set playlist to loadedPlaylist, so the isEqualTo check below
        // compares the service's list with the loaded one.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            int trackIndex;

            Playlist.checkState();
            if(!servicePlaylist.isEqualTo(playlist)) {
                // Only merge if this is the playlist that's active in the service
                if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                // The service's index is kept when the loaded list has the same item there.
                // Otherwise the item is looked up, first as an item and then by URI: service at
                // index 3 playing b.mp3, with b.mp3 at index 5 of the loaded list, gives 5.
                trackIndex = servicePlaylist.getCurrentIndex();

                /* If the audio items aren't the same or the index is
                   invalid, try to find the current audio item in the loaded
                   playlist. */
                if(trackIndex == -1 ||
                   !AudioItem.areSame(loadedPlaylist.getItem(trackIndex),
                                      audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        trackIndex = loadedPlaylist.indexOf(audioItem);
                        if (trackIndex == -1) {
                            trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // Make sure the current track was found before setting it
                if(loadedPlaylist.isValidIndex(trackIndex)) {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The loaded list inherits the player state so saveListPosition and the row display
            // match the service.
            loadedPlaylist.playerState = audioService.getState();
        }

        // Update the playlist in the service
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void playTrackAt(int index) {
        // Selects the track in the activity's list, then plays it through the service with this
        // list; nothing is sent when the adapter has no item at that index or no service is
        // connected.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        // Can't play if the adapter does not have the AudioItem or the audio service is not available
        if(audioItem == null || audioService == null) {
            return;
        }

        // Set the service playlist to the activity's playlist
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Started with startService so playback continues after the activity unbinds.
        intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
        startService(intent);

        // Make sure a new title gets set when the audio state changes
        titleView = null;

        // If the audio service is not bound, bind to it to track playback progress
        if(!serviceBound) {
            // Binding with the same play intent delivers the connection, whose callback then
            // updates the controls.
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Save a mode that survives stopping/resuming the activity
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service and the activity's list, repaints the indicator, stores it
        // under REPEAT_MODE for loadRepeatMode and shows the optional toast.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the image and color to indicate the repeat mode
        updateRepeatIndicator(mode);

        // Save the mode in persistent storage for use when the app is
        // re-created.
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the tint with the plain repeat icon, ONE_TRACK the accent with the repeat-one
        // icon, and ALL_TRACKS the accent with the plain icon; the color chosen in the switch is
        // applied with SRC_IN after it, and the default branch applies the tint and returns.
        final ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(modeIndicator == null) {
            return;
        }

        int backgroundColor;
        switch(mode) {
            case OFF:
                modeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                backgroundColor = tintColor;
                break;

            case ONE_TRACK:
                modeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                backgroundColor = accentColor;
                break;

            case ALL_TRACKS:
                modeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, com.ZennoNix.R.attr.colorPrimary));
                backgroundColor = accentColor;
                break;

            default:
                modeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        modeIndicator.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode share the first branch, which restores the shuffle icon
        // and uses the tint; SHUFFLE only changes the color to the accent and keeps the current
        // icon.
        final ImageButton modeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(modeIndicator == null) {
            return;
        }

        int backgroundColor;
        switch(mode) {
            default:
            case SEQUENTIAL:
                modeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                backgroundColor = tintColor;
                modeIndicator.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                backgroundColor = accentColor;
                modeIndicator.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position stands for no row and is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Initialize the context menu only for a valid playlist item
        if(playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(itemPosition);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(Menu.FIRST + 5, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isTelephonyAvailable()) {
            menu.add(Menu.FIRST, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, itemPosition, Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, itemPosition, Menu.NONE,
                     R.string.audio_context_menu_alarm_sound);
        }

        // Add a menu item for sharing
        if(shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, itemPosition, Menu.NONE,
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set when the menu was built.
        final int itemPosition = item.getItemId();

        // Items without a track position are handled by the superclass
        if(itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int requestCode;
        Intent intent = null;

        switch(item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    // Without the write-settings grant the request first goes through the system
                    // settings screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        applySoundWithPermission(SET_RINGTONE_PERMISSION_CODE_AUDIO, itemPosition);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_CODE_AUDIO, itemPosition);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_CODE_AUDIO,
                                                 itemPosition);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_CODE_AUDIO,
                                                       itemPosition);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(SET_ALARM_SOUND_PERMISSION_CODE_AUDIO, itemPosition);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_CODE_AUDIO, itemPosition);
                    }
                }
                break;

            case Menu.FIRST + 3:
                if(shareMenuEnabled) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        // If there is a playlist item, create a sharing intent
                        if(audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to the generic message when the item has neither title
                            // nor URI.
                            String shareText = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId))
                                : nowPlayingText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            requestCode = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        requestCode = R.string.error_no_playlist;
                        Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case Menu.FIRST + 5:
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);
                    if(audioItem != null) {
                        // Set before showDialog because onPrepareDialog reads it to choose and
                        // start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case Menu.FIRST + 10:
                // Download the item and play it when it's ready
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);

                    // Download then play: the play request for this list and track is wrapped in a
                    // PendingIntent that the cache service fires when the download completes. Live
                    // streams and items not cacheable are skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        requestCode = RequestCodes.next();
                        String itemName = audioItem.title;

                        intent = new Intent("com.ZennoNix.audio.action.PLAY", null,
                                            this, AudioService.class);
                        intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", itemPosition);
                        intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            intent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra(
                            "com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio487197_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            intent.putExtra("com.ZennoNix.extra.TITLE", itemName);
                        }

                        // Add an intent to reload the playlist
                        Intent loadIntent = Audio487197_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // After the download completes, send the play request to the service
                        final PendingIntent broadcast = PendingIntent.getService(
                            this, requestCode, intent, 0);

                        if (broadcast != null) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, broadcast);
                            }

                            // If the cache service isn't available, start it with the play request
                            else {
                                // When the cache service is not bound, it is started with a
                                // DOWNLOAD action carrying the URI, autoplay and the play
                                // PendingIntent.
                                intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", broadcast);
                                startService(intent);
                            }
                        }

                        else {
                            requestCode = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case Menu.FIRST + 11:
                // Download the item without playing it
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);
                    // Download without playing: through the bound service when there is one,
                    // otherwise by starting it with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case Menu.FIRST + 12:
                if(playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrackAt(itemPosition);
                break;

            case Menu.FIRST + 15:
                // If the selected item is the current one, pause it now
                if(audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
                    boolean isSelectedItem = isCurrentPlaylist && playlist.isCurrentIndex(itemPosition);

                    if(isCurrentPlaylist && isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                }
                break;

            case Menu.FIRST + 16:
                // If the selected item is the current one, stop it now
                if(audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
                    boolean isSelectedItem = isCurrentPlaylist && playlist.isCurrentIndex(itemPosition);

                    if(isCurrentPlaylist && isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case Menu.FIRST + 17:
                // Reset the playback position of the item
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
                        changed = true;
                    }

                    if(changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case Menu.FIRST + 18:
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemPosition);
                    if(audioItem != null) {
                        // Start the audio cache service to remove the item if it isn't bound
                        if(audioCacheService == null) {
                            intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. Album, artist and year that are present go in parentheses after
        // the title, comma separated, and a shareable URI is appended after a space: title "Song",
        // album "A", year "1999" gives "Song (A, 1999)".
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI stands alone, and with neither the text is empty and is
                // returned as is. Only a non-empty result is passed through R.string.listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = url;
                }
            }
        }

        // Only a non-empty result goes into the listening_to string; an empty one is returned as
        // is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private boolean isDifferentLastHtml(String url) {
        // A null URL counts as the same, so no fetch starts for it.
        if(url != null && !url.equals(lastBad7Html)) {
            return true;
        }
        return false;
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
        if(message == null || message.length() == 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // per-activity getPreferences file that holds the list position.
        SharedPreferences prefs = getSharedPreferences(
            "com.ZennoNix.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant
        // makes valueOf throw.
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                                              Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The playlist, the service and finally OFF are consulted only when loadRepeatMode returns
        // null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode
        // constant makes valueOf throw.
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Like getRepeatMode, it falls back to the playlist, the service and then SEQUENTIAL only
        // when nothing could be read.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        // Clears the task and pending item at once, then does the dialog work on the handler, so a
        // result delivered on any thread changes dialogs on the main thread.
        infoTask = null;
        pendingItem = null;

        if(handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String text;

                removeDialog(GETTING_TRACK_INFO_DIALOG);

                /* Only show station info if it was found. Otherwise, just
                   show the track info from the playlist.
                */
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                    text = "";
                }

                else {
                    final String newline = System.getProperty("line.separator");

                    // A stream title goes under the track title after a blank line: "Song" and
                    // "Live" give "Song", two line separators, then "Live".
                    trackInfoTitle = (metadata.getStreamTitle().length() > 0 ? item.title + newline + newline
                        + metadata.getStreamTitle() : item.title);
                    // A non-zero status selects the online text, followed by listener counts and
                    // bitrate on separate lines.
                    text = getString((metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)) + newline +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + newline +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                trackInfoShoutcast = text;
                // Artist, album and year come from a file's tags. Without tags they are emptied so
                // onPrepareDialog hides those sections.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(AUDIO_TRACK_INFO_DIALOG);

                // Remembers a live stream that gave no metadata so the next request for it skips
                // the fetch.
                if(item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                    lastBad7Html = item.uri;
                }
            }
        });
    }

    private void setTrackTitle(String titleText) {
        // The text is kept in statusText even when no title view exists, so it is saved and
        // restored with the instance state.
        statusText = titleText;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void stopBlinking() {
        // The blinker is stopped only when the time view is known, and the text is then forced
        // visible.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        // Creates the adapter on first use or gives the existing one the current list, restores
        // the scroll position, and then starts the requested track or, after a refresh request,
        // the first track.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final TrackListAdapter newAdapter =
                new TrackListAdapter(this, this,this,
                                     playlist, R.layout.audio_list_row_audio487197);
            recyclerView.setAdapter(newAdapter);
        }
        else {
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Start the requested track if the player is stopped or paused on another list
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Starts the track only when the player is stopped or paused on another list; a
                // pause on this same list is left as is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh, returning here also leaves needsListRefresh
                // unchanged.
                if(!needsListRefresh) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }

            needsListRefresh = false;
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the player state
                    if(playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position in the per-activity preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                // The saved row is scrolled into view; 0 when none was saved.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.ZennoNix.Audio487197.PlaylistManager.action.SAVE", null, this, Audio487197_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager takes the list from its static current playlist, so it is set before the
        // SAVE request starts.
        Audio487197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylist(long expirationMillis) {
        Intent intent = new Intent("com.ZennoNix.Audio487197.PlaylistManager.action.LOAD",null, this,
                                   Audio487197_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager receives the maximum age for the saved file with the LOAD request.
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            // Shows the progress view when the item exists; otherwise the request is kept in
            // progressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's list isSameAs this screen's; most playback
        // UI updates depend on this.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk and the
     * player's state off the main thread, and redraws the rows if anything changed. Its activity
     * field must be assigned before execute, since doInBackground reads it without a check.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio487197 activity;

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean changedFile = false;

            // If the playlist and the cache service are present, bring the cache states
            // of the playlist items up to date.
            if(activity.playlist != null && activity.audioCacheService != null) {
                int trackCount, i;
                String filename;

                // With caching disabled no file check runs, so every saved item is marked unsaved
                // and every downloaded one reset to NONE.
                final boolean downloadingPossible = CacheSettings.isCacheEnabled();
                final boolean downloadingAllowed = CacheSettings.isAutoDownloadEnabled();

                // Get the current playing item if this is the current playlist
                boolean isCurrentList;

                if(activity.audioService != null) {
                    isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the one playing, the empty item is the comparison
                    // target in place of a current item.
                    final AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() :
                                                   AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for(i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }

                        filename = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if(activity.audioCacheService.isItemCached(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            // A saved item keeps its saved mark only if its file still exists at
                            // the path the cache service gives for it.
                            if(cacheItem.saved) {
                                boolean fileExists = false;

                                // Make sure we check that the saved file exists
                                if(downloadingPossible && activity.audioCacheService != null &&
                                   cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String destFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    File file = new File(destFilename);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                // If the file doesn't exist, un-save the item.
                                if(!fileExists) {
                                    activity.audioCacheService.setItemSaved(filename, false);
                                    changedFile = true;
                                }
                            }

                            else {
                                CacheItem.CacheState status = cacheItem.state;
                                // A finished download becomes saved when its file exists and goes
                                // back to NONE when it does not.
                                if(status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    // Make sure we check that the saved file exists
                                    if(downloadingPossible && activity.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                        File file = new File(destFilename);
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Make it saved if the download file exists. Otherwise, set the
                                    // cache status to none.
                                    if(fileExists) {
                                        activity.audioCacheService.setItemSaved(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changedFile = true;
                                }
                            }

                            // Restart the download of a queued item
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start again when auto-download is allowed; live
                            // streams and items that are not cacheable are skipped.
                            if(downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }

                            // An item shown as playing or streaming that isn't the current item is stopped
                            else if((status == CacheItem.CacheState.PLAYING ||
                                     status == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentList || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                changedFile = true;
                            }
                        }

                        if(isCurrentList && isCurrentItem) {
                            CacheItem.CacheState newStatus;

                            // Match the cache state of the current item to the player state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(filename, newStatus);
                            changedFile = true;
                        }
                    }
                }

                // Without the audio service, only check the saved files
                else {
                    // Without the player service only the saved and downloaded checks run.
                    trackCount = activity.playlist.size();
                    for(i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }

                        filename = audioItem.uri;

                        if(activity.audioCacheService.isItemCached(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if(cacheItem.saved) {
                                // Make sure we check that the saved file exists
                                boolean fileExists = false;

                                if(downloadingPossible && activity.audioCacheService != null &&
                                   cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String destFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    File file = new File(destFilename);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                // If the file doesn't exist, un-save the item.
                                if(!fileExists) {
                                    activity.audioCacheService.setItemSaved(filename, false);
                                    changedFile = true;
                                }
                            }

                            else {
                                CacheItem.CacheState status = cacheItem.state;
                                if(status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    // Make sure we check that the saved file exists
                                    if(downloadingPossible && activity.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                        File file = new File(destFilename);
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Make it saved if the download file exists. Otherwise, set the
                                    // cache status to none.
                                    if(fileExists) {
                                        activity.audioCacheService.setItemSaved(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changedFile = true;
                                }
                            }
                        }
                    }
                }
            }

            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changedFile;
        }

        @Override
        protected void onPostExecute(Boolean changedFile) {
            // Rows redraw only when the pass changed a state and was not cancelled.
            if(!isCancelled() && changedFile) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
