/*
 * Shows a playlist of audio tracks with transport controls, and drives playback by sending action
 * intents to a bound AudioService. A second binding to AudioCacheService serves the download,
 * cache and play-from-start context actions. The playlist comes from one of two places. It is
 * built at once from four parallel resource arrays, or it is loaded and expanded by
 * Audio487400_PlaylistManager, whose local broadcasts replace the activity's playlist and
 * reconcile it with the one the service holds. Service bindings and receivers are set up in
 * onStart and released in onStop. Shuffle and repeat modes persist in a named preference file, and
 * background tasks fetch track information that drives two managed dialogs.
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
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * Listens for clicks on the control buttons, and for item clicks and context-menu creation from
 * the TrackListAdapter it creates, so the row positions it receives index into the playlist field.
 */
public class Audio487400 extends
    AndromoActivity
    implements
           View.OnClickListener,
           TrackListAdapter.ItemClickListener,
           TrackListAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog. The progress dialog is shown first, and its
     * onPrepareDialog starts the metadata fetch. The fetch callback then removes it and shows the
     * track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The key names every playlist built here, whether from resources or for expansion. The file
     * name is what the playlist manager loads, saves and expands into, and it is also baked into
     * the reload PendingIntent used by download-and-play.
     */
    private static final String PLAYLIST_KEY = "Audio487400/playlist_30";
    private static final String PLAYLIST_FILENAME = "Audio487400_playlist.json";
    /**
     * Keys in the activity's own getPreferences file. saveListPosition writes all three, while
     * restoreListPosition reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Instance-state keys written in onSaveInstanceState and read in onCreate. The
     * progress-when-ready key carries refreshVisible.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Read as an int extra from the launching intent, not from saved state. A value of -1, or no
     * extra, means no track is played automatically.
     */
    private static final String BUNDLE_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the named file returned by getPrefs. They hold enum names, and the playlist-mode key
     * stores the ShuffleMode name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String ANALYTICS_ID = "Audio";

    /**
     * Context-menu group ids, where each menu item's id carries the track's playlist position.
     * onCreateContextMenu adds the ringtone, notification, alarm, share and track-info groups, and
     * onContextItemSelected dispatches on the group of whichever item was picked.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFORMATION = 6;
    private static final int GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_START_PLAYING = 14;
    private static final int GROUP_ID_START_PAUSED = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_PLAY_FROM_START = 18;
    private static final int GROUP_ID_CLEAR_CACHE = 19;

    private static boolean sFirstRun = true;
    /**
     * Holds -1 until onCreate resolves it through ThemeColors.getThemeId. It names the app in the
     * fallback share text.
     */
    int appLabelId = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and track position of a set-as-sound
     * action waiting on a permission. Both are -1 when nothing is pending, and they are saved
     * across recreation so the flow can resume after the settings screen returns.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamingMode = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarBackgroundColor;
    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding twice and tells onStop whether an unbind is due.
     */
    private boolean serviceBinding = false;
    /**
     * Gates for the per-track context actions. Each is checked both when the menu is built and
     * again when an item is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * The visibility to apply on the next blinker tick; it is flipped on each tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Contents of the track-info dialog. The fetch callbacks fill them, onPrepareDialog reads
     * them, and they are saved in instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. It is set by the context-menu pick and cleared
     * by a callback or a cancel, and it is restored from instance state so the fetch starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last text given to the title view, kept even when the view is missing. It is compared
     * with the no_track string to decide whether a later update may overwrite it.
     */
    private String statusText;
    int trackInfoScrollY;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh action is requested before the menu exists, so onCreateOptionsMenu can
     * expand it once the item is found.
     */
    private boolean refreshVisible;
    private boolean retainingInstance;
    /**
     * True when the resource playlist must go through the manager. It selects the load path in
     * onCreate, a reload in onRestart and a save in onStop.
     */
    private boolean playlistExpandable;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is null while unregistered. onStart creates and registers the missing ones
     * with the local broadcast manager, and onStop unregisters and clears them.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Android views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and kept null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * View caches filled lazily by the setter methods. trackTitleView is cleared in onStop and in
     * playTrackAt, so the next update looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog is meant to be up. Its OK button or a cancel clears it, and
     * onPrepareDialog checks it before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The dialog's content view, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    // Data objects
    private Playlist playlist;
    private CacheRequest cacheRequest;
    /**
     * Looked up again on each refreshControls call, and cleared in onStop.
     */
    private SeekBar seekBar;
    // Services
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * A request to play the first track once both a playlist and a service exist. onCreate clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * A track position from the launching intent. Whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    // Service Connection to AudioCacheService
    private boolean cacheServiceBound;
    /**
     * On connect, the cache service is first pointed at the shared cache file through switchCache,
     * then given this activity's own cache file name through mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder service)
        {
            audioCacheService =
                                (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            // Only the flag and the request are dropped here. audioCacheService keeps its
            // reference, and isCachedFilePresent and the context actions test only that reference
            // for null.
            cacheServiceBound = false;
            // The cache request tied to the disconnected service is dropped with it.
            cacheRequest = null;
        }

    };
    // Service Connection to AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs each time the audio service binds. It caches the service and redraws the controls,
        // then restarts the blink for a paused track of this playlist and reconciles the two
        // playlists. Last, it performs any pending autoplay and repaints the mode indicators.
        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder service)
        {
            audioService =
                           (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // refreshControls reads audioService, so it must come after the assignment above.
            refreshControls();

            // A paused track of our playlist makes the current time blink.
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() ==
                        AudioService.PlaybackState.Paused))
            {
                startTitleBlink();
            }

            // If we already have a playlist, make sure the service is using it
            if ((playlist != null) && (audioService != null)) {
                // Three cases. If the service has no usable list, it gets ours. If it holds the
                // same list, we adopt its instance so both sides share one object and its current
                // index. If it holds a different list, that list is left in place untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0))
                {
                    // The service has no usable playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Playback has to be initiated by a user action.
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps the adapter, and later shuffle and
                    // repeat changes, in step with the list the service holds.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter =
                                               (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over the pending first-track request, and both are
                // consumed here so the autoplay happens at most once. Unlike
                // refreshPlaylistAdapter, this path does not check whether the service is already
                // playing or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Repainted after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // audioService is kept after a disconnect. This is why playTrackAt can find serviceBound
        // false with a non-null service, and then rebind.
        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            // serviceBinding is not reset here. It is reset only in onStop when the binding is
            // released.
            serviceBound = false;
        }

    };
    // Blinks the current time while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable() {

        // Each Blinker tick flips the current-time view between visible and invisible.
        // stopTitleBlink stops the ticks and forces the view back to visible, so the time is not
        // left hidden.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkState) ?
                                                      View.VISIBLE :
                                                      View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }

    });
    // The seekbar update Runnable.
    private Runnable progressUpdater = new Runnable() {

        // Reads the service's position on each run and reposts itself one second later only while
        // the service reports playing, so the loop ends by itself on pause or stop.
        // refreshControls starts it again, including from a Playing broadcast.
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487400_activity_title);
    }

    /**
     * Maps the sound-type codes used by setAsSound and SetRingtoneService to display names: 1
     * ringtone, 2 notification, 4 alarm. Any other value throws IllegalArgumentException. An alarm
     * request arrives with request code 3 and reaches this method as 4, yielding the alarm_sound
     * string.
     */
    private String getSoundTypeName(
        int soundType)
    {
        int resourceId;
        switch (soundType) {
        case 1:
            resourceId = R.string.ringtone;
            break;
        case 2:
            resourceId = R.string.notification_sound;
            break;
        case 4:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw (new IllegalArgumentException("Invalid type: " + soundType));
        }
        return (getString(resourceId));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ID;
    }

    /**
     * First step of a set-as-sound action on devices that gate system settings. It parks the
     * request code and track, then explains the need. OK opens the system write-settings screen
     * with request code 50, and onActivityResult resumes the flow from the parked values. Cancel,
     * any other button, or dismissing the dialog clears them.
     */
    private void requestWriteSettingsFlow(
        int requestCode,
        int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                                       new DialogInterface.OnClickListener() {

                                           @Override
                                           public final void onClick(
                                               DialogInterface dialog,
                                               int which)
                                           {
                                               switch (which) {
                                               case DialogInterface.BUTTON_POSITIVE:
                                               {
                                                   Intent promptIntent =
                                                                         new Intent(
                                                                             Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                   // The data URI names the package whose
                                                   // write-settings toggle the system screen opens.
                                                   promptIntent.setData(Uri
                                                       .parse("package:com.ZennoNix"));
                                                   startActivityForResult(promptIntent,
                                                                          50);
                                               }
                                               break;
                                               case DialogInterface.BUTTON_NEGATIVE:
                                                   permissionRequestCode = -1;
                                                   pendingItemIndex = -1;
                                                   break;
                                               default:
                                                   permissionRequestCode = -1;
                                                   pendingItemIndex = -1;
                                                   break;
                                               }
                                           }

                                       },
                                       new DialogInterface.OnCancelListener() {

                                           @Override
                                           public final void onCancel(
                                               DialogInterface dialog)
                                           {
                                               permissionRequestCode = -1;
                                               pendingItemIndex = -1;
                                           }

                                       });
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no runtime check for writing system settings, so the permission
        // is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    /**
     * Reports whether the device has a phone radio, and assumes one when no TelephonyManager is
     * available. The ringtone menu entry is offered, and a ringtone is set, only when this is
     * true.
     */
    private boolean hasCellularRadio()
    {
        boolean result = true;
        // If this is a tablet, we need to check to make sure we really have
        // a mobile radio.
        TelephonyManager manager =
                                   (TelephonyManager)getSystemService(
                                       Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result =
                     (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return (result);
    }

    /**
     * True only when shared external storage is mounted read-write. setAsSound refuses to run
     * otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState()));
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                                      new AlertDialog.Builder(
                                          this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Second step of a set-as-sound action. It checks the storage write permission and, when
     * granted, applies the sound at once. When the permission is missing, it asks the system
     * directly or first shows a rationale. The request code passed to requestPermissions is 1, 2
     * or 3, which lets onRequestPermissionsResult map it back. The parked fields stay set until
     * the result arrives, because that callback reads pendingItemIndex.
     */
    private void applyRingtoneWithPermission(
        int requestCode,
        int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int result =
                     ContextCompat
                                  .checkSelfPermission(
                                      this,
                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                               new DialogInterface.OnClickListener() {

                                                   @Override
                                                   public final void onClick(
                                                       DialogInterface dialog,
                                                       int which)
                                                   {
                                                       switch (which) {
                                                       case DialogInterface.BUTTON_POSITIVE:
                                                           // Uses the parked field rather than the parameter.
                                                           // Both hold the same value, set at the top of this
                                                           // method.
                                                           ActivityCompat
                                                                         .requestPermissions(
                                                                             Audio487400.this,
                                                                             new String[] {
                                                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                             permissionRequestCode);
                                                           break;
                                                       case DialogInterface.BUTTON_NEGATIVE:
                                                           permissionRequestCode =
                                                                                   -1;
                                                           pendingItemIndex =
                                                                              -1;
                                                           break;
                                                       default:
                                                           permissionRequestCode =
                                                                                   -1;
                                                           pendingItemIndex =
                                                                              -1;
                                                           break;
                                                       }
                                                   }

                                               },
                                               new DialogInterface.OnCancelListener() {

                                                   @Override
                                                   public final void onCancel(
                                                       DialogInterface dialog)
                                                   {
                                                       permissionRequestCode =
                                                                               -1;
                                                       pendingItemIndex = -1;
                                                   }

                                               });
            } else {
                ActivityCompat
                              .requestPermissions(
                                  this,
                                  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  requestCode);
            }
        } else {
            // Translates request codes to sound types: 1 and 2 pass through, and 3 becomes 4. Any
            // other code applies nothing but still clears the parked state.
            switch (requestCode) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this,
                                    "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background color of -1 means none was supplied, so the controls bar keeps its color. The
     * primary color is passed on in every case, and a primary of -1 makes applyToolbarColors take
     * its colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(
        int bkgndColor,
        int primaryColor)
    {
        // Background
        if (bkgndColor != -1) {
            toolbarBackgroundColor = bkgndColor;
            LinearLayout controls =
                                    (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Builds the listening-to line for a track: the title, then artist, album and year in
     * brackets, with whichever of them exist joined by ", ". With a title "Song", artist "A" and
     * year "1999", the name part is "Song (A, 1999)". A track that shows its file name also gets "
     * " and the url. Without a title, only the url is used. A non-empty result goes through the
     * listening_to string; an empty name part is returned as is.
     */
    private String buildTrackLabel(
        AudioItem item)
    {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Any metadata goes in parens after the title.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasMetadata = (hasArtist || hasAlbum || hasYear);
                if (hasMetadata) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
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
                trackName = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor url, gives "". Both share paths then replace
        // that with the app-name fallback.
        String message = (trackName.length() > 0) ? getString(
            R.string.listening_to,
            trackName) : trackName;
        return (message);
    }

    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // Only the write-settings request is handled here. The result code is not consulted; the
        // permission is checked again directly. If it is granted and a request is still parked,
        // the storage-permission step runs next. Otherwise the parked request is dropped.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // applyRingtoneWithPermission() checks the storage permission
                // and asks for it again if needed.
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    applyRingtoneWithPermission(permissionRequestCode,
                                                pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
    }

    /**
     * Play hands this screen's playlist to the service and starts the current track, while pause
     * and stop only send actions. Previous and next go to the service when it holds this playlist,
     * and otherwise move the local cursor. The indicator buttons flip shuffle and cycle repeat,
     * each with a toast.
     */
    @Override
    public void onClick(
        View v)
    {
        if (v != null) {
            // The player type sent with the play action. It stays 0, the same value that onStart
            // and download-and-play send.
            int playerType = 0;
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Handing the list over before every play makes the service switch to this
                    // playlist even if it held another one. With no playlist, the track index
                    // falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                                    new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    intent.putExtra(
                        "com.ZennoNix.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.ZennoNix.extra.PLAYER_TYPE",
                        playerType);
                    startService(intent);
                }
                break;
            case R.id.pause:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.prev:
                // When the service holds another list, only the playlist's own current index
                // moves. The redraw lets the adapter show the new position, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                                    new Intent(
                                        audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                                    new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
                break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each step is
                // persisted and announced by a toast.
                switch (repeat_mode) {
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
                break;
            }
        }
    }

    /**
     * Sets the playlist's current index, then asks the service to play that position. This happens
     * only when the adapter has an item there and the service reference exists. With no service
     * yet, only the index changes, and the autoplay fields handle the rest on connection.
     */
    private void playTrackAt(
        int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // The list is handed over with startIndex 0 and auto-resume off, as in the other hand-over
        // paths.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent =
                            new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // serviceBound is false with a non-null service after a disconnect. Rebinding lets
            // onServiceConnected redraw the controls; when already bound, they are redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    @Override
    public final void onItemClick(
        int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Builds a track's context menu, using the position as each item's id so onContextItemSelected
     * can recover the track. Nothing is added for a position outside the playlist, and the
     * track-info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(
        ContextMenu menu,
        int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFORMATION,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(GROUP_ID_RINGTONE,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
        Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Attaches the playlist to the list view, creating the adapter on first use, and restores the
     * saved scroll position. It then performs any pending autoplay once both a playlist and a
     * service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            // The activity may be going away.
            return;
        }

        // Now that we've linked the playlist, refresh the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio487400));
        } else {
            TrackListAdapter adapter =
                                       (TrackListAdapter)recyclerView
                                           .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Autoplay fires when the service is stopped, or when it is paused on a different list. If
        // it is playing, or paused on this list, the request is dropped. Example: autoPlayTrack 3
        // with the service paused on this same list plays nothing, and autoPlayTrack still becomes
        // -1. Without a service, the request stays for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // Auto play only when the service is stopped, or paused on
            // another playlist.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(
                    audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isSame) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isSame) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets up the controls and list and restores state after recreation. It then gets the playlist
     * in one of three ways: waiting on a busy manager, starting a manager load for an expandable
     * list, or building the list from resources at once.
     */
    @Override
    public void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487400_activity_title);

        // Inflate the music controls into their stub, or hide the stub.
        ViewStub music_stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated view keep the id from its own layout.
        if (music_stub != null) {
            music_stub.setLayoutResource(R.layout.music_controls);
            music_stub.setInflatedId(View.NO_ID);
            View music = music_stub.inflate();
            if (music == null) {
                music_stub.setVisibility(View.GONE);
            }
        }

        // Click listeners for the play / pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }
        boolean expandNow = false;
        // State is restored only after a recreation. A restored pending info item sets expandNow,
        // which later passes a max age of 0 to the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo =
                               savedInstanceState
                                                 .getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml =
                          savedInstanceState
                                            .getString(BUNDLE_LAST_BAD7_HTML);
            permissionRequestCode =
                                    savedInstanceState
                                                      .getInt("PermissionRequestCode",
                                                              -1);
            pendingItemIndex =
                               savedInstanceState
                                                 .getInt("PendingSoundType",
                                                         -1);
            pendingTrackInfoItem =
                                   savedInstanceState
                                                               .getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                expandNow = true;
            }
            trackInfoTitle =
                             savedInstanceState
                                               .getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                             savedInstanceState
                                               .getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                              savedInstanceState
                                                .getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear =
                            savedInstanceState
                                              .getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                                 savedInstanceState
                                                   .getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                                   savedInstanceState
                                                     .getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                               savedInstanceState
                                                 .getInt(BUNDLE_TRACK_INFO_SCROLL_Y,
                                                         0);
            statusText =
                         savedInstanceState
                                           .getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible =
                             savedInstanceState
                                               .getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                                savedInstanceState
                                                  .getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable =
                                 savedInstanceState
                                                   .getBoolean(
                                                       BUNDLE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity, for example after
        // rotation, does not play the track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack =
                            intent.getIntExtra(BUNDLE_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(
                "fromNotification",
                false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new load is started, and the result
        // arrives by broadcast. After recreation, the expandable and refresh flags come from saved
        // state instead of being recomputed.
        if (Audio487400_PlaylistManager.isLoadingOrExpanding(this)) {
            // The PlaylistManager is busy with the playlist.
            if (savedInstanceState == null) {
                playlistExpandable =
                                     Playlist.isExpandable(this,
                                                         R.array.Audio487400_track_types,
                                                         R.array.Audio487400_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The PlaylistManager is already expanding a playlist
            if (Audio487400_PlaylistManager.isExpanding(this)) {
                // Shows the refresh action while an expansion is in flight.
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                                 Playlist.isExpandable(this,
                                                     R.array.Audio487400_track_types,
                                                     R.array.Audio487400_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long timePeriod;
                // A max age of 0 instead of one day is requested when a track-info dialog is
                // showing or its fetch is pending.
                if (showingTrackInfo || expandNow) {
                    timePeriod = 0;
                } else {
                    timePeriod = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(timePeriod);
            } else {
                // For a non-expandable list, the four resource arrays are read in parallel,
                // position by position, into a named playlist. The playlist takes the stored
                // shuffle and repeat modes, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                builder = builder.fromResources(this,
                                             R.array.Audio487400_track_files,
                                             R.array.Audio487400_track_titles,
                                             R.array.Audio487400_track_descriptions,
                                             R.array.Audio487400_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // The hardware volume keys then adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Get the content ad
        AdManager.loadContentAd(
            this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display =
                          ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                              .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme's primary color when the
     * argument is -1, and derives secondaryColor from it. It then tints the transport buttons and
     * time labels with the accent, and the two mode indicators with the secondary color. If the
     * argument is -1 and the theme attribute does not resolve, the earlier accentColor is kept.
     */
    private void applyToolbarColors(
        int primaryColor)
    {
        if (primaryColor == -1) {
            int resource = ThemeUtils.getAttrResourceId(
                this,
                R.attr.toolbar_theme);
            if (resource != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(
                        this,
                        resource));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        // Derive the secondary color
        secondaryColor = accentColor;
        // The secondary color stays equal to the accent unless the toolbar theme attribute
        // resolves.
        int resource = ThemeUtils.getAttrResourceId(
            this,
            R.attr.toolbar_theme);
        if (resource != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(
                    this,
                    resource),
                accentColor);
        }
        ImageView image =
                          (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    /**
     * Checks storage, playlist, position, stream type and, for ringtones, the phone radio, in that
     * order, and stops with a toast at the first failure. Otherwise it hands the item, the
     * playlist folder and the sound type to SetRingtoneService. That service answers with
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsSound(
        int itemIndex,
        int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused, and the toast names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone, type 1, needs a phone radio; notification and alarm sounds do
                    // not.
                    if (!this.hasCellularRadio() &&
                            (soundType == 1))
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent =
                                    new Intent(
                                        this,
                                        SetRingtoneService.class);
                    intent.putExtra(
                        "com.ZennoNix.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra(
                        "com.ZennoNix.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.ZennoNix.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(
                               R.string.unable_to_set_no_external_storage,
                               this.getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name. The list itself is handed over through the manager's
     * static current-playlist slot, which is set just before the service is started.
     */
    private void savePlaylist()
    {
        final Intent saveListIntent = new Intent(
            "com.ZennoNix.Audio487400.PlaylistManager.action.SAVE",
            null,
            this,
            Audio487400_PlaylistManager.class);
        saveListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio487400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveListIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The intent carries
     * their resource ids, the file name and a save-after-expanding flag. The static slot holds a
     * playlist with only its name, origin, modes and owner set. The result comes back as a
     * PLAYLIST_EXPANDED broadcast, and the refresh action shows until then.
     */
    private void expandPlaylist()
    {
        final Intent expandListIntent = new Intent(
            "com.ZennoNix.Audio487400.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio487400_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio487400_PlaylistManager.setCurrentPlaylist(builder.build());
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio487400_track_files);
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio487400_track_titles);
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio487400_track_descriptions);
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio487400_track_types);
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        expandListIntent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandListIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved file, passing the maximum age in milliseconds. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void startPlaylistLoad(
        long maxDuration)
    {
        Intent intent =
                        new Intent(
                            "com.ZennoNix.Audio487400.PlaylistManager.action.LOAD",
                            null,
                            this,
                            Audio487400_PlaylistManager.class);
        intent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxDuration);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Does nothing when the current-time view has not been looked up yet.
     */
    private void stopTitleBlink()
    {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshVisible, so onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        } else {
            // Shown once the options menu has created the refresh item.
            refreshVisible = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }

    /**
     * Reuses one Toast, so toggling a mode quickly replaces the shown text instead of queueing one
     * toast per click. Null or empty messages are ignored.
     */
    private void showToast(
        String toastMessage)
    {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTrackTitle(
        String message)
    {
        // Recorded even when the view is missing, so the text survives into instance state.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView =
                             (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setTotalTimeText(
        String message)
    {
        if (totalTimeView == null) {
            totalTimeView =
                            (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTimeText(
        String message)
    {
        if (currentTimeView == null) {
            currentTimeView =
                              (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Redraws the whole control bar. When the service is absent or holds another list, everything
     * resets to an idle "0:00" and no_track state, and the blink stops. Otherwise the bar is
     * enabled, scaled to the track's duration, positioned and given a listener. The one-second
     * updater is started while the service is playing.
     */
    private void refreshControls()
    {
        seekBar =
                  (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view or text is set,
                    // or when the text still shows no_track. This keeps an error or status message
                    // from a broadcast on screen.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String current;
                    // A value of -1 from the service, for position or duration, is shown as
                    // "0:00".
                    int position = audioService.getCurrentPosition();
                    String total;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);
                    position =
                               audioService.getDuration();
                    total = (position != -1) ?
                                TimeFormatter.format(position) :
                                "0:00";
                    setTotalTimeText(total);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the previous one.
                seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                        {
                            // Only user drags seek. Progress set by the updater or by broadcasts
                            // arrives with fromUser false, so it never feeds back into seekTo. The
                            // time label follows the drag even when the service holds another
                            // list.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pins the share action with its icon, or removes it when it is hidden. The refresh item is
     * kept only when needRefreshAction is set, and an expansion requested earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(
        Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Handles the menu actions. The shuffle items leave handled false, so the base class also sees
     * them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        // This entry only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           null);
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           null);
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                              null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, because the new list replaces the
            // adapter's data and refreshPlaylistAdapter restores from the saved index.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
        {
            // The share text prefers the service's now-playing text and shareable url whenever the
            // service has a track, even one from another list. Otherwise it describes this
            // playlist's current item. An empty result falls back to the listening_to string with
            // the app name.
            String sendString = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String audioTitle = audioService.getNowPlayingText();
                if ((audioTitle != null) && (audioTitle.length() > 0) &&
                        !audioTitle.equals(getString(R.string.no_track)))
                {
                    sendString = getString(
                        R.string.listening_to,
                        audioTitle);
                }
                AudioItem currentItem =
                                        audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasShareableUri()) {
                    if (sendString.length() > 0) {
                        sendString += " ";
                    }
                    sendString += currentItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1))
            {
                sendString = this.buildTrackLabel(playlist.getCurrentItem());
            }
            if (sendString.length() == 0) {
                sendString = getString(
                    R.string.listening_to,
                    ThemeColors.getThemeName(this,
                                             appLabelId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                 sendString);
            startActivity(shareIntent);
        }
            handled = true;
            break;
        default:
            break;
        }
        return ((handled) || super.onOptionsItemSelected(item));
    }

    /**
     * The preference is read first. The playlist, service and OFF fallbacks are reached only when
     * getPrefs returns null, because loadRepeatMode otherwise supplies OFF as its default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * The same order as for repeat, with SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString(
                PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // so only names written by setRepeatMode belong under this key.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return (repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString(
                PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return (shuffleMode);
    }

    /**
     * A named file rather than the activity's getPreferences file, so the modes are kept apart
     * from the saved list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.ZennoNix.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, repaints the indicator and
     * commits the mode synchronously. A null or empty message, as from the options menu, means no
     * toast.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    PREF_REPEAT_MODE,
                    repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * shuffle is turned on. Turning shuffle off changes only the mode here. The mode is then
     * painted and committed the same way as repeat.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode shuffleMode,
        String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ?
                                       audioService.getPlaylist() :
                                       null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the service's playlist twice when it is ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object, adopted in onServiceConnected, the local
                // shuffle has already reordered it. hasSameOrder is then true, and the second
                // shuffle is skipped.
                if ((playlist == null) ||
                        !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    PREF_PLAYLIST_MODE,
                    shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on is tinted with the accent color. Sequential, and any other value through default,
     * restores the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(
        Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView =
                                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off, and any other value through default, shows the plain repeat icon in the secondary
     * color. All-tracks shows the same icon and one-track shows the repeat-one icon, and both end
     * tinted with the accent color.
     */
    private void updateRepeatIndicator(
        Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
                              (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
            default:
            case OFF:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(
                    this,
                    R.attr.colorPrimary);
                imageView.setColorFilter(color);
                color = accentColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens. A missing submenu or entry is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu)
    {
        Playlist.ShuffleMode shuffleMode;
        int modeId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off :
                             R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subMenuItem = subMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Saves the scroll position and the playback cursor on each pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or to the top when
     * nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topViewIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topViewIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION stored as 0. With a playlist it
     * also stores the player state name and the current index, and it commits synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int completelyVisible =
                                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible == RecyclerView.NO_POSITION) {
                completelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                        PREF_LIST_INDEX,
                        completelyVisible);
                    if (playlist != null) {
                        editor.putString(
                            Audio487400.PREF_PLAYER_STATE,
                            playlist.playerState.name());
                        editor.putInt(
                            Audio487400.PREF_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same list as this screen's by
     * isSameAs. Many control and broadcast paths branch on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service reference is set, the name is non-empty, and the path the
     * service gives for it exists on disk.
     */
    private boolean isCachedFilePresent(
        String fileName)
    {
        return ((audioCacheService != null) && (fileName != null) &&
                    (fileName.length() > 0) &&
                    new File(audioCacheService.getItemPath(fileName)).exists());
    }

    // Passes a newly loaded playlist to the service, keeping its current track.
    private void syncServicePlaylist(
        Playlist newPlaylist)
    {
        // Nothing is handed over without a service or a new list. When the service has no list,
        // the new one is set directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.checkState();
                // At both callers, playlist has already been replaced by newPlaylist, so this
                // compares the service's list with the new one. When they are equal, index
                // recovery is skipped.
                if (!existing.isEqualTo(playlist)) {
                    // A service holding some other list keeps it, and nothing is handed over.
                    if (!existing.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 2, and the new list has an extra
                    // track before it. The new list's item 2 is then not X, indexOf finds X at 3,
                    // and the new list's current index becomes 3. If neither indexOf nor
                    // indexOfUri finds X, the index stays -1 and the current index is left as it
                    // was.
                    int index = existing.getCurrentIndex();
                    // The old index is trusted only if the new list's item at that index is the one
                    // the service is playing. Otherwise the current item is searched for again.
                    // Index -1 always triggers the search.
                    if ((index == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's old list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * When both buttons are found, exactly one shows. Pause shows while playing with the service
     * on this playlist, and play shows otherwise.
     */
    private void updatePlayPauseButtons(
        boolean playing)
    {
        boolean visible = ((playing) && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
            this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's last
     * status. An expanded list is expanded again, and a saved one is reloaded with a one-day age
     * limit. Other statuses trigger nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487400_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels the info fetch and the blink, and drops the service reference. Bindings and
     * receivers were already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows. Otherwise no offset is
     * saved, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(
        Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(
                BUNDLE_GETTING_TRACK_INFO,
                pendingTrackInfoItem);
        }
        outState.putString(
            BUNDLE_LAST_BAD7_HTML,
            lastBadHtml);
        outState.putInt(
            "PermissionRequestCode",
            permissionRequestCode);
        outState.putInt(
            "PendingSoundType",
            pendingItemIndex);
        outState.putBoolean(
            BUNDLE_SHOWING_TRACK_INFO,
            showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                    BUNDLE_TRACK_INFO_SCROLL_Y,
                    trackInfoScrollY);
            }
        }
        outState.putString(
            BUNDLE_TRACK_INFO_TITLE,
            trackInfoTitle);
        outState.putString(
            BUNDLE_TRACK_INFO_ALBUM,
            trackInfoAlbum);
        outState.putString(
            BUNDLE_TRACK_INFO_ARTIST,
            trackInfoArtist);
        outState.putString(
            BUNDLE_TRACK_INFO_YEAR,
            trackInfoYear);
        outState.putString(
            BUNDLE_TRACK_INFO_SHOUTCAST,
            trackInfoShoutcast);
        outState.putString(
            BUNDLE_TRACK_INFO_DESCRIPTION,
            trackInfoDescription);
        outState.putBoolean(
            BUNDLE_START_PROGRESS_WHEN_ACTION_READY,
            refreshVisible);
        outState.putBoolean(
            BUNDLE_NEED_REFRESH_ACTION,
            needRefreshAction);
        outState.putBoolean(
            BUNDLE_PLAYLIST_EXPANDABLE,
            playlistExpandable);
        outState.putString(
            BUNDLE_STATUS_TEXT,
            statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and apply only on a grant. Other
     * codes go to the base class. Every path ends by clearing the parked request.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            // If the request was cancelled, the result array will be empty
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(
                    pendingItemIndex,
                    1);
            }
            break;
        case 2:
            // If the request was cancelled, the result array will be empty
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(
                    pendingItemIndex,
                    2);
            }
            break;
        case 3:
            // If the request was cancelled, the result array will be empty
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(
                    pendingItemIndex,
                    4);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service unless a binding is already up or pending, binds the cache service
     * and registers the three local receivers, then redraws the controls. Binding completes
     * asynchronously, so this redraw may show the idle state until onServiceConnected redraws the
     * controls again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                            new Intent(
                                "com.ZennoNix.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            intent.putExtra(
                "com.ZennoNix.extra.PLAYER_TYPE",
                0);
            // BIND_AUTO_CREATE creates the service if it is not running. The action and player
            // type reach it through the binding intent.
            bindService(
                intent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which matches the unconditional unbind in
        // onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                "com.ZennoNix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                broadcastManager.registerReceiver(
                    audioReceiver,
                    audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZennoNix.Audio487400.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver,
                    playlistFilter);
            }
        }
        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, and cancels
     * the cache task. It releases both bindings and all receivers, and drops view references so
     * they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio487400_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is also released, which is why serviceBinding is checked
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The info dialog's OK button and cancel both clear showingTrackInfo, so it is not shown again
     * after recreation. The progress dialog's cancel stops a running fetch and removes the dialog,
     * so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(
        int id)
    {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView =
                            LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                    null);
            AlertDialog.Builder builder =
                                          new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                       @Override
                       public final void onClick(
                           DialogInterface dialog,
                           int which)
                       {
                           showingTrackInfo = false;
                       }

                   }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                       @Override
                       public final void onCancel(
                           DialogInterface dialog)
                       {
                           showingTrackInfo = false;
                       }

                   });
            dialog = builder.create();
        }
            break;
        case DIALOG_GETTING_TRACK_INFO:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                        DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
        }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return (dialog);
    }

    /**
     * A background pass that brings each playlist track's cache entry in line with the files on
     * disk and with the current playback. It returns whether anything changed, so onPostExecute
     * can redraw the list. owner must be set before execute, because every step reads the activity
     * through it.
     */
    final class CacheSyncTask
        extends
        AsyncTask<Object, Object, Object>
    {
        Audio487400 owner;

        @Override
        protected final Object doInBackground(
            Object [] params)
        {
            boolean changed = false;
            // Without both a playlist and a cache service, nothing is checked and false is
            // returned.
            if ((owner.playlist != null) &&
                    (owner.audioCacheService != null))
            {
                boolean isCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Check to see if our playlist is the same
                    boolean isCurrent = owner.playlist
                        .isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, currentStatus is compared against
                    // AudioItem.empty(), so no track counts as current.
                    AudioItem audioItem = (isCurrent) ?
                                              owner.audioService
                        .getCurrentItem() :
                                              AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            // True if it's the current track
                            boolean currentStatus = item.isSameAs(audioItem);
                            // Bring the cache state of the track in line with
                            // the files on disk.
                            if (owner.audioCacheService.isItemCached(trackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService
                                    .getItem(trackUrl);
                                // A saved entry stays saved only while caching is on and its file
                                // exists; otherwise it is unmarked.
                                if (cacheItem.saved) {
                                    // The saved file is gone.
                                    if (!(isCaching && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService
                                            .setItemSaved(
                                                trackUrl,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present is promoted to
                                    // saved. With the file gone or caching off, it is reset to
                                    // NONE.
                                    if (isCaching && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService
                                            .setItemSaved(
                                                trackUrl,
                                                true);
                                    } else {
                                        // The downloaded file no longer exists.
                                        owner.audioCacheService
                                            .setItemStatus(
                                                trackUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are cacheable and not
                                // live streams start downloading. A PLAYING or STREAMING mark on
                                // any track other than the current one of this playlist becomes
                                // STOPPED.
                                if (autoDownload &&
                                        (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService
                                            .downloadFile(
                                                item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !currentStatus))
                                {
                                    // Revert playing and streaming items unless this is the current track
                                    owner.audioCacheService
                                        .setItemStatus(
                                            trackUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist is then marked STREAMING or
                            // PLAYING while the service plays, or PAUSED while it is paused.
                            if (isCurrent && currentStatus) {
                                if (owner.audioService
                                    .isPlaying())
                                {
                                    owner.audioCacheService
                                        .setItemStatus(
                                            trackUrl,
                                            (owner.audioService
                                                .isStreaming()) ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService
                                    .isPaused())
                                {
                                    owner.audioCacheService
                                        .setItemStatus(
                                            trackUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and downloaded reconciliation
                    // runs. continue skips the entries that need no change.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (owner.audioCacheService.isItemCached(trackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService
                                    .getItem(trackUrl);
                                if (cacheItem.saved) {
                                    if (isCaching && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService
                                        .setItemSaved(
                                            trackUrl,
                                            false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCaching && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService
                                            .setItemSaved(
                                                trackUrl,
                                                true);
                                    } else {
                                        owner.audioCacheService
                                            .setItemStatus(
                                                trackUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return (Boolean)(changed);
        }

        @Override
        protected final void onPostExecute(
            Object result)
        {
            // The list is redrawn only for an uncancelled pass that changed something.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    /**
     * Handles the audio service's local broadcasts, but only while the service holds this screen's
     * playlist. Broadcasts that arrive otherwise are dropped.
     */
    public class AudioServiceReceiver
        extends
        BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts about a playlist other than ours
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent
                    .getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra(
                    "com.ZennoNix.extra.PLAYER_TYPE",
                    0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                // Preparing shows the new title and the pause button, and resets the time before
                // playback starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop clears it.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // After a stop, the title is blanked unless it already shows no_track.
                    if ((statusText != null) &&
                            !statusText
                                       .equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // refreshControls also restarts the one-second position updater.
                case Playing:
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // The play button replaces pause, and the time starts blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn on every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service update the bar and the label only when the bar is
                // known.
                if (seekBar != null) {
                    int seekPosition =
                                       intent.getIntExtra(
                                           "com.ZennoNix.extra.SEEK_POSITION",
                                           0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text means there is no track
                String nowPlayingText =
                                        intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // This follows the Stopped rule above. While the service is stopped, a non-empty
                // text is blanked unless the current title is null or shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String message =
                                 intent
                                           .getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
        extends
        BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
        }

    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * playlist, a failed load starts an expansion, and an expansion error hides the refresh
     * action.
     */
    public class PlaylistManagerReceiver
        extends
        BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            String action = intent.getAction();
            if ("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // list or was using the old one.
                boolean isUsedByService = (audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                                   audioService.getPlaylist()
                        .isSameAs(playlist));
                // Carry the current shuffle / repeat settings over to the
                // loaded playlist.
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();
                // The new list comes from the manager's static slot, not from the intent. A null
                // slot leaves everything as it was.
                Playlist current = Audio487400_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;
                    // syncServicePlaylist runs with the field already replaced, and the adapter
                    // and indicators then follow the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again with the carried-over modes.
                    savePlaylist();
                    // A service that had no list, or was using the old one, gets the new list
                    // outright.
                    if (isUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() ==
                                AudioService.PlaybackState.Paused))
                    {
                        startTitleBlink();
                    }
                }
            } else if ("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED answer falls back to building the list through expansion.
                expandPlaylist();
            } else if ("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded list, but with no save here. The expand
                // intent already carried SAVE_AFTER_EXPANDING set to true.
                boolean isUsedByService = (audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                                   audioService.getPlaylist()
                        .isSameAs(playlist));
                // Carry the current shuffle / repeat settings over to the
                // expanded playlist.
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();
                Playlist current = Audio487400_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action is hidden whether or not the slot held a list.
                hideRefreshAction();
            } else if ("com.ZennoNix.Audio487400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZennoNix.Audio487400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode =
                                    intent
                                              .getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus status = PlaylistStatus
                        .valueOf(statusCode);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver
        extends
        BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Dispatches a context action by group, with the item id as the track position. An id of -1,
     * or an unknown group, goes to the base class. Every known group returns true, even when its
     * feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(
        MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        AudioItem audioItem = null;
        switch (menuGroup) {
        case GROUP_ID_TRACK_INFORMATION:
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // Only parks the item and shows the progress dialog. The fetch itself starts
                    // in onPrepareDialog.
                    pendingTrackInfoItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case GROUP_ID_RINGTONE:
            if (ringtoneEnabled) {
                // Set-as-sound actions first need the write-settings grant, then the storage
                // permission. The numbers 1, 2 and 3 are the request codes that both steps share.
                if (canWriteSettings()) {
                    applyRingtoneWithPermission(
                        1,
                        itemIndex);
                } else {
                    requestWriteSettingsFlow(1,
                                             itemIndex);
                }
            }
            break;
        case GROUP_ID_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    applyRingtoneWithPermission(
                        2,
                        itemIndex);
                } else {
                    requestWriteSettingsFlow(2,
                                             itemIndex);
                }
            }
            break;
        case GROUP_ID_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    applyRingtoneWithPermission(
                        3,
                        itemIndex);
                } else {
                    requestWriteSettingsFlow(3,
                                             itemIndex);
                }
            }
            break;
        case GROUP_ID_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String sendString = buildTrackLabel(audioItem);
                        // An empty label gets the same app-name fallback as the options-menu
                        // share.
                        if (sendString.length() == 0) {
                            sendString = getString(
                                R.string.listening_to,
                                ThemeColors.getThemeName(this,
                                                         appLabelId));
                        }
                        shareIntent =
                                      new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            sendString);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Both groups start the track the same way.
        case GROUP_ID_START_PLAYING:
        case GROUP_ID_START_PAUSED:
            playTrackAt(itemIndex);
            break;
        // Pause and stop act only on this playlist's current track, and only while the service
        // holds this playlist.
        case GROUP_ID_PAUSE_TRACK:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case GROUP_ID_STOP_TRACK:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            break;
        case GROUP_ID_PLAY_FROM_START:
            if ((audioService != null) && (playlist != null)) {
                boolean redraw = false;
                // For the current track of the list the service holds, playback seeks to 0 and the
                // stored progress is reset. For any other track, only its stored progress is
                // reset. That reset needs the cache service; without it, only the seek can happen.
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex),
                                                           0);
                    }
                    redraw = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(itemIndex),
                                                       0);
                    redraw = true;
                }
                if (redraw) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case GROUP_ID_CLEAR_CACHE:
            if (playlist != null) {
                audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // With the cache service bound, the file is deleted directly. Otherwise a
                    // DELETE intent starts the service to do it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                            "com.ZennoNix.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.ZennoNix.extra.FROM_URI",
                            audioItem.uri);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        case GROUP_ID_CACHE_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Download the track, then start playing it
                    int requestCode = RequestCodes.next();
                    // Builds a deferred play. A play intent naming the track index, player type,
                    // playlist id, the manager's preference name and the title is wrapped in a
                    // PendingIntent, which the cache service fires after the download. Each
                    // PendingIntent gets its own request code from RequestCodes.next(), because
                    // PendingIntents with equal intents and the same request code would match each
                    // other.
                    Playlist deferredPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                        "com.ZennoNix.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    playIntent.putExtra(
                        "com.ZennoNix.extra.TRACK_INDEX",
                        itemIndex);
                    playIntent.putExtra(
                        "com.ZennoNix.extra.PLAYER_TYPE",
                        0);
                    if (deferredPlaylist != null) {
                        playIntent.putExtra(
                            "com.ZennoNix.extra.PLAYLIST_ID",
                            deferredPlaylist.id);
                    }
                    // The service gets the playlist id, the manager's preference prefix
                    // and a PendingIntent that reloads PLAYLIST_FILENAME. This lets it rebuild the
                    // list when it starts after the download, even if this screen is gone.
                    playIntent.putExtra(
                        "com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio487400_PlaylistManager.getPreferencesName());
                    if ((title != null) &&
                            !title.isEmpty())
                    {
                        playIntent.putExtra(
                            "com.ZennoNix.extra.TITLE",
                            title);
                    }
                    final Intent loadPlaylistIntent = Audio487400_PlaylistManager
                        .createLoadIntent(
                            this,
                            PLAYLIST_FILENAME);
                    int flags = 0;
                    int loadRequestCode = RequestCodes.next();
                    PendingIntent loadPendingIntent = PendingIntent
                        .getService(this,
                                    loadRequestCode,
                                    loadPlaylistIntent,
                                    flags);
                    playIntent.putExtra(
                        "com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                        loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent
                        .getService(this,
                                    requestCode,
                                    playIntent,
                                    flags);
                    // A null PendingIntent is reported as the audio service not being startable.
                    if (playPendingIntent != null) {
                        // When bound, enqueueDownload receives the PendingIntent. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries it to the service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                audioItem.uri,
                                false,
                                true,
                                playPendingIntent);
                        } else {
                            final Intent cacheIntent = new Intent(
                                "com.ZennoNix.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.ZennoNix.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.ZennoNix.extra.AUTOPLAY",
                                true);
                            cacheIntent.putExtra(
                                "com.ZennoNix.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                            this.startService(cacheIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case GROUP_ID_CACHE_CANCEL_DOWNLOAD:
            if (playlist != null) {
                // Cancelling needs the cache service reference; this case sends no intent when it
                // is null.
                if (audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        // A plain download skips live streams and tracks that are not cacheable. When the cache
        // service is not bound, a DOWNLOAD intent with AUTOPLAY false is sent instead.
        case GROUP_ID_CACHE_DOWNLOAD:
            if (playlist != null) {
                audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                            "com.ZennoNix.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.ZennoNix.extra.FROM_URI",
                            audioItem.uri);
                        cacheIntent.putExtra(
                            "com.ZennoNix.extra.AUTOPLAY",
                            false);
                        this.startService(cacheIntent);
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
     * Fills the dialogs each time they are shown. In track info, each optional field shows its
     * heading, divider and text only when it is non-empty. The progress dialog is where the fetch
     * for pendingTrackInfoItem starts, so a progress dialog restored after recreation fetches
     * again.
     */
    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog)
    {
        super.onPrepareDialog(
            id,
            dialog);
        switch (id) {
        case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows track_has_no_title.
                    title.setText((trackInfoTitle != null) &&
                                      (trackInfoTitle.length() > 0) ?
                                      trackInfoTitle :
                                      getString(R.string.track_has_no_title));
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView
                    .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text =
                       (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView
                    .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. The saved offset is restored only when a description is shown.
                        final ScrollView scrollView =
                                                     (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(
                                        0,
                                        trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
            break;
        case DIALOG_GETTING_TRACK_INFO:
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the stream-metadata fetch. A url that matches the last one
                // whose metadata came back empty is not fetched again; the dialog opens with empty
                // metadata instead.
                if (item.type.isLiveStream()) {
                    // Skip fetching stream metadata for a url already known
                    // to give bad HTML.
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.FetchListener callback = new MetadataFetchTask.FetchListener() {

                            @Override
                            public void onMetadataFetched(
                                TrackMetadata trackMetadata)
                            {
                                showTrackInfo(item, trackMetadata);
                            }

                        };
                        // The result arrives in onMetadataFetched, and showTrackInfo posts the
                        // dialog update to the UI thread.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Tracks that are not live streams share one callback, which posts back to the
                    // UI thread. It clears the pending item and fills the title and description
                    // from the item, and the tags from TrackInfo when that is non-null.
                    TrackInfoListener callback =
                                                      new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(
                            final TrackInfo trackInfo)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                        }

                    };
                    if (item.isAsset()) {
                        // Local tracks are read from the app's assets.
                        AssetMetadataTask assetTask =
                                                      new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" read the asset
                            // "music/a.mp3". A null or empty folder reads "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ?
                                              folder + "/" + url :
                                              url;
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor. The catch below handles it.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the dialog still opens, with title and description from
                            // the item and empty tag fields rather than values left from an
                            // earlier track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription =
                                                               item.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are fetched from their url by the HTML fetch
                        // task.
                        HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                Audio487400.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }

                    });
                }
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * The url of the most recent stream whose metadata came back empty. It is written from the
     * posted runnable and saved in instance state. Only one url is remembered, so a second failing
     * stream replaces the first.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null url other than the last failing one.
     */
    private boolean isNewTrackHtml(
        String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then, on the UI thread, replaces the progress dialog with
     * the info dialog. Real metadata adds the stream title under the track title and builds status
     * lines for online state, listeners, peak, maximum and bitrate. Empty metadata marks the url,
     * so the next request skips the fetch.
     */
    private void showTrackInfo(
        final AudioItem item,
        final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Emptiness is decided by identity: only null or the exact object returned by
                    // TrackMetadata.empty() counts as empty.
                    if ((metadata != null) &&
                            (metadata != TrackMetadata.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // Example: track "Radio One" with stream title "Song" becomes "Radio One",
                        // a blank line, then "Song". An empty stream title leaves just the track
                        // title.
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
                                             item.title + newline +
                                                 newline + metadata
                            .getStreamTitle() :
                                             item.title;
                        // A status of 0 reads offline, and any other value reads online. Each
                        // later line formats one counter into its string resource.
                        shoutcast = Audio487400.this.getString((metadata.status != 0) ?
                                                                   R.string.metadata_status_online :
                                                                   R.string.metadata_status_offline) +
                                        newline +
                                        Audio487400.this.getString(
                                            R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.uniqueListeners) +
                                        newline +
                                            Audio487400.this.getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        newline +
                                        Audio487400.this.getString(
                                            R.string.metadata_max_listeners,
                                            metadata.maxListeners) +
                                        newline +
                            Audio487400.this.getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        lastBadHtml = item.uri;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }

            });
        }
    }

}
