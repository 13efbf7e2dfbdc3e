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
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * item-click and context-menu listener. A tap on a row plays that track, and a long-press builds
 * the per-track menu that onContextItemSelected handles.
 */
public class Audio487374 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Shared by every instance and created in the static initializer at the end of the class;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navHelper;
    private static boolean firstRun = true;
    /**
     * Starts at -1 and is filled from ThemeColors.getThemeId in onCreate. The share actions pass
     * it to ThemeColors.getThemeName to build fallback text when nothing else describes the track.
     */
    int appLabelId;
    private int toolbarColor;
    /**
     * requestCode and requestType hold one pending sound-setting request across the asynchronous
     * permission steps. requestCode is the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and requestType is the track index. Both go back to -1 whenever the request ends, is
     * refused or is cancelled, and both are saved in the instance state.
     */
    private int requestCode;
    private int requestType;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Kept so showToast reuses a single Toast; a new message replaces the text of the one already
     * on screen instead of queueing another.
     */
    private Toast toast;
    /**
     * Tints for the controls. applyThemeColors replaces the start values of both fields with theme
     * colors: primary for the active controls and secondary for inactive indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Set when the audio connection reports a service and cleared in onDestroy. Every use is
     * guarded by a null check because binding completes asynchronously.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true in onServiceConnected, while bindingStarted is set as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice, and they
     * let onStop unbind only when a bind was actually requested.
     */
    private boolean serviceBound;
    private boolean bindingStarted;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInActionBar;
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to tell a real title from the idle state, and it
     * survives recreation through the saved instance state.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Phase flag for timeBlinker: each tick applies the current value to the time view and then
     * flips it.
     */
    private boolean titleVisible;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, which is the
     * main thread. showTrackInfo relies on it to reach the UI from task callbacks.
     */
    private final Handler handler;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the current-time label while playback is paused. It starts on Paused states and stops
     * through stopTitleBlink.
     */
    private Blinker timeBlinker;
    private int lastRotation;
    /**
     * Track index to start once both the playlist and the service are ready, taken from the
     * launching intent's AutoPlayTrack extra on a fresh start; -1 means none. Whichever of
     * onServiceConnected or refreshList runs with both available consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * When true, the first moment both playlist and service are ready plays track 0. onCreate sets
     * it false, and the ready-state checks clear it after use.
     */
    private boolean refreshOnConnect;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Polls the service once per second while it is playing; the reposting step inside explains
     * when the loop ends.
     */
    private Runnable progressUpdater;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * The refresh action item from the options menu, or null when the menu is not built yet or has
     * no refresh item. showRefreshItem and hideRefreshItem expand and collapse its action view to
     * show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it. It is also saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set from the playlist being
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be displayed. It is saved in the instance
     * state and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, captured on save and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the fields shown by the track info dialog. showTrackInfo fills
     * them, and onPrepareDialog copies them into the inflated view, hiding any section whose
     * string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so the same stream is not fetched again. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays describe a playlist that needs loading or expanding
     * through the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    
    /**
     * Sets every field's default and creates the service connections and runnables once. The same
     * connection objects are then passed to bindService and unbindService across every start and
     * stop cycle, as the platform requires for unbinding.
     */
    public Audio487374() {
        this.appLabelId = -1;
        this.requestCode = -1;
        this.requestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingStarted = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInActionBar = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder)binder;
                // serviceRef is read through get(), so the result can be null; every later use
                // checks audioService first.
                Audio487374.this.audioService = (AudioService)serviceBinder.serviceRef.get();
                Audio487374.this.serviceBound = true;
                // The UI is refreshed before the playlist is reconciled, so the seek bar, times
                // and title reflect the service's current state at once.
                Audio487374.this.refreshPlaybackUi();
                // Reconnecting while the service sits paused on this playlist restarts the
                // blinking time label, since no new Paused broadcast will arrive to start it.
                if (Audio487374.this.audioService != null && Audio487374.this.isPlayingCurrentPlaylist() && Audio487374.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio487374.this.timeBlinker != null) {
                    Audio487374.this.timeBlinker.start();
                }
                if (Audio487374.this.playlist != null && Audio487374.this.audioService != null) {
                    final Playlist servicePlaylist = Audio487374.this.audioService.getPlaylist();
                    // An idle service with no playlist, or an empty one, simply receives this
                    // activity's list. startIndex is reset and auto-resume is turned off, so
                    // nothing starts on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio487374.this.audioService.setPlaylist(Audio487374.this.playlist);
                        Audio487374.this.audioService.startIndex = 0;
                        Audio487374.this.audioService.setAutoResume(false);
                    }
                    else if (Audio487374.this.playlist.isSameAs(servicePlaylist)) {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance. The adapter then shows the current index and
                        // state that the service keeps updating.
                        Audio487374.this.playlist = servicePlaylist;
                        Audio487374.this.audioService.startIndex = 0;
                        Audio487374.this.audioService.setAutoResume(false);
                        final TrackListAdapter adapter = (TrackListAdapter)Audio487374.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending autoplay request wins over refreshOnConnect, and both flags are
                    // cleared after use so a later reconnect does not replay. Example: launched
                    // with AutoPlayTrack 2, the connection plays index 2 and sets autoPlayTrack
                    // back to -1.
                    if (Audio487374.this.autoPlayTrack >= 0) {
                        Audio487374.this.playTrack(Audio487374.this.autoPlayTrack);
                        Audio487374.this.autoPlayTrack = -1;
                        Audio487374.this.refreshOnConnect = false;
                    }
                    else {
                        if (Audio487374.this.refreshOnConnect) {
                            Audio487374.this.playTrack(0);
                            Audio487374.this.refreshOnConnect = false;
                        }
                    }
                }
                // The indicators are redrawn after connecting because getShuffleMode and
                // getRepeatMode can fall back to the service's modes.
                Audio487374.this.updateShuffleIndicator(Audio487374.this.getShuffleMode());
                Audio487374.this.updateRepeatIndicator(Audio487374.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                Audio487374.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The cache service is taken from a ServiceBinder in the same way as the audio
                // service.
                Audio487374.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio487374.this.cacheBound = true;
                // Both calls run on every connect, with switchCache always before mergeAndDelete
                // on the file named after this activity.
                Audio487374.this.audioCacheService.switchCache("audio_cache.dat");
                Audio487374.this.audioCacheService.mergeAndDelete("Audio487374_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                Audio487374.this.cacheBound = false;
                // The cache request is dropped once the service goes away.
                Audio487374.this.cacheRequest = null;
            }
        };
        // Each tick of the blinker runs this toggle, so the label shows on one tick and hides on
        // the next.
        this.timeBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio487374.this.currentTimeView != null) {
                    // The time view alternates between VISIBLE and INVISIBLE. INVISIBLE
                    // keeps its space, so the layout doesn't jump while blinking.
                    Audio487374.this.currentTimeView.setVisibility(Audio487374.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio487374.this.titleVisible = !Audio487374.this.titleVisible;
                }
            }
        });
        // Reads the service position, moves the seek bar and the time label, and reposts itself.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio487374.this.audioService != null) {
                    if (Audio487374.this.seekBar != null) {
                        final int position = Audio487374.this.audioService.getCurrentPosition();
                        String time;
                        // A position of -1 means the service has none. The label then shows 0:00,
                        // and setProgress(-1) is clamped by the progress bar to its minimum of 0.
                        if (position != -1) {
                            Audio487374.this.seekBar.setProgress(position);
                            time = TimeFormatter.format(position);
                        }
                        else {
                            Audio487374.this.seekBar.setProgress(position);
                            time = "0:00";
                        }
                        Audio487374.this.setCurrentTime(time);
                        // The 1000 ms repost runs only while the service reports playing, so the
                        // loop ends by itself on pause or stop; refreshPlaybackUi starts it again.
                        if (Audio487374.this.audioService.isPlaying()) {
                            Audio487374.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        this.cacheRequest = null;
        this.gettingTrackInfoItem = null;
    }
    
    /**
     * Builds a one-line description of a track for sharing: the title with optional details in
     * brackets, then the uri when the item has a shareable one, all wrapped in the listening_to
     * string. With no title it falls back to the uri alone. With neither, or with a null item, it
     * returns an empty string so callers can choose their own fallback.
     */
    private String describeItem(final AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // Details are comma-separated in the order artist, album, year, skipping blank
                // ones. Example: title Song, artist Band, no album and year 1999 give Song (Band,
                // 1999); title Song with only the album Live gives Song (Live).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = new StringBuilder().append(details).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (hasYear) {
                        // With only a year there is nothing before it, so no comma is added: Song
                        // (1999).
                        details = new StringBuilder().append(details).append(year).toString();
                    }
                    text = details + ")";
                }
                String withLink = text;
                // text is never empty at this point because the title was not, so a single space
                // always separates the text from the uri.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    withLink = text + audioItem.uri;
                }
                description = withLink;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
                else {
                    description = "";
                }
            }
        }
        else {
            description = "";
        }
        // A non-empty description is wrapped in the listening_to format string; an empty one is not.
        return description.length() > 0 ? this.getString(R.string.listening_to, description) : description;
    }
    
    /**
     * Second step of setting a sound, after write-settings access is confirmed: it checks
     * external-storage write access and either asks for it or calls setAsSound. requestCode is the
     * menu group (1, 2 or 3) and requestType is the track index. Both are stored first so the
     * dialog and permission callbacks can pick them up later.
     */
    private void setSoundWithPermission(final int requestCode, final int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        // checkSelfPermission returns PERMISSION_GRANTED when writing to external storage is
        // already allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm a dialog; otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button, such as a neutral one, ends the request the same
                            // way a refusal does.
                            default: {
                                Audio487374.this.requestCode = -1;
                                Audio487374.this.requestType = -1;
                                break;
                            }
                            // The stored requestCode is
                            // reused as the permission request code, so onRequestPermissionsResult
                            // can map the answer back to a sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio487374.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio487374.this.requestCode);
                                break;
                            }
                            // A refusal, like a cancel, clears the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio487374.this.requestCode = -1;
                                Audio487374.this.requestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio487374.this.requestCode = -1;
                        Audio487374.this.requestType = -1;
                    }
                });
            }
            else {
                // The group id doubles as the permission request code, which
                // onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // With permission already held, the group id is mapped to the sound type that
            // setAsSound expects, matching getSoundTypeName: 1 stays ringtone, 2 stays
            // notification, and 3 becomes 4 for alarm. Example: an alarm request on track 5
            // arrives as (3, 5) and becomes setAsSound(5, 4).
            switch (requestCode) {
                case 1: {
                    this.setAsSound(requestType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(requestType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(requestType, 4);
                    break;
                }
            }
            // The request finishes synchronously here, so the pending values are cleared at once.
            this.requestCode = -1;
            this.requestType = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis. The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second of these triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ZennoNix.Audio487374.PlaylistManager.action.LOAD", null, this, Audio487374_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487374_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Receives the result of a track info fetch and shows dialog 2. The task fields are cleared on
     * the calling thread, then the dialog work is posted to handler so all view and dialog calls
     * run on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 both dismisses the progress dialog and discards it, so the
                    // next request rebuilds it through onCreateDialog.
                    Audio487374.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // A null result, or the TrackMetadata.empty() instance (compared by identity),
                    // leaves the plain title and no stream section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio487374.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // A stream title is appended under the item title after a blank line; with
                        // an empty one the item title stands alone.
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + property + property + trackMetadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio487374.this.trackInfoTitle = trackInfoTitle;
                        // The stream section is five lines joined with the platform line
                        // separator: online or offline status, current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        trackInfoShoutcast = Audio487374.this.getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio487374.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property + Audio487374.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property + Audio487374.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property + Audio487374.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    Audio487374.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year come from a file's tags; without tags they are blank.
                    Audio487374.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Audio487374.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Audio487374.this.trackInfoYear = tags != null ? tags.year : "";
                    Audio487374.this.trackInfoDescription = audioItem.description;
                    // A freshly fetched dialog always opens scrolled to the top; only a restored
                    // dialog reuses a saved offset.
                    Audio487374.this.trackInfoScrollY = 0;
                    Audio487374.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and refills it
                    // from the trackInfo fields in onPrepareDialog on every show.
                    Audio487374.this.showDialog(2);
                    Audio487374.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
     * indicator, stores the choice and can show a toast. message may be null or empty, which makes
     * the change silent, as the options menu uses it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled separately only when it does not already share the
            // local list's order. When the service holds the same instance, the shuffle above has
            // already reordered it, so that one instance is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by enum name and read back with valueOf in loadShuffleMode.
                // commit writes synchronously, so the value is in place before the next read.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Tints the shuffle button primary while shuffling, and secondary with the default shuffle
     * icon otherwise. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Shows the repeat state: the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise, tinted primary when any repeat is active and secondary when it is OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so the primary
                    // color is what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service and to the local playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and can show a toast. A null or empty message keeps the
     * change silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Builds an OK/Cancel dialog in which both buttons share one listener that tells them apart by
     * its which argument. The back key or a tap outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button appears only when the service is playing this activity's playlist.
        // Exactly one of the two buttons is VISIBLE, and the other is GONE.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        // Button views are looked up once and cached; onCreate fills these fields as well.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns false for a null uri or for the uri remembered as failing. That makes the progress
     * dialog skip the network fetch and show empty metadata directly.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Checks that a cached file exists at the path the cache service reports. The result is false
     * whenever the cache service is not bound or the name is null or empty. CacheSyncTask calls
     * this from its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * First step of setting a sound on devices that require it. The request is stored, and after
     * the user confirms, the system write-settings screen for this package opens with request code
     * 50. onActivityResult picks up the stored values when the user returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        this.requestCode = requestCode;
        this.requestType = requestType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio487374.this.requestCode = -1;
                        Audio487374.this.requestType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is scoped to this app through a package: uri.
                        intent.setData(Uri.parse("package:com.ZennoNix"));
                        Audio487374.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio487374.this.requestCode = -1;
                        Audio487374.this.requestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio487374.this.requestCode = -1;
                Audio487374.this.requestType = -1;
            }
        });
    }
    
    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service is already playing this very list, no index work is needed and
                // only the state copy below applies.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service busy with an unrelated playlist is left alone: the method returns
                    // without handing the new list over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only while the new list holds the item
                    // being played there. Otherwise the item is looked up in the new list, first as
                    // an item and then by uri, because reloading can rebuild the item objects.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startIndex is reset each time the service receives a new list, as elsewhere in this
            // class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Ignores null or empty text; otherwise it reuses the single cached Toast.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Chooses the control colors and applies them to every control that exists. A value of -1
     * means no color was supplied: primary then comes from the toolbar theme, or keeps its
     * previous value if there is no theme. secondary starts equal to primary and is replaced by
     * the theme's secondary color when a toolbar theme is set.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        }
        else {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        // Active controls (play, pause, title, both times, prev, next) use primary. The shuffle
        // and repeat indicators use secondary until their own update methods retint them.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * Validates one track and hands it to SetRingtoneService. soundType follows getSoundTypeName:
     * 1 ringtone, 2 notification, 4 alarm. Each failed check shows a long toast and returns: no
     * mounted external storage, no playlist, an out-of-range index or null item, a live stream, or
     * a ringtone on a device without a phone radio.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones are refused on devices without a phone radio; notification and alarm
        // sounds still go through.
        if (!this.isPhone() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder and the type; its result comes back
        // as a RINGTONE_SET or ERROR broadcast.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }
    
    /**
     * Looks the label up lazily and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts the given track through the service. The adapter supplies the item, so nothing plays
     * while the adapter is missing or the index has no item. The service gets this activity's
     * playlist, the PLAY action and the index, and it is bound if no bind has happened yet.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            // The local index is set before the item check, so it changes even when playback does
            // not start.
            this.playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi treat the title as
            // unset and take the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingStarted = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. onServiceConnected then refreshes the UI,
                // which the bound case does directly in the else branch.
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Maps a sound type to its display name. Only 1, 2 and 4 are valid, and anything else throws
     * IllegalArgumentException, so callers must pass mapped sound types and not menu group ids.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }
    
    /**
     * Stores the text even when the view is missing, so it can still be saved and compared later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built with only the name, current modes and owner class is first published as the manager's
     * current one. The resource ids then go in the intent with SAVE_AFTER_EXPANDING set, and
     * refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ZennoNix.Audio487374.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio487374_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio487374/playlist_26";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio487374_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487374_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487374_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487374_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487374_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487374_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }
    
    /**
     * Binds the playlist to the list and then starts any pending playback. The adapter is created
     * once and afterwards only given the new playlist. The saved scroll position is restored on
     * every call.
     */
    private void refreshList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter((RecyclerView.Adapter)new TrackListAdapter(this, (TrackListAdapter.ItemClickListener)this, (TrackListAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_audio487374));
        }
        else {
            final TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Pending playback starts only if the service is stopped, or paused on a different
            // playlist, so an ongoing session is not interrupted. Example: AutoPlayTrack 3 while
            // the service plays another list leaves that list playing, but autoPlayTrack is still
            // reset to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without autoplay or refreshOnConnect there is nothing to start, and
                // refreshOnConnect is left untouched.
                if (!this.refreshOnConnect) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.refreshOnConnect = false;
        }
    }
    
    /**
     * Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat choices, while the list
     * position uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ZennoNix.AudioActivity", 0);
    }
    
    /**
     * Returns the stored repeat mode, with OFF as the default. loadRepeatMode yields null only
     * when no preferences object is available, and only then do the playlist's mode, the service's
     * mode or OFF apply, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Returns the stored shuffle mode, with SEQUENTIAL as the default. The playlist, the service
     * and SEQUENTIAL are consulted in that order only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stored values are enum names written by setRepeatMode; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }
    
    /**
     * Reads the PLAYLIST_MODE name written by setShuffleMode, with the same valueOf rule as
     * loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode value = null;
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }
    
    /**
     * Uses the activity-private preferences written by saveListPosition. A missing value gives 0,
     * which scrolls to the top.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). The playlist's
     * player state and current index are stored along with it when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when both objects exist and the service's playlist is the same as this activity's.
     * Most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * On API 23 and later, writing system settings needs a user grant, which
     * Settings.System.canWrite reports. Earlier versions need no runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a radio returns false.
     * A missing TelephonyManager counts as a phone.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }
    
    /**
     * Also drops any deferred request, so a menu built later starts without progress.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Redraws the playback controls from the service. The seek bar is looked up again on each
     * call, and nothing happens without one. If the service is missing or playing another
     * playlist, every control is reset to the idle state; otherwise the bar gets the track
     * duration as its max, along with the current position, both time labels and a seek listener.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // shown yet, so a status or error title is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 means it is unknown, and the total label then shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop, which stops by itself when
                        // playback does.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only while it
                // plays this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio487374.this.audioService != null) {
                            if (Audio487374.this.isPlayingCurrentPlaylist()) {
                                Audio487374.this.audioService.seekTo(progress);
                            }
                            Audio487374.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
    
    /**
     * Publishes this activity's playlist as the manager's current one before sending SAVE, because
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ZennoNix.Audio487374.PlaylistManager.action.SAVE", null, this, Audio487374_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487374_playlist.json");
        Audio487374_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops blinking and forces the label visible, since a stop mid-blink could leave it
     * INVISIBLE. It does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
        }
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back as the track index. An
     * invalid position or a missing playlist produces no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setAsSound.
        if (this.ringtoneEnabled && this.isPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio487374_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Uses the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio487374.navHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, it continues to the storage-permission step;
     * otherwise the pending request is dropped. Every other code passes straight to the
     * superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.requestCode != -1 && this.requestType != -1) {
                    this.setSoundWithPermission(this.requestCode, this.requestType);
                }
            }
            else {
                this.requestCode = -1;
                this.requestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the transport buttons. Play, pause and stop go to the service as intents. Prev
     * and next go to the service only when it plays this playlist and otherwise just move the
     * local current index. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play sends this playlist and its current index (0 when there is no playlist) to the
            // service with player type 0. Without a bound service the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        }
        else {
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // When the service is not playing this list, the cursor moves locally and the
                    // list is redrawn, so a later Play starts from the new index.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles the per-row menu. The group id selects the action and the item id is the track
     * index. An item id of -1, or a group not listed here, goes to the superclass. Groups 1 to 4
     * and 6 are the ones onCreateContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                // Track info remembers the item and shows the progress dialog; onPrepareDialog for
                // id 3 then starts the fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.gettingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // Group 18 resets a track's saved progress. If the service is currently on
                        // that track of this playlist, it also seeks to 0 and turns off
                        // auto-resume. The cached progress is reset whenever the cache service is
                        // bound, and the list is redrawn only when something changed.
                        boolean changed = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (changed) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop and pause (groups 17 and 16) act only on the track the service is
                    // currently playing from this playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 15:
                // Groups 14 and 15 both just play the row.
                case 14: {
                    this.playTrack(itemId);
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // With the cache service bound, deletion is a direct call; otherwise a
                            // DELETE intent starts the service to do it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZennoNix.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound service; without it this entry does
                    // nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Downloads only cacheable, non-live items, through a direct call when the
                        // service is bound or a DOWNLOAD intent with autoplay off otherwise.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a track and plays it once the download finishes. The PLAY
                // intent is wrapped in a PendingIntent that the cache service can fire later. It
                // carries the track index, player type, playlist id, the manager's action prefix,
                // the title when present, and a second PendingIntent wrapping the manager's load
                // intent for the playlist file.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // PendingIntents with the same code and an equal intent would
                            // otherwise be treated as one and reused.
                            final int playRequestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487374_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio487374_PlaylistManager.createLoadIntent(this, "Audio487374_playlist.json");
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            // A null PendingIntent shows an error toast instead of starting the
                            // download.
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                break;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the row's description as plain text; an item without a title or uri
                    // falls back to listening_to with the app's theme name. A missing playlist or
                    // item shows an error toast instead.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        int errorMessage;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.describeItem(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The sound entries 3, 2 and 1 (alarm, notification, ringtone) each check their
                // enabled flag. They then go straight to the storage step when settings can be
                // written, or first through the write-settings screen. The group id and the row
                // index are passed as requestCode and requestType.
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Inflates the controls, wires the listeners and the list, and restores any saved state. It
     * then gets a playlist by one of three routes: wait for a manager that is already busy, ask
     * the manager to load, or build the list at once from resources.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio487374_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Lets RecyclerView skip measuring itself again when the adapter's content changes.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = ThemeColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // The dialog flag, the failed-uri memory, any pending sound request, an in-flight info
            // item and the dialog texts come back from the bundle, so dialogs and permission
            // callbacks continue after recreation. restoringTrackInfo ends up true when either
            // dialog was active.
            restoringTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.requestCode = bundle.getInt("PermissionRequestCode", -1);
            this.requestType = bundle.getInt("PendingSoundType", -1);
            this.gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved title is put back on screen right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Autoplay is read only on a fresh start; after recreation the bundle is present and the
        // track is not started again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Whatever the launch, refreshOnConnect starts false here.
        this.refreshOnConnect = false;
        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the playlist. Only the expanding case shows progress.
        if (Audio487374_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed here only when no state was restored, since the bundle
            // already supplied it otherwise.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487374_track_types, R.array.Audio487374_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio487374_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487374_track_types, R.array.Audio487374_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted. While the info
                // dialog is shown or being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio487374/playlist_26";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio487374_track_files, R.array.Audio487374_track_titles, R.array.Audio487374_track_descriptions, R.array.Audio487374_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar color is known yet; onToolbarSwatchReady applies the colors again
        // once one is.
        this.applyThemeColors(-1);
    }
    
    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops
     * the fetch task. Id 2 is the info dialog, and its content view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog)progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel cleans up only while a task exists; removeDialog makes the next
                        // request build a fresh dialog.
                        if (Audio487374.this.trackInfoTask != null) {
                            Audio487374.this.trackInfoTask.cancel(true);
                            Audio487374.this.trackInfoTask = null;
                            Audio487374.this.gettingTrackInfoItem = null;
                            Audio487374.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (Dialog)new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Dismissing with OK or by cancelling clears showingTrackInfo, so the
                        // dialog is not rebuilt after recreation.
                        Audio487374.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio487374.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu. Share is forced into the action bar with an icon (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when needRefreshAction is
     * set, and a deferred progress request is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running info fetch, stops the blinker and drops the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        if (this.timeBlinker != null) {
            this.timeBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the toolbar actions. handled stays false for unknown ids, for the two shuffle
     * entries and for the repeat entries when there is no playlist, and the superclass then gets
     * the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it on
                // the rebuilt list.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text and shareable uri when it
                // has a track, otherwise from describeItem on the local current item, and finally
                // from listening_to with the theme name. Example: now playing Song with a
                // shareable uri gives listening_to applied to Song, then a space, then the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Saves the scroll and playback position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown. For id 2, each section (artist, album,
     * year, stream status, description) is shown or hidden as a whole, heading and divider
     * included, depending on whether its text is empty, and an empty title shows
     * track_has_no_title. For id 3, it starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                String text;
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before that the text
                            // has no height, and ScrollView would clamp the offset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio487374.this.trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Picks the fetch for the item being queried: stream metadata for live streams,
            // embedded tags for assets, or HtmlFetchTask for other uris. Each fetch path ends in
            // showTrackInfo, which closes this dialog.
            case 3: {
                final AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that failed before skips the fetch and shows empty metadata at
                        // once.
                        if (this.isNewHtml(item.uri)) {
                            this.gettingTrackInfoItem = item;
                            final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.FetchListener() {
                                @Override
                                public final void onMetadataFetched(final TrackMetadata fetched) {
                                    final Object[] args = { fetched };
                                    if (args == null) {
                                        Audio487374.this.showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                    else {
                                        final TrackMetadata metadata = (TrackMetadata)args[0];
                                        if (metadata == null) {
                                            // A null result marks this uri as failing, so the next
                                            // info request for it skips the network.
                                            Audio487374.this.lastBadHtml = item.uri;
                                            Audio487374.this.showTrackInfo(item, TrackMetadata.empty(), null);
                                        }
                                        else {
                                            Audio487374.this.showTrackInfo(item, metadata, null);
                                        }
                                    }
                                }
                            });
                            this.trackInfoTask = metadataTask;
                            // The task receives the stream uri, and its listener calls
                            // showTrackInfo when it completes.
                            metadataTask.execute(new String[] { item.uri });
                            break;
                        }
                        this.showTrackInfo(item, TrackMetadata.empty(), null);
                        break;
                    }
                    this.gettingTrackInfoItem = item;
                    final TrackInfoListener eventListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // The tags carry no stream status.
                            final Object[] args = null;
                            if (args == null) {
                                Audio487374.this.showTrackInfo(item, TrackMetadata.empty(), info);
                            }
                            else {
                                final TrackMetadata metadata = (TrackMetadata)args[0];
                                if (metadata == null) {
                                    Audio487374.this.showTrackInfo(item, TrackMetadata.empty(), info);
                                }
                                else {
                                    Audio487374.this.showTrackInfo(item, metadata, info);
                                }
                            }
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. Example: folder
                    // music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                    // a.mp3.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(eventListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            break;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio487374.this.removeDialog(3);
                                        Audio487374.this.trackInfoTitle = item.title;
                                        Audio487374.this.trackInfoShoutcast = Audio487374.this.getString(R.string.metadata_status_offline);
                                        Audio487374.this.trackInfoArtist = "";
                                        Audio487374.this.trackInfoAlbum = "";
                                        Audio487374.this.trackInfoYear = "";
                                        Audio487374.this.trackInfoDescription = item.description;
                                        Audio487374.this.trackInfoScrollY = 0;
                                        Audio487374.this.showingTrackInfo = true;
                                        Audio487374.this.showDialog(2);
                                    }
                                });
                            }
                            break;
                        }
                    }
                    // Any other item is looked up by uri with HtmlFetchTask, which reports through
                    // the same listener.
                    final HtmlFetchTask htmlTask = new HtmlFetchTask(eventListener);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(new String[] { item.uri });
                    break;
                }
                // With no item to query, the progress dialog is removed and an error toast is
                // shown, both posted so they run after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio487374.this.removeDialog(3);
                            Toast.makeText(Audio487374.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF and any other
     * repeat value map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(repeatItemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Receives the storage permission answer. The request code is the menu group from
     * setSoundWithPermission, mapped as there to sound types 1, 2 and 4, with requestType as the
     * track index. A denial does nothing more, and every result clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        this.requestType = -1;
    }
    
    /**
     * When the screen returns from being stopped, an expandable playlist is refreshed according to
     * the manager's status: EXPANDED expands again, SAVED reloads with the 24-hour limit, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio487374_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the state that onCreate reads back, and the keys must match the ones read there,
     * including LastBad7Html. The info dialog's scroll offset is read live from its ScrollView,
     * and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putInt("PermissionRequestCode", this.requestCode);
        bundle.putInt("PendingSoundType", this.requestType);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services and registers the three local receivers. The audio service is bound with
     * a START intent only if no bind is active or pending, while the cache service is bound on
     * every start and unbound on every stop. Receivers are created only when their field is null
     * and onStop nulls them, so each start registers one of each. The final refreshPlaybackUi runs
     * before any new connection callback, since binding is asynchronous.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;
            final Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        this.bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.audioServiceReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver = new SetRingtoneReceiver(), intentFilter2);
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver = new PlaylistManagerReceiver(), intentFilter3);
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views so they are looked
     * up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio487374_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindingStarted) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        this.unbindService(this.cacheServiceConnection);
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }
    
    /**
     * Called with the toolbar's colors. A color other than -1 paints the controls bar, and the
     * text color becomes the controls' primary tint through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass to install.
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        // Creates the shared parent-navigation helper once for the class.
        Audio487374.navHelper = new AndromoActivity.ParentChecker();
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies playback broadcasts to the UI. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so a session started elsewhere does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio487374.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // valueOf turns the STATE extra into a PlaybackState, and the list is redrawn
                // after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and the new title, and resets
                    // progress to 0:00 until Playing arrives.
                    case Preparing: {
                        if (Audio487374.this.audioService != null) {
                            Audio487374.this.setTrackTitle(Audio487374.this.audioService.getNowPlayingText());
                        }
                        Audio487374.this.updatePlayPauseButtons(true);
                        Audio487374.this.stopTitleBlink();
                        if (Audio487374.this.seekBar != null) {
                            Audio487374.this.seekBar.setProgress(0);
                        }
                        Audio487374.this.setCurrentTime("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also starts the progress loop.
                    case Playing: {
                        Audio487374.this.refreshPlaybackUi();
                        Audio487374.this.updatePlayPauseButtons(true);
                        Audio487374.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio487374.this.updatePlayPauseButtons(false);
                        if (Audio487374.this.timeBlinker != null) {
                            Audio487374.this.timeBlinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and the time and blanks a real title, while a
                    // no_track title is kept.
                    case Stopped: {
                        if (Audio487374.this.seekBar == null) {
                            Audio487374.this.seekBar = (SeekBar)Audio487374.this.findViewById(R.id.seekbar);
                        }
                        if (Audio487374.this.seekBar != null) {
                            Audio487374.this.seekBar.setProgress(0);
                        }
                        Audio487374.this.setCurrentTime("0:00");
                        Audio487374.this.updatePlayPauseButtons(false);
                        Audio487374.this.stopTitleBlink();
                        if (Audio487374.this.statusText != null && !Audio487374.this.statusText.equals(Audio487374.this.getString(R.string.no_track))) {
                            Audio487374.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio487374.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label directly, between the progress
                // loop's ticks.
                if (Audio487374.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    Audio487374.this.seekBar.setProgress(position);
                    Audio487374.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and a real title is showing, matching the Stopped case above.
                final String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                String title;
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    title = nowPlaying;
                    if (Audio487374.this.audioService != null && Audio487374.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio487374.this.statusText != null && !Audio487374.this.statusText.equals(Audio487374.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = Audio487374.this.getString(R.string.no_track);
                }
                Audio487374.this.setTrackTitle(title);
            }
            else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action) && "com.ZennoNix.broadcast.ERROR".equals(action)) {
                // ERROR replaces the title with the message when one is given; TRACK_CHANGED is
                // matched above and needs no handling.
                final String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio487374.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's current playlist,
     * NOT_LOADED starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before this.playlist is replaced, so it tells whether
                // the service held nothing or the old list; only in that case is the new list
                // handed to the service.
                final boolean updateService = Audio487374.this.audioService != null && (Audio487374.this.audioService.getPlaylist() == null || Audio487374.this.audioService.getPlaylist().isSameAs(Audio487374.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio487374.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio487374.this.getShuffleMode();
                // The new list gets the stored modes rather than any modes kept with the loaded
                // playlist.
                final Playlist currentPlaylist = Audio487374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio487374.this.playlist = currentPlaylist;
                    Audio487374.this.playlist.repeatMode = repeatMode;
                    Audio487374.this.playlist.shuffleMode = shuffleMode;
                    Audio487374.this.syncServicePlaylist(Audio487374.this.playlist);
                    Audio487374.this.refreshList();
                    Audio487374.this.updateShuffleIndicator(Audio487374.this.getShuffleMode());
                    Audio487374.this.updateRepeatIndicator(Audio487374.this.getRepeatMode());
                    // A loaded list is sent straight back through savePlaylist.
                    Audio487374.this.savePlaylist();
                    if (updateService) {
                        Audio487374.this.audioService.setPlaylist(Audio487374.this.playlist);
                        Audio487374.this.audioService.startIndex = 0;
                    }
                    Audio487374.this.refreshPlaybackUi();
                    if (Audio487374.this.audioService != null && Audio487374.this.isPlayingCurrentPlaylist() && Audio487374.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio487374.this.timeBlinker != null) {
                        Audio487374.this.timeBlinker.start();
                    }
                }
            }
            else if ("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio487374.this.expandPlaylist();
            }
            else if ("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio487374.this.audioService != null && (Audio487374.this.audioService.getPlaylist() == null || Audio487374.this.audioService.getPlaylist().isSameAs(Audio487374.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio487374.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio487374.this.getShuffleMode();
                final Playlist currentPlaylist = Audio487374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio487374.this.playlist = currentPlaylist;
                    Audio487374.this.playlist.repeatMode = repeatMode;
                    Audio487374.this.playlist.shuffleMode = shuffleMode;
                    // Expanded lists are not saved here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    Audio487374.this.syncServicePlaylist(Audio487374.this.playlist);
                    Audio487374.this.refreshList();
                    Audio487374.this.updateShuffleIndicator(Audio487374.this.getShuffleMode());
                    Audio487374.this.updateRepeatIndicator(Audio487374.this.getRepeatMode());
                    if (updateService) {
                        Audio487374.this.audioService.setPlaylist(Audio487374.this.playlist);
                        Audio487374.this.audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                Audio487374.this.hideRefreshItem();
            }
            else if (!"com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ZennoNix.Audio487374.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio487374.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles the cache service's per-track states with the files on disk
     * and with what the player is doing. doInBackground returns whether any state changed, and
     * onPostExecute then redraws the list unless the task was cancelled. onStop cancels the task,
     * and its loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads all of its state through this activity reference.
         */
        Audio487374 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the items are compared with
                    // AudioItem.empty() instead of the playing item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A saved item whose file is gone, or whose cache storage is
                                // disabled, loses its saved mark. A downloaded item becomes saved
                                // when its file exists, or drops back to NONE when it does not.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading when auto-download is on, if it
                                // is cacheable and not live. An item marked PLAYING or STREAMING
                                // that is not the player's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while it plays and PAUSED while it is paused. Any other player state
                            // leaves the item unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and an item that is already
                    // consistent is skipped without counting as a change.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground, and a cancelled task leaves the list
            // as it is.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
