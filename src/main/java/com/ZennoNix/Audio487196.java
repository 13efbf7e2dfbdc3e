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

import com.ZennoNix.AudioService.PlaybackState;
import com.ZennoNix.Playlist.AdvanceReason;
import com.ZennoNix.Playlist.RepeatMode;
import com.ZennoNix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks and row context menus from TrackListAdapter as well as clicks on the player
 * bar buttons. onStart binds both services and registers three local receivers, and onStop undoes
 * each of those steps, so any new binding or registration added here needs a matching release
 * there.
 */
public class Audio487196 extends AndromoActivity
                         implements View.OnClickListener,
                                    TrackListAdapter.ItemClickListener,
                                    TrackListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * -1 until onCreate resolves the app label id.
     */
    int appLabelId = -1;

    // Indicate that we need the refresh action on the action bar
    private boolean needRefreshAction;

    // Menu item for doing a "refresh" (expand playlist) on demand
    private MenuItem refreshMenuItem;

    /**
     * True when the track resources must be expanded by the playlist manager instead of being read
     * directly. It decides whether onStop saves the playlist file and whether onRestart reloads or
     * re-expands the list, and it survives recreation through the instance state bundle.
     */
    private boolean playlistExpandable;

    // Start the refresh spinner once the menu item exists
    private boolean startProgressWhenReady;

    // Request codes passed to external Activities started for results
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Request codes passed to ActivityCompat::requestPermissions
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * The three sound codes serve at once as runtime permission request codes, as context menu
     * group ids in onCreateContextMenu, and as values of pendingPermissionType. They must
     * therefore stay distinct from each other, from -1, which marks no pending request, and from
     * the other group ids 4, 6 and 11 to 19 that onContextItemSelected dispatches on.
     */
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;

    // Preference keys
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys store an enum name() in the preferences returned by getAppPreferences and are
     * read back with valueOf, so renaming an enum constant makes an already stored value fail to
     * parse.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    // Keys used to save/restore activity instance state
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Holds the parcelled pendingItem; when it comes back in onCreate the track info dialog is
     * treated as active, which also stops the saved playlist from being reused by age.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing; onPrepareDialog scrolls the description
     * back to this offset after recreation.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Carries startProgressWhenReady across recreation, so a spinner requested before the options
     * menu existed still starts once the menu is built.
     */
    private static final String BUNDLE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The file the playlist manager loads from and saves to; it also goes into the playlist load
     * PendingIntent that the download-and-play context action attaches to its play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio487196_playlist.json";
    /**
     * Each time the cache service connects, this file name is passed to mergeAndDelete after the
     * service has switched to its shared cache file.
     */
    private static final String CACHE_FILENAME = "Audio487196_cache.dat";

    // The sound type and track index waiting for a permission result
    private int pendingPermissionType = -1;
    /**
     * Both stay -1 while no set-as-sound request is in flight. Every exit of the permission chain
     * resets them, onActivityResult only continues when both are set, and they are kept in the
     * saved instance state so the chain can finish after the activity is recreated.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Reuse a single Toast
    private Toast toast = null;

    // Colors applied to the player controls, -536870913 until resolved
    private int primaryColor = -536870913;
    /**
     * primaryColor tints play, pause, previous, next, the title and both times; secondaryColor
     * tints shuffle and repeat while they are off. applyThemeColors sets both, and the indicator
     * methods pick one per mode.
     */
    private int secondaryColor = -536870913;

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the player bar background.
     */
    private int toolbarColor;

    // Flags indicating whether we are bound to the service
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while a connection is still pending, and it tells onStop
     * whether unbindService must be called.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // The audio service
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; the cache context actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so no sync runs while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    // Used by the context menu handler
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag both hides its context menu entry and makes onContextItemSelected ignore that
     * group, so an entry left in a menu cannot act while its flag is off.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between pinning the share item as an always-visible action with its own icon and
     * removing it from the options menu altogether.
     */
    private boolean shareIconEnabled = true;

    /**
     * Toggled by the blinker runnable to flip the elapsed time view between visible and invisible.
     */
    private boolean titleBlinkState = false;
    /**
     * Built while the activity is constructed, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that same looper.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int rotation = -1;

    // If >= 0, play the track at this index in the playlist once the audio service starts up
    private int autoPlayTrack = -1;

    // Auto-play the track at index 0 when this is set
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Several methods call getAdapter on it without a null check, so onCreate must assign it
     * before any receiver, connection or click handler can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. After onServiceConnected it can be the very object the
     * service holds, in which case index and mode changes made here also reach the service.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;

    // Track info dialog state
    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog text between the fetch and onPrepareDialog, and they
     * are saved in the bundle so dialog 2 can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched: set before showDialog(3), read when dialog 3 is
     * prepared, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * String recorded by LiveStreamInfoListener.onError; hasNewBadHtml compares track URIs against
     * it so a live stream that just failed is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen; its OK and cancel handlers clear it, and
     * onSaveInstanceState saves the scroll position only while it is set.
     */
    boolean showingTrackInfo;

    // Compact playback UI views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters below, and some are set back to null in
     * onStop and playTrackAt so the next access looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text currently shown as the track title
    private String statusText;

    // Blinker for the current time view
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility once, so the view blinks at whatever rate the blinker
            // repeats; stopTitleBlink stops it and forces the view visible again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop, so it only
     * updates the player bar while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so the bar keeps its idle state while
            // the service plays something else.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button and rewinds
                        // the bar to 0:00 before audio starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may be null after onStop cleared it, so it is looked up
                        // again here before it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the title unless it already shows "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // starts the one-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink until a later state or refresh calls
                        // stopTitleBlink.
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;

                    default:
                        break;
                }

                // Update adapter state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service's position is used both as the bar progress and, formatted, as
                    // the elapsed time, so the bar's max must be in the same unit;
                    // refreshPlaybackUi sets it from getDuration.
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTrackTitle = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track text. A non-empty one is blanked
                // when the service is stopped, matching the Stopped state above, unless the
                // no-track text is already showing.
                if (newTrackTitle == null || newTrackTitle.length() == 0)
                    newTrackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newTrackTitle = "";

                setTrackTitle(newTrackTitle);
                return;
            }
            else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.ZennoNix.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title in place.
                String errorString = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorString != null)
                    setTrackTitle(errorString);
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

    // Track changes to the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int wasPlayingThisPlaylist = 0;

            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the list with the manager's
            // current one while keeping the effective modes; only a load saves the list back and
            // refreshes the player bar, and only an expansion stops the refresh spinner.
            if ("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // 1 when the service is bound and holds either no playlist or this one. It is
                // computed before the field is replaced, so isSameAs still compares against the
                // old list.
                wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? 1 : 0;

                // Save previous state. Loading a playlist drops all runtime state.
                RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                // A null result leaves the old list and the service untouched.
                Playlist newPlaylist = Audio487196_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // Assigned before syncServicePlaylist, which compares the service's list with
                    // this field.
                    playlist = newPlaylist;

                    // Restore the saved state
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshTrackList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Saves the list, with the restored modes, back to the playlist file.
                    savePlaylistFile();

                    // When the service was idle or on this list, it is pointed at the new list and
                    // its startIndex reset, as syncServicePlaylist also does.
                    if (wasPlayingThisPlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi never starts the blink, so a service paused on the new
                    // list needs it started here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the tracks are expanded from resources; the manager
                // then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? 1 : 0;

                // Save previous state. Loading a playlist drops all runtime state.
                RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio487196_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore the saved state
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshTrackList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (wasPlayingThisPlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner stops whenever an
                // expansion ends.
                stopRefreshSpinner();
            }
            else if ("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ZennoNix.Audio487196.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStr = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (errorStr != null)
                {
                    // valueOf throws for a status string that names no PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect, stopping the spinner started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over before the service connects; onServiceConnected gives it the list
        // then.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            Playlist.checkState();

            // At both call sites the playlist field already holds newPlaylist, so this asks
            // whether the service's list differs from the new one; when they are equal the index
            // lookup is skipped.
            if (!svcPlaylist.isEqualTo(playlist))
            {
                // A service that holds some other list keeps it, and its playback, untouched.
                if (!svcPlaylist.isSameAs(newPlaylist))
                    return;

                int serviceIndex = svcPlaylist.getCurrentIndex();
                // The service's index is stale when the new list does not hold the service's
                // current item there. The item is then looked up in the new list, first as the
                // same item and then by URI.
                if (serviceIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                {
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null)
                    {
                        // Example: the service is on index 3 playing item X, and the new list
                        // holds X at index 5; getItem(3) is not X, indexOf returns 5, or
                        // indexOfUri does when X appears as a different object with the same URI,
                        // and the new list's current index becomes 5.
                        serviceIndex = newPlaylist.indexOf(selectedItem);
                        if (serviceIndex == -1)
                            serviceIndex = newPlaylist.indexOfUri(selectedItem.uri);
                    }
                    else
                    {
                        serviceIndex = -1;
                    }
                }

                // An index of -1, or one outside the new list, is not applied, so the new list
                // keeps its own current index.
                if (newPlaylist.isValidIndex(serviceIndex))
                    newPlaylist.setCurrentIndex(serviceIndex);
            }

            // Update playback state
            newPlaylist.playerState = audioService.getState();
        }

        // Set the playlist on the audio service
        audioService.setPlaylist(newPlaylist);
        // Every place in this class that gives the service a playlist also resets startIndex to 0.
        audioService.startIndex = 0;
    }

    // Connect to the service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands over the service through serviceRef, whose get may yield null, so
            // the code below checks audioService before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The player bar is refreshed first, from the service's own list, before the playlists
            // are reconciled.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's list.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // If the service already has this playlist, use its copy
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made on either side are seen by both.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Update the playlist on the adapter
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }

                // The AutoPlayTrack extra, or a pending request for index 0, starts playback as
                // soon as the service is available; both are cleared so a later reconnect does not
                // play again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after binding because the effective modes can fall back
            // to the service's values.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Each connection switches the service to its shared cache file and then calls
            // mergeAndDelete with this activity's cache file name.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The playing state only counts when the service plays this list; otherwise the play
        // button is shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        // Exactly one of the two buttons is visible: play while not playing, pause while playing.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23, writing system settings needs no runtime grant, so it is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    // Ask the user for permission to modify system settings
    private void requestWriteSettingsPermission(int soundType, int track)
    {
        // Save the operation info for after the dialog returns
        pendingPermissionType = soundType;
        pendingTrackIndex = track;

        // On OK the system write-settings screen opens for this package, and its result comes back
        // to onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which resumes through
        // setSoundWithPermission. The pending fields must last until then, which is why
        // onSaveInstanceState keeps them.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ZennoNix"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // The write can't be performed, forget the pending request
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // The write can't be performed, forget the pending request
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Ask the user for permission to access the external storage if this API level requires it
    private void setSoundWithPermission(final int soundType, int track)
    {
        // Save the operation info for after the dialog returns
        pendingPermissionType = soundType;
        pendingTrackIndex = track;

        // WRITE_EXTERNAL_STORAGE is requested with the sound type as its request code, so
        // onRequestPermissionsResult can tell which sound to set and takes the track from
        // pendingTrackIndex.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first, and the request itself only follows OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingPermissionType equals soundType here, since both were
                                    // set at the top of this method.
                                    ActivityCompat.requestPermissions(Audio487196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // The write can't be performed, forget the pending request
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // The write can't be performed, forget the pending request
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

            // Returns with the pending fields still set; onRequestPermissionsResult clears them
            // after it acts.
            return;
        }

        // Permission is already held, so the request code is mapped to a RingtoneManager type and
        // the sound set now; an unknown code sets nothing but still clears the pending fields.
        switch (soundType)
        {
            case SET_RINGTONE_REQUEST_CODE:
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_REQUEST_CODE:
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button constant passed
        // to onClick; back presses and outside taps go to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the list get no entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null)
        {
            menu.setHeaderTitle(trackItem.title);
            // Each entry carries its action in the group id and the row position in the item id,
            // and onContextItemSelected decodes both. Group 6 opens track info and group 4 shares,
            // while the sound entries reuse the request codes as their groups.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio; hasTelephony assumes one is present when no
        // TelephonyManager is found.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(SET_RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(SET_NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(SET_ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the current list to the service and starts the service with its play action
        // for the list's current index, or 0 without a list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous and next go to the service; otherwise
            // they only move the local current index and redraw the rows, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL switches to SEQUENTIAL.
            if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getEffectiveRepeatMode();
            // Tapping repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example
            // ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
            switch (repeatMode)
            {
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

    /**
     * Applies a mode to the local list and to the service's list, redraws the indicator, stores
     * the mode name so getEffectiveShuffleMode returns it next, and shows message as a toast only
     * when it is non-empty; the menu callers pass null for no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Set the mode to what we're changing to
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list at once; turning it off only changes the mode
            // field and leaves the order as it is.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist too unless it matches ours
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getEffectiveShuffleMode call already
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode instead of by
     * editing the service's list; the preference write and toast work as in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Keep the local playlist in step with the service
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; every other
     * mode resets the drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, primary for ALL_TRACKS and secondary for OFF and any other value.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu as an action bar item
        if (shareIconEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that the manager expands. Its reference is kept
        // for the spinner methods, and a spinner requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the spinner if needed
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu, and its result is what this
        // method returns.
        boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenus are check-marked from the effective modes each time the menu opens, so
        // changes made through the indicator buttons show up here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                MenuItem menuItem = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = getEffectiveRepeatMode();

                // OFF is the default, so any mode not matched below checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so restoreListPosition can return to it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items only act when a list exists; otherwise they are passed on to
                // the superclass.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String shareText = "";
                // The text comes first from the service's now-playing title plus its shareable
                // URI, otherwise from the local current item through getNowPlayingText, and
                // otherwise falls back to a listening-to line built from the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0 ? getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle items report not handled, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a share line for one item. Example: title Song, artist A, no album, year 1999 and a
     * shareable URI u give Song (A, 1999) u, wrapped in the listening_to string; an item with no
     * title but a URI shares the URI alone, and one with neither yields an empty string, for which
     * callers substitute their own text.
     */
    private String getNowPlayingText(AudioItem trackItem)
    {
        String shareText = "";

        if (trackItem != null)
        {
            String title = trackItem.title;

            if (title != null && title.length() > 0)
            {
                // Get the optional details that may have been provided in the item
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append whichever of artist, album and year are present
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (trackItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += trackItem.uri;
                }

                shareText = title;
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0)
            {
                shareText = trackItem.uri;
            }
        }

        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateContextMenu; -1 means the item did not
        // come from a row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action.
        int soundType = item.getGroupId();
        switch (soundType)
        {
            case SET_RINGTONE_REQUEST_CODE:
                if (!ringtoneMenuEnabled)
                    break;

                // Check if we have permission to write settings on this API level
                if (!canWriteSettings())
                {
                    // Settings must be writable before the sound is set; the write-settings flow
                    // ends in onActivityResult, which continues with the storage permission check.
                    requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                }
                else
                {
                    // Check if we have permission to access the external storage
                    setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, position);
                }
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                if (!notificationMenuEnabled)
                    break;

                // Check if we have permission to write settings on this API level
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, position);
                }
                else
                {
                    // Check if we have permission to access the external storage
                    setSoundWithPermission(SET_NOTIFICATION_REQUEST_CODE, position);
                }
                break;

            case SET_ALARM_REQUEST_CODE:
                if (!alarmMenuEnabled)
                    break;

                // Check if we have permission to write settings on this API level
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, position);
                }
                else
                {
                    // Check if we have permission to access the external storage
                    setSoundWithPermission(SET_ALARM_REQUEST_CODE, position);
                }
                break;

            case 4:
                if (!shareMenuEnabled)
                    break;

                // Sharing uses the row's item, not the playing one, and falls back to the app
                // label line when the item gives no text.
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        String shareText = getNowPlayingText(trackItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                if (shareIntent != null)
                    startActivity(shareIntent);
                break;

            // The item is stored in pendingItem and the progress dialog is shown; preparing dialog
            // 3 starts the fetch that matches the item.
            case 6:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
            {
                // Download the file and play it once it is cached
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    // Only cacheable items that are not live streams can be downloaded; others are
                    // ignored without a message.
                    if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream())
                        break;

                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents whose intents differ only in extras would otherwise
                    // be matched as the same one.
                    int autoPlayPendingIntentId = RequestCodes.next();
                    Playlist myPlaylist = playlist;
                    String title = trackItem.title;
                    // Intent that starts playback of this track
                    Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    if (myPlaylist != null)
                    {
                        String playlistId = myPlaylist.id;
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlistId);
                    }
                    String playlistManagerPrefix = Audio487196_PlaylistManager.getActionPrefix();
                    playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                    // playlist load Intent
                    Intent loadPlaylist = Audio487196_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                    // The play intent also carries, under PLAYLIST_LOAD_INTENT, a PendingIntent to
                    // the playlist manager's load intent for PLAYLIST_FILENAME.
                    playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayPendingIntentId, playIntent, 0);

                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // With the cache service bound the download is queued directly with the play
                    // PendingIntent; otherwise the same request goes out as a DOWNLOAD intent with
                    // the AUTOPLAY extras.
                    if (cacheService != null)
                    {
                        cacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    break;
                }

                break;
            }

            case 12:
                if (playlist != null)
                {
                    // Download
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream())
                        break;

                    // Downloads without playback, directly through the bound service or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(trackItem.uri);
                        break;
                    }

                    Intent intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                    startService(intent);
                    break;
                }

                break;

            case 13:
            {
                // Cancelling needs the bound cache service; with none bound nothing happens.
                if (playlist == null || cacheService == null)
                    break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                    cacheService.cancelDownload(trackItem.uri);

                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(position);
                break;

            case 16:
                // Pause audio service
                if (audioService != null && playlist != null)
                {
                    // Pause and stop only act when the row is the current track of the list the
                    // service is playing; other rows are ignored.
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (!isThisPlaylist || !playlist.isCurrentIndex(position))
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop audio service
                if (audioService != null && playlist != null)
                {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (!isThisPlaylist || !playlist.isCurrentIndex(position))
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Set progress to 0
                if (audioService != null && playlist != null)
                {
                    boolean bDirty = false;

                    // For the playing row the service also seeks to 0; for any row the stored
                    // progress is reset when the cache service is bound, and the rows are redrawn
                    // only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);

                        bDirty = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        bDirty = true;
                    }

                    if (bDirty)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    // Delete
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null)
                        break;

                    // Deletion goes to the bound cache service if there is one, otherwise out as a
                    // DELETE intent.
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(trackItem.uri);
                        break;
                    }

                    Intent intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ZennoNix.extra.FROM_URI", trackItem.uri);
                    startService(intent);
                    break;
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group consumes the selection, including ones that did nothing because a
        // check failed.
        return true;
    }

    /**
     * Checks, in order, mounted storage, a list, a valid index, a non-live item and, for
     * ringtones, telephony, each failing with its own toast, then hands the item, the list's
     * folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            String soundTypeString = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeString), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            String soundTypeString = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeString), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone is
        // refused.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Takes a RingtoneManager type, not one of the request codes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int typeString;
        switch (soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(typeString);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences; restoreListPosition reads back only listIndex, while the player state
     * and current track are stored alongside it.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (savedIndex == RecyclerView.NO_POSITION)
            savedIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", savedIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null)
            return;

        int savedIndex = preferences.getInt("listIndex", 0);

        // Jumps to the saved row, which is 0 when nothing was saved.
        if (layoutManager != null)
            layoutManager.scrollToPosition(savedIndex);
    }

    /**
     * Sets the local current index, then asks the service to play that position. The adapter's
     * item is only checked for null, so a position the adapter cannot resolve plays nothing,
     * though the local index has already moved.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter currAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = currAdapter != null ? currAdapter.getItem(position) : null;
        if (audioItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Build the intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the player bar is
            // refreshed in onServiceConnected instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * statusText is updated even when the view is missing, so broadcasts and onSaveInstanceState
     * see the latest title.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    private void stopTitleBlink()
    {
        // Nothing changes until the elapsed time view has been looked up, since the blink only
        // affects that view.
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service's position into the bar and the elapsed time, then reschedules itself one
     * second later while the service is playing, so the loop ends by itself after a pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean isPlayingThisPlaylist()
    {
        // False while unbound or before a list exists, which sends every caller to its idle path.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the player bar from the service: live position, duration, title and buttons when it
     * plays this list, or a disabled bar with the no-track title otherwise. The seek bar is looked
     * up each time, and without it nothing is updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                int max = audioService.getDuration();
                seekBar.setMax(max);
                // The service's title only replaces a missing or placeholder title, so an error
                // message already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                String time;
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                // A duration of -1 shows 0:00; the bar max comes from the same call above.
                int duration = audioService.getDuration();
                if (duration != -1)
                    time = TimeFormatter.format(duration);
                else
                    time = "0:00";
                setTotalTimeText(time);

                if (audioService.isPlaying())
                {
                    // Start the seek bar progress updates
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. User drags seek the service only while it
            // still plays this list, and update the elapsed time either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Turn off the Now Playing indicators on child track views
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private SharedPreferences getAppPreferences()
    {
        String PREFS_NAME = "com.ZennoNix.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * loadSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so it returns null
     * only when getAppPreferences does; the playlist and service values are consulted only then.
     */
    private ShuffleMode getEffectiveShuffleMode()
    {
        // Try to get the latest settings from our preferences
        ShuffleMode shuffleMode = loadSavedShuffleMode();

        // Otherwise take it from the playlist or the service
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Same order as for shuffle, with OFF as the stored default.
     */
    private RepeatMode getEffectiveRepeatMode()
    {
        // Try to get the latest settings from our preferences
        RepeatMode repeatMode = loadSavedRepeatMode();

        // Otherwise take it from the playlist or the service
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
        }

        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
        // constant.
        return preferences != null ? ShuffleMode.valueOf(preferences.getString(PREF_KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null ? RepeatMode.valueOf(preferences.getString(PREF_KEY_REPEAT_MODE, RepeatMode.OFF.name())) : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the sound type saved by setSoundWithPermission. A denied or empty
        // result sets nothing, and the pending fields are cleared in every case, including codes
        // passed to the superclass.
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case SET_NOTIFICATION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case SET_ALARM_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Handle the result of the write settings screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; resultCode is not used, the grant is
        // checked again with canWriteSettings instead.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio487196_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The player bar is inflated into the stub before any control is looked up; without the
        // stub the controls are not found and the null checks below skip them.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        // Set up click listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ThemeColors.getThemeId(this);

        // Set when the track info dialog is shown or being fetched
        boolean trackInfoActive;
        // On recreation the bundle restores the track info, permission and menu state; a restored
        // pendingItem means a fetch was running and marks track info as active.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            // These keys are written by onSaveInstanceState for the same two fields, so the two
            // places must stay matched.
            pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a first start, not after recreation, so a
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made here.
        if (!Audio487196_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487196_track_types, R.array.Audio487196_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist, accepting one up to a day old unless track info is active
                long maxAgeMSec = !showingTrackInfo && !trackInfoActive ? 1000L * 60 * 60 * 24 : 0L;
                // Example: 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; while track info is
                // active or showing, 0 is passed instead.
                loadPlaylistFile(maxAgeMSec);
            }
            else
            {
                // Tracks that need no expansion are built in place from the four resource arrays
                // with the effective modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487196/playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio487196_track_files, R.array.Audio487196_track_titles, R.array.Audio487196_track_descriptions, R.array.Audio487196_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a first start; after recreation these flags come from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487196_track_types, R.array.Audio487196_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the spinner if the playlist is being expanded
            if (Audio487196_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdFrame);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound at most once per start; the cache service is bound on every
        // start and unbound in every onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.ERROR");

            // A filter only checks the categories an intent carries, so broadcasts sent without
            // categories still match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        // Register for ringtone broadcasts
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // Register for playlist broadcasts
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZennoNix.Audio487196.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Fills the player bar before the service connects, showing the idle state until
        // onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int fallback)
    {
        // -1 means the swatch gave no primary color; the fallback still goes to applyThemeColors,
        // where -1 again means the toolbar theme color.
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(fallback);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Don't save while the manager is saving or expanding
        if (playlistExpandable && !Audio487196_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // cancel(true) also makes the background loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is only called when a bind was started, since unbinding a connection that
        // was never bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver !=  null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady, so a stopped screen never restarts
        // it from the menu.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, an expanded list is expanded again and a saved one reloaded if it is at most
        // a day old; other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio487196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(1000L * 60 * 60 * 24); // Allow the playlist to age - 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingPermissionType);
        outState.putInt("PendingSoundType", pendingTrackIndex);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and stops the blinker; the service reference is dropped
        // here, while unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        if (blinkHandler != null)
        {
            blinkHandler.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current list position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the fixed key material.
        return reachabilityChecker.isReachable(this, "material");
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

    /**
     * Sets primaryColor from bkgndColor, or from the toolbar theme's primary color when it is -1,
     * keeping the old value if the theme attribute is missing. It then derives secondaryColor and
     * tints every player control; only shuffle and repeat get the secondary color, which the
     * indicator methods later override per mode.
     */
    protected void applyThemeColors(int bkgndColor)
    {
        // The color can come from the swatch or the toolbar theme
        if (bkgndColor == -1)
        {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                bkgndColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
                primaryColor = bkgndColor;
            }
        }
        else
        {
            primaryColor = bkgndColor;
        }

        // secondaryColor equals primaryColor when no toolbar theme is set.
        secondaryColor = primaryColor;

        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);

        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(primaryColor);
    }

    // Dialog 2 shows track info, dialog 3 the progress while fetching it
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The info view is inflated fresh for each dialog 2 and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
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
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch; with no task
                        // running the cancel changes nothing else.
                        if (trackInfoTask != null)
                        {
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
                break;
        }

        return dialog;
    }

    // Populate the dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields every time it is shown, not only when it is
        // created.
        if (id == 2)
        {
            // Display retrieved metadata
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String newTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(newTitle);
                }

                // Hide empty sub-titles and their underlines
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are hidden together when its field is null
                // or empty; the same pattern repeats for album, year, stream status and
                // description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the pending layout pass, once the
                        // description's height is known; it only happens when there is a
                        // description.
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
            }
        }
        else if (id == 3)
        {
            // Preparing dialog 3 starts the fetch that will fill dialog 2; the path depends on the
            // item type.
            AudioItem trackItem = pendingItem;

            if (trackItem == null)
            {
                // Dialog changes are posted instead of made inside onPrepareDialog, which is still
                // in the middle of showing this dialog.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio487196.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            showingTrackInfo = false;
                        }
                    });
                }
            }
            else if (trackItem.type.isLiveStream())
            {
                // A live stream whose URI matches lastBadHtml skips the network fetch and shows
                // the item with empty metadata.
                if (hasNewBadHtml(trackItem.uri))
                {
                    pendingItem = trackItem;
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new LiveStreamInfoListener(this, trackItem));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{trackItem.uri});
                }
                else
                {
                    showTrackInfo(trackItem, TrackMetadata.empty());
                }
            }
            else
            {
                pendingItem = trackItem;
                TrackInfoListener listener = new TrackInfoListener(this, trackItem);

                // Bundled assets are opened from the app's assets; a playlist folder, if set, is
                // prefixed, so uri a.mp3 in folder music opens music/a.mp3.
                if (trackItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String path = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio487196.this, R.string.error_getting_track_information, Toast.LENGTH_LONG).show();
                                    showingTrackInfo = false;
                                }
                            });
                        }
                    }
                }
                else
                {
                    HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    /**
     * Clears the running-fetch state at once, then on the handler's thread closes the progress
     * dialog, fills the trackInfo fields from the item and the stream metadata, and shows dialog
     * 2. Artist, album and year are always empty on this path.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackMetadata metadata)
    {
        // The pending task is done
        trackInfoTask = null;
        this.pendingItem = null;

        // Hide the progress dialog before showing the content dialog
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // A null or empty result shows only the item title; otherwise the stream title
                    // follows the item title after a blank line.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        String nameAndTitle = metadata.getStreamTitle();
                        trackInfoTitle =  nameAndTitle.length() > 0 ? pendingItem.title + separator + separator + metadata.getStreamTitle() : pendingItem.title;

                        StringBuilder builder = new StringBuilder();
                        // Five lines: online or offline from a nonzero status, current and unique
                        // listeners, peak, maximum and bitrate.
                        builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;

                    // Start at the top of a new dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last recorded one; a null URI never triggers a
     * fetch.
     */
    private boolean hasNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One Toast object is created lazily and reused, with its text replaced on each call; null or
     * empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Static and given the activity so CacheSyncTask can call it; a file counts as cached only
     * when the cache service is bound, the name is non-empty and a file exists at the service's
     * path for it.
     */
    private static boolean isFileCached(Audio487196 activity, String fileName)
    {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getItemPath(fileName)).exists();
    }

    private boolean hasTelephony()
    {
        // Assume telephony if the manager is unavailable
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Start the spinner on the refresh menu item
    private void startRefreshSpinner()
    {
        // expandActionView shows the item's action view as the spinner and clears the pending
        // request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu item doesn't exist yet; onCreateOptionsMenu starts it
            startProgressWhenReady = true;
        }
    }

    // Stop the spinner on the refresh menu item
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    // Request that the manager load the last playlist if possible
    private void loadPlaylistFile(long maxAgeMSec)
    {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.ZennoNix.Audio487196.PlaylistManager.action.LOAD", null, this, Audio487196_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
        startService(intent);
    }

    // Ask the manager to expand the playlist from the track resources
    private void expandPlaylist()
    {
        // A list carrying the name, origin, effective modes and owner class is registered with the
        // manager first, then the manager is asked to fill it from the four resource arrays and
        // save it; PLAYLIST_EXPANDED or ERROR stops the spinner started here.
        Intent intent = new Intent("com.ZennoNix.Audio487196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487196_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487196/playlist_7";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio487196_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487196_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487196_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487196_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487196_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487196.PlaylistManager.action.SAVE", null, this, Audio487196_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves whatever list is its current one, so this activity's list is
        // registered first.
        Audio487196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or gives it the current list, scrolls back to the saved
     * row, and handles any auto-play request once the service is bound.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487196));
        }
        else
        {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts: it only starts when the service is stopped, or
                // paused on another list, and the requested index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                {
                    // Auto-play the track we were given
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    // Bring the cache state of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose list and services are read from the background thread.
         */
        Audio487196 activity;

        @Override
        protected void onCancelled() { }

        @Override
        protected Boolean doInBackground(Void... args)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean bDirty = false;

            // Returns true when any cache entry changed, so onPostExecute redraws the rows.
            if (activityPlaylist != null && activity.cacheService != null)
            {
                boolean bCachingAllowed = CacheSettings.isCacheEnabled();
                boolean bAutoDownloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list the current item is AudioItem.empty(),
                    // so no row counts as current.
                    boolean bIsThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currItem = bIsThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;
                        boolean bIsCurrent = item.isSameAs(currItem);

                        if (activity.cacheService.isItemCached(trackUri))
                        {
                            CacheItem cachedItem = activity.cacheService.getItem(trackUri);
                            // A saved entry loses its saved mark once caching is disabled or its
                            // file is gone; a DOWNLOADED one becomes saved if its file exists,
                            // otherwise it drops back to NONE.
                            if (cachedItem.saved)
                            {
                                // Saved file that is gone or no longer allowed
                                if (!(bCachingAllowed && isFileCached(activity, cachedItem.fileName)))
                                {
                                    activity.cacheService.setItemSaved(trackUri, false);
                                    bDirty = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (bCachingAllowed && isFileCached(activity, cachedItem.fileName))
                                    activity.cacheService.setItemSaved(trackUri, true);
                                else
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);

                                bDirty = true;
                            }

                            CacheItem.CacheState state = cachedItem.state;
                            // Queued items are downloaded when auto-download is on; a PLAYING or
                            // STREAMING entry that is not the current track of the service's list
                            // here is marked STOPPED.
                            if (bAutoDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!bIsThisPlaylist || !bIsCurrent))
                            {
                                activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                bDirty = true;
                            }
                        }

                        // Mirror the service's state on the current track
                        if (bIsThisPlaylist && bIsCurrent)
                        {
                            CacheItem.CacheState state;
                            // Playing maps to STREAMING or PLAYING and paused to PAUSED; in any
                            // other service state the current track's entry is left as it is.
                            if (activity.audioService.isPlaying())
                            {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemStatus(trackUri, state);
                            bDirty = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded marks are
                    // reconciled, and playback states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;

                        if (activity.cacheService.isItemCached(trackUri))
                        {
                            CacheItem cachedItem = activity.cacheService.getItem(trackUri);
                            if (cachedItem.saved)
                            {
                                if (bCachingAllowed && isFileCached(activity, cachedItem.fileName))
                                    continue;

                                activity.cacheService.setItemSaved(trackUri, false);
                            }
                            else
                            {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (bCachingAllowed && isFileCached(activity, cachedItem.fileName))
                                    activity.cacheService.setItemSaved(trackUri, true);
                                else
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                            }

                            bDirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return bDirty;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled run never touches the rows.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Routes a live-stream metadata result to showTrackInfo for the item it was created with.
     */
    static final class LiveStreamInfoListener
        implements MetadataFetchTask.FetchListener
    {
    
        @Override
        public final void onMetadataFetched(TrackMetadata result)
        {
            owner.showTrackInfo(track, result);
        }
    
        @Override
        public final void onError(String dataStr, int responseCode)
        {
        	// Two error codes record the given string in lastBadHtml, which hasNewBadHtml then
        	// compares against track URIs; other errors record nothing.
        	if (responseCode == MetadataFetchTask.ERROR_NOT_STATUS || responseCode == MetadataFetchTask.ERROR_NO_PAGE) {
                owner.lastBadHtml = dataStr;
            }
        }
    
        final Audio487196 owner;
        final AudioItem track;
    
        LiveStreamInfoListener(Audio487196 owner, AudioItem item)
        {
            super();
            this.owner = owner;
            track = item;
        	
        }
    }

    /**
     * Fills the info fields from a track's result and swaps the progress dialog for dialog 2
     * directly, without posting through the handler; a null result leaves artist, album and year
     * empty.
     */
    static final class TrackInfoListener
        implements com.ZennoNix.TrackInfoListener
    {
    
        @Override
        public final void onTrackInfo(TrackInfo result)
        {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = track.title;
            if (result != null)
            {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);
        }
    
        final Audio487196 owner;
        final AudioItem track;
    
        TrackInfoListener(Audio487196 owner, AudioItem item)
        {
            super();
            this.owner = owner;
            track = item;	
        }
    }
}
