/*
 * Runs a music screen that shows a playlist built from resource arrays in a RecyclerView. It binds
 * to AudioService for playback and to AudioCacheService for downloads, and copies playback state
 * from local broadcasts into a seek bar, time labels, a title and play, pause, shuffle and repeat
 * controls. onCreate either builds the playlist straight from the resource arrays or, when
 * Playlist.isExpandable says so, asks Audio487377_PlaylistManager to load or expand it; that
 * service returns the result through its static current playlist and a broadcast that
 * PlaylistManagerReceiver catches. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so each start resynchronises through
 * onServiceConnected and updateSeekBar. The playlist field is shared by every path, and the
 * context menu also sends tracks to SetRingtoneService once the needed permissions are granted.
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

/**
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener for TrackListAdapter. The track index travels as the menu item id and the chosen action
 * as the menu group id.
 */
public class Audio487377 extends AndromoActivity
                                implements View.OnClickListener,
                                           TrackListAdapter.ItemClickListener,
                                           TrackListAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog whose prepare step starts the
     * metadata fetch, and DIALOG_TRACK_INFO displays the fetched fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each of these three codes names a sound kind. It is passed to
     * ActivityCompat.requestPermissions, stored in permissionRequestCode, and mapped back to a
     * RingtoneManager type in onRequestPermissionsResult and setRingtoneWithPermission. A value of
     * 2 here does not clash with DIALOG_TRACK_INFO, because dialog ids and permission request
     * codes belong to separate namespaces.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It is kept apart
     * from the permission codes so onActivityResult can tell this return from any other.
     */
    private static final int REQUEST_CODE_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Filled from ThemeColors.getThemeId in onCreate while it is still -1. It is then passed to
     * ThemeColors.getThemeName to give the fallback text for shares when no track text is
     * available.
     */
    int appLabelId = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether. It is set when the
     * playlist is expandable and is carried across recreation in the saved state.
     */
    private boolean needsRefresh;
    /**
     * Decides which path the playlist takes. When true it goes through the playlist manager
     * service for load, expand and save; when false it is built once from resources in onCreate.
     * onRestart and onStop check it before talking to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh spinner request that arrived before the menu existed. showRefreshAction
     * sets it when refreshMenuItem is still null, and onCreateOptionsMenu replays the request once
     * the item is found.
     */
    private boolean progressWhenReady;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart checks both so it doesn't bind twice, and onStop unbinds when
     * either is set, so a bind still in flight is undone as well.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected. All of them start true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;

    private boolean canShare = true;
    private boolean showShareAction = true;
    boolean showingTrackInfo;
    /**
     * Hold one pending set-as-sound request while the permission prompt, the write-settings screen
     * or a recreation of the activity is in progress; both are saved in the instance state. A
     * value of -1 means nothing is pending, and every outcome path (grant, deny, cancel,
     * completion) puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean firstRun = true;
    /**
     * Static, so all instances of this activity share one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    private CacheRequest cacheRequest;
    private boolean cacheBound;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra on a fresh start, and -1 means
     * none was requested. Both values are consumed once, either by onServiceConnected or by
     * refreshPlaylistView when a service is present. The explicit track takes precedence over
     * autoPlayFirst.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * trackInfoView is the dialog content inflated in onCreateDialog. The strings hold what
     * onPrepareDialog writes into it, and they are saved in the instance state with the scroll
     * offset so the dialog can be refilled after recreation. pendingTrackInfoItem is the row whose
     * info is being fetched, and trackInfoTask is the running fetch, which cancel paths stop.
     */
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * Holds the uri of the last live stream whose metadata fetch returned null, so a repeated
     * request for that same stream shows the dialog straight away without fetching. It is written
     * inside the fetch listener and read on the UI thread, which is why it is volatile.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    private Audio487377.CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved and restored so the title
     * survives recreation, and it is compared with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Initial tints only. applyThemeColor, called at the end of onCreate, replaces them from the
     * toolbar theme. Primary marks the normal controls and the "on" state of the shuffle and
     * repeat icons, while accent marks their "off" state.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread, so runnables
     * posted from fetch callbacks run their dialog and view work on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * Non-null only while the menu keeps its refresh item. show and hide use it to expand or
     * collapse the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use first checks it
     * for null, or goes through isCurrentPlaylistPlaying, which includes that check.
     */
    private AudioService audioService;
    /**
     * Handles the connection to the playback service. It reconciles this screen's playlist with
     * the one the service already holds, carries out any requested auto-play, and then refreshes
     * the seek bar and the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object, and get() on it may yield
            // null. That is why the blocks below check audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the first refresh reflects whatever the
            // service was already doing.
            updateSeekBar();

            // Resume blinking if the current track is paused.
            if (audioService != null && Audio487377.this.isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Three cases are handled here. If the service holds no list or an empty one, it is
            // given this list starting at index 0 with auto-resume off. If its list is the same as
            // this one, this screen adopts the service's object, so the rows show the service's
            // cursor and state. If the service is busy with a different list, it is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's own object keeps one shared list, so later
                        // changes to shuffle or to the current index apply to both sides. The
                        // adapter is switched to it as well.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final TrackListAdapter trackListAdapter = (TrackListAdapter)trackList.getAdapter();
                        if (trackListAdapter != null)
                        {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Each request is cleared once it has been used, so a later reconnect (for example
                // after onStop and onStart) does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are refreshed here because, once a service is available, the effective
            // modes may come from it.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The shared cache file is selected first, and then this activity's own cache file is
            // merged into it and deleted. That order means the merge lands in the shared store.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            // The pending cache request is dropped along with the connection, so nothing is left
            // pointing at the lost service.
            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time display while paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is null until setCurrentTime or stopBlinking has looked it up, and before
            // that a tick does nothing. Each tick applies the current blinkVisible value and then
            // inverts it, so two ticks bring the label back to where it started.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position about once a second. It reschedules itself through
     * seekBar.postDelayed only while the service reports that it is playing, so a pause or stop
     * ends the loop. updateSeekBar starts it again later.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int currentPosition = -1;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet, so the label reads
                    // 0:00 in that case.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }
            case REQUEST_CODE_NOTIFICATION:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }
            case REQUEST_CODE_ALARM:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every branch, the default branch included, so a stale index can never be
        // reused by a later grant.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SYSTEM_SETTINGS)
        {
            if (canWriteSystemSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists only from Android M on. Below that there is no runtime
     * write-settings permission to check, so the result is true.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE. When no
     * manager is returned, the answer stays true.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED qualifies; a read-only mount or an absent card makes setRingtoneFromTrack
     * refuse with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487377_activity_title);
    }

    /**
     * Called with -1 from onCreate and with the toolbar's text swatch color from
     * onToolbarSwatchReady. When -1 is passed and no toolbar_theme attribute exists, primaryColor
     * keeps its previous value. The accent always starts as the primary color and is replaced by
     * the theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColor(int themeColor)
    {
        // A theme color of -1 means none was given; take it from the
        // toolbar theme instead.
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getPrimaryColor(toolbarContext);
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;

        // With a toolbar_theme, derive the accent color from it.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        // Every view is looked up by id and skipped when absent, because the inflated control
        // layout may not contain all of them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingView = (TextView)findViewById(R.id.track_title);
        if (nowPlayingView != null)
        {
            nowPlayingView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the accent tint. updateShuffleIcon and updateRepeatIcon
        // switch them to the primary tint when their mode is on, so on and off differ only by
        // color.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs its steps in a set order: inflate and wire the controls, set up the list, restore saved
     * fields, then build the playlist or ask the manager for it, and apply colors last. Colors
     * come last so that every control they tint already exists. No service is bound yet, so
     * auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487377_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflate the music controls into the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout root declares instead of overwriting it.
            // onToolbarSwatchReady later looks the controls up by R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedLayout = stub.inflate();

            if (inflatedLayout == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup. When one is missing from the
        // layout it simply gets no listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Only looked up once per instance; the value is used when building share texts.
        if (appLabelId == -1)
        {
            appLabelId = ThemeColors.getThemeId(this);
        }

        // Set when a metadata fetch was in progress at save time. It is used, like
        // showingTrackInfo, to pass a max age of 0 rather than one day to loadPlaylist.
        boolean needTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The same key string is used by onSaveInstanceState and must stay identical in both
            // places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            // The pending track index is stored under "PendingSoundType". Save and restore both
            // use that key, so it must not be renamed on one side only.
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Default to restoring scroll to top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle stores the text into statusText again and shows it once the title
                // view exists.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not trigger auto-play a second
        // time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already busy, an expandable playlist is requested through
        // loadPlaylist and any other playlist is built here and shown at once. When the manager is
        // busy, no new request is made, and the broadcast from the work already running delivers
        // the list.
        if (!Audio487377_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Scan the playlist to see whether we need to/can expand it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487377_track_types, R.array.Audio487377_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Accept a saved playlist up to one day old.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Uses the same name, origin and owner as expandPlaylist, so both paths build
                // playlists described the same way.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio487377/playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio487377_track_files, R.array.Audio487377_track_titles, R.array.Audio487377_track_descriptions, R.array.Audio487377_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // The modes come from the saved preferences when available, so a rebuilt list
                // keeps the user's last shuffle and repeat choice.
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Sets up the adapter. audioService is still null in a fresh onCreate, so the
                // auto-play part of refreshPlaylistView is skipped here.
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the restored playlistExpandable and needsRefresh are kept, and they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                // Scan the playlist to see whether we need to/can expand it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487377_track_types, R.array.Audio487377_track_files);
                needsRefresh = playlistExpandable;
            }

            // Shows the refresh spinner while an expansion is already under way. If the menu
            // doesn't exist yet the request is deferred through progressWhenReady.
            if (Audio487377_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Routes all "volume up" and "volume down" taps to the music player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // A value of -1 tells applyThemeColor to take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor)
    {
        // A swatch of -1 means no color was extracted, so the control bar background is left
        // alone. The text swatch is still passed on, and a -1 there falls back to the theme.
        if (toolbarSwatchColor != -1)
        {
            // Update control layout.
            toolbarColor = toolbarSwatchColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                // Match the controls background to the toolbar color.
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarTextSwatchColor);
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the worker if it is running. The pending item is dropped so
        // nothing refers to the fetch after the activity is gone.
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
        // Cleared so any late callback that checks audioService finds no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding and receiver registration are paired with onStop. Each receiver is registered only
     * when its field is null, and onStop nulls the field again, so every start and stop cycle
     * registers each receiver exactly once. The cache service is bound on every start and unbound
     * on every stop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Establish a connection with the service.
            Intent playerServiceIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            // Extra to determine what kind of player to use.
            playerServiceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            // The result arrives in onServiceConnected. Until then serviceBinding alone marks the
            // bind as in flight.
            bindService(playerServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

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
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet, this shows the disabled, no-track state, and onServiceConnected
        // calls it again once the service connects.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are managed by the manager service. An EXPANDED status
        // triggers a fresh expansion, a SAVED status triggers a reload of a file up to one day
        // old, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio487377_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Check for a more recent playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending. Its absence on restore means no fetch
        // was in progress.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingSoundType", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is visible; otherwise the
        // key is left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records the first fully visible row so refreshPlaylistView can scroll back to it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so two writes of the same
        // file don't overlap.
        if (playlistExpandable && !Audio487377_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // A running cache sync would otherwise keep touching the cache service after it is unbound
        // below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The services are unbound here. The receivers are then dropped, and the views
        // are nulled so they are looked up again after a restart.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);

        // Broadcasts sent while the activity is stopped are missed. onServiceConnected and
        // updateSeekBar rebuild the state at the next start.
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

        // These two views are looked up again on the next refresh. updateSeekBar treats a null
        // trackTitleView as a cue to reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressWhenReady, so a restart doesn't resume a stale
        // spinner.
        hideRefreshAction();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play gives this screen's list to the service and asks it to play the list's current
            // index, or 0 when there is no list, even if the service was holding another list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerServiceIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playerServiceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(playerServiceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playerServiceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerServiceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playerServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerServiceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying is true only with a bound service, so audioService is
                // non-null in this branch. When the service isn't playing this list, only the
                // local cursor moves and the rows are redrawn, so a later play starts from the new
                // position.
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent playerServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playerServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent playerServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, and a toast names the new mode.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode)
                {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // This runs on every showDialog call, unlike onCreateDialog, so both dialogs are refilled
        // from the current fields each time.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is written unless the info is meant to be visible. trackInfoView exists
                // once onCreateDialog has built this dialog.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null)
                        {
                            String title = trackInfoTitle;
                            // A null or empty title is replaced by the track_has_no_title string
                            // rather than left blank.
                            if (title == null || title.length() == 0)
                            {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section has a heading, a rule and a text view. All three
                        // are shown together when the value is non-empty and hidden with GONE
                        // otherwise; for example an empty year removes the year section entirely
                        // instead of leaving a bare heading.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // The shoutcast text is filled by showTrackInfo for live streams only. It
                        // is set to an empty string otherwise, so the section is hidden.
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the scroll position once layout is done.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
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
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog is what starts the fetch. Live streams go through
            // MetadataFetchTask unless their uri failed last time; asset files are read by
            // AssetMetadataTask; any other uri goes through HtmlFetchTask. Each of these paths
            // ends in showTrackInfo, which removes this dialog and opens the result.
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem theItem = pendingTrackInfoItem;
                if (theItem != null)
                {
                    if (theItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(theItem.uri))
                        {
                            pendingTrackInfoItem = theItem;
                            MetadataFetchTask.FetchListener listener = new MetadataFetchTask.FetchListener()
                            {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata)
                                {
                                    // A null result marks this stream as failing. showTrackInfo
                                    // then shows only the title and description, because neither
                                    // metadata nor tags are present.
                                    if (metadata == null) lastBadHtml = theItem.uri;
                                    showTrackInfo(theItem, metadata, null);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { theItem.uri });
                        }
                        else
                        {
                            // Show the track info with empty metadata.
                            showTrackInfo(theItem, TrackMetadata.empty(), null);
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = theItem;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(theItem, null, info);
                            }
                        };

                        if (theItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fileName = theItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder. For example
                                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                                // or empty folder uses the uri as is.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, for example when it is stored compressed.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the dialog shows empty
                                // metadata. This is posted so it runs after this onPrepareDialog
                                // call has returned.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio487377.this.showTrackInfo(theItem, TrackMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { theItem.uri });
                        }
                    }
                }
                else
                {
                    // Nothing to fetch; just dismiss the progress dialog.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                Audio487377.this.removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState does
                                // not ask for the dialog to be refilled after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog. Because the dialog is
                // removed, the next showDialog builds a new one and its prepare step starts a new
                // fetch. If no task is running, cancelling leaves the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is replayed now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem;
        SubMenu shuffleModeSubMenu;

        // Each submenu gets a check mark on the entry matching the effective mode. A mode without
        // a matching entry leaves every entry unchecked.
        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                MenuItem theItem = null;
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:
                        theItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                        break;

                    case SHUFFLE:
                        theItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                        break;

                    default:
                        break;
                }

                if (theItem != null)
                {
                    theItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem;
        SubMenu repeatModeSubMenu;

        repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                MenuItem theItem = null;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode)
                {
                    case OFF:
                        theItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        theItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        theItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        break;
                }

                if (theItem != null)
                {
                    theItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text comes from the first available of three sources. First is the
                // service's current track: its now-playing text, skipping the no_track
                // placeholder, plus the uri when it can be shared. Next is the local list's
                // current item through buildNowPlayingText, and last is the app name. For example,
                // text "Song" with a shareable uri becomes the listening_to string with "Song", a
                // space and the uri.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, itemText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(playlistItem);
                    }
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }

                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(si);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save the top visible item's position.
                saveListPosition();

                // Re-expand the playlist. This happens asynchronously.
                expandPlaylist();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a loaded playlist. Without one the item is left unhandled and
            // goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent playerServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerServiceIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(int clickedIndex)
    {
        // A negative index means the adapter had no position for the click, so nothing is played.
        if (clickedIndex < 0)
        {
            return;
        }

        playTrack(clickedIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int requestingIndex)
    {
        // Menu entries are added only for a valid row. The row index is stored as each entry's
        // item id and the action as its group: FIRST is ringtone, FIRST+1 notification, FIRST+2
        // alarm, FIRST+3 share and FIRST+5 track info. onContextItemSelected decodes them the same
        // way.
        if (playlist != null && playlist.isValidIndex(requestingIndex))
        {
            AudioItem track = this.playlist.getItem(requestingIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(Menu.FIRST + 5, requestingIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show the "Set as ringtone" menu item if we have a
            // telephony stack.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(Menu.FIRST, requestingIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(Menu.FIRST + 1, requestingIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                menu.add(Menu.FIRST + 2, requestingIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(Menu.FIRST + 3, requestingIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index and the group id carries the action. An id of -1
        // means the item did not come from the track list, so it goes to the superclass.
        int requestingIndex = item.getItemId();
        if (requestingIndex != -1)
        {
            int topLevelParent = item.getGroupId();
            switch (topLevelParent)
            {
                case Menu.FIRST:
                    // Setting a sound may need two permissions. When system settings are already
                    // writable, the request goes straight to the storage-permission step;
                    // otherwise the write-settings screen is opened first, and onActivityResult
                    // resumes the request.
                    if (canSetRingtone)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_RINGTONE, requestingIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, requestingIndex);
                        }
                    }
                    break;

                case Menu.FIRST + 1:
                    if (canSetNotification)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, requestingIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, requestingIndex);
                        }
                    }
                    break;

                case Menu.FIRST + 2:
                    if (canSetAlarm)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_ALARM, requestingIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, requestingIndex);
                        }
                    }
                    break;

                case Menu.FIRST + 3:
                    if (canShare)
                    {
                        Intent si = null;

                        // Shares one specific row rather than the current track. An item with no
                        // text falls back to the app name.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(requestingIndex);
                            if (audioItem != null)
                            {
                                String subject = buildNowPlayingText(audioItem);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                                }

                                si = new Intent(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, subject);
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

                        if (si != null)
                        {
                            startActivity(si);
                        }
                    }
                    break;

                case Menu.FIRST + 5:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(requestingIndex);
                        if (audioItem != null)
                        {
                            // The item is stored first because the progress dialog's prepare step
                            // reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case Menu.FIRST + 10:
                    // Play and cache.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(requestingIndex);
                        // Play-and-cache applies only to cacheable items that are not live
                        // streams. The play request is wrapped in a PendingIntent and handed to
                        // the cache service with the download. It carries the track index, the
                        // playlist id, the manager's action prefix and a pending load intent for
                        // the saved playlist file.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load pending intents are kept
                            // distinct.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", requestingIndex);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487377_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio487377_PlaylistManager.createLoadIntent(this, "Audio487377_playlist.json");
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                // A bound cache service is called directly. Without a binding the
                                // same request is sent as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.ZennoNix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Caches the row without playing it, under the same cacheable and non-live
                // conditions, using either the bound service or a DOWNLOAD intent with autoplay
                // off.
                case Menu.FIRST + 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(requestingIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                    else
                                    {
                                        // Cache only.
                                        Intent downloadIntent = new Intent(
                                                "com.ZennoNix.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 12:
                    // Cancelling a download needs the bound cache service; there is no intent form
                    // of this request.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(requestingIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    playTrack(requestingIndex);
                    break;

                // Pause and stop act only when the row is the service's current item in this same
                // list, so a row menu cannot pause a different track.
                case Menu.FIRST + 15:
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(requestingIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 16:
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(requestingIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 17:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean notifyAdapter = false;

                        // For the playing row, playback seeks to 0 and the saved progress is
                        // reset. For any other row only the saved progress is reset, which needs
                        // the bound cache service. The rows are redrawn only when something was
                        // reset.
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(requestingIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String fromUri = playlist.getItemUri(requestingIndex);
                                audioCacheService.setItemProgress(fromUri, 0);
                            }
                            notifyAdapter = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String fromUri = playlist.getItemUri(requestingIndex);
                            audioCacheService.setItemProgress(fromUri, 0);
                            notifyAdapter = true;
                        }

                        if (notifyAdapter)
                        {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 18:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(requestingIndex);
                        if (audioItem != null)
                        {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when there is no binding.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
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
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above returns true, even when its guard skipped the action.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Used by the toggle button, with a toast, and by the menu, with null. The mode is set on the
     * local list and, when the new mode is SHUFFLE, the list is reshuffled. The service's list
     * gets the same mode and is shuffled only when playlist is null or hasSameOrder reports a
     * different order, so a list that already has this screen's order is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        final Playlist theList = playlist;
        if (theList != null)
        {
            theList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                theList.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // Persisted under PLAYLIST_MODE as the enum name, which getSavedShuffleMode reads back
        // with valueOf. commit writes synchronously, so the stored value is already updated for
        // any later read.
        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; any other mode resets the
     * drawable and takes the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode)
    {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (currentMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before the local list, the icon and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        final Playlist theList = playlist;
        if (theList != null)
        {
            theList.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Both "on" modes take the primary tint and OFF
     * takes the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (currentMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode is looked up in order: saved preference, local list, service, then OFF.
     * Because getSavedRepeatMode supplies OFF as its default, the later steps are reached only
     * when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode effectiveMode = null;

        effectiveMode = getSavedRepeatMode();
        if (effectiveMode == null)
        {
            if (playlist != null)
            {
                effectiveMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                effectiveMode = audioService.getRepeatMode();
            }
            else
            {
                effectiveMode = Playlist.RepeatMode.OFF;
            }
        }

        return effectiveMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name. setRepeatMode always stores newMode.name().
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Mirrors getEffectiveRepeatMode: saved preference, then local list, then service, then
     * SEQUENTIAL, with the later steps reached only when there are no preferences.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode effectiveMode = null;

        effectiveMode = getSavedShuffleMode();
        if (effectiveMode == null)
        {
            if (playlist != null)
            {
                effectiveMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                effectiveMode = audioService.getShuffleMode();
            }
            else
            {
                effectiveMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return effectiveMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A list that carries
     * only name, origin, modes and owner is put into the manager's static current slot first, and
     * the manager is told to save the result to the playlist file. The result comes back as
     * PLAYLIST_EXPANDED, and the spinner stays until that broadcast or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487377_PlaylistManager.class);

        // Hand the playlist manager the playlist to expand.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio487377/playlist_27";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio487377_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487377_track_files);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487377_track_titles);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487377_track_descriptions);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487377_track_types);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487377_playlist.json");
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (trackList == null)
        {
            return;
        }

        // The adapter is created once; after that its playlist is only swapped, which keeps the
        // RecyclerView's adapter.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487377));
        }
        else
        {
            final TrackListAdapter trackListAdapter = (TrackListAdapter)trackList.getAdapter();
            if (trackListAdapter != null)
            {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // an active session and a paused session on this same list are left alone. The request
            // is cleared either way. Without a service nothing is cleared, and onServiceConnected
            // performs the request later.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Brings the audio service in line with a newly loaded or expanded playlist.
    private void syncPlaylistExpandedOrLoaded(Playlist newPlaylist)
    {
        // Called after the playlist field has already been replaced, so the isEqualTo check
        // compares the service's list with the new one. A service playing an unrelated list is
        // left untouched. A service with no list, or with one equal to the new list, simply
        // receives the new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's recorded index is trusted only if the new list's item
                    // at that index is the service's current item. If not, the item is looked up in
                    // the new list, first as an item and then by its uri. If the item can't be
                    // found, the index ends at -1 and the new list keeps its own cursor.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, the service's index is 5 but item 5 of the new list is not the
                    // service's current item. The item is then searched for by identity and then
                    // by uri, and if neither search finds it the index stays -1, so
                    // setCurrentIndex is skipped.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setRingtoneWithPermission(int ringtoneKind, int trackIndex)
    {
        // Save the request code and track index for when the permission
        // request is accepted or rejected.
        permissionRequestCode = ringtoneKind;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check for permission to write the file to shared storage.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, the request goes ahead only after the user confirms.
            // Confirming passes the stored permissionRequestCode, which holds the same kind as
            // ringtoneKind.
            if (shouldProvideRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio487377.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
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
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed; request the permission. The result is
            // handled in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneKind);
            // The pending values stay set so onRequestPermissionsResult can act on them.
            return;
        }

        // We already have permission to write the file.
        switch (ringtoneKind)
        {
            case REQUEST_CODE_RINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clean up now that we're done with the set operation.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request and, if the user confirms, opens the system write-settings screen for
     * this package. The return is handled in onActivityResult under
     * REQUEST_CODE_WRITE_SYSTEM_SETTINGS, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int ringtoneKind, int trackIndex)
    {
        permissionRequestCode = ringtoneKind;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZennoNix"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so rapid mode toggles replace its text instead of queuing a toast
     * per tap. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the
     * list, or as PLAYLIST_NOT_LOADED, which falls through to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        // Load the playlist.
        Intent playlistManagerIntent = new Intent("com.ZennoNix.Audio487377.PlaylistManager.action.LOAD", null, this, Audio487377_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487377_playlist.json");
        playlistManagerIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
    }

    /**
     * Despite the name, this checks only that a bound service holds the same list. It is also true
     * while paused or stopped, which is why callers check the playback state separately.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void saveListPosition()
    {
        if (trackLayoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and position 0 is
            // stored instead.
            int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisible = (firstVisible == -1) ? 0 : firstVisible;

            // Save our list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Read the list position.
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The manager saves whatever is in its static current slot. That slot is shared with load and
     * expand, so it is set immediately before the SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487377.PlaylistManager.action.SAVE", null, this, Audio487377_PlaylistManager.class);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487377_playlist.json");
        Audio487377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags)
    {
        // May be called from a fetch callback, so the fetch state is cleared at once and all
        // dialog and view work is posted to the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        final Handler uiHandler = this.uiHandler;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio487377.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    // Only a real result counts: null and the TrackMetadata.empty() object are
                    // both treated as no metadata. A non-empty stream title is added below the
                    // item title after a blank line; for example "Radio" with stream title "Live
                    // Set" becomes "Radio", a blank line and "Live Set".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // We have real metadata.
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A status other than 0 reads as online. The remaining lines give current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        sb.append(getString((metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags and are blanked without them,
                    // so values from an earlier track aren't shown. The scroll position goes back
                    // to the top.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A newly fetched track opens at the top instead of at the previous track's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts exist, then adds the uri if it can
     * be shared. With title T, album A, no artist and year Y, this gives "T (A, Y)". With no title
     * it uses only the uri. A non-empty result is wrapped in the listening_to string; an empty one
     * is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            final String theTitle = audioItem.title;
            if (theTitle != null && theTitle.length() > 0)
            {
                final String theAlbum = audioItem.album;
                final String theArtist = audioItem.artist;
                final String theYear = audioItem.year;
                boolean hasAlbum = (theAlbum != null && theAlbum.length() > 0);
                boolean hasArtist = (theArtist != null && theArtist.length() > 0);
                boolean hasYear = (theYear != null && theYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = theTitle + " (";
                    if (hasAlbum)
                    {
                        nowPlaying += theAlbum;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + theArtist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + theYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += theArtist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + theYear;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += theYear;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    // No album, year, or artist available.
                    nowPlaying = theTitle;
                }

                if (audioItem.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                // No title; fall back to the URI.
                final String theUrl = audioItem.uri;
                if (theUrl != null && theUrl.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * True for any non-null uri other than the last failing one. Null gives false, so a live item
     * with no uri is shown without a fetch.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * The view is looked up once and cached; onStop does not clear it, unlike the title and seek
     * bar.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest text.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The local cursor moves even when nothing can be played. Playback starts only when the
     * adapter has an item at that index and a service reference exists. If the service is not
     * bound, the play intent is also used to bind, and the seek bar refresh then waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final TrackListAdapter trackListAdapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = (trackListAdapter != null) ? trackListAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // Update the service with the playlist and track index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playerServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerServiceIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
            startService(playerServiceIntent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playerServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types. The callers pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * The request is checked in order: storage mounted, playlist present, valid index, not a live
     * stream, and telephony for a ringtone. The first failing check shows its toast and stops. The
     * actual write is done by SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony hardware a ringtone can't be set.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set the ringtone asynchronously.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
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
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean canPlayAndPause = false;

        // Pause is shown only while the service is playing this screen's list. For example, when
        // it plays another list the play button shows, and tapping it hands this list to the
        // service.
        canPlayAndPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (canPlayAndPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (canPlayAndPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on every call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The enabled branch needs the service to hold this list. It sets the bar range to the
            // track duration, shows the times, reloads the title when it is missing or the
            // no_track placeholder, and starts the one-second updater while playing.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTrackTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTrackTime != -1)
                    {
                        seekBar.setProgress(currentTrackTime);
                        currentTimeText = TimeFormatter.format(currentTrackTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTrackTime = audioService.getDuration();
                    setTotalTime(totalTrackTime != -1 ? TimeFormatter.format(totalTrackTime) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Drags seek only if this list is
                // still the service's at that moment, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (Audio487377.this.isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                Audio487377.this.setCurrentTime(TimeFormatter.format(progress));
                            }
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
                // Without a matching service the controls are reset to a no-track state, blinking
                // stops and the rows are redrawn without a current track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            // The blinker is stopped only once the time view has been found, and the label is
            // forced visible because the last tick may have hidden it.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is
     * remembered in progressWhenReady, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getAppPreferences()
    {
        // Shuffle and repeat choices live in this named preference file, under PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Receives the playback service's local broadcasts and applies them only while the service
     * holds this screen's list. Broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio487377.this.isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");

                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                // Update player state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing already shows pause and resets the time, so the controls react
                    // before playback actually starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        final boolean isPlaying = true;
                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updateSeekBar reads the new duration and restarts the progress updater.
                    case Playing:
                    {
                        updateSeekBar();
                        final boolean isPlaying = true;
                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        final boolean isPlaying = false;
                        updatePlayPauseButtons(isPlaying);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // A stop clears the title unless it is already the no_track placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        final boolean isPlaying = false;
                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change so they rebind against the new state.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. While the service is stopped and
                // a real title is already shown, incoming text is replaced by an empty string. For
                // example, stale text arriving after a stop clears the title instead of showing it
                // again.
                String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    // Clear the title.
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Ignore now playing text while stopped.
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ZennoNix.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title slot. They also go into statusText, so they
                // survive recreation.
                String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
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

            if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the loaded playlist to the service unless it is playing a different one.
                final boolean syncService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // The screen's saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = Audio487377.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio487377.this.getEffectiveShuffleMode();
                Playlist newPlaylist = Audio487377_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Put the saved playlist repeat and shuffle mode into the loaded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    Audio487377.this.syncPlaylistExpandedOrLoaded(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded list is then written back through the manager. That happens after
                    // the saved modes have been applied.
                    savePlaylistToFile();

                    // This second hand-off covers the case where syncPlaylistExpandedOrLoaded
                    // returned early because the service's list was not the same as the new one.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused session restarts the blinking time label after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Sync the audio service and service playlist with the expanded playlist.
                final boolean syncService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedRepeatMode = Audio487377.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio487377.this.getEffectiveShuffleMode();
                Playlist newPlaylist = Audio487377_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Put the saved playlist repeat and shuffle mode into the expanded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    Audio487377.this.syncPlaylistExpandedOrLoaded(playlist);

                    refreshPlaylistView();
                    Audio487377.this.updateShuffleIcon(getEffectiveShuffleMode());
                    Audio487377.this.updateRepeatIcon(getEffectiveRepeatMode());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no list to deliver.
                Audio487377.this.hideRefreshAction();
            }
            else if ("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ZennoNix.Audio487377.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner. valueOf throws for a
                // status name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            Audio487377.this.hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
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
     * Reconciles the cache service's records with the playlist and the playback state on a
     * background thread. It returns whether anything changed, and onPostExecute redraws the rows
     * if so. activity must be assigned before execute, because doInBackground reads it without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio487377 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // saveOrDeleteDataFiles holds CacheSettings.isCacheEnabled() and cacheEnabled
                // holds CacheSettings.isAutoDownloadEnabled().
                boolean saveOrDeleteDataFiles = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared with each
                    // row instead of the service's current item.
                    AudioItem currentAudioItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    // Every loop checks isCancelled, so a cancel from onStop ends the pass at the
                    // next row.
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isItemCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A saved record keeps its flag only while caching is enabled and
                                // its named file exists. A DOWNLOADED record is promoted to saved
                                // when its file exists and reset to NONE when it does not; for
                                // example, a deleted file makes the row lose its cached mark.
                                if (cacheItem.saved)
                                {
                                    if (!saveOrDeleteDataFiles ||
                                        (activity.audioCacheService == null) ||
                                        (cacheItem.fileName == null) ||
                                        (cacheItem.fileName.length() == 0) ||
                                        !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                    {
                                        // Clear the cached flag.
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = (saveOrDeleteDataFiles && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                       (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading when auto-download is on, limited
                                // to cacheable items that are not live streams. The cacheItem read
                                // above is the record as it was before the updates just made.
                                if (cacheEnabled && cacheItem.state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                                else
                                {
                                    switch (cacheItem.state)
                                    {
                                        case PLAYING:
                                        case STREAMING:
                                            // A row still marked PLAYING or STREAMING that is no
                                            // longer the service's current item is set to STOPPED.
                                            if (!isCurrentPlaylist || !isCurrentAudioItem)
                                            {
                                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED, overriding whatever the checks above set.
                            if (isCurrentPlaylist && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service only the file checks run, and no row is marked as
                    // playing.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.isItemCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved)
                                {
                                    boolean hasPartialFile = (saveOrDeleteDataFiles && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                              (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!hasPartialFile)
                                    {
                                        // Clear the cached flag.
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = (saveOrDeleteDataFiles && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                       (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFile)
                                    {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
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
            // The background result is always a Boolean. Rows are redrawn only when something
            // changed and the task was not cancelled.
            final boolean isChanged = (((Boolean)result).booleanValue());
            if (!isCancelled() && isChanged)
            {
                if (activity.trackList != null)
                {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
