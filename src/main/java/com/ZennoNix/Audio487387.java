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
 * Implements the adapter's click and context-menu callbacks as well as View.OnClickListener, so
 * row taps, row long-press menus and every transport button in the control panel all route back
 * into this activity.
 */
public class Audio487387 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen, while codes 1
     * to 3 are runtime permission codes; all four can end up in pendingRequestCode, so they must
     * not collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: the progress dialog is shown while a track's details are
     * fetched, and onPrepareDialog of that dialog starts the fetch; the info dialog replaces it
     * once showTrackInfo runs.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MNU_RINGTONE = 1;
    private static final int MNU_NOTIFICATION_SOUND = 2;
    private static final int MNU_ALARM_SOUND = 3;
    private static final int MNU_SHARE = 4;
    /**
     * Context menu group ids select the action, while the item id given to menu.add is the track
     * position, which onContextItemSelected reads back as itemId to find the track.
     */
    private static final int MNU_DETAILS = 6;

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.getThemeId, and the share
     * handlers pass it to ThemeColors.getThemeName for the fallback "listening to" text.
     */
    int appLabelId = -1;
    private int toolbarColor;

    /**
     * Both pending values are -1 when no sound request is in progress; they are always set
     * together and cleared together, and onSaveInstanceState stores them so a permission flow
     * survives recreation of the activity.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Mirrors the last text given to setTrackTitle even when the view is missing; updateUi and the
     * receivers compare it with the no_track string to decide whether to overwrite the title, and
     * it is saved across recreation.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist this screen shows; after onServiceConnected adopts the service's copy it can be
     * the very same object the service plays, so changes to one are seen by the other.
     */
    private Playlist currentPlaylist;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; most methods test it for
     * null before talking to the service.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest cacheRequest;

    private Audio487387.CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills its sections from the
     * trackInfo strings below, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means the progress dialog is active, and
     * it is saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the live-stream uri whose metadata fetch last returned null, so isNewHtml skips
     * fetching it again; volatile so a write from any thread is seen by the UI-thread check.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;   // true if expandable playlist
    private boolean scrollPending;       // start the first track once the list is ready
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then calls showRefreshAction again, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists, whose contents the manager can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; onPrepareDialog fills the dialog only when it is set, and
     * the OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyThemeColors replaces them from the toolbar theme; the
     * indicator icons use these fields whenever their mode changes.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Set ringtone settings
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, these flags gate both the context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * always-shown action.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the next blinker tick will apply to the current-time view; each tick flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when none; it is consumed once, by whichever
     * of onServiceConnected or refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with whatever the service already holds, then starts any
     * requested auto-play, once the player service is connected.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below cover the
            // case where that reference yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateUi();

            // If current track is paused, let the position blink
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Three outcomes: the service holds the same non-empty playlist, so its instance is
            // adopted and shared with the adapter; the service holds no playlist, so it is given
            // ours; or it plays a different playlist, which is left alone so that playback keeps
            // going.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Use the service's copy if it is the same playlist
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        // Every path that hands the service a playlist here also resets startIndex
                        // to 0 and turns auto-resume off, as playTrack does.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play if necessary
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollPending = false;
                } else if (scrollPending) {
                    playTrack(0);
                    scrollPending = false;
                }
            }
            // Refreshes the shuffle and repeat icons from the saved modes once the service is
            // available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart will not bind
            // again and onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to a shared cache file and this activity's own
     * cache file name is passed to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchCache is called before mergeAndDelete so the merge targets the shared
            // "audio_cache.dat" file rather than whatever file was active before.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487387_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current position view while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible; the Blinker
            // repeats this while paused, and stopBlink forces the view back to VISIBLE because a
            // stop can land on a hidden tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself to the seek bar every 1000 ms while the service reports playing, and stops on
     * its own as soon as playback is no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Does nothing without a service or seek bar, which onStop clears, so no new ticks are
            // scheduled once the screen has stopped.
            if (audioService != null) {
                if (seekBar != null) {
                    int millisecs = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the time text then
                    // reads 0:00.
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        setCurrentTime(TimeFormatter.format(millisecs));
                    } else {
                        seekBar.setProgress(millisecs);
                        setCurrentTime("0:00");
                    }
                    // The repost happens only while playing, so pausing or stopping ends the
                    // chain; updateUi starts a new one when playback resumes.
                    if (audioService.isPlaying()) {
                        // android seems to do this fairly regularly anyway, so not too
                        // taxing to run every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Return a description of the specified item
    private String describeItem(AudioItem item) {
        // Builds share text for an item: the title followed by album, artist and year in
        // parentheses, then the uri when it is shareable, or the bare uri when there is no title.
        // The result is wrapped in the listening_to string, and stays empty when the item is null
        // or has neither title nor uri, so callers can substitute their own fallback.
        String what = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Use the title
                what = item.title;

                // Add album, artist and year if available
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Null and empty strings count the same, as absent.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present fields are comma-joined in album, artist, year order. For example, title
                // "Song" with no album, artist "Band" and year "1999" gives "Song (Band, 1999)";
                // with only a year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    what += " (";
                    if (hasAlbum) {
                        what += album;

                        if (hasArtist)
                            what += ", " + artist;

                        if (hasYear)
                            what += ", " + year;
                    } else {
                        if (hasArtist) {
                            what += artist;

                            if (hasYear) {
                                what += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                what += year;
                            }
                        }
                    }
                    what += ")";
                }

                // The uri is appended after a space, so "Song (Band, 1999)" becomes that text
                // followed by a space and the item's uri.
                if (item.hasShareableUri()) {
                    String streamTitle = what;
                    if (streamTitle.length() > 0) {
                        streamTitle += " ";
                    }
                    streamTitle += item.uri;
                    what = streamTitle;
                }
            } else {
                // Use the filename
                if (item.uri != null && item.uri.length() > 0)
                    what = item.uri;
            }
        }

        // Create the message
        String message = what.length() > 0 ? getString(R.string.listening_to, what) : what;
        return message;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private void requestStorageForRingtone(int requestCode, int trackIndex) {
        // Stores the pending code and index first because the rationale dialog and
        // onRequestPermissionsResult read them later rather than the arguments. There are three
        // paths: storage is already granted, so the sound is set now; a rationale is due, so a
        // confirm dialog issues the request on OK; or the permission is requested directly. Both
        // request paths answer in onRequestPermissionsResult under the same code 1 to 3.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // No, should we show the request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes, show a confirmation dialog
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this one listener to both buttons, so it
                                // switches on which; anything other than OK drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio487387.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request, so no stale code survives into a later permission result.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No, just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Yes, we already have permission
            int actualType;
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing, but
            // the pending values are still cleared below.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    actualType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, actualType);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    actualType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, actualType);
                    break;

                case REQUEST_ALARM_SOUND:
                    actualType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, actualType);
                    break;
            }
            // Cleared here because this path finished synchronously and no later callback reads
            // them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; it answers with PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead. onCreate
     * passes 0 when a track-info dialog is being restored and 86400000 ms (one day) otherwise, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist
        Intent loadIntent = new Intent("com.ZennoNix.Audio487387.PlaylistManager.action.LOAD",
                null, this, Audio487387_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistFile, so load, expand and
        // save all work on one file.
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                "Audio487387_playlist.json");
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    // Fill the track info fields from the item and the stream metadata
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata, TrackInfo tags) {
        // Fills the dialog strings from an item plus either live-stream metadata or file tags;
        // both callers pass at most one of the two.
        String shoutcast;
        // The != test compares references, so only the object returned by TrackMetadata.empty()
        // counts as empty. With a stream title "Live Set" and item title "Radio", the title
        // becomes "Radio", a blank line, then "Live Set".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            // Builds a five-line block: online or offline depending on a non-zero status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate, each followed
            // by the platform line separator except the last.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; without tags they are cleared, so
        // those dialog sections stay hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    // Replace the progress dialog with the track info dialog
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        // Clears the task and pending item at once, so a save in between does not restart the
        // fetch; the dialog swap itself is posted to handler so it runs on the main thread
        // whichever thread delivered the result.
        trackInfoTask = null;
        pendingItem = null;
        // Inside the posted runnable the progress dialog is removed before the info dialog is
        // shown, so the two are never both up; the scroll position is reset to 0 for a fresh
        // result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Show an icon for the current shuffle setting
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SEQUENTIAL sets the shuffle drawable and the secondary color, and SHUFFLE keeps the
        // current drawable with the primary color. Any other value sets the drawable and secondary
        // color and returns early.
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int activeColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = secondaryColor;
                    break;

                case SHUFFLE:
                    activeColor = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Change the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffle,
                                String message) {
        // Updates this screen's copy and the service's copy separately; when onServiceConnected
        // made them the same object, the hasSameOrder test below keeps that object from being
        // shuffled twice.
        if (currentPlaylist != null) {
            // Change the mode
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the playlist
                currentPlaylist.shuffle();
            }
        }
        // The service may be playing a different playlist; its mode is still changed to match this
        // screen's setting.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Reshuffles unless the service copy already has the same order as ours, which is the
            // case when both are one object that was just shuffled; with no current playlist it
            // always reshuffles.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                // Reshuffle the playlist
                playlist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(shuffle);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        // Saved under PLAYLIST_MODE with commit, which writes synchronously, so
        // getSavedShuffleMode sees the new value right away.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Show an icon for the current repeat setting
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // ALL_TRACKS and ONE_TRACK use the primary color, with ONE_TRACK switching to the
        // repeat-one drawable; OFF and any other value use the plain repeat drawable in the
        // secondary color.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int activeColor;
            // The SRC_IN filter applied after the switch is the one that stays on the icon for the
            // three named modes.
            switch (repeat) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio487387.this, R.attr.colorPrimary));
                    activeColor = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = primaryColor;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = secondaryColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = secondaryColor;
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Change the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        // The service gets the mode through its setter while the playlist field is assigned
        // directly; the value is then saved under REPEAT_MODE in the same preferences file as the
        // shuffle mode.
        if (audioService != null) {
            // Change the mode
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            // Change the playlist mode
            currentPlaylist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The yes listener is attached to both OK and Cancel, so each listener passed in must
        // check which button was pressed; the cancel listener covers back or an outside tap.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Adjust controls to reflect current state
    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts as not playing here when it plays another playlist, so this
        // screen then shows the play button.
        if (isPlaying && !isCurrentPlaylistPlaying())
            isPlaying = false;

        // The buttons are looked up lazily and cached, since the control panel is inflated from a
        // ViewStub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cached file exists
    private boolean isCachedFileAvailable(String filename) {
        // False with no bound cache service or an empty file name; otherwise it checks the disk at
        // the path the service gives. This is file I/O, and CacheSyncTask calls it from its
        // background thread.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    // Returns true if a new HTML url was given
    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so no fetch is started for it; a uri equal to the last
        // failed one also returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    // Request permission to modify settings
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // OK opens the system write-settings screen for this package under REQUEST_WRITE_SETTINGS;
        // onActivityResult then continues with the storage step using the stored code and index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than OK drops the pending request, just as the cancel listener
                // below does.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZennoNix"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Make the service use the new playlist, keeping its playing position
    private void syncServicePlaylist(Playlist playlist) {
        // Gives the service a freshly loaded or expanded copy of the playlist without losing its
        // place. If the service plays some other playlist, it returns early and leaves the service
        // untouched. Otherwise the index of the playing item is located in the new copy, the
        // player state is copied over, and the service switches to the new copy.
        if (audioService != null && playlist != null) {
            // With no playlist in the service, the new copy is handed over directly below, with no
            // index mapping.
            Playlist playingPlaylist = audioService.getPlaylist();
            // The mapping below runs only when the playing copy differs from currentPlaylist; the
            // receiver assigns currentPlaylist before calling, so that is the usual case after a
            // reload.
            if (playingPlaylist != null) {
                Playlist.checkState();

                // Playing playlist differs?
                if (!playingPlaylist.isEqualTo(currentPlaylist)) {
                    // Playlist still matches?
                    if (!playingPlaylist.isSameAs(playlist)) {
                        // The service plays an unrelated playlist, so its playlist, index and
                        // startIndex are left as they are.
                        return;
                    }

                    // Find the playing item in the new copy
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    // The old copy's current index is kept only while the new copy holds the item
                    // the service reports as current there. Otherwise the item is searched for in
                    // the new copy, first as an item and then by uri. For example, a track whose
                    // metadata changed during expansion is still found by its uri.
                    if (playingIndex == -1 || !AudioItem.areSame(
                            playlist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        // For example, old index 3 is kept if the new copy still has the playing
                        // item at 3. If a track was inserted before it, indexOf finds 4. If
                        // neither search matches, playingIndex is -1, isValidIndex fails, and the
                        // new copy keeps its own current index.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            playingIndex = playlist.indexOf(nowPlaying);
                            if (playingIndex == -1)
                                playingIndex = playlist.indexOfUri(nowPlaying.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // Set the playing track index to match the new copy
                    if (playlist.isValidIndex(playingIndex))
                        playlist.setCurrentIndex(playingIndex);
                }

                // Keep playing status from old playlist
                playlist.playerState = audioService.getState();
            }

            // Runs whenever the service is set, including when it had no playlist, so the service
            // always ends up with the new copy.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the Toast is created on first use with empty text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 means resolve the primary color from the toolbar theme attribute; if the theme has
        // none, the previous primary color stays. onCreate calls this with -1, and
        // onToolbarSwatchReady later calls it with the swatch color.
        if (primaryColor == -1) {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
                this.primaryColor = primaryColor;
            }
        } else
            this.primaryColor = primaryColor;

        // Choose secondary color
        this.secondaryColor = this.primaryColor;
        // The secondary color defaults to the primary and is derived from the themed context when
        // a toolbar theme exists; the indicator icons use it for their inactive state.
        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme),
                    this.primaryColor);
        }

        // Transport buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and time texts get the primary color; each view is looked up
        // here rather than taken from the cached fields, which may still be null.
        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.primaryColor);

        // Current time
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // Indicators
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // later switch them to the primary color for active modes.
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        // Total time
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }

    /**
     * A background task that reconciles the cache service's records with the files on disk and
     * with the current playback state. It reads everything through its activity field, returns a
     * Boolean saying whether any record changed, and onPostExecute refreshes the list on the main
     * thread only when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio487387 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Sync cache with playlist
            Playlist playlist = activity.currentPlaylist;
            // changed collects whether any setItemSaved or setItemStatus call was made, so the
            // adapter is redrawn only when needed.
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadsEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Find the currently playing item
                    boolean activePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is the empty item, so
                    // itemPlaying is computed against it rather than against a real track.
                    AudioItem nowPlaying = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.currentPlaylist.size();
                    // The isCancelled check on each pass lets cancel(true) from onStop end the
                    // loop between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean itemPlaying = item.isSameAs(nowPlaying);

                            // Is item cached?
                            if (activity.cacheService.isItemCached(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                // A saved record loses its saved flag if caching is off or the
                                // file is gone. A DOWNLOADED record that is not saved is marked
                                // saved when its file is present and reset to NONE otherwise; both
                                // outcomes count as a change.
                                if (cacheItem.saved) {
                                    // Saved, is the cached file still in place?
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // No, update state
                                        activity.cacheService.setItemSaved(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Might have been cached before
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Yes, file is in place
                                        activity.cacheService.setItemSaved(itemPath, true);
                                    } else {
                                        // No, update state
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // cacheState comes from the CacheItem fetched before the updates
                                // above. A queued item is downloaded only when automatic downloads
                                // are on and it is cacheable and not a live stream. A PLAYING or
                                // STREAMING record whose track no longer plays here becomes
                                // STOPPED, and its file is kept.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Is it queued?
                                if (downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Yes, start downloading
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!activePlaylist || !itemPlaying)) {
                                    // Not playing any more, but leave cached file
                                    activity.cacheService.setItemStatus(itemPath,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs for the playing item whether or not it had a cache record,
                            // setting STREAMING, PLAYING or PAUSED from the service; a stopped
                            // service leaves the record unchanged.
                            if (activePlaylist && itemPlaying) {
                                // Is the item playing?
                                if (activity.audioService.isPlaying()) {
                                    // Is it streaming?
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemPath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemPath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Show paused state
                                    activity.cacheService.setItemStatus(itemPath,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, just check the saved state of the files
                    int numItems = activity.currentPlaylist.size();
                    // Without a service only the saved flags are checked; the continue statements
                    // skip items whose state is already right, so changed is set only for records
                    // actually updated.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.cacheService.isItemCached(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A saved item whose file is present with caching on needs
                                        // no update.
                                        continue;
                                    }
                                    // File is gone, update state
                                    activity.cacheService.setItemSaved(itemPath, false);
                                } else {
                                    // Only DOWNLOADED records need the disk check; queued or
                                    // playing records are left for the branch that has a service.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Yes, file is in place
                                        activity.cacheService.setItemSaved(itemPath, true);
                                    } else {
                                        // No, update state
                                        activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object o) {
            // The result is a Boolean; the list is redrawn only when the task was not cancelled,
            // something changed and the view still exists.
            boolean refreshList = ((Boolean) o).booleanValue();
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a phone exists when the type is a ringtone. Each failed
     * check shows its own toast; otherwise the item, its playlist folder and the type are handed
     * to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (!hasExternalStorage()) {
            Toast.makeText(Audio487387.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            // An out-of-range index leaves item null, which shows the could-not-get-item toast
            // instead of throwing.
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index))
                    item = currentPlaylist.getItem(index);
                if (item != null) {
                    // getRingtoneTypeName throws for any type other than ringtone, notification or
                    // alarm; every caller here passes one of those three.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio487387.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio487387.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels as an intent extra, and the folder is sent separately
                        // so the service can locate the file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Set the ringtone
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio487387.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio487387.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    // Start playing the specified track
    private void playTrack(int index) {
        // The playlist's current index is set even when no service is bound, so the selection
        // still moves; the item is taken from the adapter, which holds the same playlist.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // Get the track
        AudioItem item = null;
        // Assumes the recycler view and a TrackListAdapter; without an adapter, item stays null
        // and nothing is sent to the service.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);

        // The service is given this screen's playlist before the play intent, so TRACK_INDEX
        // refers to positions in that playlist.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateUi treat the title as missing and set it
            // from the service's now-playing text; setTrackTitle then finds the view again.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // then calls updateUi; otherwise the screen is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * The default branch comes first but only runs for values matching no case; it throws
     * IllegalArgumentException for any type other than the three sound types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text is kept for later comparisons
        // even when the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
     * playlist, reapply the modes, sync the service and refresh the list; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;

            Playlist.ShuffleMode shuffle;
            boolean serviceRebound;

            // serviceRebound is worked out before currentPlaylist is replaced, so isSameAs
            // compares the service's playlist against the old copy. A service with no playlist
            // always gets the new one.
            if ("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Yes, the playlist was loaded
                if (audioService == null) {
                    // No service, nothing to rebind
                    serviceRebound = false;
                } else if (audioService.getPlaylist() != null) {
                    // Rebind only if the service plays the current playlist
                    serviceRebound = audioService.getPlaylist().isSameAs(currentPlaylist);
                } else {
                    // The service has no playlist yet
                    serviceRebound = true;
                }

                // Get current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so when no preference exists the fallback is
                // the old playlist's mode rather than whatever the new copy carries.
                shuffle = getShuffleMode();

                // Use the current playlist
                Playlist playlist = Audio487387_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Set the modes for this playlist
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffle;

                    // If the playlist is playing, use its play queue
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    // Save the playlist
                    savePlaylistFile();

                    // Hands the service the new copy again when it was playing the old one or had
                    // none; syncServicePlaylist may already have done so.
                    if (serviceRebound) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateUi();

                    // If current track is paused, let the position blink
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No, the playlist was not loaded, so expand it
                expandPlaylist();

            } else if ("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Yes, the playlist was expanded
                if (audioService == null) {
                    // No service, nothing to rebind
                    serviceRebound = false;
                } else if (audioService.getPlaylist() != null) {
                    // Rebind only if the service plays the current playlist
                    serviceRebound = audioService.getPlaylist().isSameAs(currentPlaylist);
                } else {
                    // The service has no playlist yet
                    serviceRebound = true;
                }

                // Get current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same steps as LOADED, except that no save is issued here, since expandPlaylist
                // asked the manager to save after expanding, and the refresh spinner is hidden
                // whether or not a playlist came back.
                shuffle = getShuffleMode();

                // Use the current playlist
                Playlist playlist = Audio487387_PlaylistManager.getCurrentPlaylist();
                // The saved file is not written again here; the SAVE_AFTER_EXPANDING extra sent by
                // expandPlaylist covers that.
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Apply current modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffle;

                    // If the playlist is playing, use its play queue
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    if (serviceRebound) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh indicator
                hideRefreshAction();

            } else if ("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved - there's nothing to show on the main activity
            } else if ("com.ZennoNix.Audio487387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant; only ERROR_EXPANDING changes the screen.
                status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hide the refresh indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Set the menu items to the current values
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item that matches the saved mode each time the menu opens, since the
        // mode can also change through the indicator buttons.
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int modeId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, origin, current modes and
     * this activity's class name, then sends EXPAND with the resource array ids. The spinner stays
     * up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Start the playlist manager
        Intent expandIntent =
                new Intent("com.ZennoNix.Audio487387.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio487387_PlaylistManager.class);

        // Hand the playlist manager a playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name is used when onCreate builds the fixed playlist, so both kinds of playlist
        // are given the same name.
        builder.name = "Audio487387/playlist_29";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set through the static handoff before startService, so the playlist is in place before
        // the EXPAND intent is even sent.
        Audio487387_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays describe files, titles, descriptions and track types; onCreate
        // passes the same arrays to Playlist.isExpandable and fromResources.
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487387_track_files);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487387_track_titles);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487387_track_descriptions);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487387_track_types);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                "Audio487387_playlist.json");
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner at once if the refresh item exists, or defers it until
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls hand it the new playlist; the saved
     * scroll position is then restored and any pending auto-play is started. It returns early
     * without a recycler view.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter gets this activity as context and as both click and context-menu listener,
        // along with the row layout.
        if (recyclerView.getAdapter() == null) {
            // Attach the adapter to the recycler view
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio487387));

        } else {
            // Update the adapter data
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null)
                trackListAdapter.setPlaylist(currentPlaylist);
        }

        // Restores the first fully visible row saved by saveListPosition, 0 when nothing was
        // saved.
        restoreListPosition();

        // Auto-play if necessary
        if (currentPlaylist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. For example, with the service paused on this playlist, nothing restarts
            // but the flags are still cleared; without a playlist or service the flags are kept
            // for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                // The check keeps a track that is already playing from being restarted when the
                // list refreshes after a reload.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                scrollPending = false;
            } else if (scrollPending) {
                boolean playingThisPlaylist =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                scrollPending = false;
            }
        }
    }

    /**
     * The play modes live in this named file, separate from the per-activity file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF by default whenever the preferences object exists, so the
     * playlist and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the saved repeat mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // No saved setting?
        if (repeatMode == null) {
            // Use the current settings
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
        // Get the saved shuffle mode
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();

        // No saved setting?
        if (shuffle == null) {
            // Use the current settings
            if (currentPlaylist != null) {
                shuffle = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    // Get the repeat mode from settings
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Enum.valueOf throws if the stored string is not a constant name; this class only ever
        // writes the value with name().
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Defaults to OFF when nothing has been saved; getSavedShuffleMode likewise defaults
            // to SEQUENTIAL.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // Get the shuffle mode from settings
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences file written by saveListPosition; scrolling happens
        // only once the layout manager exists.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that
        // is saved as 0.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // 0 is also the default restoreListPosition uses, so an empty list and a list at the
            // top save the same value.
            if (firstItem == -1) {
                firstItem = 0;
            }

            // getPreferences uses this activity's own file, separate from the
            // "com.ZennoNix.AudioActivity" file that holds the play modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (currentPlaylist != null) {
                        // The player state is stored by enum name next to the current track index.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Reset the seek bar and the current time
    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Compared with isSameAs rather than identity, so an equal copy of this playlist still counts
     * as playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        // False when either the service or the playlist is missing.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing settings needs no runtime grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone, which hides the ringtone menu entry and makes setRingtone refuse the ringtone
        // type.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Start "blinking" effect on the current position TextView
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails
        // this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // With the refresh item present, its action view is expanded now and no deferral is
        // needed; otherwise startProgressWhenReady makes onCreateOptionsMenu show it later.
        boolean animate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }
        startProgressWhenReady = animate;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for work
     * that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateUi() {
        // Looks up the seek bar again on every call, since onStop clears the cached one. While
        // this playlist plays, it sets the range, title, times and seek listener, and starts
        // progressUpdater when playback runs. Otherwise it disables the bar, zeroes both times,
        // shows no_track, stops blinking and redraws the list.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            // Requires the service to play this screen's playlist; a service playing another
            // playlist is shown as not playing.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Playing now
                seekBar.setEnabled(true);

                // The seek bar range is the track duration in milliseconds, the same unit as
                // getCurrentPosition and seekTo.
                if (audioService.hasTrack()) {
                    // Update seek bar max and progress
                    seekBar.setMax(audioService.getDuration());

                    // Update track title if no existing title or if showing "no track"
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view has not been looked up, nothing
                        // is shown yet, or no_track is shown, so an error text set by the receiver
                        // is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int millisecs = audioService.getCurrentPosition();
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        String text = TimeFormatter.format(millisecs);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        String text2 = TimeFormatter.format(total);
                        setTotalTime(text2);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second refresh only while audio is actually running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call; it captures nothing that changes
                // between calls.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist plays; changes made
                        // by setProgress itself are ignored. The time text follows the drag even
                        // when no seek is sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTime(text);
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not playing
                seekBar.setEnabled(false);
                // In this branch the play button is always shown and the title always reads
                // no_track.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile() {
        Intent saveIntent =
                new Intent("com.ZennoNix.Audio487387.PlaylistManager.action.SAVE",
                        null, this, Audio487387_PlaylistManager.class);
        saveIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                "Audio487387_playlist.json");
        // Hand the current playlist to the playlist manager
        Audio487387_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        // The static handoff of currentPlaylist happens before the SAVE intent is sent, as in
        // expandPlaylist, so the manager sees this copy when handling SAVE.
        startService(saveIntent);
    }

    // Show the icons for the current shuffle and repeat modes
    private void updateModeIcons() {
        // Reads the modes through getShuffleMode and getRepeatMode, so the icons reflect the saved
        // settings.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Stop "blinking" effect on the current position TextView
    private void stopBlink() {
        // Skipped when the time view was never looked up, since then there is nothing to restore.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // TrackListAdapter.ItemClickListener implementation
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    // TrackListAdapter.ContextMenuListener implementation
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the track position as its item id, so onContextItemSelected can
        // look the track up. Nothing is added for an invalid position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The details entry is offered only when the item exists; without an item the
                // header falls back to a generic title.
                menu.add(MNU_DETAILS,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the check setRingtone makes.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MNU_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MNU_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MNU_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MNU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title resource is the same one onCreate puts on the toolbar.
        return getString(R.string.Audio487387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates the shared audio layout; onCreate then fills its music_controls ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activity classes come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // Only the write-settings result is handled here. The grant is read again from
        // canWriteSettings rather than from resultCode, and when it holds and a request is
        // pending, the flow moves on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancel in between, or a recreation that
                // lost them, ends the flow quietly.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission was denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Android 6.0+ permissions API implementation
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission result carries only the request code, so the track comes from
        // pendingTrackIndex. An empty grantResults array, which an interrupted request produces,
        // sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // Only the first result is checked, since just one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Views without a matching id do nothing; only the transport panel and indicator
            // buttons are wired to this listener in onCreate.
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this screen's playlist and its current index, 0 with no
                // playlist, replacing whatever the service was playing.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist, the service still receives a play intent for index 0.
                    int trackNum = currentPlaylist != null ?
                                    currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackNum);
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
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When this playlist plays, the service moves to the previous track. Otherwise
                // only the local selection moves back and the list is redrawn, so nothing starts
                // playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Next mirrors this, with the local advance marked as a manual one.
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two modes; any mode other than SEQUENTIAL
                // switches back to sequential.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
                } else {
                    String noShuffle = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, noShuffle);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        String oneTrack = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneTrack);
                        break;

                    case ONE_TRACK:
                        String allTracks = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allTracks);
                        break;

                    case ALL_TRACKS:
                        String repeatOff = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatOff);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 means the entry was not added with a track position, so the superclass
        // handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Details are handled before the switch and always consume the selection, even when no
        // playlist exists.
        if (groupId == MNU_DETAILS) {
            // Show the track info
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog of the
                    // progress dialog reads it to start the fetch.
                    pendingItem = audioItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case MNU_RINGTONE:
                if (ringtoneEnabled) {
                    // Without the settings grant, the write-settings screen is shown first;
                    // onActivityResult then moves on to the storage step with the same code and
                    // index.
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case MNU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case MNU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;

            case MNU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // describeItem returns empty when the item has no title and no uri,
                            // and then the app name from ThemeColors is used instead.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeColors.getThemeName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when ready
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because extras are not part
                        // of PendingIntent matching, so intents differing only in TRACK_INDEX
                        // would otherwise share a single PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487387_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio487387_PlaylistManager.createLoadIntent(this,
                                "Audio487387_playlist.json");
                        // A load intent for the saved playlist file is sent along as a
                        // PendingIntent, under its own request code.
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flag 0 with a new request code creates a new PendingIntent; a null
                        // result shows the unable-to-start toast.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play PendingIntent; otherwise the cache service is started with
                            // a DOWNLOAD intent carrying the uri, the autoplay flag and the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Unbound, the cache service is started with a DOWNLOAD intent and
                        // autoplay off; bound, downloadFile is called directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (currentPlaylist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; when it is unbound, the choice does
                    // nothing.
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play choices go through playTrack, which also moves the playlist's current
            // index.
            case 14:
            case 15:
                // Play the track
                playTrack(itemId);
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays; otherwise the choice does nothing.
            case 16:
                // Pause the track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to the start
                if (audioService != null && currentPlaylist != null) {
                    // Rewinding the current track seeks the service to 0 and also zeroes the
                    // stored progress; for any other track only the stored progress is zeroed,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // A service playing some other playlist does not block this reset.
                        cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // Unbound, a DELETE intent starts the cache service with the uri; bound,
                        // deleteCachedFile is called directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items according
        // to the flags.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is set, share is pinned as an always-shown action with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item0 = menu.findItem(R.id.share);
            if (item0 != null) {
                item0.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item0 != null) {
                    item0.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item0.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only for expandable playlists so show and hide can expand or
        // collapse its action view; a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument version.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to super.onOptionsItemSelected.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // After changing the mode, handled is set false, so the superclass still receives
                // the shuffle items.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items change the mode only when a playlist exists and otherwise fall to
                // the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can restore it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.share:
                String text = "";
                // With a track in the service, the text is the service's now-playing text, unless
                // it is empty or no_track, followed by the shareable uri.
                if (audioService != null && audioService.hasTrack()) {
                    String what = audioService.getNowPlayingText();
                    if (what != null && what.length() > 0 &&
                            !what.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, what);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += nowPlaying.uri;
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the text describes the playlist's current item.
                    AudioItem audioFile = currentPlaylist.getCurrentItem();
                    text = describeItem(audioFile);
                }

                // When every source gives empty text, the app name is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getThemeName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                // Shows only a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Returns true when handled here; otherwise the superclass decides.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // The player type is read from preferences each time the screen starts.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player only when neither bound nor pending; the START intent carries player
        // type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                    new Intent("com.ZennoNix.audio.action.START",
                            null, this, AudioService.class);
            startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register audio receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered once through the LocalBroadcastManager set up in
            // onCreate, which runs before onStart; the null checks and the nulling in onStop keep
            // registrations paired.
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register ringtone setter receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter1);
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.ZennoNix.Audio487387.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter2);
        }

        // Refreshes the panel at once, before the service connection arrives.
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need work here. An EXPANDED status expands again, a SAVED one
        // reloads if it is not older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487387_PlaylistManager.getStatus(this);
            // The status comes from the playlist manager, so it reflects work done while this
            // screen was away.
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it is not older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the list position on every pause, so refreshList can restore it whenever the list
        // is rebuilt.
        super.onPause();
        // Save the playlist position
        saveListPosition();

        retained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio487387_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // Cancelling with interruption lets the loop in doInBackground stop at its next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The activity is no longer in the foreground, so unbind the service
        if (serviceBound || bindRequested) {
            // Unbinds even when the bind is still pending, then clears both flags so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds the cache connection bound in onStart.
        unbindService(cacheConnection);

        // Unregister audio receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up UI
        trackTitleView = null;
        // Cached views are cleared so later lookups find them again; the spinner is hidden.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task
        if (trackInfoTask != null) {
            // Cancels any running detail fetch so its callback does not post dialogs for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Drops the service reference last, after the blinker has been stopped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the progress dialog, starts the fetch that suits the item and answers through
        // showTrackInfo. For the info dialog, fills its sections from the saved strings.
        switch (id) {
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream metadata instead of tags. A null result records the
                    // uri in lastBadHtml and still shows the dialog with empty metadata, and a uri
                    // that failed before skips the fetch entirely.
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        // isNewHtml is false for a null uri, so such a stream also goes straight
                        // to empty metadata.
                        if (isNewHtml(html)) {
                            pendingItem = item;
                            MetadataFetchTask.FetchListener callback = new MetadataFetchTask.FetchListener() {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata) {
                                    // The callback passes null tags, so artist, album and year
                                    // stay hidden for streams.
                                    if (metadata != null) {
                                        showTrackInfo(item, metadata, null);
                                    } else {
                                        // Don't ask this url again
                                        lastBadHtml = item.uri;
                                        // Even after a failed fetch, showTrackInfo still replaces
                                        // the progress dialog with the info dialog.
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                }
                            };
                            MetadataFetchTask htmlTask = new MetadataFetchTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{html});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty(), null);
                        }
                    } else {
                        // Files get tags through TrackInfoListener: bundled assets are read
                        // through an AssetMetadataTask, and anything else through an HtmlFetchTask
                        // on the uri.
                        pendingItem = item;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(item, null, metadata);
                            }
                        };

                        // Asset paths are relative to the asset root, so the playlist folder is
                        // prefixed when present.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String parent = currentPlaylist != null ? currentPlaylist.folder : null;
                                // For example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3"; a null or empty folder leaves the uri as it is.
                                if (parent != null && !"".equals(parent)) {
                                    filePath = parent + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A missing asset clears the task and pending item, then posts the
                                // dialog swap with empty metadata, so the progress dialog does not
                                // stay up.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The task is stored so cancelling the progress dialog or destroying
                            // the activity can stop it.
                            HtmlFetchTask urlTask = new HtmlFetchTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item, such as after a recreation that saved none, the
                    // removal is posted, so it runs after the current call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss the progress dialog
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DLG_TRACK_INFO: {
                // Fills the dialog only while showingTrackInfo is set. Each section's heading,
                // rule and text are shown only for a non-empty value and otherwise set to GONE.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the title text
                        TextView titleText =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            // An empty or missing title is replaced by the track_has_no_title
                            // string rather than left blank.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        // Set the artist text
                        View artistHeading =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine =
                                trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        String artist = trackInfoArtist;
                        // The same show-or-hide pattern repeats below for album, year, shoutcast
                        // and description.
                        if (artist != null && artist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(artist);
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

                        // Set the album text
                        View albumHeading =
                                trackInfoView.findViewById(R.id.album_heading);
                        View albumLine =
                                trackInfoView.findViewById(R.id.album_line);
                        TextView albumText =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        String album = trackInfoAlbum;
                        if (album != null && album.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(album);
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

                        // Set the year text
                        View yearHeading =
                                trackInfoView.findViewById(R.id.year_heading);
                        View yearLine =
                                trackInfoView.findViewById(R.id.year_line);
                        TextView yearText =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        String year = trackInfoYear;
                        if (year != null && year.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(year);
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

                        // Set the shoutcast text
                        View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        String shoutcast = trackInfoShoutcast;
                        if (shoutcast != null && shoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(shoutcast);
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

                        // Set the description text
                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        String description = trackInfoDescription;
                        // The saved scroll offset is restored only when a description is shown,
                        // since that is the section that makes the dialog scroll.
                        if (description != null && description.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(description);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling before layout would have no effect.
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
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dlg;
        // Creates the managed dialogs; unknown ids go to the superclass.
        switch (id) {

            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated each time the dialog is created and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dlg = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so neither a later
                                // prepare nor a save brings the dialog back.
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

            case DLG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog is used because the fetch reports no progress.
                dlg = new ProgressDialog(this);
                ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dlg).setIndeterminate(true);
                ((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates it afresh; with no task running, cancelling does not
                        // remove it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);

        }
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything the info dialog and the permission flow need is saved, so onCreate can
        // rebuild them after recreation.
        super.onSaveInstanceState(outState);

        // Save the pending item
        if (pendingItem != null) {
            // The pending item is saved only while a fetch is running; onCreate then loads the
            // playlist with max age 0 and the progress dialog starts a new fetch.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key names here, including "LastBad7Html" and "PendingSoundType" for the track index,
        // must match the reads in onCreate exactly.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingSoundType", pendingTrackIndex);

        // Save the dialog settings
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY key is saved, and onCreate defaults it to 0.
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

        // Save the start progress indicator on action ready flag
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save the need refresh action flag
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the playlist expandable flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is set up here because onStart registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487387_activity_title);

        // Install the embedded control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the control panel into the stub and hides the stub if nothing was inflated; the
        // buttons below come from that panel.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Show the play button image
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Show the pause button image
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add click handlers for the prev, next, shuffle and repeat buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view is assumed present; fixed size lets it skip relayout when only item
        // contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio487387.this);
        recyclerView.setLayoutManager(layoutManager);

        // App label id
        if (appLabelId == -1) {
            // Resolved only once, since the field starts at -1.
            appLabelId = ThemeColors.getThemeId(this);
        }

        // popState records whether a detail fetch was in progress before recreation; it forces a
        // fresh playlist load below.
        boolean popState = false;
        boolean showTrackInfo = false;

        // Restore state
        if (savedInstanceState != null) {
            // Set the dialog state
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The dialog flag and all of its strings are restored before any playlist work, so
            // onPrepareDialog can fill the dialog again.
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            // The pending item comes back as a parcelable; when it is present, the progress dialog
            // restarts its fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // popState is computed from the restored pending item, so it is true only when a fetch
            // was interrupted.
            popState = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status string
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore start progress indicator on action ready flag
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore need refresh action flag
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist expandable flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent was passed to activity?
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // Auto-play requested?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        scrollPending = false;
        // When the manager is idle, this screen decides between a generated and a fixed playlist;
        // when it is busy, the broadcast at the end of its work delivers the playlist.
        if (!Audio487387_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check the type settings for playlist generator vs. fixed playlist
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Audio487387_track_types,
                    R.array.Audio487387_track_files);
            playlistExpandable = expandable;
            // Generated playlists are loaded from the saved file, or expanded when loading fails,
            // and get the refresh menu item.
            if (expandable) {
                // Load the saved playlist, or expand it if that fails
                needRefreshAction = true;
                // Max age 0 is passed while a dialog or fetch is being restored, and 86400000 ms
                // (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || popState ? 0 : 86400000L);
            } else {
                // The playlist consists of fixed files - the playlist manager is not needed
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio487387.this);
                builder.name = "Audio487387/playlist_29";
                // A fixed playlist is built from the four resource arrays with the current modes
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio487387.this,
                        R.array.Audio487387_track_files,
                        R.array.Audio487387_track_titles,
                        R.array.Audio487387_track_descriptions,
                        R.array.Audio487387_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                // Show the list
                refreshList();
            }
        } else {
            // A recreated activity keeps its restored flags; a fresh start while the manager is
            // busy works them out here.
            if (savedInstanceState == null) {
                // Set the playlist expandable flag
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio487387_track_types,
                        R.array.Audio487387_track_files);
            }
            // If the manager is still expanding, the spinner is shown until its broadcast arrives.
            if (Audio487387_PlaylistManager.isExpanding(this)) {
                // Show the refresh indicator
                showRefreshAction();
            }
        }

        // Use stream playback volume in case this activity plays sounds
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad uses the contentAdLayout view; onDelayedAdLoad later reloads into the
        // same view.
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the display rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when the window manager returns a display.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Retrieve theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        // Call the super implementation to return the default objects
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        // A primary color of -1 means no swatch color, and the panel background is left alone; the
        // theme color goes to applyThemeColors, where -1 again means resolve from the toolbar
        // theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            // Update the music control panel
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            // The panel background is set only when the music_controls view exists.
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        // Apply the theme color
        applyThemeColors(themeColor);
    }

    // Broadcast receiver for the audio service that allows the main
    // activity to track playback state changes
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts arrive only while the receiver is registered between onStart and onStop, and
         * any broadcast is ignored unless the service plays this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isCurrentPlaylistPlaying())
                return;

            // The state extra is parsed with valueOf, which throws for a missing or unknown name.
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                // Whatever the state, the list is redrawn after the switch.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // zeroes the seek bar and time.
                    case Preparing:
                        // Update the UI for the new track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            // Reset the UI
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs updateUi, which sets the duration and restarts progressUpdater.
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Redraws the list so each row can reflect the new playback state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions are in milliseconds, the same unit as the seek bar range set in
                // updateUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced with an empty string,
                // matching the blanked title of the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Stopped, so ignore the text change
                    nowPlayingText = "";
                }
                // The title is set on every NOW_PLAYING_TEXT_CHANGED broadcast, even when the text
                // is blank.
                setTrackTitle(nowPlayingText);
            } else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZennoNix.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored here; an ERROR broadcast shows its message in the
                // title, and an error without a message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
