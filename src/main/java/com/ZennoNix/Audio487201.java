/*
 * Runs a music screen that lists one playlist built from resource arrays, plays it through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from the arrays or asks the PlaylistManager service to load or expand it, and
 * the finished list comes back through PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. When the player
 * service connects, playerConnection reconciles the activity's playlist with the service's before
 * any pending autoplay runs. Playback changes reach the UI through AudioServiceReceiver broadcasts
 * and a one-second progress runnable, while set-as-sound requests pass through write-settings and
 * storage permission steps carried by pendingRequestCode and pendingTrackIndex.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the track list; refreshPlaylistAdapter passes this for all three when
 * it creates the TrackListAdapter.
 */
public class Audio487201 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * The two dialog ids go through the legacy showDialog, onCreateDialog and onPrepareDialog
     * path: a dialog is built once per id and then refilled in onPrepareDialog each time it is
     * shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from codes 1, 2 and 3, which onRequestPermissionsResult reads as ringtone, notification and
     * alarm.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set in onToolbarSwatchReady and used as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTitleText, even when the title view could not be found.
     * updatePlaybackUi and the receivers compare it with the no_track string, and it is saved in
     * instance state so onCreate can show it again.
     */
    private String statusText;
    /**
     * Set by playerConnection. onStop clears serviceBound but leaves this reference in place; only
     * onDestroy sets it to null, so code that runs after a stop can still reach the service
     * object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Context-menu actions call it directly when it is present and fall
     * back to intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass over the playlist does not outlive the visible
     * screen.
     */
    private CacheBatchingTask cacheBatchingTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled either by setShoutcastTrackInfo or by the TrackInfoListener
     * in onPrepareDialog, and onPrepareDialog shows a row only for the ones that are non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set when the info menu entry is chosen and
     * cleared when a fetch ends or is cancelled, and it is saved in instance state so onCreate
     * treats a pending fetch like an open info dialog.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; hasNewHtml refuses to fetch
     * it again. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtmlUrl;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must load or expand;
     * onStop and onRestart act on the playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both a playlist and the service exist;
     * onServiceConnected and refreshPlaylistAdapter clear it once acted on.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only after onCreateOptionsMenu kept it; startRefreshing and
     * stopRefreshing expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be the very object the service holds, after
     * onServiceConnected adopts the service's copy, so changes to one can show in the other.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from ThemeColors, and the share actions pass
     * it to ThemeColors.getThemeName for a fallback text.
     */
    int appLabelId = -1;

    // Request code and track index of a pending "set as system sound" request
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no request is pending; every path that finishes or
     * abandons a request resets both, and onSaveInstanceState keeps them across recreation.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused by showToast, so each new message replaces
     * the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, and the shuffle and repeat indicators take
     * their tint from them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested is
     * true from any bindService call until onStop, so onStart and playTrack do not bind twice, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each Blinker tick so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the thread that built
     * it, the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service plays
     * it and resets the field.
     */
    private int autoPlayTrackIndex = -1;

    // Because service can be started to change track even when current activity is not on screen,
    // we bind whenever activity is on screen and unbind when done.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each bind. It caches the service, refreshes the controls, then makes both sides
        // agree on a playlist before honouring a pending autoplay, since playTrack hands the
        // activity's playlist to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // get a reference to the service so we can use it
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // updatePlaybackUi runs before the playlists are reconciled, so it compares the
            // activity's list with whatever the service already holds.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Three outcomes: the service holds the same non-empty list, so the activity adopts
            // the service's object and its index; the service holds nothing, so it receives the
            // activity's list; or it holds a different non-empty list, which is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class resets
                        // startIndex to 0, and most also switch auto-resume off.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // The explicit track index wins over autoStartPending. For example, AutoPlayTrack
                // 4 plays index 4 and also clears autoStartPending, so track 0 is not started
                // afterwards.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // get a reference to the service so we can use it
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Runs on every connect: the shared cache file is selected first, then the
            // activity-specific file name is passed to mergeAndDelete.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487201_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Drops the outstanding cache request, since the service that held it is gone.
            cacheRequest = null;
        }
    };

    // Makes the current time blink while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The tick does nothing until setCurrentTimeText or stopBlinking has looked up the
            // time view.
            if (currentTimeView != null)
            {
                // The view takes the state held in blinkVisible and the flag is then inverted, so
                // with blinkVisible false the first tick hides the text and the next shows it
                // again.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once and reschedules itself after 1000 ms only while
     * the service reports playing, so the chain ends by itself on pause or stop. updatePlaybackUi
     * starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // get the current position, and set the progress bar
                int currentPosition = audioService.getCurrentPosition();

                // getCurrentPosition returns -1 when there is no position. The -1 is still passed
                // to setProgress, which ProgressBar clamps to 0, and the text reads 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // if player is playing, update again after 1 second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item. A titled item gives title, then a bracket of artist,
     * album and year joined by comma and space with empty parts left out, then a space and the uri
     * when hasShareableUri is true. Title Song, artist A and year 2001 with no album gives Song
     * (A, 2001); album X alone gives Song (X). An untitled item gives just its uri, and a null
     * item gives an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present,
                // so a bare title never gains empty brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // A non-empty result is passed through listening_to; an empty text is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * requestCode 1, 2 and 3 mean ringtone, notification and alarm. They match the context-menu
     * groups and the cases in onRequestPermissionsResult. Both pending fields hold the request
     * until the permission answer arrives.
     */
    private void requestSetRingtone(int requestCode, int trackIndex)
    {
        // The request is stored before anything is asked, because the dialog listener and
        // onRequestPermissionsResult run later and read it from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage permission comes second: the caller has already checked write-settings access. A
        // needed rationale puts a confirm dialog first; without one the system prompt appears
        // directly; with the permission already granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode serves as the permission request
                                        // code, so onRequestPermissionsResult gets back 1, 2 or 3
                                        // and can pick the sound type.
                                        ActivityCompat.requestPermissions(Audio487201.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel or any other button abandons the request and clears
                                    // both pending fields, as the cancel listener below does for
                                    // back or outside touches.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending fields.
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing how old the saved
     * copy may be. The receiver registered in onStart listens for the LOADED and NOT_LOADED
     * broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ZennoNix.Audio487201.PlaylistManager.action.LOAD", null,
                this, Audio487201_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487201_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setShoutcastTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcastText;
        // Only the exact instance returned by TrackMetadata.empty() counts as empty here, because
        // the test uses != and not equals.
        if (info != null && info != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is added below the item title after two line separators, so
            // an item titled Radio playing Song shows Radio, a blank line, then Song.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // Five status lines: online or offline from status, current and unique listeners,
            // peak, maximum and bitrate, each formatted through a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for a live
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once, then posts the dialog work to the handler so it runs on the
     * UI thread whichever thread delivered the metadata. The progress dialog is removed before the
     * info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setShoutcastTrackInfo(item, info);
                    // A new info dialog starts at the top rather than at any saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the secondary color; SHUFFLE keeps the current
     * drawable and tints it with the accent color. Any other value resets icon and tint and
     * returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message when one is given.
     * The menu items pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity playlist or
            // hasSameOrder reports that the two lists differ in order, so a list that already
            // matches the freshly shuffled one keeps that order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before
                // getSavedShuffleMode can read it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, ALL_TRACKS the plain icon in the accent color; the tint applied after the
     * switch is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist by direct
     * assignment; the mode name goes to REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal by back or outside touch, when neither button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the service is playing the list this screen shows;
        // playback of another list leaves the play button visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the path the service
     * builds for it exists on disk; the background cache pass uses it to check saved items.
     */
    private boolean isCachedFileAvailable(String localFile)
    {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getItemPath(localFile)).exists();
    }

    /**
     * False for a null uri or the uri whose last fetch failed, so onPrepareDialog skips a second
     * network fetch for that stream during this run.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * the package named in the data uri, and onActivityResult continues with requestSetRingtone
     * once access is granted; any other answer clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZennoNix"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the player service, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service holds no list, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both receivers assign the new list to playlist before calling here, so this
                // compares the service's list with the new one. If they are not equal but are the
                // same list, the playing track's position is carried over; if the service plays an
                // unrelated list, the method returns and leaves the service alone.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Three tries to find the service's current track in the new list: the
                    // service's own index, if the new list holds the playing item there; then the
                    // item itself; then its uri. Example: the service is at index 3, but after
                    // expansion the same track sits at 5. indexOf finds 5, and newPlaylist's
                    // current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or beyond the new list's bounds leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state so list rows show it as
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is built with empty text and reused, so later calls only change its text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme attribute; when that
     * attribute is 0 as well, accentColor keeps its previous value. secondaryColor is derived from
     * the accent through the theme's secondary color, or equals the accent when there is no
     * toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        }
        else
            accentColor = color;

        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);

        // Play, pause, prev, next, the title and both time texts take the accent color, while the
        // shuffle and repeat indicators take the secondary color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Checks run in order and each failure shows a long toast and stops: external storage mounted,
     * a playlist present, a valid index, a non-live track, and telephony for a ringtone. The item,
     * the playlist folder and the ringtone type then go to SetRingtoneService, whose outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        else
            item = null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A device without telephony can still take notification and alarm sounds; only the
        // ringtone type is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Views are looked up lazily and kept; onStop does not clear this one, so it stays cached
     * across restarts.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the current index, then asks the service to play it only when the adapter has an item
     * at that index and a service exists. The playlist goes to the service first so the
     * TRACK_INDEX extra refers to this list.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; setRingtone passes only the three handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resource;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resource);
    }

    private void setTitleText(String newTitle)
    {
        // The text is stored before the view check so onSaveInstanceState and the comparisons with
        // no_track see it even when no title view exists.
        statusText = newTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newTitle);
    }

    /**
     * Puts an empty playlist shell, with name, current modes and owner class, into the manager's
     * shared slot, then asks the PlaylistManager service to expand it from the four resource
     * arrays and save the result. The list arrives as PLAYLIST_EXPANDED, and the refresh spinner
     * runs until that or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487201.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487201_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487201/playlist_11";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The shell is built and set before startService, so the manager's shared slot holds it
        // before the expand request is sent.
        builder.ownerClassName = getClass().getName();
        Audio487201_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487201_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487201_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487201_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487201_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487201_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved list position. With both a playlist and a service, it starts a pending autoplay, or
     * track 0 when autoStartPending is set.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487201));
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list. A service paused on this same
                // list, or playing anything, is not interrupted, yet autoPlayTrackIndex is still
                // cleared afterwards.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending auto start the method returns here, leaving autoStartPending
                // false.
                if (!autoStartPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * The private file named here holds the repeat and shuffle modes. It differs from the
     * per-activity file that getPreferences(int) returns, which holds the list position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode passes OFF as the default to getString, so it returns null only when
        // no preferences object is returned, and only then do the playlist, service or OFF
        // fallbacks apply. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with the repeat mode, the saved value defaults to SEQUENTIAL, so the playlist and
        // service fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String enumName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(enumName);
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String enumName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(enumName);
        }

        return result;
    }

    /**
     * getPreferences(int) is Activity's own per-activity file. It is not the
     * "com.ZennoNix.AudioActivity" file read by the private getPreferences(), so
     * "listIndex" lives apart from the mode settings.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing listIndex scrolls to position 0.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Current position is the index of first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears, for example, when the list is empty or no row fits completely
            // on screen; position 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The player state and current track are stored next to the list position
                        // in the same per-activity file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up again after onStop cleared the cached reference.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The gate most UI paths use: the service must exist and isSameAs must match its list with
        // the one on screen. AudioServiceReceiver ignores every broadcast while this is false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API level 23 writing system settings needs an explicit user grant; below that level
        // it is treated as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is returned, the device is treated as having telephony, so the
        // ringtone option stays available.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item, so the request is kept in
     * startProgressWhenReady and replayed when the menu is created.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. With no service or another list playing, the
     * controls are cleared and the track rows are redrawn. Otherwise the bar's maximum, the title,
     * both times and the progress chain follow the service, and the seek listener is installed
     * again.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                // audio service not bound, disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // get the current duration to set max length of seek bar, and if we haven't already,
                // set the title bar
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no text is stored or
                // the stored text is no_track, so a text set by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1)
                    setTotalTimeText(TimeFormatter.format(total));
                else
                    setTotalTimeText("0:00");

                // Starts the one-second progress chain; progressUpdater keeps it going while
                // playback lasts.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // update seek bar whenever user moves it
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled. Seeking happens only when the service plays
                    // this list, but the time text follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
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

    /**
     * The manager's shared slot receives the current list before the SAVE request is sent, so the
     * service saves this list to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487201.PlaylistManager.action.SAVE",
                null, this, Audio487201_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487201_playlist.json");
        Audio487201_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking()
    {
        // Without a cached time view the blinker keeps running; otherwise it stops and the text is
        // made visible so it does not stay hidden after a pause.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (index < 0)
            return;
        playTrack(index);
    }

    /**
     * Each entry's group id encodes the action, 1 ringtone, 2 notification, 3 alarm, 4 share and 6
     * info, and its item id encodes the track index, which onContextItemSelected reads back. The
     * info entry is added only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487201_activity_title);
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
        // Class names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and the material style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen the request is run again from the pending fields;
        // requestSetRingtone may then still ask for storage permission. If access was refused, the
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the list to the service and asks it to play the list's current index, or 0
        // without a list, with player type 0.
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
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, prev and next go to the service. Otherwise they
            // only move the local playlist's index and redraw the rows, so the next press of play
            // starts from the moved position.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes starting from the saved mode, and
            // each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            switch (getRepeatMode())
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index; an id of INVALID_POSITION means the entry did not
        // come from a track row and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // For groups 1 to 3 the write-settings grant comes first; requestSetRingtone
                    // then handles the storage permission.
                    if (canWriteSettings())
                        requestSetRingtone(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            String message = buildShareText(selected);
                            // An item that yields no text, such as one with no title and no uri,
                            // is shared as listening_to with the app's theme name.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null)
                    {
                        gettingTrackInfo = selected;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for gettingTrackInfo.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // Otherwise a second call with flags 0 and an intent equal apart from
                        // extras would return the first PendingIntent with the old track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487201_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                        // The play intent carries a PendingIntent that reloads the playlist file,
                        // so the service can obtain the list when the download finishes.
                        Intent loadIntent = Audio487201_PlaylistManager.createLoadIntent(this, "Audio487201_playlist.json");
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is queued with the play
                            // PendingIntent. Otherwise AudioCacheService is started with the same
                            // uri, autoplay flag and PendingIntent as extras.
                            if (cacheService != null)
                                cacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.downloadFile(selected.uri);
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null)
                        cacheService.cancelDownload(selected.uri);
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(index);
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // the current track; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service. The rows are redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed)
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
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base activity's onCreate runs first and sets the content view through the
        // setContentView override, so the views looked up below exist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487201_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is inflated with the music controls layout; an id of -1 for the inflated
            // view keeps the id the layout gives its root.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controlsLayout = viewStub.inflate();
            if (controlsLayout == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a full relayout when rows change, since the
        // list's own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ThemeColors.getThemeId(this);

        boolean hasTrackInfo;
        // On recreation the dialog, permission, title and refresh state come back from the bundle
        // under the keys onSaveInstanceState wrote. A saved gettingTrackInfo counts as an open
        // info dialog for the load below.
        if (savedInstanceState != null)
        {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            hasTrackInfo = false;

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does
        // not start the track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is not already busy, an expandable playlist is loaded through the
        // service, with a 24-hour maximum age, 86,400,000 ms, or 0 when an info dialog is being
        // restored. Otherwise the playlist is built straight from the four resource arrays with
        // the saved modes.
        if (!Audio487201_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487201_track_types, R.array.Audio487201_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487201/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio487201_track_files,
                        R.array.Audio487201_track_titles, R.array.Audio487201_track_descriptions,
                        R.array.Audio487201_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, its broadcast delivers the list later. On a fresh start
            // the refresh flags are still computed, and a running expand shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487201_track_types, R.array.Audio487201_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio487201_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors start from the toolbar theme; onToolbarSwatchReady applies them again when the
        // toolbar reports its color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The view is inflated once with the dialog; its texts are set in onPrepareDialog
            // because a cached dialog is shown again without calling this method.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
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
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh item, and a spinner requested before the
        // menu existed is started here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity; the blinker is stopped and the service reference is dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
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
            case R.id.refresh:
                // The list position is saved before the expand, so refreshPlaylistAdapter can
                // scroll back to it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share:
            {
                String text = "";
                // With a loaded track the text comes from the service's now-playing text plus the
                // current item's shareable uri. Otherwise it comes from the playlist's current
                // item through buildShareText, and with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildShareText(playlist.getCurrentItem());
                String message = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false, so the superclass also receives them after the
                // mode has changed.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is stored on every pause so restoreListPosition can return to it after
        // a reload or expand.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // Each section, artist, album, year, stream status and description, is shown with its
            // heading and divider only when its text is non-empty and hidden entirely otherwise. A
            // missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    CharSequence charSequence = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(charSequence);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null)
                    {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null)
                    {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null)
                    {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null)
                    {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null)
                    {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would land against a view of zero height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // The fetch depends on the item: a live stream uses MetadataFetchTask unless its uri
            // failed before, an asset file uses AssetMetadataTask on an opened descriptor, and
            // anything else uses HtmlFetchTask. Each path ends in showTrackInfoDialog or the
            // TrackInfoListener, which remove this progress dialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        gettingTrackInfo = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.FetchListener()
                        {
                            @Override
                            public void onMetadataFetched(TrackMetadata info)
                            {
                                // A null result records the uri as bad, so the next info request
                                // for this stream skips the network and shows the dialog at once.
                                if (info == null) lastBadHtmlUrl = item.uri;
                                showTrackInfoDialog(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before gets the dialog at once with empty metadata,
                    // which leaves only the title and description.
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }

                gettingTrackInfo = item;
                TrackInfoListener metadataListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // Each field is taken only from a non-null result, so a failed fetch still
                        // opens the dialog with the item's own title and description.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder and the uri joined by a slash, for
                        // example folder music and uri a.mp3 give music/a.mp3; with no folder the
                        // uri alone is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the dialog is still shown, posted, with
                        // null metadata, so it holds only the item's title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfoDialog(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                HtmlFetchTask streamTask = new HtmlFetchTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, and the posted removal takes away the
            // progress dialog after this prepare call returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu entries are checked to match the saved shuffle and repeat modes each time
        // the menu is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex holds the track index saved before the permission dialog appeared. The
     * pending values are cleared whatever the answer, and for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so the length test
                // precedes the grant check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides:
        // EXPANDED expands the list again, and SAVED reloads the saved file if it is no older than
        // 24 hours.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio487201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change, such as rotation, is in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The item being fetched is saved so onCreate can restore a pending info request.
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
        savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingSoundType", pendingTrackIndex);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the bundle keeps no TrackInfoScrollY, and onCreate's default is 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);

        // The player service is bound only when neither bound nor already requested. The START
        // intent carries player type 0, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it on every stop, so the
        // two calls stay paired.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver field is null after onStop, so every start registers exactly one receiver
        // of each kind with the local broadcast manager.
        if (audioServiceReceiver == null)
        {
            // create the Audio Service Receiver
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZennoNix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            // create the Set Ringtone Service Receiver
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            // create the Playlist Manager Service Receiver
            IntentFilter intentFilter = new IntentFilter("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZennoNix.Audio487201.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Refreshes the controls from whatever service reference is already held;
        // onServiceConnected refreshes them again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio487201_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheBatchingTask != null)
        {
            cacheBatchingTask.cancel(true);
            cacheBatchingTask = null;
        }

        // Unbinding is keyed on either flag, so a binding still in progress is also released and
        // the connection does not outlive the stop.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next start looks them up afresh;
        // the refresh spinner is stopped as well.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int colorAttr, int colorValue)
    {
        // A colorAttr of -1 leaves the controls' background unchanged; any other value is used
        // directly as the background color, and colorValue always goes to applyThemeColors.
        if (colorAttr != -1)
        {
            toolbarColor = colorAttr;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(colorValue);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called by the base activity to install this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces the activity's list
     * with the saved modes and is synced to the service, a load that found nothing starts an
     * expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isCurrent is computed before the list is replaced: true when the service exists
                // and holds no list or the same list as the old one. A null service makes it
                // false, so the later audioService call never runs without a service.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isCurrent = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through the shared static slot that
                // expandPlaylist and savePlaylist also write.
                Playlist sharedPlaylist = Audio487201_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved back at once; the expanded branch below has
                    // no such save, since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // After a load the paused state is shown again by starting the blinker, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isCurrent = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio487201_PlaylistManager.getSharedPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped whether or not a list arrived.
                stopRefreshing();
            }
            else if (!"com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZennoNix.Audio487201.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses are
                // ignored.
                String playlistStatus = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so a service playing something else does
            // not change this screen.
            if (!isPlayingCurrentPlaylist())
                return;

            // The state name is turned into a PlaybackState. Preparing and Playing show the pause
            // button, Stopped and Paused the play button, and only Paused starts the blinker. The
            // track rows are redrawn after each state change.
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(name))
                {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is blanked, while the no_track text is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek broadcasts move the bar and the time text only when the bar has been looked
                // up.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, the text is blanked to match the Stopped case above.
                String currentTitle = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                if (currentTitle == null || currentTitle.length() == 0)
                    currentTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    currentTitle = "";
                setTitleText(currentTitle);
            }
            else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZennoNix.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (text != null)
                    setTitleText(text);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheBatchingTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio487201 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs only with both a playlist and the cache service. In one pass over every item it
            // makes the cache record match the disk, queues automatic downloads and records the
            // player state of the current track; the result tells onPostExecute whether to redraw.
            boolean updatedUi = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Without a match between the two lists, AudioItem.empty() stands in for the
                    // current item, so no row counts as the current track.
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.isItemCached(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved item keeps that mark only when file checks are on and its
                            // file exists. A downloaded item that is not saved becomes saved if
                            // its file exists and goes back to NONE otherwise.
                            if (cacheItem.saved)
                            {
                                if (!(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemSaved(uri, false);
                                    updatedUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setItemSaved(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                updatedUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a queued, cacheable, non-live item starts
                            // downloading. A row marked playing or streaming that is not the
                            // service's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylist || !isCurrentTrack))
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updatedUi = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the loop moves on
                        // without changing it.
                        if (servicePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, newState);
                            updatedUi = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the saved and downloaded records are checked
                    // against the disk; play states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isItemCached(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved)
                            {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemSaved(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setItemSaved(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updatedUi = true;
                        }
                    }
                }
            }
            return updatedUi;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean updatedUi = (Boolean) o;
            // The Boolean from doInBackground is unboxed here; the rows are redrawn only when some
            // record changed and the task was not cancelled.
            if (!isCancelled() && updatedUi && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
