/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView with transport controls,
 * and hands playback to a bound AudioService and downloads to a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those mark it expandable, comes from a
 * playlist manager service that loads, expands and saves it and answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters. In between, the playlist, audioService and cacheService
 * fields are the shared state most methods read. AudioServiceReceiver mirrors playback into the
 * seek bar, time labels, title and play/pause buttons, but only while the service plays this
 * screen's playlist.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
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
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that TrackListAdapter calls back for rows, so row taps and long presses land in
 * onItemClick and onCreateContextMenu below.
 */
public class Audio166931 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.ItemClickListener,
               TrackListAdapter.ContextMenuListener {

    //region > FIELDS

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Passed to ThemeColors.getThemeName to build the fallback share text when no track text can
     * be produced.
     */
    int appLabelId = -1;

    /**
     * Set only in onCreateOptionsMenu and only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady so the menu can start
     * the animation once it exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. The load and expand broadcasts replace it, and
     * onServiceConnected may swap it for the service's own instance so both sides share one
     * object.
     */
    private Playlist playlist;

    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio166931_playlist.json";

    /**
     * playlistExpandable comes from Playlist.isExpandable over the resource arrays and picks the
     * manager path over the direct build. shouldAutoStart is true only on a fresh launch that did
     * not come from a notification and is consumed by the first auto-play. isRetaining is set
     * while instances are retained for a configuration change and cleared in onPause.
     */
    private boolean playlistExpandable, shouldAutoStart, isRetaining;

    private CacheRequest cacheRequest;

    /**
     * Mirrors the last text passed to setTrackTitle, even when no view is found, and is saved
     * across recreation; several checks compare it with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;

    private static final String PLAYLIST_RESOURCE_PREFIX = "Audio166931";

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean isFirstRun = true;


    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static ParentChecker parentChecker = new ParentChecker();
    private int swatchColor;
    /**
     * Both tint colours are replaced by applyToolbarColors, which onCreate calls, before any
     * indicator is drawn with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true once the audio connection has arrived. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * These flags gate which context menu entries appear and are checked again when an entry is
     * chosen; shareActionEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;
    /**
     * Toggled by each blinker tick to flip the current-time label between visible and invisible.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Track info dialog state, written to the saved-state bundle so that dialog 2 can be rebuilt
     * with the same content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is non-null only between a track info request and
     * showTrackInfo, and it is saved so a recreated screen restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoLoadTask;
    /**
     * Holds the URI of a live stream whose metadata fetch came back empty, so the next info
     * request for that stream skips the fetch; volatile because it is written from a posted
     * runnable and read when a fetch is prepared.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * autoPlayTrack is the track index from the launching intent's AutoPlayTrack extra, and -1
     * means none; it is consumed once by onServiceConnected or refreshList. pendingRequestCode is
     * the context menu group (1, 2 or 3) awaiting a permission, or -1.
     */
    private int autoPlayTrack = -1, pendingRequestCode = -1;
    /**
     * Track position for the pending sound request; it is kept next to pendingRequestCode so both
     * can be resumed after the permission screens and saved across recreation.
     */
    private int pendingTrackIndex = -1;
    //endregion

    //region > UTILITY AND HELPER METHODS

    private String formatTrackTitle(@Nullable AudioItem item) {
        // Builds the share text. For example, title "Song", album "A" and year "1999" give "Song
        // (A, 1999)", followed by a space and the URI when the item has a web URI. Without a title
        // the URI alone is used. A non-empty result is wrapped in the listening_to text; an empty
        // one, as for a null item, is returned as is.
        String title = "";
        if (item != null) {
            String baseTitle = item.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                title = baseTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Other combinations follow the same pattern: artist and year without an album
                // give "Song (Art, 1999)", and a year alone gives "Song (1999)"; with none of the
                // three there are no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    baseTitle += " (";
                    if (hasAlbum) {
                        baseTitle += album;
                        if (hasArtist) {
                            baseTitle += ", " + artist;
                        }
                        if (hasYear) {
                            baseTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        baseTitle += artist;
                        if (hasYear) {
                            baseTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        baseTitle += year;
                    }
                    baseTitle += ")";
                }
                title = baseTitle;
                if (item.hasShareableUri()) {
                    if (title.length() > 0){
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Maps the sound-type codes used by setTrackAsSound, 1 ringtone, 2 notification and 4 alarm,
     * to their label strings; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int prefResid;
        switch (soundType) {
            case 1:
                prefResid = R.string.ringtone;
                break;
            case 2:
                prefResid = R.string.notification_sound;
                break;
            case 4:
                prefResid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(prefResid);
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; it is separate
     * from the activity-private preferences that store the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preference first; because getSavedShuffleMode defaults to SEQUENTIAL whenever
     * preferences exist, the fallbacks to the playlist, the service and SEQUENTIAL run only when
     * getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode: saved value, then playlist, then service, then OFF,
     * with the later steps reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored string that names no constant;
     * setShuffleMode writes only name() values, so values it stored read back cleanly.
     */
    private @Nullable Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; the same valueOf rule as the shuffle mode applies to
     * stored strings.
     */
    private @Nullable Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's. Most UI updates
     * and all AudioServiceReceiver handling depend on this, so broadcasts about another screen's
     * playlist leave this screen untouched.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 writing system settings needs an explicit grant, which Settings.System.canWrite
     * reports; earlier versions need no grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * False for a null URI or one equal to lastBadHtml, so a stream whose metadata last came back
     * empty is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as capable; only a device that reports PHONE_TYPE_NONE is
     * treated as unable to use ringtones, which hides and refuses the ringtone option.
     */
    private boolean isCellularCapable() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null and empty messages are ignored; the Toast is created once with empty text and then only
     * its text is changed.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Called from the fetch callbacks. It clears the pending request at once so a cancel or a
     * state save no longer sees it, then posts the dialog work to the handler, which was created
     * with the activity, so the dialogs are swapped there: progress dialog 3 is removed and info
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Both a null result and the shared empty instance count as "no metadata", so
                    // the dialog shows the item's own title and no listener-status section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream title is appended after a blank line: item "Radio"
                        // with stream title "News" gives "Radio", a blank line, then "News".
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
                        // The status line reads online for any non-zero status and offline for 0,
                        // followed by current/unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year come from a file's tags; without tags they are blank,
                    // so onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new info display starts at the top; onPrepareDialog scrolls to this offset
                    // and onSaveInstanceState updates it from the live view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that produced no metadata is remembered so that isNewHtml
                    // refuses to fetch it again and the next request shows the plain info at once.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Each entry's item id is the list position and its group id is the action, which
     * onContextItemSelected decodes. Track info is offered only when an item exists at that
     * position, ringtone only when it is enabled and the device can hold one, and an invalid
     * position gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Updates this screen's playlist and the service's own copy, then the indicator, the saved
     * preference and an optional toast. The service copy is reshuffled only when hasSameOrder
     * reports it is not already in this screen's order, so a playlist shared with the service is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shouldShuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to this screen's playlist, then
     * updates the indicator, saves REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE is tinted with primaryColor; every other mode gets the default shuffle icon and
     * secondaryColor, so the tint alone shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter = secondaryColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF keeps the plain repeat icon in secondaryColor, ONE_TRACK switches to the repeat-one icon
     * in primaryColor, and ALL_TRACKS keeps the plain icon in primaryColor; the filter set at the
     * end decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            int colorFilter = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    colorFilter = primaryColor;
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }
            repeatImage.setImageDrawable(repeatDrawable);
            repeatImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause appears only when playing is true and the
     * service plays this screen's playlist, so a service playing another list leaves Play showing
     * here. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = false, showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPlay ? View.VISIBLE : View.GONE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing the dialog some other way runs the cancel listener, and the callers use both to
     * clear their pending request.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * First permission step for setting a sound. The group and position are stored before the
     * dialog, because OK opens the system write-settings screen for request 50 and the answer
     * comes back in onActivityResult, which resumes from these fields. Cancel or dismiss clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener requestClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ZennoNix"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showMessageDialog(getString(R.string.write_settings_permission_request), requestClickListener, cancelListener);
    }

    /**
     * Second permission step: storage access. Without it, the method shows a rationale dialog or
     * requests the permission directly, using the menu group as the request code so
     * onRequestPermissionsResult can map it back, and returns with the pending fields still set.
     * With it, the group is mapped to a sound type and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener requestClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio166931.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showMessageDialog(getString(R.string.file_save_permission_request), requestClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
            return;
        }
        // Groups 1 and 2 map to the same sound type numbers, but group 3 (alarm) maps to type 4,
        // the alarm code understood by getSoundTypeName and the ringtone service.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, 1);
                break;
            case 2:
                setTrackAsSound(position, 2);
                break;
            case 3:
                setTrackAsSound(position, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks mounted storage, a playlist and a valid index, and refuses live streams and a
     * ringtone on a device without telephony, each with its own toast. Otherwise it hands the
     * item, the playlist folder and the type to SetRingtoneService through startService, whose
     * outcome arrives as broadcasts for SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, this.getString(messageId, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && ringtoneType == 1) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, this.getString(messageId, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. While the service
     * plays this screen's playlist, the bar is enabled, its maximum set to the duration and its
     * position, labels and listener refreshed, and the once-a-second updater started if playing.
     * Otherwise everything is reset to the no-track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when the title view has been
                    // dropped (after playTrackAt or onStop) or no real title is shown yet, so a
                    // title set by a broadcast is not overwritten on every refresh.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the bar and label are
                    // then shown at the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which reposts itself every 1000 ms
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls made by the
                        // updater and broadcasts, so only a drag seeks. The service seeks only
                        // when it plays this playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is assigned in onCreate before any call here can happen.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the UI and resumes blinking if this
     * playlist is paused. It then reconciles playlists: an equivalent non-empty service playlist
     * is adopted as this screen's instance, while an empty or missing one is replaced with ours. A
     * pending auto-play then runs, and the mode indicators are refreshed.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // After this assignment both sides hold the same object, so index and
                            // mode changes made here are seen by the service and the adapter shows
                            // the service's current state.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // An explicit track index from the launching intent wins over the plain
                    // auto-start of track 0. Both flags are cleared so auto-play happens once,
                    // whether it runs here or in refreshList, depending on which of the service or
                    // the playlist is ready last.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoStart = false;
                    } else if (shouldAutoStart) {
                        playTrackAt(0);
                        shouldAutoStart = false;
                    }
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
             // Only the flag is cleared; the audioService reference is kept until onDestroy.
             serviceBound = false;
        }
    };

    /**
     * Runs on every bind, that is on every onStart. It points the cache service at audio_cache.dat
     * and calls mergeAndDelete with this screen's own cache file name before any cache action from
     * this screen uses it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
             cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio166931_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
             cacheBound = false;
             // Drops the cache request state together with the binding.
             cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback of this playlist pauses, and stopBlinking ends it with the label left visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the bar and time label from the service and reposts itself after 1000 ms only
     * while the service is playing, so the chain ends on pause or stop and is restarted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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
     * Builds a descriptor playlist with the prefixed name, current modes and owner class, parks it
     * in the manager's static slot, and sends EXPAND with the resource array ids and file name.
     * SAVE_AFTER_EXPANDING asks the manager to store the result; the answer arrives as
     * PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio166931.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio166931_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_RESOURCE_PREFIX + '/' + "playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio166931_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166931_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166931_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166931_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166931_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static slot, so that slot must be set before the
     * SAVE request is sent; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio166931.PlaylistManager.action.SAVE", null, this,
                                   Audio166931_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio166931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers pass the field itself, already replaced, so this compares the service's
                // playlist with the new one. If they differ and the service's list is not even the
                // same playlist, the method returns and the service keeps playing the other list
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new list still holds the playing
                    // item there. Otherwise the item is searched by identity and then by URI: with
                    // "b.mp3" playing at index 3 and a new track inserted first, the search finds
                    // it at 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps the saved playlist's playerState in line with
                // what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new one is handed
            // over unconditionally.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the stored playlist if it is no older than the given age. The
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ZennoNix.Audio166931.PlaylistManager.action.LOAD", null,
                                   this, Audio166931_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With a playlist and a bound service, a pending auto-play starts only when
     * the service is stopped, or paused on a different playlist; a paused track from this same
     * playlist is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166931);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean startPlaying = false;
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                startPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit index is consumed whether or not playback started, so a later
                // refresh cannot start it unexpectedly.
                autoPlayTrack = -1;
            } else if (shouldAutoStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                startPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (startPlaying) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, returning here skips the reset below, which leaves the
                // flags as they are.
                return;
            }
            shouldAutoStart = false;
        }
    }

    /**
     * Marks the track as current locally, then needs both an adapter item at that index and a
     * bound service. The service gets the playlist and a play action carrying the index through
     * startService, so playback is not tied to the binding's lifetime. If the service is not bound
     * yet, it is bound with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi take the new track's text
                // from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists,
     * startProgressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later does not start an animation for
     * finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads listIndex from the activity-private preferences, with 0 (the top) as the default when
     * none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
           }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in saved state and
     * is shown by onCreate on recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A text swatch of -1 means none was supplied, and the primary colour then comes from the
     * toolbar theme attribute. secondaryColor is derived from the primary through the same theme,
     * falling back to the primary itself. Transport buttons, title and time labels take the
     * primary; shuffle and repeat indicators take the secondary.
     */
    private void applyToolbarColors(int textSwatch) {
        if (textSwatch == -1) {
            int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            primaryColor = textSwatch;
        }
        secondaryColor = primaryColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseTheme), primaryColor);
        }
        ImageView tempView = (ImageView)findViewById(R.id.play);
        if (tempView != null) {
            tempView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView)findViewById(R.id.pause);
        if (tempView != null) {
            tempView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tempTextView = (TextView)findViewById(R.id.track_title);
        if (tempTextView != null) {
            tempTextView.setTextColor(primaryColor);
        }
        tempTextView = (TextView)findViewById(R.id.time_current);
        if (tempTextView != null) {
            tempTextView.setTextColor(primaryColor);
        }
        tempView = (ImageView)findViewById(R.id.prev);
        if (tempView != null) {
            tempView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView)findViewById(R.id.next);
        if (tempView != null) {
            tempView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tempView != null) {
            tempView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tempView != null) {
            tempView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempTextView = (TextView)findViewById(R.id.time_total);
        if (tempTextView != null) {
            tempTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Lazily finds and caches the label; nothing is set when the layout has no such view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Forces the label visible after stopping, because the blinker may have stopped while the
     * label was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    //region > ANDROMO OVERRIDDEN METHODS

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio166931_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the controls' background untouched, while the text swatch is passed on
     * either way and re-tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textSwatch);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //endregion

    //region > INTERFACE METHODS
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the list position and the group id carries the action, as
        // onCreateContextMenu sets them. An id of -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent intent = null;
            switch (groupId) {
                case 1: // ringtone
                    if (!ringtoneEnabled) {
                        return true;
                    }
                    // Sound requests pass two gates in order: write-settings first, then storage,
                    // each resuming from the pending fields once granted.
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                    break;
                case 2: // notification sound
                    if (!notificationEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                    break;
                case 3: // alarm sound
                    if (!alarmEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                    break;
                case 4: // share
                    if (!shareEnabled) {
                        return true;
                    }
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String textToShare = formatTrackTitle(audioItem);
                            // An item with neither title nor URI yields empty text, which is
                            // replaced with the listening_to text built from
                            // ThemeColors.getThemeName.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Showing dialog 3 calls onPrepareDialog, which starts the fetch for
                            // pendingTrackItem; the result replaces the dialog through
                            // showTrackInfo.
                            showDialog(3);
                        }
                    }
                    break;
                // Both play groups start the chosen track through playTrackAt.
                case 14: // play
                case 15:
                    playTrackAt(position);
                    break;
                case 16: // pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; on any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track, the service seeks to 0 and the cached progress is reset.
                // For any other track, only the cached progress is reset, which needs a bound
                // cache service. The list is redrawn whenever something changed.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean listRefreshNeeded = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            listRefreshNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            listRefreshNeeded = true;
                        }
                        if (listRefreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Non-live cacheable items only. A PLAY intent for AudioService is built with the
                // index, playlist id, manager prefix, title and a pending load intent for the
                // stored playlist, then wrapped in a PendingIntent that the cache service fires
                // after the download. Without a bound cache service, the same request is sent
                // through a DOWNLOAD intent with autoplay on.
                case 11: // download, then play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Fresh request codes from RequestCodes.next keep these
                                // PendingIntents distinct, so one does not replace another that
                                // Android considers equal.
                                int requestCode = RequestCodes.next();
                                String managerPrefix = Audio166931_PlaylistManager.getActionPrefix();
                                Playlist selectedPlaylist = playlist;
                                String id = selectedPlaylist.id;
                                String playlistFilename = PLAYLIST_FILENAME;
                                String title = audioItem.title;
                                Intent replaceIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                                replaceIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
                                replaceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                                if (selectedPlaylist != null) {
                                    replaceIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", id);
                                }
                                replaceIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                if ((title != null) && !title.isEmpty()) {
                                    replaceIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio166931_PlaylistManager.createLoadIntent(this, playlistFilename);
                                replaceIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent intent1 = PendingIntent.getService(this, requestCode, replaceIntent, 0);
                                if (intent1 != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, intent1);
                                    } else {
                                        intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", intent1);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Same download request with no autoplay intent; live streams and items that are
                // not cacheable are skipped.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text plus the track's web URI,
                // then the playlist's current item. It falls back to the listening_to text built
                // with ThemeColors.getThemeName.
                String textToShare = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += item2.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToShare = formatTrackTitle(audioItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists, and otherwise fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Entries this switch does not mark as handled go to the superclass.
        return (handled || super.onOptionsItemSelected(item));
    }
    //endregion

    //region > ANDROID OVERRIDDEN METHODS

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio166931_activity_title);
        ImageButton button;
        // The transport controls are inflated from a stub. An inflated id of -1 (View.NO_ID) keeps
        // the inflated layout's own id, and the stub is hidden if inflation returns nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        button = (ImageButton)findViewById(R.id.prev);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the track info, permission and refresh state written in onSaveInstanceState. A
        // saved pending item means a fetch was running, and gettingTrackInfo then lowers the
        // playlist's allowed age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
        boolean isNotificationRestart = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh creation, so a recreated screen does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationRestart = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoStart = ((savedInstanceState == null) && !isNotificationRestart);
        // When the manager is idle: an expandable playlist is loaded from its file with a maximum
        // age of 86400000 ms (24 hours), or 0 while a track info dialog is showing or pending.
        // Otherwise the playlist is built directly from resources and listed; if the service is
        // not bound yet, auto-play waits for onServiceConnected.
        if (!Audio166931_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166931_track_types, R.array.Audio166931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_RESOURCE_PREFIX + '/' + "playlist_1";
                builder = builder.fromResources(this, R.array.Audio166931_track_files, R.array.Audio166931_track_titles, R.array.Audio166931_track_descriptions, R.array.Audio166931_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else { // is loading
            // While the manager is already loading, its answer will arrive by broadcast. A fresh
            // start only recomputes the refresh flags, and an expand in progress restarts the
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio166931_track_types, R.array.Audio166931_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio166931_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Media volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial tint with no swatch; onToolbarSwatchReady re-tints once a swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
     * removes the dialog. Dialog 2 is the track info view, whose OK and cancel clear
     * showingTrackInfo so a recreated screen does not reopen it. Both are managed dialogs, so
     * onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any info fetch and stops blinking before dropping the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * With sharing on, the share item is always shown as an action with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a deferred
     * animation request is honoured once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so choices made through the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkedItem;
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item1 != null) {
            subMenu = item1.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                checkedItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item1 = menu.findItem(R.id.repeat_mode);
        if (item1 != null) {
            subMenu = item1.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkedItem = subMenu.findItem(resid);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2, the title falls back to track_has_no_title, and each other section, with its
     * heading, divider line and text, is shown only when its text is non-empty. For dialog 3, it
     * starts the fetch that matches the pending item, or removes the dialog when no request is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tempView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tempView != null) {
                    tempView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog's views are laid out, so
                            // the saved offset is applied to the full content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams get a listener-metadata fetch, unless their URI is the remembered
                // empty one, which shows the plain info at once. Other items get their tags
                // through a file task: assets are read from a file descriptor, and anything else
                // is fetched by HtmlFetchTask.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.FetchListener callback = new MetadataFetchTask.FetchListener() {
                            @Override
                            public void onMetadataFetched(TrackMetadata info) {
                                showTrackInfo(item, info, null);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoLoadTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, null, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoLoadTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An item in a playlist folder is opened relative to that folder:
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        infoLoadTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        int messageId;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
                        // Play resumes the playlist's current index, or 0 without a playlist, and
                        // hands the playlist to the service first so the index refers to the right
                        // list.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next go to it as actions.
                    // Otherwise only the local current index moves and the list is redrawn, which
                    // changes the track a later Play starts from.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        messageId = R.string.audio_shuffle_is_on;
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(messageId));
                    } else {
                        messageId = R.string.audio_shuffle_is_off;
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(messageId));
                    }
                    break;
                case R.id.indicator_repeat:
                    String toast;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF.
                    switch (repeatMode) {
                        case OFF:
                            toast = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                            break;
                        case ONE_TRACK:
                            toast = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                            break;
                        case ALL_TRACKS:
                            toast = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, toast);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen. The grant is checked again
        // because the result code does not report it, and a granted request continues to the
        // storage step using the stored group and position.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the context menu groups that setSoundWithPermission used; as there,
        // group 3 maps to sound type 4. The pending fields are cleared whatever the outcome,
        // including for codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position here so it is kept even when the screen is not stopped
        // afterwards.
        saveListPosition();
        isRetaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingSoundType", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View view;
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known offset is kept in the field.
        if (showingTrackInfo && (trackInfoView != null)) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or a bind is pending,
     * and binds the cache service on each start. It registers the three local receivers once per
     * start, then refreshes the playback UI for the current state.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio166931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // of another screen's list never touches these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The state arrives by name and is turned back into the enum with valueOf.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // puts progress back at the start before playback begins.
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
                    case Playing:
                        // A full refresh sets the new duration and restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, other
                // text is blanked unless the placeholder is shown, which matches the Stopped
                // handling above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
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
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist testPlaylist;
            boolean shouldStart = false;
            // A loaded playlist replaces this screen's, taking the saved shuffle and repeat modes,
            // and is synced to the service, listed, saved and reflected in the UI. A failed load
            // triggers an expand, and expand errors stop the refresh animation.
            if ("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service should get the new
                // list when it has none, or when its list isSameAs the one this screen showed; a
                // service playing another screen's list keeps it.
                if (audioService != null) {
                    shouldStart = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        shouldStart = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                testPlaylist = Audio166931_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, since the expand request
                // already asked the manager to save, and the refresh animation is stopped once the
                // result is in.
                shouldStart = false;
                if (audioService != null) {
                    shouldStart = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        shouldStart = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                testPlaylist = Audio166931_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ZennoNix.Audio166931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZennoNix.Audio166931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * Background pass that reconciles cache entries with the files on disk and with playback.
     * Saved entries with missing files are unmarked, DOWNLOADED entries become saved or NONE,
     * queued items start downloading when auto-download is on, and stale PLAYING or STREAMING
     * entries become STOPPED. The current item's state is set from the service. The result says
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio166931 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled(), downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist, an empty item stands in for the current one,
                    // so sameItem stays false and no entry is marked as playing.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A file counts as present only with caching enabled, so with
                                    // caching off every saved entry is unmarked on this pass.
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (samePlaylist && sameItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped or preparing service leaves the current entry's
                                    // state as it is.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left
                    // unchanged.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // A cancelled pass does not touch the list, since onStop may already have torn down
            // this screen.
            if (!isCancelled()) {
                if (refresh && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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



    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio166931_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet; that connection is
        // still registered and is released here too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        // Each receiver is unregistered and set to null so that the next onStart registers a new
        // one.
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
        // The cached views are dropped so they are looked up again, which also makes a running
        // progress updater stop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists: an EXPANDED manager status triggers a fresh expand, and a
        // SAVED status reloads the file with the 86400000 ms age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio166931_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that instances are being retained for a configuration change; onPause clears the
        // flag again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //endregion
}
