/*
 * An activity that lists a playlist's tracks above a playback control bar, and drives an audio
 * playback service and an audio cache service that it binds in onStart and unbinds in onStop. The
 * playlist is either built straight from resource arrays or loaded and expanded by a playlist
 * manager service, whose results come back as local broadcasts to PlaylistManagerReceiver, while
 * playback state changes arrive at AudioServiceReceiver. Button clicks, row clicks and menu
 * choices become intents started on the services, and updatePlaybackUi redraws the seek bar,
 * times, title and play or pause buttons from the bound service. Shuffle and repeat modes are kept
 * in step across the activity's playlist, the service's playlist and shared preferences. Track
 * details come from background tasks whose results fill two managed dialogs, and that state
 * survives recreation through the instance-state bundle.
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
 * Serves as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu callback, so row callbacks reach it as playlist indexes rather than views.
 */
public class Audio487366 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    //
    // Private constants
    //

    private static boolean ready = true;

    /**
     * One static checker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    //
    // Fields
    //

    private int toolbarColor;

    /**
     * Stays STREAM until onStart reads the stored player type from PodcastPreferences, so it is
     * refreshed on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver is non-null only between onStart and onStop; onStart creates and registers one
     * only when its field is null, and onStop unregisters and nulls it, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers the receivers with it; all three receivers
     * listen to in-process local broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * When set, onStop cancels this task and clears the field, so a sync started while visible
     * stops when the activity leaves the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 until onCreate sets it to the app label id. It is used as the share-text fallback.
     */
    int appLabelId = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string to decide whether a service
     * title may replace it.
     */
    private String statusText;

    /**
     * Both references come from the binders in the ServiceConnection callbacks, so they are null
     * until binding completes; almost every use checks for null first, and onDestroy clears
     * audioService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids)
     * and playlist index of a sound-setting action waiting on a permission; -1 in either means
     * nothing is pending. Both survive the permission dialogs, the system settings screen and
     * recreation through the saved state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    /**
     * When true, refreshList and onServiceConnected start track 0 once the service is bound;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress view later; it is also saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for a playlist
     * that can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same list, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces primaryColor from the toolbar theme or the
     * palette, and accentColor is derived from it.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; together they stop onStart or playTrack from binding twice and let
     * onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBound = false;
    /**
     * Cleared with serviceBound in onStop after unbindService.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Feature switches for the track context menu and the share action; onCreateContextMenu adds
     * an entry only when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean actionShareEnabled = true;
    /**
     * Set in onCreate from the track type and file arrays, and restored from saved state when the
     * playlist manager is busy; when false, onStop skips saving and onRestart skips reloading.
     */
    private boolean playlistExpandable;

    /**
     * Flipped on each blinker tick so the current-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    // Views to update
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters; playTrack and onStop null titleView, and
     * onStop nulls seekBar, so the next update finds the views again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item, or null when the menu is not created yet or has no refresh entry;
     * progress is shown or hidden through it.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog's contents can be restored after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * The inflated body of the track info dialog, created in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read at the end of onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Index from the AutoPlayTrack intent extra on a fresh start, or -1; whichever of refreshList
     * or onServiceConnected reaches it first uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Contents for the track info dialog, filled by showTrackInfo or the track info listener and
     * rendered by onPrepareDialog; all are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null means a lookup is in progress, and because it
     * is saved as a Parcelable the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running details task, or null; the progress dialog's cancel handler and onDestroy cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because fetch callbacks may set it off the main thread; it holds the last source
     * for which a fetch gave no result, so a repeat request for the same live source skips the
     * network.
     */
    volatile String lastBadHtml;

    //
    // Private methods
    //

    private String getListeningText(AudioItem item) {
        // Builds the share line for one item. With title "Song", album "Best", year "1999" and no
        // artist the text becomes "Song (Best, 1999)", and a shareable uri is added after a space.
        // The parts inside the brackets are joined with ", " in album, artist, year order, and the
        // brackets appear only when at least one part exists.
        String nowListening = "";

        if (null != item) {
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

                nowListening = title;

                // The uri is appended only when the item says it can be shared; otherwise the text
                // stays as the bare title and details.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        nowListening = title + " " + item.uri;
                    } else {
                        nowListening = item.uri;
                    }
                }
            } else {
                // An item without a title falls back to its uri, which here is used whether or not
                // it is shareable.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowListening = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in R.string.listening_to; when the item is null or has
        // neither title nor url, the empty text is returned as is.
        return nowListening.length() > 0 ? getString(R.string.listening_to, nowListening) : nowListening;
    }

    /**
     * Records the request code and index first so the rationale dialog and
     * onRequestPermissionsResult can still reach them. When storage writing is already allowed it
     * sets the sound at once and clears the pending state; otherwise it asks for the permission
     * and leaves the state pending.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation should be shown, the user sees a confirm
            // dialog before the system prompt; choosing OK issues the request with the stored
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // showConfirmDialog routes both buttons to this listener, so the
                                // choice value tells them apart; Cancel and any other value drop
                                // the pending request.
                                switch (choice) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio487366.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly, and its answer arrives
                // in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(Audio487366.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu group ids and map to the ringtone,
            // notification and alarm sound types; other codes do nothing but still clear the
            // pending state below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is passed in
     * milliseconds, so 86400000 means a file up to 24 hours old. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ZennoNix.Audio487366.PlaylistManager.action.LOAD", null,
                Audio487366.this, Audio487366_PlaylistManager.class);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                "Audio487366_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * May be called from a fetch callback off the main thread, so it clears the task fields at
     * once and posts all dialog and view work to the handler. Live source metadata fills only the
     * title and the stream info block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcastInfo;

                    // The empty marker is compared by reference, so only the exact instance
                    // returned by TrackMetadata.empty() counts as no data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0) {
                            // With item title "Radio One" and stream title "Morning Show" the
                            // dialog title becomes "Radio One", a blank line, then "Morning Show",
                            // split by the platform line separator.
                            title = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // A non-zero status counts as online; the remaining lines are the listener
                        // counts, peak, maximum and bitrate, each on its own line.
                        sb.append(getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));

                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        shoutcastInfo = sb.toString();
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those rows
                    // for live sources.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs opened with showDialog and discarded with removeDialog;
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DLG_SHOW_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE tints the current drawable
     * with the primary color; the default branch covers any other mode and returns after setting
     * its own tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ibShuffle != null) {
            int filterColor;

            switch (mode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentColor;
                    break;

                // The drawable is not replaced here, so the icon keeps whatever image it had and
                // only its tint changes.
                case SHUFFLE:
                    filterColor = primaryColor;
                    break;

                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ibShuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the bound service's playlist and the
     * saved preference, then redraws the icon. Choosing SHUFFLE reorders the activity's playlist
     * at once. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder says it does not
                // already match the activity's playlist, so when the two share one instance the
                // order just produced above is kept.
                if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value on the
                // very next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The toggle button passes a message and the options menu passes null, so only the toggle
        // shows a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image and the other modes use the plain repeat image; OFF is
     * tinted with the accent color and both repeat modes with the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (ivRepeat != null) {
            int filterColor;

            switch (mode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentColor;
                    break;

                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    ivRepeat.setColorFilter(primary);
                    filterColor = primaryColor;
                    break;

                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This tint replaces any filter set inside the switch, so in ALL_TRACKS the icon ends
            // up in primaryColor.
            ivRepeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, the icon and the REPEAT_MODE
     * preference, so a later getRepeatMode reads the new value from preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service reports playing and its playlist is this
     * activity's; in every other case, such as another screen's playlist playing, the play button
     * shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that file; false
     * when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null value is never new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there; Cancel,
     * any other choice or dismissing drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case Dialog.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the package whose permission the settings
                                // screen should show.
                                intent.setData(Uri.parse("package:com.ZennoNix"));
                                // Code 50 is the one onActivityResult checks to resume the
                                // ringtone flow.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    // Brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while carrying over where playback was.
        // When the service holds no playlist it simply gets the new one. When the service holds
        // neither the activity's playlist nor one isSameAs the new one, the method returns and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // When the service's playlist matches the activity's, its index is not touched and
                // only the player state is copied to the new list.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service playlist unrelated to the new one belongs to other content, so it
                    // is left untouched.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service plays index 3, and the reloaded list has a new track at
                    // the top. Index 3 now holds another item, so the search below finds the
                    // playing item at index 4 and that becomes the new current index.
                    int position = oldPlaylist.getCurrentIndex();

                    // The old index is kept only when it is valid and the new list holds the same
                    // item there; otherwise the current item is found by identity, then by uri,
                    // and -1 when neither matches.
                    if (position == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            position = newPlaylist.indexOf(current);

                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copying the service's state lets the new list report playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // The start index is reset each time the service gets a playlist, as every other
            // hand-off in this activity does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the primary color from the toolbar theme; when that theme attribute is 0
     * the primary color keeps its earlier value. Any other value, such as a palette color from
     * onToolbarSwatchReady, is used as is.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The accent color defaults to the primary color
        accentColor = primaryColor;

        // The theme's secondary color becomes the accent, with the primary color passed in for
        // getSecondaryColor to use; without a toolbar theme the accent equals the primary color.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Update the music control title and button tints
        ImageView ivPlay = (ImageView) findViewById(R.id.play);

        if (ivPlay != null) {
            ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);

        if (ivPause != null) {
            ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);

        if (ivPrev != null) {
            ivPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView) findViewById(R.id.next);

        if (ivNext != null) {
            ivNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (ivShuffle != null) {
            ivShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (ivRepeat != null) {
            ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvDuration = (TextView) findViewById(R.id.time_total);

        if (tvDuration != null) {
            tvDuration.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and the device has a phone when a ringtone is requested. Each
     * failure shows a long toast; only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the sound type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);

                        Toast.makeText(Audio487366.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without phone service cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasPhoneService() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio487366.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the folder too, so it can find the item inside the
                            // playlist's folder.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);

                            intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio487366.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio487366.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);

            Toast.makeText(Audio487366.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only once and then reused until the field is cleared.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index on the activity's playlist, hands that playlist to the service and
     * sends a play intent carrying the index. Nothing is started when the adapter has no item at
     * that index or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken through the adapter, so the index is checked against the list the user
        // sees.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                titleView = null;

                // If the connection dropped, binding again with the same intent makes
                // onServiceConnected refresh the UI; otherwise it is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types shown.
     */
    private String getSoundTypeName(int type) {
        int result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String name = getString(result);
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it
     * afterwards and report through PLAYLIST_EXPANDED. The progress indicator starts here and is
     * hidden when the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio487366.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio487366_PlaylistManager.class);

        // An empty playlist built with the current shuffle and repeat modes and this class as
        // owner is published to the manager before the request is sent, so the expansion starts
        // from these settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio487366/playlist_23";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager takes its input through this static slot rather than through the intent.
        Audio487366_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487366_track_files);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487366_track_titles);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487366_track_descriptions);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487366_track_types);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                "Audio487366_playlist.json");

        // Asks the manager to save the result, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index; onContextItemSelected reads both. An invalid index
     * adds no entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists, while the sound and share
                // entries depend on the feature switches alone.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the saved scroll position. With both a playlist and a bound service it handles one
     * pending auto-play or refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity three times, as the listeners it calls back, along with
        // the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio487366));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling runs before the playlist check, so the saved position is applied even when
        // there is no playlist yet.
        restoreListPosition();

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // Auto-play only starts a track when the service is stopped, or is paused on a different
        // playlist. Otherwise nothing is started. autoPlayTrack is still cleared, so it is used at
        // most once.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        refreshPending = false;
    }

    /**
     * Shuffle and repeat modes live in a named preferences file, unlike the list position, which
     * goes to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.ZennoNix.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved value wins whenever preferences can be read, because getSavedRepeatMode falls back
     * to OFF rather than null. The playlist, then the service and then OFF are used only when
     * preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(s);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The state and index are written only when a playlist exists; the list
                    // position is written in either case.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service's playlist isSameAs this activity's, whether or not it is
     * playing; false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(servicePlaylist);
        }

        return playing;
    }

    /**
     * Before Android 6.0 apps need no runtime grant to write system settings, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE disables
     * the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = telephonyMgr == null ||
                telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists it
     * only sets startProgressWhenReady, and onCreateOptionsMenu starts the indicator later.
     */
    private void showRefreshProgress() {
        boolean startWhenReady = false;

        if (refreshItem != null) {
            MenuItem item = refreshItem;
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        } else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an indicator that is
     * no longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the bound service: seek bar range and position, times, title
     * and play or pause buttons. When the service is unbound or plays another playlist, it resets
     * everything to the idle "no track" state instead.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar works only while the service is on this activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the no_track text is on screen, so an error message shown on
                    // the title is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String curTime = "0:00";
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position yet; the bar then goes to 0 and the
                    // text stays "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(curTime);

                    int totalTime = audioService.getDuration();
                    String sTotalTime = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(sTotalTime);

                    // While playing, progressUpdater is scheduled for one second later and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag seeks the service only while it still plays this
                                // playlist, but the time text follows the thumb either way.
                                if (isPlayingCurrentPlaylist()) {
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
            } else {
                // The idle branch also stops the pause blinking and redraws the rows, so no row
                // still shows an active state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist to the manager's static slot, then asks it to save to the
     * playlist file; the manager reports back with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio487366.PlaylistManager.action.SAVE",
                null, this, Audio487366_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487366_playlist.json");

        Audio487366_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each tick flips the current-time text between shown and hidden; blinking starts when
     * playback is paused and stops through stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Makes the time text visible again after stopping, because the blinker may have stopped on a
     * hidden frame.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Overriden methods
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio487366_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detailActivity = false;
        return detailActivity;
    }

    /**
     * The shared static checker decides reachability for this activity under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean enabled = parentHelper.isReachable(Audio487366.this, "material");
        return enabled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Code 50 comes back from the system write-settings screen. If the grant was given and a
     * request is pending, the flow moves on to the storage permission step with the same code and
     * index; if not, the pending request is dropped. The base class is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:

                if (canWriteSettings()) {
                    // The user can leave the settings screen without granting, so canWriteSettings
                    // is checked again here.
                    if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                        applySoundWithPermission(pendingPermissionRequest, pendingSoundType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service only when it is
     * bound, and play first hands it this activity's playlist. Previous and next control the
     * service only while it plays this playlist; otherwise they just move the list's current row.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Play resumes from the playlist's current index, or index 0 when there is no
                // playlist.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
                intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio487366.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio487366.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for example a
            // tap in ONE_TRACK switches to ALL_TRACKS and shows the repeating_all_songs message.
            switch (mode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set when the menu was built and the group id selects the
     * action. Every handled group returns true, even when a check stops the action, and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        // An item id of -1 carries no index, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent = null;

        // For groups 1 to 3 the order is fixed: permission to write system settings first, then
        // storage permission in applySoundWithPermission, then the service call in
        // startSetRingtone.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }

                break;

            // The lookup itself starts in onPrepareDialog for DLG_GETTING_TRACK_INFO, which reads
            // pendingItem, so the field must be set before showDialog.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        String shareText = getListeningText(audioItem);

                        // getListeningText wraps only a non-empty text in the listening_to string.
                        if (shareText.length() == 0) {
                            String themeName = ThemeColors.getThemeName(this, appLabelId);
                            shareText = getString(R.string.listening_to, themeName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(Audio487366.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio487366.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;

            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    // Only cacheable items that are not live streams can be downloaded; other
                    // items are ignored without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as the same one and share extras.
                        int playIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487366_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                        }

                        final Intent loadPlaylistIntent = Audio487366_PlaylistManager
                                .createLoadIntent(this, "Audio487366_playlist.json");

                        // A pending intent to reload the playlist file travels with the play
                        // intent, so the playback service can rebuild the playlist after the
                        // download.
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        // The play intent is wrapped as a service PendingIntent and given to the
                        // cache to send when the download is done.
                        PendingIntent pendingIntent = PendingIntent.getService
                                (this, playIntentId, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same play intent.
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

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
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    // A plain download follows the same eligibility rule and fallback, but with
                    // AUTOPLAY false and no play intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs a bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Groups 14 and 15 both just play the selected row.
            case 14:
            case 15:
                playTrack(itemIndex);

                break;

            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 18:
                // Reset the playback position of the track
                if (audioService != null && playlist != null) {
                    boolean update = false;

                    // For the playing track the service seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        }

                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deleting goes straight to a bound cache service, or through a DELETE intent when it
            // is not bound.
            case 19:
                // Delete cache file
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);

                            startService(intent);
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
     * Sets up the control bar and list, restores saved state, reads the auto-play extra on a fresh
     * start, then picks the playlist source. The playlist is either requested from the manager or
     * built here from resources, and the theme colors are applied last, once the control views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487366_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // The stub is swapped for the music_controls layout; if inflation returns nothing the
            // stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);

        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }

        ImageButton ibNext = (ImageButton) findViewById(R.id.next);

        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }

        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }

        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is looked up once and reused as the share-text fallback.
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }

        boolean trackInfoPending = false;

        // Restores the permission, track info, title and menu state saved in onSaveInstanceState;
        // the keys must match the ones written there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;

        // Auto-play is read only on a fresh start, so recreating the activity after rotation does
        // not play the track again.
        if ((intent = getIntent()) != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other playlist is built from the resource arrays right here. When the manager is busy,
        // its result will arrive through PlaylistManagerReceiver.
        if (!Audio487366_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio487366_track_types,
                    R.array.Audio487366_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // With no track info dialog showing or pending, a saved file up to 86400000 ms (24
                // hours) old is accepted; otherwise 0 is passed as the max age.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                        86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built from the file, title, description and type arrays with
                // the saved modes and this class as owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487366/playlist_23";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio487366_track_files,
                        R.array.Audio487366_track_titles,
                        R.array.Audio487366_track_descriptions,
                        R.array.Audio487366_track_types);

                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio487366_track_types,
                        R.array.Audio487366_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its progress indicator back.
            if (Audio487366_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a palette color.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs once per id; onPrepareDialog fills them each time they are shown,
     * and removeDialog throws an instance away so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a saved state does not
                                // reopen the dialog.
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
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog; with no task
                        // running, cancelling only closes it and the instance is kept.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise; the refresh
     * item is kept only when needRefreshAction is set, and its field is set so showRefreshProgress
     * can use it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (actionShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is started here, now that the refresh
        // item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's own overload takes the inflater and menu, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running details task and stops the blinker before the base teardown, so no
     * callback or tick runs after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items whose case leaves handled false also go to the base class, including the shuffle
     * items, which are applied here first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;

                break;
            }

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            // Share text comes from the service's current track when it has one, otherwise from
            // the playlist's current item, and finally falls back to the listening_to text with
            // the theme name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Example: title "Song" and a shareable uri give the listening_to text for
                    // "Song" followed by a space and the uri; with no usable title only the uri is
                    // shared.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    shareText = getListeningText(audioItem);
                }

                if (shareText.length() == 0) {
                    String themeName = ThemeColors.getThemeName(Audio487366.this, appLabelId);
                    shareText = getString(R.string.listening_to, themeName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can use it after the
     * screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows or hides each
     * header, divider and text group depending on whether its value is empty; for the progress
     * dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_SHOW_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tvTitle != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tvTitle.setText(title);
                    }

                    // Each field has a header, a divider line and a text view, all shown or hidden
                    // together.
                    View viewArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtist = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewArtistHeader != null) {
                            viewArtistHeader.setVisibility(View.VISIBLE);
                        }

                        if (viewArtist != null) {
                            viewArtist.setVisibility(View.VISIBLE);
                        }

                        if (tvArtist != null) {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewArtistHeader != null) {
                            viewArtistHeader.setVisibility(View.GONE);
                        }

                        if (viewArtist != null) {
                            viewArtist.setVisibility(View.GONE);
                        }

                        if (tvArtist != null) {
                            tvArtist.setVisibility(View.GONE);
                        }
                    }

                    View viewAlbumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbum = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (viewAlbumHeader != null) {
                            viewAlbumHeader.setVisibility(View.VISIBLE);
                        }

                        if (viewAlbum != null) {
                            viewAlbum.setVisibility(View.VISIBLE);
                        }

                        if (tvAlbum != null) {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewAlbumHeader != null) {
                            viewAlbumHeader.setVisibility(View.GONE);
                        }

                        if (viewAlbum != null) {
                            viewAlbum.setVisibility(View.GONE);
                        }

                        if (tvAlbum != null) {
                            tvAlbum.setVisibility(View.GONE);
                        }
                    }

                    View viewYearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View viewYear = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewYearHeader != null) {
                            viewYearHeader.setVisibility(View.VISIBLE);
                        }

                        if (viewYear != null) {
                            viewYear.setVisibility(View.VISIBLE);
                        }

                        if (tvYear != null) {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewYearHeader != null) {
                            viewYearHeader.setVisibility(View.GONE);
                        }

                        if (viewYear != null) {
                            viewYear.setVisibility(View.GONE);
                        }

                        if (tvYear != null) {
                            tvYear.setVisibility(View.GONE);
                        }
                    }

                    View viewShoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewShoutcastHeader != null) {
                            viewShoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (viewShoutcast != null) {
                            viewShoutcast.setVisibility(View.VISIBLE);
                        }

                        if (tvShoutcast != null) {
                            tvShoutcast.setText(trackInfoShoutcast);
                            tvShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewShoutcastHeader != null) {
                            viewShoutcastHeader.setVisibility(View.GONE);
                        }

                        if (viewShoutcast != null) {
                            viewShoutcast.setVisibility(View.GONE);
                        }

                        if (tvShoutcast != null) {
                            tvShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View viewDescriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescription = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewDescriptionHeader != null) {
                            viewDescriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (viewDescription != null) {
                            viewDescription.setVisibility(View.VISIBLE);
                        }

                        if (tvDescription != null) {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling before layout would have no content
                                // height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewDescriptionHeader != null) {
                            viewDescriptionHeader.setVisibility(View.GONE);
                        }

                        if (viewDescription != null) {
                            viewDescription.setVisibility(View.GONE);
                        }

                        if (tvDescription != null) {
                            tvDescription.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // Starting the lookup here means it also restarts when the system shows the dialog
            // again after recreation with pendingItem restored.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // For live sources a metadata task runs only when isNewHtml(item.uri) holds.
                // Otherwise the info dialog opens at once with TrackMetadata.empty().
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask.FetchListener listener =
                                new MetadataFetchTask.FetchListener() {
                                    @Override
                                    public void onMetadataFetched(final TrackMetadata metadata) {
                                        // A null result records this source as failed, so the next
                                        // request for the same source shows the dialog at once
                                        // instead of fetching again.
                                        if (metadata == null) lastBadHtml = item.uri;
                                        showTrackInfo(item, metadata);
                                    }
                                };

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other items are read from the app's assets or fetched from their uri; either
                    // task reports to the same listener.
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo html) {
                            // The callback can run off the main thread, so the fields are cleared
                            // here and the dialog work is posted to the handler.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);

                                        showingTrackInfo = true;

                                        // A successful result fills album, artist and year from
                                        // the parsed info; a null result clears every field, so
                                        // the dialog shows only the no-title text.
                                        if (html != null) {
                                            TrackInfo parser = html;

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = parser.album;
                                            trackInfoArtist = parser.artist;
                                            trackInfoYear = parser.year;
                                            trackInfoShoutcast = null;
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = null;
                                            trackInfoAlbum = null;
                                            trackInfoArtist = null;
                                            trackInfoYear = null;
                                            trackInfoShoutcast = null;
                                            trackInfoDescription = null;
                                        }

                                        trackInfoScrollY = 0;
                                        showDialog(DLG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onCancelled(String html) {
                            // A cancelled fetch still records its html when that html is non-null
                            // and differs from lastBadHtml.
                            if (isNewHtml(html)) {
                                lastBadHtml = html;
                            }

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets open through an AssetFileDescriptor; if the file cannot be opened the
                    // task is dropped and a toast names the track.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // An asset in a playlist folder is opened by a folder-relative path,
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        String msg = getString(R.string.error_unable_to_get_track_info, item.title);
                                        Toast.makeText(Audio487366.this, msg,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed at once and an error toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio487366.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens; the repeat id starts as repeat_mode_off, so OFF and any other mode check that
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle menu option
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem mi = shuffleModeMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Check the current repeat menu option
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem mi = repeatModeMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the sound for the stored pending index only when the first permission was
     * granted. Any other code goes to the base class. In every case the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
     * reloads the file with a 24 hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status = Audio487366_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The lookup item, permission state, dialog contents, menu flags and title are written under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // A null lastBadHtml is stored as null and read back as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingPermissionRequest);
        outState.putInt("PendingSoundType", pendingSoundType);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the earlier value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and draws the control bar; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a changed setting takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when no bind is pending or complete; the START action
        // and player type 0 go with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls right away; until the service connects this shows the idle state, and
        // onServiceConnected redraws them.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and removes the receivers, so nothing updates views while
     * the screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio487366_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are cleared here rather than in onServiceDisconnected, which the system calls
        // only when the service process dies, not on unbind.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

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

        // Cached views are cleared so progressUpdater stops at its null check and later updates
        // look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the palette color is always passed
     * on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int paletteColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paletteColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After binding it redraws the controls, starts blinking if this playlist is paused, and
     * reconciles playlists. If the service holds a non-empty playlist that isSameAs this one, the
     * activity adopts the service's instance; if the service's playlist is null or empty, the
     * service gets this one. Then any pending auto-play or refresh is run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist iplaylist = audioService.getPlaylist();

                // When the service holds a different non-empty playlist, neither side changes, but
                // a pending auto-play below still switches the service through playTrack.
                if (iplaylist != null && iplaylist.size() != 0) {
                    if (playlist.isSameAs(iplaylist)) {
                        playlist = iplaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter =
                                (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(iplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play wins over a pending refresh, and each is used only once; both clear
                // refreshPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Calls switchCache with "audio_cache.dat" before mergeAndDelete with this activity's own
     * cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487366_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Turns playback service broadcasts into control bar updates, but only while the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls never show
            // another screen's track.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Playing redraws fully; Paused shows play and starts blinking; Stopped zeroes
                    // the bar and clears a real title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so the per-row playing state matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A text arriving while stopped is
                // blanked if a real title is already shown, matching the Stopped case above.
                String text = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally blank
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intentionally blank
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Intentionally blank
            } else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
                // Intentionally blank
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's, keep
     * the saved shuffle and repeat modes, are synced to the service and redrawn; a missing saved
     * file triggers an expansion; an expand error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;

                // Worked out before the playlist is replaced: false when the service is unbound or
                // holds a playlist that is not this one, true when the service holds this one or
                // none. Because an unbound service makes it false, the setPlaylist call below
                // never runs on a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                // The modes are read first and reapplied, because the loaded file may carry other
                // modes than the saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist iplaylist = Audio487366_PlaylistManager.getCurrentPlaylist();

                // Update system playlist if one was returned

                if (iplaylist != null) {
                    playlist = iplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing keeps the current track position before the list is redrawn and a
                    // pending auto-play can run.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // When the service was on this playlist, it receives the new instance
                    // directly.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same flow as a load, except that the manager already saved the result and the
                // progress indicator is hidden afterwards, even when no playlist came back.
                boolean isSamePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist iplaylist = Audio487366_PlaylistManager.getCurrentPlaylist();

                // Update system playlist if one was returned

                if (iplaylist != null) {
                    playlist = iplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.ZennoNix.Audio487366.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Intentionally blank
            } else if ("com.ZennoNix.Audio487366.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs
                    // action, hiding the progress started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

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
     * Refreshes the seek bar and current time once a second while the service is playing,
     * rescheduling itself on the seek bar. It stops when playback stops or pauses, or when onStop
     * has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A -1 position from the service shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Reconciles the cache service's records with the files on disk and with current playback, off
     * the main thread, and redraws the list when anything changed. The activity field must be set
     * before execute, because it is used without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio487366 activity;

        @Override
        protected final Boolean doInBackground(Void... voidParams) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is checked without a playlist and a bound cache service; the result then
            // stays false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.isItemCached(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A saved item loses its saved mark when caching is off or its file is
                            // gone.
                            if (cacheItem.saved) {
                                if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes saved when caching is on and its
                                // file exists; otherwise it goes back to NONE.
                                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a queued cacheable item that is not a live
                            // stream starts downloading.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentItem)) {
                                // Only the current item of the playing playlist may stay PLAYING
                                // or STREAMING; any other such item becomes STOPPED.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise, which skips the
                        // change flag.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only the saved and downloaded marks are
                    // reconciled, using the same rules as above.
                    int count = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.isItemCached(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.saved) {
                                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
