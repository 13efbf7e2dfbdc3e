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

public class Audio487360
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND request and to createLoadIntent,
     * so all of them read and write the same stored playlist.
     */
    private static final String DATA_FILENAME = "Audio487360_playlist.json";
    /**
     * Starts at -1 as a not-yet-resolved marker; onCreate fills it from ThemeColors.getThemeId,
     * and both share paths use it to name the theme in the fallback listening_to text.
     */
    int appLabelId = -1;
    /**
     * Carry the chosen context-menu request code (1 ringtone, 2 notification sound, 3 alarm) and
     * the track index across the rationale dialog, the system permission request and the
     * write-settings screen; -1 in either means nothing is pending. Both are written to and read
     * from the instance bundle, so a pending request outlives recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
     * when the playlist is expandable and is saved in the instance bundle.
     */
    private boolean refreshAction;
    /**
     * Remembers that showRefreshAction was called before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the item once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Set from Playlist.isExpandable; when true the playlist goes through the manager service, is
     * saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * The screen's own playlist. Other code compares it with the service's playlist through
     * isSameAs to decide whether controls and broadcasts concern this screen; after
     * onServiceConnected both fields may hold the same object.
     */
    private Playlist playlist;
    private static boolean sFirstRun = true;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Keys for the shuffle and repeat modes in the file from getPrefs; values are enum names
     * written with name() and read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys for onSaveInstanceState; each value saved under them is read back in onCreate when a
     * bundle is present.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Cancelled with interrupt and cleared in onStop, so a reconciliation pass does not outlive
     * the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Track index requested through the AutoPlayTrack intent extra on a fresh start; -1 means
     * none. Whichever of refreshList or onServiceConnected first sees both a playlist and a bound
     * service handles it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    private static final String EVENT_TEXT = "Audio";
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors during onCreate and again when the toolbar swatch arrives; the
     * play, pause, prev and next buttons and the time and title text use accentColor, while the
     * shuffle and repeat icons use indicatorColor when their mode is off.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing.
     * It is compared with the no_track string to decide whether the title may be overwritten, and
     * it is saved in the instance bundle.
     */
    private String statusText;
    private Toast toast = null;
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * bindRequested turns true whenever bindService is called for the player and false only in
     * onStop, so onStart does not bind a second time while a bind started by playTrackAt is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by cacheServiceConnection; null until the cache service connects, in which case several
     * cache actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private CacheRequest cacheRequest;
    /**
     * Obtained in onCreate; all three receivers are registered with it, so they hear only
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate the ringtone, notification, alarm and share context items and their handlers;
     * shareAsAction keeps the share item in the toolbar as an icon instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean retainingInstance;
    /**
     * Set in onCreate; playTrackAt, updateControls and the receivers dereference recyclerView
     * without a null check and rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Contents of the track info dialog. setTrackInfoFields, AssetListener and
     * AssetFailureRunnable fill them before showDialog(2), onPrepareDialog reads them, and they
     * are saved in the instance bundle so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog is up. A saved non-null value
     * makes onCreate treat the bundle as restoring track info, and onPrepareDialog starts the
     * fetch again from it.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch started by onPrepareDialog; cancelled from the progress dialog's cancel listener and
     * in onDestroy, and set back to null when a result or failure is handled.
     */
    TrackInfoTask metadataTask;
    /**
     * Text reported by a status-page fetch that failed with ERROR_NO_PAGE or ERROR_NOT_STATUS;
     * isNewHtml compares it with a stream uri to skip fetching again. volatile so a write made
     * from another thread is seen by the reader.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Phase flag flipped by the blinker runnable on each run.
     */
    private boolean textBlinkVisible = false;
    private Blinker timeBlinker;
    /**
     * Created when the activity is constructed, so it posts to the looper of that thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor and started by updateControls.
     */
    private Runnable progressUpdater;
    /**
     * Read by refreshList and onServiceConnected to play track 0 once; onCreate resets it to false
     * and each consumer clears it after use.
     */
    private boolean pendingRefresh;

    /**
     * Each callback below is an inner object of this activity, so it reads and writes the
     * activity's fields directly; creating them in the constructor means they exist before
     * onCreate or onStart can use them.
     */
    public Audio487360() {
        // Blinks the elapsed time while playback is paused
        this.timeBlinker = new Blinker(new Runnable(){

            @Override
            public final void run() {
                // currentTimeView is looked up lazily by setCurrentTimeText, so a blink before
                // that lookup changes nothing.
                if (Audio487360.this.currentTimeView != null) {
                    TextView textView = Audio487360.this.currentTimeView;
                    textView.setVisibility(Audio487360.this.textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Each run flips the flag, so calls alternate between VISIBLE and
                    // INVISIBLE. INVISIBLE keeps the view's layout space, so the controls
                    // around it do not shift while it blinks.
                    Audio487360.this.textBlinkVisible = !Audio487360.this.textBlinkVisible;
                    return;
                }
            }
        });
        // Loop that moves the seek bar and elapsed-time label once a second. It reposts itself
        // through seekBar.postDelayed only while the service reports playing, so pausing or
        // stopping ends the loop after at most one more run.
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                if (Audio487360.this.audioService != null) {
                    int position;
                    String text;
                    if (Audio487360.this.seekBar != null) {
                        position = Audio487360.this.audioService.getCurrentPosition();
                        // A position of -1 means the service has none; the label then reads 0:00.
                        if (position != -1) {
                            Audio487360.this.seekBar.setProgress(position);
                            text = TimeFormatter.format(position);
                        } else {
                            Audio487360.this.seekBar.setProgress(position);
                            text = "0:00";
                        }
                        Audio487360.this.setCurrentTimeText(text);
                        // Without a seek bar or service, or once playback stops, nothing reposts
                        // the runnable until updateControls runs again.
                        if (Audio487360.this.audioService.isPlaying()) {
                            Audio487360.this.seekBar.postDelayed(Audio487360.this.progressUpdater, 1000L);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        };
        // Handles the AudioService bind started in onStart or playTrackAt.
        this.serviceConnection = new ServiceConnection(){

			@Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                block19 : {
                    // audioService comes from the binder's serviceRef; each later step in this
                    // callback checks it for null before use.
                    Audio487360.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                    Audio487360.this.serviceBound = true;
                    // Controls are refreshed before the playlist is reconciled, so a paused
                    // session of this playlist starts blinking at once.
                    Audio487360.this.updateControls();
                    if (Audio487360.this.audioService != null && Audio487360.this.isCurrentPlaylistPlaying() && Audio487360.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio487360.this.startBlinking();
                    }
                    // Without a local playlist the reconciliation and auto-play are skipped; the
                    // shuffle and repeat indicators after the block still update.
                    if (Audio487360.this.playlist == null || Audio487360.this.audioService == null) break block19;
                    Playlist playlist = Audio487360.this.audioService.getPlaylist();
                    // Three cases: the service already holds a non-empty playlist that isSameAs
                    // the local one, and the screen adopts the service's object so both share one
                    // current index and state; the service holds nothing or an empty list, and it
                    // receives the local one; or it holds a different list, which is left playing
                    // untouched.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio487360.this.playlist.isSameAs(playlist)) {
                            Audio487360.this.playlist = playlist;
                            Audio487360.this.audioService.startIndex = 0;
                            Audio487360.this.audioService.setAutoResume(false);
                            TrackListAdapter adapter = (TrackListAdapter)Audio487360.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio487360.this.audioService.setPlaylist(Audio487360.this.playlist);
                        Audio487360.this.audioService.startIndex = 0;
                        Audio487360.this.audioService.setAutoResume(false);
                    }
                    // A pending auto-play track wins over a pending refresh; both flags are
                    // consumed here, so refreshList will not start playback a second time.
                    if (Audio487360.this.pendingAutoPlayTrack >= 0) {
                        Audio487360.this.playTrackAt(Audio487360.this.pendingAutoPlayTrack);
                        Audio487360.this.pendingAutoPlayTrack = -1;
                        Audio487360.this.pendingRefresh = false;
                    } else if (Audio487360.this.pendingRefresh) {
                        Audio487360.this.playTrackAt(0);
                        Audio487360.this.pendingRefresh = false;
                    }
                }
                // Modes come from the preferences first, so the indicators match what the user
                // last chose even before a playlist exists.
                Audio487360.this.updateShuffleIndicator(Audio487360.this.getShuffleMode());
                Audio487360.this.updateRepeatIndicator(Audio487360.this.getRepeatMode());
            }

			@Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is reset; audioService keeps its last reference, and playTrackAt
                // uses the flag to decide whether to bind again.
                Audio487360.this.serviceBound = false;
            }
        };
        // Handles the AudioCacheService bind made on every onStart.
        this.cacheServiceConnection = new ServiceConnection(){

			@Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio487360.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                Audio487360.this.cacheBound = true;
                // The service is switched to the shared cache file first, and then mergeAndDelete
                // is given this screen's own cache file name.
                Audio487360.this.audioCacheService.switchCache("audio_cache.dat");
                Audio487360.this.audioCacheService.mergeAndDelete("Audio487360_cache.dat");
            }

			@Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheRequest is dropped, and audioCacheService keeps its last reference.
                Audio487360.this.cacheBound = false;
                Audio487360.this.cacheRequest = null;
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio487360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TEXT;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts and the
     * parentheses when all three are empty. For example, title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Album "B" with year "1999" and no artist gives "Song (B,
     * 1999)". If the item has a link, its uri is appended after a space. With an empty title, the
     * uri alone is used. A non-empty result is wrapped in the listening_to string; an empty one,
     * as for a null item, is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        details = hasAlbum ? details + ", " + album : details;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A title that reaches this line is never empty, so the uri is always joined with
                // one space; the empty-title branch below returns the uri alone.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // For a null item, or an item with neither title nor uri, the empty string is returned and
        // both share callers fall back to the theme name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of setting a system sound, reached once WRITE_SETTINGS is allowed. The request
     * code and track are stored first, because the rationale dialog, the system request and
     * onRequestPermissionsResult all read them back from the fields. Request codes map to sound
     * types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm).
     */
    private void setSoundWithPermission(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = track;
        // Any result other than PERMISSION_GRANTED means the storage permission still
        // has to be obtained before the sound can be written.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has denied the permission once without
            // blocking further requests, so an explanation is shown first and its positive button
            // repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // BUTTON_POSITIVE asks for the permission under the
                        // stored code. BUTTON_NEGATIVE and every other button clear the pending request.
                        switch (which) {
                            default: {
                                Audio487360.this.pendingRequestCode = -1;
                                Audio487360.this.pendingRequestTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio487360.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio487360.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Audio487360.this.pendingRequestCode = -1;
                        Audio487360.this.pendingRequestTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio487360.this.pendingRequestCode = -1;
                        Audio487360.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; its answer arrives in
            // onRequestPermissionsResult under the same code, which still needs the stored track,
            // so the fields are left set on this path.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the sound is set right away. An unknown code sets nothing but
        // still clears the pending request.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setAsSound(track, 1);
                break;
            }
            case 2: {
                this.setAsSound(track, 2);
                break;
            }
            case 3: {
                this.setAsSound(track, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist in DATA_FILENAME, passing how
     * old the stored copy may be in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes PlaylistManagerReceiver expand the
     * playlist from resources. Callers pass 86400000, which is 24 × 60 × 60 × 1000, one day, or 0
     * from onCreate while track info is shown or restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ZennoNix.Audio487360.PlaylistManager.action.LOAD", null, this, Audio487360_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields from a stream fetch. Metadata counts only when it is non-null
     * and not the very object TrackMetadata.empty returns, compared by reference; otherwise only
     * the item's title and description are shown.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title the dialog title gets two line separators between the item title
            // and the stream title; for item title Radio and stream title Song it reads Radio, an
            // empty line, then Song.
            String title = trackMetadata.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + trackMetadata.getStreamTitle() : audioItem.title;
            this.trackInfoTitle = title;
            // Five lines joined by the line separator: online or offline, where status 0 picks
            // offline, then current and unique listeners, peak listeners, max listeners and
            // bitrate, each from a format string resource.
            this.trackInfoShoutcast = this.getString(trackMetadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator + this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator + this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator + this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always reset, so values left from an earlier asset lookup
        // never show in a stream's dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called with the result of a stream metadata fetch. The task and pending item are cleared at
     * once, so onSaveInstanceState no longer saves a finished fetch, and the dialog work is posted
     * to the handler so removeDialog and showDialog run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // while showing; the scroll position starts at the top for each new result.
                    Audio487360.this.removeDialog(3);
                    Audio487360.this.setTrackInfoFields(audioItem, trackMetadata);
                    Audio487360.this.trackInfoScrollY = 0;
                    Audio487360.this.showingTrackInfo = true;
                    Audio487360.this.showDialog(2);
                    Audio487360.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with the accent color;
     * SEQUENTIAL and any other value set the shuffle drawable and tint it with the indicator
     * color. Only the tint tells the user which mode is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected adopted it, then updates the indicator, persists the mode
     * and optionally toasts. The options menu passes a null message and stays silent, while the
     * shuffle button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports the two differ, so a list the local shuffle just reordered is not shuffled a
            // second time.
            boolean reshuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist));
            if (reshuffle) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place before
                // any later read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable while the other modes use the plain repeat
     * drawable; ALL_TRACKS and ONE_TRACK end up tinted with the accent color and OFF with the
     * indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through setRepeatMode while the local playlist's field is set
     * directly; the mode is then persisted under REPEAT_MODE so getRepeatMode returns it next
     * time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument;
     * back or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playing and the service's list isSameAs the
     * local one; otherwise play shows, so exactly one of the two is visible when both views exist.
     * Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also runs on CacheSyncTask's background thread. False when the cache service is not bound or
     * the name is null or empty; otherwise the cache service turns the name into a path that is
     * checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null uri and for a uri equal to the last failed status text, so onPrepareDialog
     * shows the stream without fetching again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a system sound when WRITE_SETTINGS is not yet allowed. After
     * confirmation the system screen for this package opens under request code 50;
     * onActivityResult checks the permission again and, if granted, continues with
     * setSoundWithPermission using the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // The system settings screen is opened only for the positive button. The
                // negative button, any other button and cancelling all clear the pending
                // request.
                switch (which) {
                    default: {
                        Audio487360.this.pendingRequestCode = -1;
                        Audio487360.this.pendingRequestTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio487360.this.pendingRequestCode = -1;
                        Audio487360.this.pendingRequestTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.ZennoNix"));
                Audio487360.this.startActivityForResult(intent, 50);
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio487360.this.pendingRequestCode = -1;
                Audio487360.this.pendingRequestTrack = -1;
            }
        });
    }

    /**
     * True whenever the service is bound and its playlist isSameAs the local one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. Callers assign the new list to the playlist field before calling, so the isEqualTo
     * check compares the service's list with the new one. When the two differ and are not the same
     * list by isSameAs, the method returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the new list has the service's current
                    // item at that index; otherwise the item is searched with indexOf and then
                    // indexOfUri. Example: the service plays item X at index 3 and the new list
                    // gained one track before it, so index 3 holds another item, the search finds
                    // X at 4 and the new list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service held no list at all, which simply installs the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Mode 0 is private mode; the shuffle and repeat modes live in this named file, separate from
     * the getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ZennoNix.AudioActivity", 0);
    }

    /**
     * getShuffleModeOrDefault returns SEQUENTIAL when nothing is stored, so the playlist and
     * service fallbacks run only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getShuffleModeOrDefault();
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name;
     * setRepeatMode writes only name() values, so the round trip holds.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as getRepeatModeOrDefault, for shuffle, with SEQUENTIAL as the default and
     * setShuffleMode as the writer.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list back to the row saved by saveListPosition, or row 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is wholly on screen. With a playlist it also records the player state name
     * and current index in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int position = firstVisible != -1 ? firstVisible : 0;
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23, changing system sounds needs the special WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; older releases need no grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, as on devices without a voice radio. A missing
     * TelephonyManager counts as having telephony, so the ringtone item stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Maps the sound types used by setAsSound to their names: 1 ringtone, 2 notification sound, 4
     * alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * Started when a paused session of this playlist is seen; stopBlinking undoes it.
     */
    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Only Environment.MEDIA_MOUNTED counts; read-only storage reports a different state and is
     * refused.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView=(TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds an expandable playlist from the resource arrays through the manager service. An
     * empty playlist with this screen's name, modes and owner class is registered as the manager's
     * current playlist first; the intent itself carries only resource ids, the file name and
     * SAVE_AFTER_EXPANDING. The refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives, or until onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio487360.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio487360_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio487360/playlist_22";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio487360_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487360_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487360_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487360_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487360_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Installs the playlist into the list, creating the adapter on the first call and swapping the
     * playlist on later ones, then scrolls to the saved row. It returns before touching anything
     * when recyclerView is not set.
     */
    private void refreshList() {
        boolean servicePlaylistMatches;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio487360));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play starts only when the service is stopped, or paused on another
            // playlist, so a paused session of this list is not restarted; the request is consumed
            // either way.
            if (this.pendingAutoPlayTrack >= 0) {
                servicePlaylistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistMatches) {
                    this.playTrackAt(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // Nothing pending: return without playing.
                if (!this.pendingRefresh) {
                    return;
                }
                servicePlaylistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistMatches) {
                    this.playTrackAt(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop clears it.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String text;
            int position;
            // Active only when bound and the service's list isSameAs the local one; any other case
            // resets the controls to their idle state.
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // looked up yet, there is no status, or the status is no_track; other text,
                    // such as an error from the service, stays until a broadcast changes it.
                    // playTrackAt clears titleView to force this update.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    if ((position = this.audioService.getCurrentPosition()) != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    // position is reused for the duration; -1 shows 0:00.
                    position = this.audioService.getDuration();
                    text = position != -1 ? TimeFormatter.format(position) : "0:00";
                    this.setTotalTimeText(text);
                    // Starts the once-a-second updater only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set on every call. Dragging seeks only when the service's list
                // is this screen's, but the elapsed-time label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio487360.this.audioService != null) {
                            if (Audio487360.this.isCurrentPlaylistPlaying()) {
                                Audio487360.this.audioService.seekTo(progress);
                            }
                            Audio487360.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // recyclerView is used without a check; onCreate sets it before onStart first
                // calls this method.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent starts,
     * since the intent carries only the file name. PlaylistManagerReceiver takes no action on the
     * PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio487360.PlaylistManager.action.SAVE", null, this, Audio487360_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        Audio487360_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Setting VISIBLE after stopping keeps the elapsed time from staying hidden if the blink
     * stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily looked up and cached; onStop does not clear this view or the total-time view, unlike
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView=(TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView=(TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks, in order: shared storage mounted, playlist present, index valid, track not a live
     * stream, and telephony present for ringtones. Each failure shows its own long toast.
     * The ringtone check applies only to type 1. Notification and alarm sounds
     * are allowed without a phone radio.
     */
    private void setAsSound(int track, int soundType) {
        if (Audio487360.isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An index outside the list yields null, which gets the same toast below as a
                // missing item.
                AudioItem audioItem = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
                if (audioItem != null) {
                    // Live streams cannot be set as a sound; the message names the sound type
                    // through getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's folder and the type, and
                    // reports back through the RINGTONE_SET or ERROR local broadcast that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Plays one track of the local playlist. The local current index moves first, even when the
     * adapter has no item at that index and nothing is played. The item is taken from the adapter,
     * so recyclerView must already be set.
     */
    private void playTrackAt(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        // Before starting, the service receives the whole local playlist with startIndex 0 and
        // auto-resume off, and the play intent names the track through TRACK_INDEX.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", track);
            this.startService(intent);
            // Clearing titleView makes updateControls take the title from the service.
            this.titleView = null;
            // When the service was never bound or has disconnected, the same intent is used to
            // bind; onServiceConnected then refreshes the controls instead of this method.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.updateControls();
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are dropped before playTrackAt touches the playlist.
        if (track < 0) {
            return;
        }
        this.playTrackAt(track);
    }

    /**
     * The group id carries the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid index leaves the menu empty, and the info entry is added only when the
     * playlist returns an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem audioItem = this.playlist.getItem(track);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtone flag and telephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the track index taken from the item id; an item id of -1 or
     * an unknown group goes to the superclass. Every known group returns true, even when its
     * checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int track = menuItem.getItemId();
        if (track != -1) {
            AudioItem audioItem;
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Deletes the cached copy, directly through the bound cache service or, when
                // unbound, by starting AudioCacheService with a DELETE intent for the item's uri.
                case 19: {
                    if (this.playlist != null && (audioItem = this.playlist.getItem(track)) != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the track the service is on, playback jumps to 0 and the stored
                        // progress resets; for any other track only the stored progress resets,
                        // and only when the cache service is bound. The list redraws only if one
                        // of these ran.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(track), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(track), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        // Stop and pause act only on the track the service is on in this playlist;
                        // for any other track the item does nothing.
                        boolean current = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Both groups simply play the track.
                case 14:
                case 15: {
                    this.playTrackAt(track);
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(track)) != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                case 12: {
                    // Downloads only cacheable, non-live items; AUTOPLAY false on the unbound path
                    // keeps playback from starting after the download.
                    if (this.playlist != null && (audioItem = this.playlist.getItem(track)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and then play, for cacheable, non-live items only. Two
                    // PendingIntents are built, each with its own RequestCodes.next value: one
                    // wraps the PLAY intent for this track, playlist id and manager prefix, and
                    // the other, nested inside it, reloads the playlist from DATA_FILENAME. The
                    // play PendingIntent goes to the cache service along with the download
                    // request.
                    if (this.playlist != null && (audioItem = this.playlist.getItem(track)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // Player type 0 travels with the play intent, and so does the title unless
                        // it is null or empty.
                        Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487360_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio487360_PlaylistManager.createLoadIntent(this, DATA_FILENAME);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows error_unable_to_start_audio_service instead
                        // of downloading.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(track);
                        if (sharedItem != null) {
                            String text = this.buildNowPlayingText(sharedItem);
                            // An empty text from buildNowPlayingText falls back to listening_to
                            // with the theme name, so the share sheet never gets an empty message.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                // System sound groups run in two steps: WRITE_SETTINGS first through
                // requestWriteSettingsPermission when canWriteSettings is false, then storage
                // through setSoundWithPermission. Group 3 maps to alarm, 2 to notification and 1
                // to ringtone.
                case 3: {
                    if (!this.alarmEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, track);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, track);
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, track);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, track);
                    break;
                }
                case 1: {
                    if (!this.ringtoneEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, track);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, track);
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // reads pendingTrackItem and starts the matching fetch.
                case 6: {
                    if (this.playlist == null || (audioItem = this.playlist.getItem(track)) == null) break;
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means none and leaves the controls' background as it is; the text color then
     * becomes the accent, where -1 makes applyThemeColors resolve it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout linearLayout;
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            linearLayout=(LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores saved state and obtains the playlist. Services are not bound
     * here; onStart does that, so audioService is still null at the end of this method.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio487360_activity_title);
        ViewStub viewStub=(ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls stub is inflated in place; an inflated id of -1 (View.NO_ID) keeps the
            // ids from the music_controls layout, so the buttons below are found by their own ids.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton=(ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton=(ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton=(ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton=(ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = ThemeColors.getThemeId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the fields saved in onSaveInstanceState. restoringTrackInfo turns true if the
        // info dialog was showing or a fetch was pending.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString(LAST_BAD_HTML);
            this.pendingRequestCode = bundle.getInt("PermissionRequestCode", -1);
            this.pendingRequestTrack = bundle.getInt("PendingSoundType", -1);
            this.pendingTrackItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.refreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not replay
        // the track.
        if (intent != null && bundle == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // If the manager is not loading, an expandable playlist is loaded, allowing a stored copy
        // up to one day old, or 0 while track info is shown or restored; a fixed playlist is built
        // from the resource arrays and shown at once. If the manager is loading, no new load
        // starts; the flags are recomputed only on a fresh start, and the refresh progress shows
        // while it is expanding.
        if (!Audio487360_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487360_track_types, R.array.Audio487360_track_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio487360/playlist_22";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio487360_track_files, R.array.Audio487360_track_titles, R.array.Audio487360_track_descriptions, R.array.Audio487360_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487360_track_types, R.array.Audio487360_track_files);
                this.refreshAction = this.playlistExpandable;
            }
            if (Audio487360_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds both services and registers the three receivers, then refreshes
     * the controls. Every bind and registration here has a matching undo in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind from playTrackAt is still pending or the service is already bound.
        // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop, with no flag to
        // track it.
        this.bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        // Receivers are registered only when their field is null, and onStop nulls each one after
        // unregistering, so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZennoNix.Audio487360.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null here, so this shows the idle state until
        // onServiceConnected runs.
        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels reconciliation, unbinds,
     * unregisters the receivers and drops the cached title view and seek bar so the next
     * updateControls looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio487360_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding when bound or binding, and clearing bindRequested, lets the next onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheServiceConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears progressWhenReady.
        this.hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause for refreshList to restore.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Stops the pending fetch and the blinker so neither touches this activity's views after
        // destruction.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        if (this.timeBlinker != null) {
            this.timeBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, permission and status state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        bundle.putString(LAST_BAD_HTML, this.lastBadHtml);
        bundle.putInt("PermissionRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingSoundType", this.pendingRequestTrack);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise onCreate reads
        // the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view=this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, this.refreshAction);
        bundle.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Answers setSoundWithPermission's direct request. Codes map to sound types as 3 to 4 (alarm),
     * 2 to 2 and 1 to 1, using the stored track. An empty grantResults array, which Android
     * delivers when the request is interrupted, or a denial sets nothing. The pending fields are
     * cleared afterwards for every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, 1);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Managed dialogs: Android calls this once per id and keeps the dialog until removeDialog,
     * then calls onPrepareDialog before each showing. Id 3 is the fetch progress dialog and id 2
     * the info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
            	ProgressDialog progressDialog;
                progressDialog=new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running fetch, forgets the
                        // pending item so it is not saved, and removes the dialog so the next
                        // request builds it afresh.
                        if (Audio487360.this.metadataTask != null) {
                            Audio487360.this.metadataTask.cancel(true);
                            Audio487360.this.metadataTask = null;
                            Audio487360.this.pendingTrackItem = null;
                            Audio487360.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not
                        // rebuilt after recreation.
                        Audio487360.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio487360.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
        }
    }

    /**
     * For dialog 3 this starts the fetch that matches the pending item; for dialog 2 it fills the
     * views from the track info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get a status-page fetch, unless isNewHtml refuses the uri, in
                    // which case the dialog opens with no stream details straight away.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            MetadataListener metadataListener = new MetadataListener(this, audioItem);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                            this.metadataTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                            break;
                        }
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                        break;
                    }
                    this.pendingTrackItem = audioItem;
                    AssetListener assetListener = new AssetListener(this, audioItem);
                    // Asset files are read from the app's assets under the playlist folder.
                    // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                    // uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetListener);
                        this.metadataTask = assetMetadataTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AssetFailureRunnable(this, audioItem));
                            }
                        }
                        break;
                    }
                    // Other items go through HtmlFetchTask, reporting to the same AssetListener.
                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(assetListener);
                    this.metadataTask = htmlFetchTask;
                    htmlFetchTask.execute(new String[]{audioItem.uri});
                    break;
                }
                // With no pending item the progress dialog is dismissed and a toast shown, posted
                // to run after this prepare call.
                if (this.handler != null) {
                    this.handler.post(new NoTrackRunnable(this));
                    break;
                }
                break;
            }
            case 2: {
                // Fills the info view only while showingTrackInfo is set.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView titleText=(TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to track_has_no_title.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View headingView=this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView=this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView=(TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, line view and value only when its text
                // is non-empty; otherwise all three are GONE so no empty heading stays.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView=this.trackInfoView.findViewById(R.id.album_heading);
                lineView=this.trackInfoView.findViewById(R.id.album_line);
                valueView=(TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView=this.trackInfoView.findViewById(R.id.year_heading);
                lineView=this.trackInfoView.findViewById(R.id.year_line);
                valueView=(TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView=this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView=this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView=(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView=(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a post so it runs after the
                            // scroll view lays out the new text.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio487360.this.trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView == null) break;
                    valueView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removed; refresh
     * is kept only for expandable playlists, and if showRefreshAction ran before the menu existed
     * it runs again now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem menuItem=menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAction) {
            this.refreshMenuItem=menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * With the menu item present its action view is expanded; without it, progressWhenReady stays
     * true so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        this.progressWhenReady = this.refreshMenuItem != null ? false : true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Clears the deferred request as well, so a menu built later does not expand.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Repeat items do nothing without a local playlist. The shuffle items leave handled false, so
     * the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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
            case R.id.refresh: {
                // The scroll position is saved before expansion so refreshList can return to it.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // text, followed by the current item's uri when shareable. Without a service track
                // it uses the local current item through buildNowPlayingText. Empty text falls
                // back to listening_to with the theme name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getThemeName(this, this.appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again from resources, SAVED loads
     * the stored copy with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio487360_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu radio items to match the current modes; repeat defaults to off for any
     * mode other than ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    default: {
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the accent and indicator colors and tints the player controls. A color of -1 asks for
     * the toolbar theme's primary color; if the theme attribute is missing, the accent keeps its
     * previous value. The indicator color is the theme's secondary color, with the accent passed
     * to getSecondaryColor, or the accent itself when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.indicatorColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.accentColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons get the indicator color here; the indicator updaters later
        // switch them to the accent when a mode is on.
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The returned result code is not
     * used; the grant is checked again, and on success the stored request moves on to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the player buttons. Play, pause and stop need a bound service, and play hands the
     * local playlist over starting at its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.play: {
                if (this.audioService == null) return;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.prev: {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local current index moves and the list redraws, with no playback
                // started.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Every other case returns, so only the repeat button falls through to the repeat
            // cycle below.
            case R.id.indicator_repeat: 
        }
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (this.getRepeatMode()) {
            default: {
                return;
            }
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: 
        }
        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player state
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Read by doInBackground, so it must be assigned before execute.
         */
        Audio487360 activity;

        /**
         * Runs off the main thread and walks every playlist item, stopping early once cancelled,
         * since onStop cancels the task. Returns whether any cache entry changed, which decides
         * whether onPostExecute redraws.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For a list the service is not holding, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.isItemCached(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A saved entry whose file is gone, or that is saved while caching is
                            // off, is marked unsaved. A downloaded but unsaved entry becomes saved
                            // when its file exists and caching is on, and falls back to NONE
                            // otherwise.
                            if (cacheItem.saved) {
                                if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state is read from the entry fetched before the updates above, so it
                            // is the state at the start of this item.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED cacheable, non-live item starts
                            // downloading. A PLAYING or STREAMING entry that is not the service's
                            // current item of this list is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item takes STREAMING, PLAYING or PAUSED from the
                        // service, whether or not it had a cache entry; when it is neither playing
                        // nor paused its entry is left as is.
                        if (playlistActive && isCurrent) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                audioCacheService = this.activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player service only saved and downloaded entries are reconciled,
                    // by the same rules as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isItemCached(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.saved) {
                            if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setItemSaved(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemSaved(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the playlist manager's answers into a new local playlist: LOADED and EXPANDED install
     * the result, NOT_LOADED asks for an expansion, and ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();
            if ("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist field is replaced, so it compares
                // the service's list with the old local list: the service gets the new list if it
                // had none or was on the old one.
                updateService = Audio487360.this.audioService != null && (Audio487360.this.audioService.getPlaylist() == null || Audio487360.this.audioService.getPlaylist().isSameAs(Audio487360.this.playlist));
                // Modes come from preferences and overwrite the values carried by the loaded list.
                repeatMode = Audio487360.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio487360.this.getShuffleMode();
                playlist = Audio487360_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio487360.this.playlist = playlist;
                    Audio487360.this.playlist.repeatMode = repeatMode;
                    Audio487360.this.playlist.shuffleMode = shuffleMode;
                    Audio487360.this.syncServicePlaylist(Audio487360.this.playlist);
                    Audio487360.this.refreshList();
                    Audio487360.this.updateShuffleIndicator(Audio487360.this.getShuffleMode());
                    Audio487360.this.updateRepeatIndicator(Audio487360.this.getRepeatMode());
                    // The loaded list is saved back at once through savePlaylist.
                    Audio487360.this.savePlaylist();
                    if (updateService) {
                        Audio487360.this.audioService.setPlaylist(Audio487360.this.playlist);
                        Audio487360.this.audioService.startIndex = 0;
                    }
                    Audio487360.this.updateControls();
                    // A paused session of the new list starts blinking.
                    if (Audio487360.this.audioService != null && Audio487360.this.isCurrentPlaylistPlaying() && Audio487360.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio487360.this.startBlinking();
                    }
                }
            } else {
                if ("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored copy, so the playlist is rebuilt from resources.
                    Audio487360.this.expandPlaylist();
                    return;
                }
                if ("com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    updateService = Audio487360.this.audioService != null && (Audio487360.this.audioService.getPlaylist() == null || Audio487360.this.audioService.getPlaylist().isSameAs(Audio487360.this.playlist));
                    repeatMode = Audio487360.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio487360.this.getShuffleMode();
                    playlist = Audio487360_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null) {
                        Audio487360.this.playlist = playlist;
                        Audio487360.this.playlist.repeatMode = repeatMode;
                        Audio487360.this.playlist.shuffleMode = shuffleMode;
                        Audio487360.this.syncServicePlaylist(Audio487360.this.playlist);
                        Audio487360.this.refreshList();
                        Audio487360.this.updateShuffleIndicator(Audio487360.this.getShuffleMode());
                        Audio487360.this.updateRepeatIndicator(Audio487360.this.getRepeatMode());
                        if (updateService) {
                            Audio487360.this.audioService.setPlaylist(Audio487360.this.playlist);
                            Audio487360.this.audioService.startIndex = 0;
                        }
                    }
                    // The refresh progress is hidden whether or not the manager supplied a
                    // playlist.
                    Audio487360.this.hideRefreshAction();
                } else if (!"com.ZennoNix.Audio487360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ZennoNix.Audio487360.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra is parsed with valueOf, which throws for a name that is not
                    // a PlaylistStatus; only ERROR_EXPANDING acts.
                    String status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            default: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                Audio487360.this.hideRefreshAction();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio487360.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and elapsed time, shows play, stops blinking and
                    // blanks the title unless it shows no_track.
                    case Stopped: {
                        if (Audio487360.this.seekBar == null) {
                            Audio487360.this.seekBar=(SeekBar)Audio487360.this.findViewById(R.id.seekbar);
                        }
                        if (Audio487360.this.seekBar != null) {
                            Audio487360.this.seekBar.setProgress(0);
                        }
                        Audio487360.this.setCurrentTimeText("0:00");
                        Audio487360.this.updatePlayPauseButtons(false);
                        Audio487360.this.stopBlinking();
                        if (Audio487360.this.statusText != null && !Audio487360.this.statusText.equals(Audio487360.this.getString(R.string.no_track))) {
                            Audio487360.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing reruns updateControls, which resets the bar's maximum and
                        // restarts the progress loop.
                        Audio487360.this.updateControls();
                        Audio487360.this.updatePlayPauseButtons(true);
                        Audio487360.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio487360.this.updatePlayPauseButtons(false);
                        Audio487360.this.startBlinking();
                        break;
                    }
                    // Preparing shows the service's text and the pause button at once, before the
                    // track starts, and resets the elapsed time.
                    case Preparing: {
                        if (Audio487360.this.audioService != null) {
                            Audio487360.this.setTrackTitle(Audio487360.this.audioService.getNowPlayingText());
                        }
                        Audio487360.this.updatePlayPauseButtons(true);
                        Audio487360.this.stopBlinking();
                        if (Audio487360.this.seekBar != null) {
                            Audio487360.this.seekBar.setProgress(0);
                        }
                        Audio487360.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list redraws after every state change so row states follow the service.
                RecyclerView.Adapter adapter = Audio487360.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar already looked up; the time label follows the
                // same value.
                if (Audio487360.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    Audio487360.this.seekBar.setProgress(position);
                    Audio487360.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text becomes
                // empty unless the title already reads no_track, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = Audio487360.this.getString(R.string.no_track);
                } else if (Audio487360.this.audioService != null && Audio487360.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio487360.this.statusText != null && !Audio487360.this.statusText.equals(Audio487360.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio487360.this.setTrackTitle(text);
            } else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action) && "com.ZennoNix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio487360.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the stream status fetch, holding the activity in an explicit field as a static
     * nested class.
     */
    static final class MetadataListener implements MetadataFetchTask.FetchListener {

        final Audio487360 owner;
        final AudioItem item;

        MetadataListener(Audio487360 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(TrackMetadata loadResult) {
            // showTrackInfo posts the dialog work to the handler.
            owner.showTrackInfo(
                                    item,
                                    loadResult);

        }

        @Override
        public final void onError(String html, int loaderError) {
            // ERROR_NO_PAGE and ERROR_NOT_STATUS store the given text in lastBadHtml, which
            // isNewHtml compares with the next uri to block another fetch; other errors change
            // nothing.
            switch (loaderError) {

                case MetadataFetchTask.ERROR_NO_PAGE:
                case MetadataFetchTask.ERROR_NOT_STATUS:
                    owner.lastBadHtml = html;
                    break;

                default:
            }
        }
    }

    /**
     * Receives asset and HTML track info. Unlike showTrackInfo, it calls removeDialog and
     * showDialog directly, without posting.
     */
    static final class AssetListener implements TrackInfoListener {

        final Audio487360 owner;
        final AudioItem item;

        AssetListener(Audio487360 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.metadataTask = null;
            owner.trackInfoTitle = item.title;
            // A null TrackInfo shows empty artist, album and year; the stream block is always
            // empty and the description comes from the item.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // pendingTrackItem is cleared so a finished fetch is not saved and rerun after
            // recreation.
            owner.pendingTrackItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened: dismisses the progress dialog and shows the info
     * dialog with only the item's title and description.
     */
    static final class AssetFailureRunnable implements Runnable {

        final Audio487360 owner;
        final AudioItem item;

        AssetFailureRunnable(Audio487360 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.metadataTask = null;
            owner.pendingTrackItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when there is no pending item: dismisses the progress dialog and shows
     * unable_to_get_track_info.
     */
    static final class NoTrackRunnable implements Runnable {

        final Audio487360 owner;

        NoTrackRunnable(Audio487360 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner,
                           R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }
    }
}
