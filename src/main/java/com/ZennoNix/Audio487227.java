/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state on a control bar that holds a seek bar, play/pause buttons,
 * shuffle and repeat indicators, a title and two time labels. The playlist is either built at once
 * from resource arrays or, when those arrays make it expandable, requested from
 * Audio487227_PlaylistManager with LOAD, EXPAND and SAVE intents, whose replies arrive as local
 * broadcasts at PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * the local receivers, and onStop undoes all of it, so audioService and cacheService are null
 * until their connections report. Long-press menus set tracks as ringtone, notification or alarm
 * sounds through a write-settings then storage permission chain, share text, fetch track info into
 * dialogs and manage cached downloads. Shuffle and repeat modes persist in shared preferences and
 * are copied onto both the activity's playlist and the service's.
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
import android.content.res.AssetManager;
import android.graphics.Color;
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
 * Acts as the click listener for the control-bar buttons wired in onCreate, and as the row-tap and
 * context-menu listener passed to TrackListAdapter in refreshList.
 */
public class Audio487227 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker parentActivityHelper = new AndromoActivity.ParentChecker();
    private static boolean firstResume = true;
    /**
     * True while the track info dialog (id 2) should show its contents; cleared by its OK button
     * or by cancelling, saved across recreation, and when restored it makes onCreate reload the
     * playlist with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's scroll view, read from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog, and all of them survive recreation through the
     * saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
     * recreated activity restarts the fetch when the dialog is prepared again. Cleared once
     * showTrackInfo runs, the fetch is cancelled or the asset can't be opened.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned none; isNewHtml compares against
     * it so a repeated request for that stream opens the dialog at once without fetching. Saved
     * across recreation.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads the app label id.
     */
    int appLabelId = -1;
    /**
     * Last non-white swatch colour, painted onto the control bar background.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * True when the resource arrays make the playlist expandable, meaning the playlist manager
     * loads and expands it; this gates the refresh menu action, the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are present;
     * each consumer resets it to false after acting.
     */
    private boolean expandPlaylistOnResume;
    /**
     * Set when the framework asks for a retained non-configuration instance during a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist shown in the list; replaced when the playlist manager broadcasts a loaded or
     * expanded list, and swapped for the service's copy when both hold the same list.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs, and null when the
     * menu drops the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item at all; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Content view inflated for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private AudioService audioService;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * dialog or the system settings screen is open; -1 means nothing pending. The type doubles as
     * the storage permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Control-bar tints, a mostly opaque white until applyThemeColors replaces them; the active
     * colour goes on the transport controls and enabled indicators, the inactive one on disabled
     * indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested marks a bind already issued, so onStart does not bind twice and onStop unbinds
     * even if the connection has not reported yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all on, that decide which long-press entries are offered and whether
     * choosing them acts; shareActionEnabled decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink cycle; the blink runnable applies it to the current-time label and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so runnables posted to it run there; showTrackInfo and
     * onPrepareDialog use it to act on dialogs after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed when the service connects or when refreshList runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService: on connect, give the service this playlist or adopt the service's
     * copy, then honour a pending auto-play and refresh the control bar and indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service; if it yields none,
            // audioService stays null and the checks below skip the handoff.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlist handoff makes the control bar reflect whatever the
            // service is already doing.
            updatePlaybackUi();

            // A paused service keeps the elapsed time steady, so any blinking started earlier by
            // updatePlaybackUi, while no service was known, is stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // Handoff: a service with no playlist, or an empty one, takes the activity's; a
            // service holding the same list by isSameAs has its copy adopted, so both sides share
            // one object and the adapter shows the service's current track. A different list in
            // the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // the service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    // Paired with setAutoResume(false), as in playTrackAt and the pause, stop and
                    // restart menu actions.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // adopt the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play index wins over expandPlaylistOnResume; both are cleared
                // after use so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPlaylistOnResume = false;
                } else if (expandPlaylistOnResume) {
                    playTrackAt(0);
                    expandPlaylistOnResume = false;
                }
            }
            // The indicators show the persisted modes, falling back to the playlist's or the
            // service's only when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Binding to AudioCacheService, made on every onStart; each connection points the service at
     * the shared cache file and passes it the activity-named file to merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // set up the correct cache
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio487227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each call shows or hides the current-time label in turn; startBlinking makes the label
     * visible before starting Blinker, and stop leaves it in whichever phase it reached.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio487227.AudioCacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Seek bar refresher that reschedules itself every 1000 ms while the service reports playing;
     * the loop ends once playback halts or the service or seek bar is gone, which onStop brings
     * about by nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means no position, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // repeat in a second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Example: "Song" with artist "Ann", no album and year "1999" gives "Song (Ann, 1999)"; album
     * "Live" alone gives "Song (Live)". URL-based items add a space and their path. Without a
     * title the path is used alone. A null item, or one with neither title nor path, gives an
     * empty string, which is returned unformatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The bracketed part joins whichever of artist, album and year are present with ", "
            // in that fixed order.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                title += ")";
            }
            nowPlayingText = title;
            if (item.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        // Non-empty text is wrapped in the listening_to format string; callers test for the empty
        // result to substitute the app's name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions write-settings access is
     * granted at install, so they pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Set the specified track as a ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex the index of the track to set
     * @param soundType the type of sound to set: 1=ringtone, 2=notification, 4=alarm
     */
    private void setAsSound(int trackIndex, int soundType) {
        // the sound file is written to external storage
        if (isExternalStorageMounted()) {
            // item stays null for an out-of-range index, which ends in the could-not-get-item
            // toast.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused with a toast naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The work is left to SetRingtoneService, started with the item, the
                        // playlist's asset folder and the sound type; its outcome comes back as
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE rules
     * ringtones out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts and absent media fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access: checks the storage
     * permission. If granted it acts at once and clears the pending pair; otherwise it requests
     * the permission, first explaining in a dialog when the system says a rationale is due, and
     * the answer arrives in onRequestPermissionsResult with the request type as its code.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // save the track index until permission is granted
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        // see if the storage permission is granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Declining or cancelling the explanation dialog drops the pending pair, so nothing
            // acts on that track later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio487227.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio487227.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
            }
        } else {
            // Request types 1, 2 and 3 map onto RingtoneManager's ringtone, notification and alarm
            // constants; the alarm constant is 4, so the type cannot be passed to setAsSound
            // unchanged.
            switch (pendingPermissionRequest) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing: after confirmation, opens the system
     * screen that manages that access for this package under request code 50, and onActivityResult
     * continues with the pending type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // save the track index until permission is granted
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
                                        .parse("package:com.ZennoNix"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * dismissing the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that index and a service is
     * present, hands the playlist to the service and starts its play action for that index.
     * Without a service only the cursor moves. Binding here when unbound lets progress updates
     * follow, and the connection callback refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, so this may only run after it.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The action name and class come from the service instance, so the intent targets the
            // class actually bound.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);
            // look the title view up again on the next update
            trackTitleView = null;
            // make sure we're bound to it so we can get progress updates
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // With trackTitleView cleared, updatePlaybackUi replaces the title with the
                // service's now-playing text.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText also steers updatePlaybackUi and the state receiver, which compare it with the
     * no_track string.
     */
    private void setTrackTitle(String title) {
        // save the title, in case the activity is restarted
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the label up once and caches it; onStop clears only trackTitleView and seekBar, so
     * this cache lasts for the activity's life.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * OFF and ALL_TRACKS share the plain repeat icon and differ by tint, while ONE_TRACK switches
     * to the repeat-one icon; the SRC_IN filter after the switch sets the final tint for the three
     * named modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorTint = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorTint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorTint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorTint = activeColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorTint = inactiveColor;
                    repeatIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only changes tint; SEQUENTIAL and other modes restore the
     * plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorTint = 0;
            switch (mode) {
                case SHUFFLE:
                    colorTint = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorTint = inactiveColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorTint = inactiveColor;
                    shuffleIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service both plays and holds
     * this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 if none) to the activity's own preferences, with the
     * playlist's player state name and current index; commit writes synchronously, so the values
     * are stored before the caller continues. Only listIndex is read back, by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);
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
     * Scrolls back to the saved row, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is parked in refreshPending for onCreateOptionsMenu.
     */
    private void displayRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared either way, so a collapse before the menu exists also cancels a
     * parked request.
     */
    private void removeRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop clears it. When the service plays this
     * playlist, the bar is enabled, sized to the duration, set to the position and kept moving;
     * otherwise it is disabled and reset, the times read 0:00, the title reads no_track and the
     * time blinks.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar stays enabled at 0 and keeps its previous maximum.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // if the title is not set or if it is set to "no track",
                    // then set the title to the current track's title
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means unknown and shows 0:00; the duration below is
                    // treated the same way.
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progressUpdater loop; a paused track stays at its position with
                    // no loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call; a drag seeks only while the service plays this playlist,
                // but the time label follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null counts as already seen, so an item without a uri goes straight to the dialog with empty
     * metadata. Example: with lastBadHtml holding stream X, asking about X returns false while a
     * different stream Y returns true.
     */
    private boolean isNewHtml(String htmlBody) {
        if (htmlBody == null) {
            return false;
        }

        return !htmlBody.equals(lastBadHtml);
    }

    /**
     * Called by fetch listeners with either stream metadata or file tags. The fetch bookkeeping is
     * cleared at once so saved state won't restart it; then, on the handler's thread, the progress
     * dialog is dismissed, the trackInfo* fields filled and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = "";
                    String shoutcastInfo = "";
                    // Metadata equal by reference to TrackMetadata.empty() counts as none, leaving
                    // the plain title and an empty listener section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String linebreak = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item title "Radio" with stream title "Song" gives "Radio",
                            // two line separators, then "Song".
                            title = item.title + linebreak + linebreak + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        // Five lines: online when status is non-zero, else offline; current and
                        // unique listeners; peak listeners; maximum listeners; bitrate.
                        shoutcastInfo =
                                getString(metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + linebreak
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + linebreak
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + linebreak
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + linebreak
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }

                    // Album, artist and year come from a file's tags; without tags they stay
                    // empty, so onPrepareDialog hides those sections.
                    String album = tags != null ? tags.album : "";
                    String artist = tags != null ? tags.artist : "";
                    String year = tags != null ? tags.year : "";
                    String description = item.description;
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    // show the results to the user
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 only the first time, and onPrepareDialog refills
                    // it from the fields just set on every showing.
                    showDialog(2);
                    // A live stream that produced no metadata is recorded, so the next info
                    // request for it skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Asks the playlist manager to build the list from the track resource arrays: the playlist
     * settings are parked as the manager's current playlist, and the EXPAND intent carries the
     * array ids and file name and asks for a save afterwards. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The local playlist shadows the
     * field, which is untouched here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZennoNix.Audio487227.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487227_PlaylistManager.class);

        // hand the playlist settings to the playlist manager for expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487227/playlist_19";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio487227_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487227_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487227_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487227_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487227_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487227_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        displayRefreshAction();
    }

    /**
     * Needs currentTimeView to have been looked up already; before that nothing blinks.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuffling reorders the activity's list; the service's list is shuffled separately only when
     * it is not equal to the activity's, so a list the service shares is shuffled once. The mode
     * is persisted under PLAYLIST_MODE and the toast shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
                if ((playlist == null) || !servicePlaylist.isEqualTo(playlist)) {
                    // the service plays a different list, shuffle it separately
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service first, then the activity's list, the indicator and the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Parks the current playlist with the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.ZennoNix.Audio487227.PlaylistManager.action.SAVE", null, this,
                        Audio487227_PlaylistManager.class);
        saveIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487227_playlist.json");
        Audio487227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
     * current playlist, then restores the scroll. A pending auto-play starts only when the service
     * is stopped or paused on another list, so it does not cut into playback of this one; the
     * index is consumed either way. With nothing pending it returns before touching
     * expandPlaylistOnResume.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio487227));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // if the service is idle, or paused on another playlist, play the requested track
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (expandPlaylistOnResume) {
                // if the service is idle, or paused on another playlist, play the first track
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            expandPlaylistOnResume = false;
        }
    }

    /**
     * The stored preference wins: loadShuffleMode returns null only when preferences are
     * unavailable, since a missing key defaults to SEQUENTIAL. After that come the activity's
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * A named preferences file for the modes, separate from the activity-private file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZennoNix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }

    /**
     * Same order of sources as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    /**
     * True only with both a service and a playlist, and when the service's playlist is the same
     * list by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Replaces the service's playlist with a newly loaded one without losing the playing track.
     * Callers assign the field first, so playlist and newPlaylist are the same object here. A
     * service holding an unrelated list is left alone; one holding an earlier copy of this list
     * has its current track located in the new copy and its state copied across; with no service
     * playlist the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list reflects the service's status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A non-white swatch colours the control bar background; the tints are then reapplied from the
     * default colour.
     */
    @Override
    protected void onToolbarSwatchReady(int suggestedColor, int defaultColor) {
        if (suggestedColor != Color.WHITE) {
            toolbarColor = suggestedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487227_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control bar, wires its buttons and the list, restores saved state, and chooses
     * how the playlist arrives: built at once from resources, loaded or expanded by the manager,
     * or, when the manager is already busy, awaited through its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487227_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub preloadView = (ViewStub) findViewById(R.id.music_controls);
        if (preloadView != null) {
            preloadView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            preloadView.setInflatedId(android.view.ViewStub.NO_ID);
            View inflatedView = preloadView.inflate();
            if (inflatedView == null) {
                preloadView.setVisibility(View.GONE);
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

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            // The label id later picks the app name used when share text would otherwise be empty.
            appLabelId = ThemeColors.getThemeId(this);
        }

        // set when track info is shown or being fetched
        boolean expanded = false;

        // Restores track-info, permission and refresh state; the "PendingSoundType" key holds the
        // pending track index.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            expanded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time also counts as expanded, forcing a fresh playlist
            // load below.
            if (pendingTrackInfoItem != null) {
                expanded = true;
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
            // A restored refreshPending is shown by onCreateOptionsMenu once the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPlaylistOnResume = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio487227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487227_track_types,
                    R.array.Audio487227_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // reload immediately when track info is involved, else accept a playlist up to a day old
                long maxAge = (DateUtils.DAY_IN_MILLIS * 1); // 1 day
                if (showingTrackInfo || expanded) {
                    maxAge = 0;
                }
                // Example: normally a saved file up to 86,400,000 ms old is accepted; with track
                // info showing or being fetched, maxAge 0 forces a reload.
                refreshPlaylist(maxAge);
            } else {
                // Non-expandable: the list comes straight from the four resource arrays with the
                // persisted modes and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487227/playlist_19";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio487227_track_files, R.array.Audio487227_track_titles,
                        R.array.Audio487227_track_descriptions, R.array.Audio487227_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // the playlist manager creates and loads the playlist
            if (savedInstanceState == null) {
                // On recreation both flags come from the bundle instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio487227_track_types, R.array.Audio487227_track_files);
            }

            if (Audio487227_PlaylistManager.isExpanding(this)) {
                displayRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // store the device's screen rotation for later
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the value applyThemeColors takes to mean "use the theme's colours".
        applyThemeColors(Color.WHITE);
    }

    /**
     * White means no swatch: the active colour becomes the primary colour of the theme referenced
     * by toolbar_theme, or keeps its old value if that attribute is absent; any other colour is
     * used directly. The inactive colour starts equal to it and becomes the theme's secondary
     * colour when available. Transport controls, title and times take the active tint, shuffle and
     * repeat the inactive one until their indicators are updated.
     */
    private void applyThemeColors(int suggestedColor) {
        // set the color scheme for the activity
        if (suggestedColor == Color.WHITE) {
            int attrResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrResourceId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, attrResourceId);
                suggestedColor = ThemeUtils.getPrimaryColor(themeContext);
                activeColor = suggestedColor;
            }
        } else {
            activeColor = suggestedColor;
        }
        inactiveColor = activeColor;

        int attrResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrResourceId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, attrResourceId);
            inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView imgPrev = (ImageView) findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgNext = (ImageView) findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            imgShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager for the saved JSON playlist if it is no older than maxAge ms; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expand.
     */
    private void refreshPlaylist(long maxAge) {
        Intent refreshIntent =
                new Intent("com.ZennoNix.Audio487227.PlaylistManager.action.LOAD", null,
                        this, Audio487227_PlaylistManager.class);
        refreshIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487227_playlist.json");
        refreshIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(refreshIntent);
    }

    /**
     * Returning to an expandable list: an EXPANDED status expands again and a SAVED one reloads
     * with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Dialog 3 is the indeterminate progress shown while fetching, and cancelling it cancels the
     * task. Dialog 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog and
     * for saving the scroll.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; once a result arrives, showTrackInfo
                        // has already cleared the task and dismissed the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = dialog;
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Runs before each showing, including dialogs restored after recreation. For 2 it fills each
     * section from the trackInfo* fields, hiding heading, divider and text when the value is
     * empty. For 3 it starts the fetch for pendingTrackInfoItem, or dismisses the dialog when
     * there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTxt != null) {
                            // A null or empty title falls back to track_has_no_title.
                            titleTxt.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTxt != null) {
                                artistTxt.setText(trackInfoArtist);
                                artistTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTxt != null) {
                                artistTxt.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTxt != null) {
                                albumTxt.setText(trackInfoAlbum);
                                albumTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTxt != null) {
                                albumTxt.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTxt != null) {
                                yearTxt.setText(trackInfoYear);
                                yearTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTxt != null) {
                                yearTxt.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTxt != null) {
                                shoutcastTxt.setText(trackInfoShoutcast);
                                shoutcastTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastTxt != null) {
                                shoutcastTxt.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTxt != null) {
                                descriptionTxt.setText(trackInfoDescription);
                                descriptionTxt.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll applies after the new text has
                                    // been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionTxt != null) {
                                descriptionTxt.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // Live streams fetch metadata from the uri unless it last returned none, in
                    // which case the dialog opens with empty metadata. Other items read tags from
                    // an asset descriptor, or from the uri through HtmlFetchTask.
                    if (pendingItem.type.isLiveStream()) {
                        // only fetch the stream metadata if it hasn't already been fetched for this item
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            MetadataFetchTask.FetchListener task = new MetadataFetchTask
                                    .FetchListener() {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata) {
                                    showTrackInfo(pendingItem, metadata, null);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(task);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { pendingItem.uri });
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty(), null);
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoListener task = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(pendingItem, null, metadata);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(task);
                            trackInfoTask = assetTask;

                            // prepend the playlist's asset folder to the track's path
                            try {
                                AssetManager manager = getAssets();
                                String assetPath = pendingItem.uri;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { manager.openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // removeDialog is posted because this runs inside the showDialog
                                // call that is preparing dialog 3.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(task);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                } else if (handler != null) {
                    // No pending item, as when a restored progress dialog has nothing to fetch;
                    // removal is posted for the same reason as above.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; the scroll offset is read from the live view only while
     * the info dialog shows, otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (pendingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putInt("PermissionRequestCode", pendingPermissionRequest);
        saveState.putInt("PendingSoundType", pendingTrackIndex);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action and player type 0 unless a bind is already
     * issued, binds the cache service each time, registers the three local receivers, then
     * refreshes the control bar, which shows the idle state until the connection reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service now so we can get updates while the activity is running
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // update the activity when the audio service makes changes
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ZennoNix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZennoNix.Audio487227.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Besides saving, cancels the cache sync, unbinds both services, unregisters the receivers and
     * forgets the cached title and seek bar views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save an expandable playlist that the manager hasn't saved yet
        if (playlistExpandable) {
            if (!Audio487227_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds when a bind was issued even if it has not connected yet, matching onStart.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Paired with the unconditional cache bind in onStart.
        unbindService(cacheServiceConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        removeRefreshAction();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The track info entry appears only for a real item; the
     * sound and share entries follow the feature switches, with ringtone also needing telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the row in the item id. Known groups return true even when
     * their conditions stop them acting; unknown groups and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // writing the ringtone requires the write settings permission
                        if (canWriteSettings()) {
                            // With write-settings access the storage permission step follows;
                            // without it the user is first sent to the system settings screen.
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                case 4:
                    if (shareEnabled) {
                        AudioItem imageItem = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            imageItem = playlist.getItem(index);
                            if (imageItem != null) {
                                // Empty text, as for an item with neither title nor uri, falls
                                // back to listening_to with the app's name.
                                String text = buildNowPlayingText(imageItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getThemeName(this,
                                            appLabelId));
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
                case 6:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // item.
                            pendingTrackInfoItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                            // download the track and play it once it is cached
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = contextItem.title;
                            Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // Besides the index, the play request carries the player type,
                            // playlist id, the manager's action prefix, the title when present and
                            // a PendingIntent that reloads the saved playlist file.
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio487227_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio487227_PlaylistManager.buildLoadIntent(this,
                                    "Audio487227_playlist.json");
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with the same uri and auto-play request starts
                                // the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(contextItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", contextItem.uri);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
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
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                            // Downloads without auto-play, through the bound service or by
                            // starting one; live streams and non-cacheable items are skipped.
                            if (cacheService == null) {
                                Intent downloadIntent =
                                        new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", contextItem.uri);
                                downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(contextItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound service; without it nothing happens.
                        if (cacheService != null) {
                            AudioItem contextItem = playlist.getItem(index);
                            if (contextItem != null) {
                                cacheService.cancelDownload(contextItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the list the
                    // service holds.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        // Restart: for the current row of the service's list, seek to 0 and reset
                        // the saved progress; for another row only reset the saved progress, which
                        // needs the cache service. Rows are redrawn when anything changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            // Deletes the cached file through the bound service or a DELETE
                            // intent.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", contextItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(contextItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Share is pinned as an always-visible action with an icon, or removed; refresh is kept only
     * when needRefreshAction holds, and a parked refreshPending is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // see if we need to add an icon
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
            if (refreshPending) {
                displayRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in an AndromoActivity overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item matching the current modes; any shuffle mode other than SEQUENTIAL
     * checks "on", and a repeat mode outside ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                }

                MenuItem subItem = shuffleMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist, otherwise the superclass gets the item; shuffle choices
     * change the mode and still pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll before expanding so the refreshed list can restore it.
                saveListPosition();
                expandPlaylist();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text: the service's now-playing text unless it is no_track, plus the
                // current item's shareable uri; without a service track, the playlist's current
                // item via buildNowPlayingText; failing both, listening_to with the app's name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancels any info fetch, stops blinking and drops the service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Code 50 returns from the write-settings screen; if access is now granted the storage step
     * runs with the pending pair, otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the request types from setRingtoneWithPermission; a grant sets the pending
     * track as the matching sound. Every path, the default included, clears the pending pair
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if the request was cancelled, the results arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the activity's list to the service and plays its current index. Previous and next
     * go through the service when it plays this list; otherwise they only move this list's cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    startIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService
                            .getClass());
                    startService(prevIntent);
                }
                // skip to the previous track
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(nextIntent);
                }
                // skip to the next track
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and,
     * when the service plays this list, with playback state. activity must be set before execute.
     * The result is a Boolean telling onPostExecute whether to redraw the rows.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio487227 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean requiresNotification = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled no file counts as existing, so saved items lose their flag
                // and downloaded ones reset to NONE.
                final boolean enabled = CacheSettings.isCacheEnabled();
                final boolean queued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with an empty item so none
                    // is treated as the service's track.
                    AudioItem remoteTrackToCheck = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            final boolean isServiceTrack = item.isSameAs(remoteTrackToCheck);
                            if (activity.cacheService.isItemCached(path)) {
                                // Saved items whose file is gone lose the flag; downloaded but
                                // unsaved items become saved if the file exists, otherwise they
                                // reset to NONE.
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // clear the saved flag of files that are gone, and mark
                                // downloaded files as saved or reset them
                                if (cacheItem.saved) {
                                    boolean fileExists =
                                            (enabled && (activity.cacheService != null) && (cacheItem
                                                    .fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.cacheService.getItemPath(cacheItem
                                                            .fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(path, false);
                                        requiresNotification = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                                (enabled && (activity.cacheService != null) && (cacheItem
                                                        .fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                        new File(activity.cacheService.getItemPath(cacheItem
                                                                .fileName)).exists());
                                        if (fileExists) {
                                            activity.cacheService.setItemSaved(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        requiresNotification = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded when auto-download is on; items
                                // still marked playing or streaming but not the service's current
                                // track become STOPPED.
                                if (queued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isServiceTrack) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        requiresNotification = true;
                                    }
                                }
                            }

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; other states leave it unchanged.
                            if (playlistIsPlaying && isServiceTrack) {
                                // update the playback status of this item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        requiresNotification = true;
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        requiresNotification = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    requiresNotification = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isItemCached(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved) {
                                    boolean fileExists = (enabled && (activity.cacheService != null) && (cacheItem
                                            .fileName != null)
                                            && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(
                                                    cacheItem
                                                            .fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(path, false);
                                        requiresNotification = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (enabled && (activity.cacheService != null) && (cacheItem
                                            .fileName != null)
                                            && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(
                                                    cacheItem
                                                            .fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    requiresNotification = true;
                                }
                            }
                        }
                    }
                }
            }

            return requiresNotification;
        }

        /**
         * Runs on the main thread, so the adapter can be redrawn here; nothing happens after
         * cancellation.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean requiresNotification = (Boolean) result;
                if (requiresNotification) {
                    // notify the adapter of the changes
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

    /**
     * Receives the manager's replies. LOADED and EXPANDED replace the playlist while keeping the
     * persisted modes, carry the service's current track across, redraw the list and indicators,
     * and give the service the new list when it had none or the same one. NOT_LOADED leads to an
     * expand, so a missing or stale file ends in EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the field is replaced, by comparing the service's list with the old
            // playlist; it only decides whether the service receives the new list, and nothing
            // here starts playback.
            boolean startPlaying = false;
            if ("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service only when it has none or the same one
                startPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSameAs(playlist));

                // Read before the swap, so the fallback inside getRepeatMode and getShuffleMode
                // sees the old list rather than the loaded one.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio487227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once; after EXPANDED the manager saves it
                    // itself, as the expand intent asked.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service keeps its time steady, so any blinking left running is
                    // stopped.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                startPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio487227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                removeRefreshAction();
            } else if ("com.ZennoNix.Audio487227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZennoNix.Audio487227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus value; only
                    // ERROR_EXPANDING acts, collapsing the refresh progress.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            removeRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both the success and the error broadcast are
     * accepted with no change to the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZennoNix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the control bar, ignoring all of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // update the UI
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no state.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A title other than no_track is blanked on stop; a no_track title stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi resizes the bar and restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar already looked up; otherwise they are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // set the title to something compatible with the new status
                String nowPlaying = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text after a stop becomes an empty title
                // unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // once playback has stopped, show an empty title rather than the track's name
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                // show the error text in place of the title
                String errorText = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                // An error replaces the title with its message; a missing message leaves the title
                // as it is.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }
}
