/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by sending intents to a bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio487383_PlaylistManager, whose local
 * broadcasts replace the playlist field and hand it on to the service. Service binding and
 * receiver registration happen in onStart and are undone in onStop, so audioService and
 * cacheService can be null at almost any time and most methods check them first. Row context menus
 * encode the row offset as the item id and the action as the group id; the ringtone, notification
 * and alarm actions pass write-settings and storage permission checks before SetRingtoneService
 * starts. Track details are fetched in the background behind a progress dialog, then shown in a
 * second dialog whose contents are carried across recreation in the saved instance state.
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

/**
 * The activity is its own click listener for the music control buttons and its own row click and
 * context-menu listener for TrackListAdapter, so onClick, onItemClick and onCreateContextMenu all
 * receive events from views it creates in onCreate and refreshList.
 */
public class Audio487383 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    // ID for the dialog showing track information
    private static final int DIALOG_TRACK_INFO = 2;

    // ID for the progress dialog shown while track information is being retrieved
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean restoreEnabled = true;

    // Parent configuration checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Whether the "Use as Notification Sound" option is enabled
    private boolean notificationMenuEnabled = true;

    // Whether the "Use as Alarm Sound" option is enabled
    private boolean alarmMenuEnabled = true;

    /**
     * Assigned in onCreate; refreshList returns early if it is null, but playTrackAt,
     * updateSeekBar and the broadcast receivers call getAdapter on it directly and so depend on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;

    // The recycler view's layout manager
    protected LinearLayoutManager layoutManager;

    // Handler for things happening on UI thread
    private final Handler handler = new Handler();

    // Broadcast receiver that gets messages from AudioService
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver that gets messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver that gets messages from Audio487383_PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Check to see whether to update the cache related UI
    private CacheSyncTask cacheTask;

    // Asynchronous task that gets the track information
    TrackInfoTask trackInfoTask;

    // Last Shoutcast html that was processed
    volatile String lastBadHtml;

    // Whether the refresh action is (or should be) acting as a progress indicator
    private boolean needRefreshAction;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Cached metadata values shown in the track info dialog
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the multi-line stream status text built in showTrackInfo; TrackInfoListener and
     * FallbackRunnable set it to an empty string, which hides that section of the dialog.
     */
    String trackShoutcast;
    /**
     * Copied from the item's description; when non-empty, the dialog also restores
     * trackInfoScrollY in the scroll view that holds it.
     */
    String trackDescription;

    // Pending asynchronous task to get track info, or null if none in progress
    AudioItem pendingTrackItem;

    // Scroll position of the text in the view
    int trackInfoScrollY;

    /**
     * Resolves the repeat mode from the saved preference first, then the local playlist, then the
     * service, then OFF. Because loadSavedRepeatMode falls back to OFF whenever a preferences
     * object exists, the playlist and service branches are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null)
        {
            return repeatMode;
        }

        if (playlist != null)
        {
            return playlist.repeatMode;
        }

        if (audioService != null)
        {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolves the shuffle mode in the same order as getRepeatMode: saved preference, local
     * playlist, service, then SEQUENTIAL. The saved value wins whenever preferences are available,
     * so the indicators and menu checks follow what setShuffleMode last stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode != null)
        {
            return shuffleMode;
        }

        if (playlist != null)
        {
            return playlist.shuffleMode;
        }

        if (audioService != null)
        {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Returns null only when no preferences object exists. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant name; the only
     * writer shown stores repeatMode.name(), so the two stay in step.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            return Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads the key PLAYLIST_MODE, which holds the shuffle mode and must match the key
     * setShuffleMode writes; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            return Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app; both saved modes
     * live in this one file under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ZennoNix.AudioActivity", 0);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, persists the choice and optionally shows a toast. The local playlist is shuffled
     * whenever SHUFFLE is chosen; the service playlist is shuffled only when there is no local
     * playlist or hasSameOrder reports that its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service already holds a playlist in the same order as the freshly
                // shuffled local one, shuffling it again is skipped, which keeps both lists in the
                // same order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated even when neither playlist exists, so the button reflects the
        // stored preference on its own.
        updateShuffleIndicator(shuffleMode);

        // Remember the setting
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so a later getShuffleMode call,
                // for example from onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; shuffle button taps in onClick pass a
        // message string.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist directly,
     * updates the indicator, then persists the mode under REPEAT_MODE the same way setShuffleMode
     * does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Updated regardless of whether the service or playlist exists, so the icon always matches
        // the value about to be saved.
        updateRepeatIndicator(repeatMode);

        // Remember the setting
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    // Toast reused for mode change messages
    private Toast toast = null;

    /**
     * Reuses one Toast so that quick repeated taps on the shuffle or repeat button change the text
     * of the same toast instead of stacking a new one for each tap; null or empty text shows
     * nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE. Only the SEQUENTIAL and default
     * branches reset the drawable, so SHUFFLE keeps whatever image is already set and just changes
     * its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Chooses both icon and tint for each repeat mode: OFF uses the plain repeat icon tinted
     * inactive, ONE_TRACK switches to the repeat-one icon tinted active, and ALL_TRACKS uses the
     * plain icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // The string id of the app's label, or -1 if not resolved yet
    int appLabelId = -1;

    // The color of the stroked highlights when active
    private int activeColor = -536870913;

    // The stroked color when inactive
    private int inactiveColor = -536870913;

    // Current playlist
    private Playlist playlist;

    // Current track or stream title, possibly empty, if playing, or null if not
    private String statusText;

    // Playlist expandable status
    private boolean playlistExpandable;

    // Whether playback of the first track should start once the playlist is ready
    private boolean autoPlayPending;

    // Whether the activity is being retained for a configuration change
    private boolean retainingConfig;

    // Whether the refresh animation should start once the menu item is created
    private boolean progressActive;

    // The refresh action menu item
    private MenuItem refreshItem;

    // Player type to use
    private PlayerType playerType = PlayerType.STREAM;

    // Reference to media player service
    private AudioService audioService;

    // The audio service connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the AudioService bind completes, from onStart or from playTrackAt. It stores
        // the service, syncs the seek bar, resumes the paused-time blink, reconciles the playlists
        // and then starts any playback requested before the bind finished.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is paused on this activity's playlist makes the current-time label
            // start blinking again right after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            // Hand the playlist to the service or take over the service's one
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has a non-empty playlist that isSameAs the local one, the local
                // field adopts the service's object so both share one current index. If the
                // service has none or an empty one, the local playlist is handed over. A non-empty
                // playlist that is different is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same two assignments, startIndex 0 and setAutoResume(false),
                        // accompany each handover of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Update adapter so the latest item title can be referenced
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the AutoPlayTrack intent extra takes precedence over
                // autoPlayPending; both are cleared after use so a later rebind does not start
                // playback again. This block only runs when a local playlist already exists;
                // otherwise refreshList handles the pending track once the playlist arrives.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed on every connect, even when no playlist is present,
            // because getShuffleMode and getRepeatMode can now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheConnection binds. The download, cancel, delete and play-from-start actions use
     * it directly when present and otherwise fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    private CacheRequest cacheRequest;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs after the cache bind from onStart. switchCache is called before mergeAndDelete so
        // the contents of the activity-specific file are merged into the file that is now active;
        // both run again on every bind.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487383_cache.dat");
        }

        // Drops the pending cache request together with the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    // Whether the service is currently bound
    private boolean serviceBound = false;

    // Whether the service has been requested to be bound
    private boolean bindRequested = false;

    // The color of the toolbar swatch
    private int toolbarColor;

    // The seek bar
    private SeekBar seekBar;

    // Whether to show "Use as Ringtone"
    private boolean ringtoneMenuEnabled = true;

    // Whether to show "Share"
    private boolean shareMenuEnabled = true;

    // Whether to show "Share" as an action item
    private boolean shareActionEnabled = true;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If onCreateOptionsMenu
     * has not yet created the item, progressActive records the request and that method starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        // The associated menu item might not have been created yet
        if (refreshItem != null)
        {
            MenuItem refreshActionItem = refreshItem;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshActionItem);

            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Clears progressActive in every case so that a menu created later does not start an animation
     * that is no longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItem refreshActionItem = refreshItem;

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshActionItem);
        }
        progressActive = false;
    }

    // Last known screen rotation
    private int lastRotation = -1;

    // Whether the current time is currently shown (for blinking effect)
    private boolean titleBlinkOn = false;

    // Blinker for paused mode
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        // Each tick toggles the current-time label. titleBlinkOn starts false, so the first tick
        // makes the label INVISIBLE and flips the flag to true, and the next tick makes it VISIBLE
        // again.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // The text view for current time
    private TextView currentTimeView;

    // The text view for the track title
    private TextView trackTitleView;

    // The text view for total time
    private TextView totalTimeView;

    private View trackInfoView;

    // The play and pause buttons
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Asks the playlist manager service to build the playlist again from the track resource arrays
     * and save it to Audio487383_playlist.json. A placeholder playlist carrying the current name,
     * origin, modes and owner class is staged in the manager's static slot first; the answer
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487383_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This name must match the one onCreate gives the resource-built playlist, since both
        // describe the same list.
        builder.name = "Audio487383/playlist_28";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio487383_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487383_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487383_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487383_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487383_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487383_playlist.json");
        // Asks the manager to write the expanded result to the same file that loadPlaylist later
        // reads.
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the greatest acceptable age in
     * milliseconds. A PLAYLIST_LOADED broadcast installs the result; PLAYLIST_NOT_LOADED makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long max_age)
    {
        Intent intent = new Intent("com.ZennoNix.Audio487383.PlaylistManager.action.LOAD", null, this, Audio487383_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487383_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);

        startService(intent);
    }

    /**
     * Stages the current playlist in the manager's static slot, then starts the SAVE action on the
     * same file, which is answered with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487383.PlaylistManager.action.SAVE", null, this, Audio487383_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487383_playlist.json");
        Audio487383_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks the view up lazily because onStop does not keep it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, because statusText is
     * saved across recreation and compared against the no_track string in the receivers and
     * updateSeekBar.
     */
    private void setTrackTitleText(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    // Index of track to start playing automatically on creation, or -1 if none
    private int pendingAutoPlayTrack = -1;

    // Implement the toolbar custom menu to support the refresh action item
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is promoted to an always-visible action when shareActionEnabled is set
        // and removed otherwise. The refresh item survives only when needRefreshAction is set,
        // which onCreate does for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null)
            {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null)
                {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Get the refresh item and start progress if needed
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed, for example by
            // onCreate while the manager was still expanding.
            if (progressActive)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Remove the item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Used during prepareOptionsMenu to highlight the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // selectionId is reused for both submenus; each submenu marks exactly one entry as checked
        // from the current mode.
        int selectionId = 0;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                selectionId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectionItem = shuffleSubmenu.findItem(selectionId);
                if (selectionItem != null)
                {
                    selectionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                selectionId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                if (currentMode == Playlist.RepeatMode.ONE_TRACK)
                {
                    selectionId = R.id.repeat_mode_single;
                }
                else if (currentMode == Playlist.RepeatMode.ALL_TRACKS)
                {
                    selectionId = R.id.repeat_mode_all;
                }

                MenuItem selectionItem = repeatSubmenu.findItem(selectionId);
                if (selectionItem != null)
                {
                    selectionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to super. The repeat items are handled
     * only when a playlist exists, and the shuffle items leave handled false, so those selections
     * still reach super after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always shows the no-current-track message and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so refreshList can restore it once
                // the rebuilt playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                // When the service has a track, the share text is built from its now-playing text
                // plus the item's URI if shareable. For example now-playing "Song" and URI U give
                // listening_to("Song") followed by a space and U. Without a service track, the
                // local current item is formatted instead.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }
                // If every source gave empty text, the message falls back to listening_to with the
                // theme name looked up for appLabelId.
                String sendText = shareText.length() == 0 ? getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop action string comes from the service itself, so the intent targets
                    // whatever class the bound service is.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Fills the dialogs before they are shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time showDialog is called for a managed dialog. For DIALOG_TRACK_INFO it
        // copies the cached track fields into the inflated view; for DIALOG_GETTING_TRACK_INFO it
        // starts the background fetch whose listener later closes the progress dialog and shows
        // the info dialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Both conditions are needed: trackInfoView exists only after onCreateDialog inflated
            // it, and showingTrackInfo is cleared when the user dismisses the dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A null or empty title shows the track_has_no_title placeholder instead of a
                    // blank header.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each metadata section is a heading, a divider line and a text view that are
                // shown or hidden together; GONE collapses the space, so an item with no artist
                // shows no artist heading at all.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackDescription);
                        // The scroll position is restored only for a non-empty description, the
                        // one section that sits inside the scroll view being restored.
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Allow the scroll position to be restored
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a scrollTo made before layout could be lost because the content
                            // has no height yet.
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // pendingTrackItem is set by the track-info context action or restored from the saved
            // instance state, so a fetch interrupted by recreation starts again here.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // A live stream's metadata is fetched only when its URI differs from lastBadHtml.
                // Otherwise the dialog is shown at once with empty metadata.
                if (trackItem.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml is not fetched again and gets
                    // empty metadata at once; any other non-null URI starts a MetadataFetchTask
                    // whose FetchListener reports back.
                    if (hasChangedHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask.FetchListener listener = new FetchListener(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // The task result goes to FetchListener.onMetadataFetched, which calls
                        // showTrackInfo; onError records the URL in lastBadHtml for the two listed
                        // codes.
                        task.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(trackItem, metadata);
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new TrackInfoListener(this, trackItem);
                    // Assets are opened under the playlist folder when one is set: folder "music"
                    // and URI "a.mp3" open "music/a.mp3", while a null or empty folder opens
                    // "a.mp3" directly.
                    if (trackItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetUri = trackItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String potentialFilename = assetUri;
                            if (folderName != null && !"".equals(folderName))
                            {
                                potentialFilename = folderName + "/" + assetUri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(potentialFilename);
                            task.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new FallbackRunnable(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        // Other non-live items, such as remote files, go through HtmlFetchTask and
                        // report to TrackInfoListener.
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, ClearInfoRunnable is posted to close the progress
                // dialog and show an error toast.
                if (handler != null)
                {
                    handler.post(new ClearInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the task bookkeeping at once, then posts the UI work to handler, which was created on
     * the thread that built the activity, so it is safe to call from a fetch callback. It builds
     * the title and the stream status block, resets the other fields and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackShoutcast = "";
                    final String nl = System.getProperty("line.separator");
                    // The reference comparison with TrackMetadata.empty() separates the
                    // placeholder passed for an unchanged URI from metadata that was actually
                    // fetched.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            // A stream title is added after a blank line: title "Radio" and stream
                            // title "Song" give "Radio", two line separators, then "Song".
                            trackInfoTitle = trackItem.title + nl + nl + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero status reads as online. The next four lines add current and
                        // unique listeners, peak, maximum and bitrate, each ended by the line
                        // separator except the last.
                        trackShoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                    }

                    // The field is qualified because the local variable trackShoutcast shadows it
                    // inside this runnable.
                    Audio487383.this.trackShoutcast = trackShoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String html = trackItem.uri;
                    hasChangedHtml(html);
                }
            });
        }
    }

    /**
     * Lets the static nested listener classes clear the running task without touching the field
     * directly.
     */
    private void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /**
     * Called before each new info dialog so a fresh description opens at its top.
     */
    private void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Static helper used by the nested listener classes to drop the pending item once its details
     * are shown.
     */
    private static void clearPendingTrackInfoItem(Audio487383 activity)
    {
        activity.pendingTrackItem = null;
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml. A null string always
     * returns false, so a live item with a null URI gets empty metadata.
     */
    private boolean hasChangedHtml(String str)
    {
        return str != null && !str.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers Back or a tap outside the dialog, which clicks neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    // Starts SetRingtoneService once permission to write external storage was granted
    private void setTrackAsSound(int type, final int offset)
    {
        // Save these to be able to do it again if needed later
        permissionRequestCode = type;
        // type is a GROUP_* value and also serves as the permission request code, which lets
        // onRequestPermissionsResult map the answer back to the sound type.
        pendingTrackIndex = offset;

        // WRITE_EXTERNAL_STORAGE is checked here because SetRingtoneService receives a folder and
        // item to save. If granted, the service starts at once; otherwise the request ends in
        // onRequestPermissionsResult, which reads pendingTrackIndex to pick the track.
        int checkPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPerm != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and the system request is made only after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // permissionRequestCode still holds the GROUP_* type saved above,
                                // so the result can be mapped back to ringtone, notification or
                                // alarm.
                                ActivityCompat.requestPermissions(Audio487383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear so other things may proceed eventually
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear so other things may proceed eventually
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            else
            {
                // Without a rationale the request goes straight to the system, using type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Only the three sound groups start the service; any other type falls through and just
            // clears the pending fields.
            switch (type)
            {
                case GROUP_RINGTONE:
                {
                    startSetRingtoneService(offset, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_NOTIFICATION:
                {
                    startSetRingtoneService(offset, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ALARM:
                {
                    startSetRingtoneService(offset, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clear so other things may proceed eventually
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the GROUP_* value passed to requestPermissions. An empty
        // grantResults array, which Android delivers when the request is interrupted, counts as a
        // denial.
        switch (requestCode)
        {
            case GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including denials and codes passed to super, so a stale
        // index cannot be reused by a later request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Requests the permission to be able to write settings
    private void requestWriteSettings(int type, final int offset)
    {
        // Save these to be able to do it again if needed later
        permissionRequestCode = type;
        pendingTrackIndex = offset;

        // Used when Settings.System.canWrite is false: OK opens the system write-settings screen
        // for this package, and the answer comes back to onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS.
        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg, new DialogInterface.OnClickListener()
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
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Clear so other things may proceed eventually
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear so other things may proceed eventually
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; permission is checked again with canWriteSettings, because
        // the settings screen only shows a toggle. On success the saved type and index go back
        // through setTrackAsSound, which may still request storage permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Clear so other things may proceed eventually
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Saves a track to be used as a Ringtone, Notification or Alarm sound
    private void startSetRingtoneService(int offset, int type)
    {
        // Each failed check shows its own long toast: no mounted external storage, no playlist, an
        // index that is out of range or has no item, a live stream, or a ringtone request on a
        // device without phone service.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(offset) ? playlist.getItem(offset) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the ringtone-making service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type are all the
                        // service receives; it resolves the file from the item and folder.
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Receiver for broadcasts from SetRingtoneService (results are not acted upon)
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for RINGTONE_SET and ERROR; the action is read but no branch
            // acts on it.
            String action = intent.getAction();
        }
    }

    // Respond to events sent from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Paused keeps the pause state visible and starts blinking the current time;
                    // Playing resyncs the seek bar, which also restarts the one-second progress
                    // polling.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Preparing shows the service's now-playing text and resets position to 0:00
                    // before the new track's duration is known.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop clears the field; a
                        // Stopped state leaves a track title blank unless it already shows
                        // no_track.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Update progress indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts move the bar and the time label together; a missing
                    // extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title is
                // showing, the incoming text is replaced by an empty string so the stopped state
                // does not bring back a track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action))
            {
                // Currently not used
            }
            else if ("com.ZennoNix.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged; any other message replaces it until
                // the next title update.
                String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // This receiver handles actions from Audio487383_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED both install the manager's current playlist, keep the shuffle
            // and repeat modes already in effect, push the list to the service and refresh the
            // rows. LOADED also saves and resyncs the seek bar; NOT_LOADED falls back to
            // expanding.
            String action = intent.getAction();
            if ("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: playback state is handed over
                // only when the service has no playlist or holds one that isSameAs the old local
                // list.
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save the repeat and shuffle modes which may have been changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reload local playlist even if service should not be updated
                Playlist newPlaylist = Audio487383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist();

                    refreshList();

                    // In case it changed, update these indicators to match the playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back at once through the manager's SAVE
                    // action.
                    savePlaylist();

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (timeBlinker != null)
                                {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old saved file makes the activity rebuild the list from
                // resources.
                expandPlaylist();
            }
            else if ("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save the repeat and shuffle modes which may have been changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reload local playlist even if service should not be updated
                Playlist newPlaylist = Audio487383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist();

                    refreshList();

                    // In case it changed, update these indicators to match the playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager has no playlist to give back, so the
                // indicator never spins forever after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ZennoNix.Audio487383.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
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

    // Hands the current playlist to the audio service, keeping the track it is playing selected
    private void updateServicePlaylist()
    {
        // When the service holds a playlist, one that is neither equal nor the same list stops the
        // method before any handover. For the same list with other contents, the service's current
        // track is matched in the new list, and then the service's player state is copied over.
        Playlist newPlaylist = playlist;
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.checkState();
                // When both playlists are equal, index matching is skipped and only the player
                // state is copied before the handover.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Try to match the track that audio is currently playing
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's own index is used only while the new list holds the item the
                    // service reports as current there. Otherwise the item is looked up in the
                    // new list, first by identity and then by URI. If neither finds it, the index
                    // stays -1.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A match of -1 leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state is what saveScrollPosition later persists under playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the active playlist as the same as this one
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The gate used by the receivers, the seek bar and the prev and next buttons; true only when
     * both sides exist and the service's playlist isSameAs the local one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null or empty file names count as absent, as does everything while the cache service is not
     * bound.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Updates the bar and time label from the service position once a second and reposts itself
     * only while the service reports isPlaying, so polling stops by itself on pause or stop. A
     * position of -1 is passed to the bar, which ProgressBar clamps to 0, and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On API 23 and above, writing system settings needs Settings.System.canWrite; older versions
     * grant it with the install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Callback for item click
    @Override
    public final void onItemClick(int offset)
    {
        // Negative offsets, such as -1, are ignored instead of reaching playTrackAt.
        if (offset < 0)
        {
            return;
        }

        playTrackAt(offset);
    }

    /**
     * Builds "listening to" text from the title, the album, artist and year that are present, and
     * a shareable URI. Title "T", album "A", no artist and year "1999" give "T (A, 1999)", then a
     * space and the URI if shareable. Without a title the URI alone is used; with neither, "" is
     * returned unwrapped and callers fall back to the app name.
     */
    private String formatTrackText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each missing* flag is true when that field is present and non-empty, which is
                // the condition for adding it inside the parentheses.
                boolean missingAlbum = album != null && album.length() > 0;
                boolean missingArtist = artist != null && artist.length() > 0;
                boolean missingYear = year != null && year.length() > 0;
                if (missingAlbum || missingArtist || missingYear)
                {
                    String trackTitleExtra = " (";
                    if (missingAlbum)
                    {
                        trackTitleExtra += album;
                        if (missingArtist)
                        {
                            trackTitleExtra += ", " + artist;
                        }
                        if (missingYear)
                        {
                            trackTitleExtra += ", " + year;
                        }
                    }
                    else if (missingArtist)
                    {
                        trackTitleExtra += artist;
                        if (missingYear)
                        {
                            trackTitleExtra += ", " + year;
                        }
                    }
                    else if (missingYear)
                    {
                        trackTitleExtra += year;
                    }
                    trackTitleExtra += ")";
                    title += trackTitleExtra;
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            }
            else
            {
                String assetName = item.uri;
                if (assetName != null && assetName.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    // Callback for context menu creation
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int offset)
    {
        // The item id of every entry is the row offset and the group id names the action, which
        // onContextItemSelected decodes. Invalid offsets get no menu entries.
        if (playlist == null || !playlist.isValidIndex(offset))
        {
            return;
        }

        // Get the list row whose context menu is being handled
        AudioItem item = playlist.getItem(offset);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, offset, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // This menu is disabled if there is no phone service
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(GROUP_RINGTONE, offset, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(GROUP_NOTIFICATION, offset, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(GROUP_ALARM, offset, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(GROUP_SHARE, offset, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids decoded by onContextItemSelected. onCreateContextMenu adds only the track-info,
     * ringtone, notification, alarm and share groups; the download and playback groups, plus the
     * literal 11 and 14, are handled there too.
     */
    public static final int GROUP_DOWNLOAD = 12;

    public static final int GROUP_RESUME = 15;

    public static final int GROUP_PAUSE = 16;

    public static final int GROUP_STOP = 17;

    public static final int GROUP_PLAY_FROM_START = 18;

    public static final int GROUP_CANCEL_DOWNLOAD = 13;

    public static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * These three sound groups are also used as permission request codes by setTrackAsSound and
     * decoded again in onRequestPermissionsResult.
     */
    public static final int GROUP_RINGTONE = 1;

    public static final int GROUP_NOTIFICATION = 2;

    public static final int GROUP_ALARM = 3;

    public static final int GROUP_SHARE = 4;

    public static final int GROUP_TRACK_INFO = 6;

    /**
     * Must differ from the permission request codes, which reuse GROUP_RINGTONE,
     * GROUP_NOTIFICATION and GROUP_ALARM.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Request code for the asynchronous permission request, which matches a group id and is forwarded to that group id when the task is resumed
    private int permissionRequestCode = -1;

    // Index of pending track, or -1 if none pending
    private int pendingTrackIndex = -1;

    // Context menu handling
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries with id -1 go straight to super. The id otherwise doubles as the playlist index,
        // so index and id are equal in every branch.
        int id = item.getItemId();
        if (id != -1)
        {
            // Respond to context menu selection for a list item
            int index = id;
            switch (item.getGroupId())
            {
                // The item id is the row offset and the group id is the action, as encoded by
                // onCreateContextMenu. Group 11 queues a download that then plays the track through
                // AudioService; group 14 is handled like GROUP_RESUME.
                case 11:
                {
                    // Download the item, then play it
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play intent and the playlist-load intent are not merged with
                            // an existing PendingIntent.
                            int urlRequestId = RequestCodes.next();
                            Playlist downloadPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent downloadIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", id);
                            downloadIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null)
                            {
                                downloadIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            downloadIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio487383_PlaylistManager.getPrefsKeyPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                downloadIntent.putExtra("com.ZennoNix.extra.TITLE", trackTitle);
                            }
                            // The playlist load intent travels inside the play intent as a
                            // PendingIntent extra.
                            Intent playlistLoadIntent = Audio487383_PlaylistManager.createLoadIntent(this, "Audio487383_playlist.json");
                            downloadIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent finalDownloadIntent = PendingIntent.getService(this, urlRequestId, downloadIntent, 0);
                            if (finalDownloadIntent != null)
                            {
                                // With a bound cache service the download is queued directly,
                                // together with the play intent; otherwise AudioCacheService is
                                // started with a DOWNLOAD intent carrying the same URI and
                                // autoplay intent.
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(selectedItem.uri, false, true, finalDownloadIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", finalDownloadIntent);
                                    startService(serviceIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD:
                {
                    // Plain download is the same path without autoplay; live streams and items
                    // that are not cacheable are skipped.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                cacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case GROUP_RESUME:
                {
                    playTrackAt(id);
                    break;
                }
                case GROUP_PAUSE:
                {
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case GROUP_STOP:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case GROUP_PLAY_FROM_START:
                {
                    if (audioService != null && playlist != null)
                    {
                        // For the playing track the service seeks to 0 and the saved cache
                        // progress is reset; for any other track only the saved progress is reset,
                        // which needs the cache service. The rows redraw only when something was
                        // reset.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean startRequested = false;
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            startRequested = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            startRequested = true;
                        }
                        if (startRequested)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            // Without a bound cache service the delete is sent to
                            // AudioCacheService as a DELETE intent instead.
                            if (cacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            // Setting the pending item before showDialog is what makes
                            // onPrepareDialog start the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        // Write-settings permission is checked first; setTrackAsSound then checks
                        // storage permission, so a first use can go through two prompts.
                        if (canWriteSettings())
                        {
                            setTrackAsSound(GROUP_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_NOTIFICATION, index);
                        }
                    }

                    break;
                }
                case GROUP_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(GROUP_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_ALARM, index);
                        }
                    }

                    break;
                }
                case GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(GROUP_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_RINGTONE, index);
                        }
                    }
                    break;
                }
                case GROUP_SHARE:
                {
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null)
                            {
                                // formatTrackText returns "" only for an item with neither title
                                // nor URI, in which case the app name is shared instead.
                                String trackTitle = formatTrackText(selectedItem);

                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                default:
                {
                    // Unknown groups go to super directly, skipping the return true below.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Play hands the local playlist to the service and asks it to start at the playlist's
        // current index, or at 0 when there is no local playlist.
        int id = view.getId();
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
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only when it is playing this playlist;
            // otherwise they just move the local selection and redraw the rows.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between two states.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (getRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores track-info and permission state, chooses how to
        // obtain the playlist and applies the default theme colours.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487383_activity_title);

        // Inflate music controls now
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is inflated with NO_ID, so the controls keep their own ids; the later
            // findViewById calls look up buttons inside the inflated layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                // Hide the controls if not inflated
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this line and the ones after it call it without a
        // null check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = ThemeColors.getThemeId(this);
        }

        // Retain track info across orientation changes
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Restores the dialog and permission state written by onSaveInstanceState; the key
            // PendingSoundType holds pendingTrackIndex, and LastBad7Html holds lastBadHtml.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as pending track info even when its dialog was not
            // yet showing.
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the header does not flash the placeholder
            // before the service binds.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Check if should start playback of a track automatically
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not restart a
        // track.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is not busy, an expandable playlist is loaded from its saved file and
        // anything else is built straight from the resource arrays.
        if (!Audio487383_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487383_track_types, R.array.Audio487383_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A max age of 0 is passed while
                // track info is shown or pending.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487383/playlist_28";
                // The name matches the one expandPlaylist stages, so both paths produce the same
                // named playlist.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio487383_track_files, R.array.Audio487383_track_titles, R.array.Audio487383_track_descriptions, R.array.Audio487383_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the flags are recomputed only on a fresh start, since
            // restored values are already set; an expansion already in progress resumes the
            // refresh animation.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio487383_track_types, R.array.Audio487383_track_files);
            }
            if (Audio487383_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady gives real ones.
        applyThemeColors(-1);
    }

    // Sets the list adapter for the current playlist and starts any pending playback
    private void refreshList()
    {
        // Creates the adapter on first use and afterwards just swaps its playlist, then restores
        // the saved scroll position and starts any playback that was waiting for the list.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487383));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist): a track starts when the service is stopped or paused on another
                // playlist, never over running playback.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // Cleared even when nothing was started, so the request is used at most once.
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the running fetch and removes the dialog so that the
                        // next showDialog builds it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Saves the instance state while orientation (and/or keyboard shown, etc.) changes
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes everything onCreate reads back so a recreated activity can reopen the track-info
        // dialog, resume a fetch or continue a permission request.
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; getParcelable in onCreate then returns
        // null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingSoundType", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the content view if possible
        if (showingTrackInfo)
        {
            // The scroll offset is read from the live view only while the dialog is shown;
            // otherwise the last stored value is kept.
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Items that should be cached if not actually shown
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int placeholderColor, int contentColor)
    {
        // A placeholder colour of -1 leaves the control background as it is; the content colour is
        // passed on either way.
        if (placeholderColor != -1)
        {
            toolbarColor = placeholderColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    // Colors the music controls; -1 takes the color from the toolbar theme
    private void applyThemeColors(int contentColor)
    {
        // Sets activeColor from the given colour, or from the toolbar theme's primary colour for
        // -1. inactiveColor is the theme's secondary colour derived from it, or equals activeColor
        // without a toolbar theme. If contentColor is -1 and no toolbar theme is found,
        // activeColor keeps its previous value.
        if (contentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = contentColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(activeColor);
        }
        TextView playbackTimeText = (TextView)findViewById(R.id.time_current);
        if (playbackTimeText != null)
        {
            playbackTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the current modes.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView)findViewById(R.id.time_total);
        if (durationText != null)
        {
            durationText.setTextColor(activeColor);
        }
    }

    /**
     * Gives the display name for a RingtoneManager type; any other type throws
     * IllegalArgumentException. Callers in this class only pass the three RingtoneManager
     * constants.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Selects the index locally and, when the adapter has an item there and the service is known,
     * hands over the playlist and sends a play intent. Without a bound service, the same intent is
     * used to bind; onServiceConnected then syncs the seek bar.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist. Otherwise everything
            // is reset to 0:00 with the no_track title, and the rows are redrawn.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached or the stored
                    // text is missing or no_track, which keeps an error message or a freshly set
                    // title in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts only while playing; the Playing state broadcast calls this
                    // method again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user are handled, so setProgress calls from the code
                        // do not seek back into the service; the time label follows the thumb even
                        // when nothing is playing.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Always update visuals even if not playing
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Restores the saved scroll position
    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity, separate from the shuffle and
        // repeat modes saved by getPrefs; listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Saves the current scroll position and playlist state
    private void saveScrollPosition()
    {
        // Saves the first fully visible row, or 0 when none is fully visible and the manager
        // returns -1, together with the playlist's player state and current index.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause so refreshList can restore it after the list
        // is rebuilt.
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are checked again when the activity comes back: an EXPANDED
        // status starts a new expansion, and a SAVED one reloads the file if it is at most one day
        // old.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio487383_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    // Called before an activity becomes visible to the user (bound/unbound receivers, etc.)
    @Override
    public void onStart()
    {
        // Binds the services and registers the receivers for the visible lifetime; onStop undoes
        // each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it the same
        // way.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for AudioService broadcasts
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with the service state as soon as the screen is visible.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio487383_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player connection is unbound only if a bind was requested or has completed, since
        // unbindService on a connection that was never bound throws.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a fetch that is still running, since its listeners hold a reference to this
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487383_activity_title);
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

    @Override
    protected boolean isParentReachable()
    {
        // Checks whether the parent screen is reachable with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void updatePlayPauseButtons(boolean show)
    {
        // Pause is shown only when show is true and the service is playing this playlist; exactly
        // one of the two buttons is visible afterwards.
        boolean showPause = show && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTitleBlink()
    {
        // Stops the blinker and forces the time label visible so a stop cannot leave it hidden;
        // nothing happens until the label has been looked up.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Task to refresh the cache state of the items in the current playlist
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist and services are read from the background thread.
         */
        Audio487383 activity;

        // Performs the synchronization and returns whether changes were made
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Runs off the UI thread and returns true when any cache entry changed. Each cached
            // item is reconciled: a saved entry whose file is gone, or whose caching is off, is
            // unsaved; a DOWNLOADED entry becomes saved or is reset to NONE. With the service
            // bound, queued items may be downloaded and play states are also corrected.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean autoUpdate = CacheSettings.isCacheEnabled();
                boolean keepOffline = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the current audio item if any
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel stops the work
                    // part way.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Get the audio item for this list position
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isItemCached(uri))
                            {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.saved)
                                {
                                    if (!(autoUpdate && activity.cachedFileExists(info.fileName)))
                                    {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoUpdate && activity.cachedFileExists(info.fileName))
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = info.state;

                                // Start downloading queued items
                                if (keepOffline && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }

                                // Update the status to stopped if it was playing or streaming but is not the current track
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update current track
                            if (playing && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemStatus(uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // Synchronize when the audio service is not available
                else
                {
                    // Without the service only saved and downloaded entries are reconciled; play
                    // states are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i)
                    {
                        // Get the audio item for this list position
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isItemCached(uri))
                            {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.saved)
                                {
                                    if (autoUpdate && activity.cachedFileExists(info.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (autoUpdate && activity.cachedFileExists(info.fileName))
                                    {
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        // Update the list if changes were made and the task was not cancelled
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread after the background work; rows are redrawn only for an
            // uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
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
     * A static nested class, so it holds the activity only through this explicit field and passes
     * fetched stream metadata to showTrackInfo.
     */
    static final class FetchListener implements MetadataFetchTask.FetchListener {
        final Audio487383 activity;
        final AudioItem item;

        FetchListener(Audio487383 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(TrackMetadata result) {
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 keep url in lastBadHtml; every other code is ignored.
            if ((errorCode == MetadataFetchTask.ERROR_NOT_STATUS) || (errorCode == MetadataFetchTask.ERROR_NO_PAGE)) {
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives track details for files and assets. Unlike showTrackInfo it updates the fields and
     * dialogs directly instead of posting them to the handler; a null trackInfo leaves artist,
     * album and year blank, which hides those sections.
     */
    static final class TrackInfoListener implements com.ZennoNix.TrackInfoListener {
        final Audio487383 activity;
        final AudioItem item;

        TrackInfoListener(Audio487383 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear at once.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.clearTrackInfoTask();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackYear = trackInfo.year;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            Audio487383.clearPendingTrackInfoItem(this.activity);
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted after an asset cannot be opened; it shows the info dialog with just the item's title
     * and description, the same fields TrackInfoListener fills for a null result.
     */
    static final class FallbackRunnable implements Runnable {
        final Audio487383 activity;
        final AudioItem item;

        FallbackRunnable(Audio487383 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.clearTrackInfoTask();
            Audio487383.clearPendingTrackInfoItem(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted from onPrepareDialog when the progress dialog is prepared with no pending item.
     */
    static final class ClearInfoRunnable implements Runnable {
        final Audio487383 activity;

        ClearInfoRunnable(Audio487383 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Only dialog 3 is removed and no info dialog is shown.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
