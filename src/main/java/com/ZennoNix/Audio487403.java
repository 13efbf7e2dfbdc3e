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

public class Audio487403 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Name given to every playlist this screen builds, both from resources in onCreate and before
     * an expand in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio487403/playlist_31";
    /**
     * File name sent to the playlist manager with every load, expand and save request, and used to
     * build the reload intent attached to cache downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audio487403_playlist.json";
    /**
     * Shared-preferences file for the repeat and shuffle modes only; the list scroll position goes
     * to the activity-private preferences from getPreferences(0) instead.
     */
    private static final String SHARED_PREFS_NAME = "com.ZennoNix.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys for the activity-private preferences written by saveListPosition; only LIST_INDEX_KEY
     * is read back, by restoreListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys of the saved-instance bundle, written in onSaveInstanceState and read in onCreate when
     * the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PROGRESS_RUN_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Launch-intent extras, read in onCreate only on a first creation so that recreating the
     * screen does not start the same track again.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * These three codes serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode, which setSoundWithPermission and onRequestPermissionsResult map back to
     * a ringtone type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code of the system write-settings screen; its result is picked up in
     * onActivityResult.
     */
    private static final int APP_INFO_REQUEST_CODE = 50;
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; they live apart from the
     * request codes above even where the numbers match.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_LOAD_DIALOG_ID = 3;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker instance is shared by every instance of this screen through
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int themeColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is filled by showTrackInfo, TrackInfoCallback or
     * ShowTrackInfoRunnable, read by onPrepareDialog and carried across recreation in the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the load dialog is requested and cleared
     * once a result is shown, the fetch is cancelled or the activity is destroyed; a non-null
     * value is saved so a fetch can resume after recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because ItemLoadListener.onError writes it from the fetch task's callback while
     * isNewHtml reads it on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays hold entries that the playlist manager must expand; it selects
     * the load and expand path over building the list directly from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry once the menu exists, refreshRunning marks an
     * animation waiting for that entry, and needRefreshAction decides whether the entry stays in
     * the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshRunning;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel listeners
     * reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks ThemeColors for the theme id; it is then used for the fallback share
     * text.
     */
    int appLabelId = -1;
    /**
     * Track and request waiting on a permission or write-settings answer; -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values, replaced by applyTheme in onCreate and again when the toolbar swatch
     * is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set once onServiceConnected runs, and serviceBinding marks a bind in flight,
     * so onStop unbinds even when the connection has not come up yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, or -1. It is consumed by refreshList or
     * onServiceConnected, whichever first finds both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Once the service binds, this fills audioService, refreshes the controls and reconciles the
     * service's playlist with this screen's one before any pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track on this screen's playlist makes the elapsed-time label blink from the
            // moment the screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds no tracks, it is given this playlist. If it holds the same
            // playlist, this screen and the adapter adopt the service's instance, so both then
            // share one object and its cursor. Any other playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A track index from the launch intent wins over autoPlayPending. Both are
                // consumed only here, once a playlist and a service exist; otherwise they stay for
                // refreshList.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after reconciliation because getShuffleMode and
            // getRepeatMode fall back to the playlist or service when no preferences object is
            // available.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache. On connect it selects the shared cache file first and only then
     * asks for the screen-specific file to be merged and deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio487403_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. blinkOn starts false, so the
     * first tick hides the label; stopBlinking puts it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run posts itself again only if
     * isPlaying is still true, so the chain ends by itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int msec;
            String time;

            if (audioService != null && seekBar != null) {
                msec = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the label then shows "0:00"
                // while the bar receives the raw value.
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    time = TimeFormatter.format(msec);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", album "A", no artist, year "Y" gives "Song (A, Y)". A
     * shareable url is then added after a space. With no title, only the url is used. A null item
     * yields an empty string, which is not wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String intro = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                intro = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                // Parts present are joined with ", " in album, artist, year order, so artist "B"
                // and year "Y" with no album give "Song (B, Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    intro += " (";
                    if (haveAlbum) {
                        intro += album;
                        if (haveArtist) {
                            intro += ", " + artist;
                        }
                        if (haveYear) {
                            intro += ", " + year;
                        }
                    } else if (haveArtist) {
                        intro += artist;
                        if (haveYear) {
                            intro += ", " + year;
                        }
                    } else if (haveYear) {
                        intro += year;
                    }
                    intro += ")";
                }
                // A url that is not shareable is dropped, so the title part stands alone.
                if (item.hasShareableUri()) {
                    if (intro.length() > 0) {
                        intro += " ";
                    }
                    intro += item.uri;
                }
            } else {
                // Without a title the url is used without the hasShareableUri check that applies
                // when a title is present.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    intro = item.uri;
                }
            }
        }
        return intro.length() > 0 ? getString(R.string.listening_to, intro) : intro;
    }

    /**
     * The code and track are stored first so a permission answer arriving later can finish the
     * job. With storage permission granted the sound is set at once. When a rationale is due, a
     * confirm dialog asks first and OK requests the permission; otherwise the permission is
     * requested directly and onRequestPermissionsResult completes it.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode equals requestCode here because both were
                                // stored on entry, so the result comes back under the same
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio487403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code sets nothing, but the pending fields are still cleared below.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_SOUND_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_SOUND_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles. onCreate and onRestart pass 86400000 ms, which is 24 hours,
     * and onCreate passes 0 when a track-info dialog or fetch is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487403.PlaylistManager.action.LOAD", null, this, Audio487403_PlaylistManager.class);

        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Handles live-stream metadata from ItemLoadListener. The task and pending item are cleared at
     * once, and the dialog work is posted to the Handler, which was created with the activity, so
     * it runs on that thread whatever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_LOAD_DIALOG_ID);
                    String shoutcastInfo;
                    // A null result, or one that is the same reference as TrackMetadata.empty(),
                    // gets the title-only layout with no server block; the load dialog passes
                    // empty() here when it skips a known bad address.
                    if (result != null && result != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream title goes under the item title after a blank line,
                        // for example "Station", an empty line, then "Now playing song".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 counts as online, followed by lines for current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year stay blank for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current drawable; every
     * other mode resets the shuffle icon and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode is applied to this screen's playlist and to the service's playlist. These can be
     * one object after onServiceConnected adopts the service list; hasSameOrder then holds and the
     * second shuffle is skipped, so the order is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServiceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
            // With no local playlist the service list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServiceList.hasSameOrder(playlist) : true)) {
                audioServiceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The enum name is stored with a synchronous commit, and getSavedShuffleMode parses it
        // back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary color, ALL_TRACKS the same icon in the
     * primary color, and ONE_TRACK the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then redraws the indicator
     * and persists the enum name under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so callers switch on the button id;
     * back or a touch outside reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updateControls(boolean isPlaying) {
        // Playback counts only when the service plays this screen's playlist, so a track from
        // another list shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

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

    private void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void clearPendingTrackInfoItem() {
        gettingTrackInfo = null;
    }

    /**
     * True only for a non-null url that differs from the last address a metadata fetch rejected;
     * with lastBadHtml "X", an item whose uri is "X" gives false and the fetch is skipped.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Keeps the pending request like setSoundWithPermission. OK opens the system write-settings
     * screen for the package, and onActivityResult resumes with setSoundWithPermission once the
     * right is granted; Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZennoNix"));
                        startActivityForResult(intent, APP_INFO_REQUEST_CODE);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * One Toast is created lazily and then reused, so a new message replaces the text of the
     * existing toast.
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
     * A color of -1 means derive the primary color from the toolbar theme; if the theme has none,
     * the previous primary color is kept. The secondary color defaults to the primary one and is
     * replaced when a toolbar theme exists. Transport controls and times get the primary color,
     * and both mode indicators the secondary one.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for the ringtone type only. The file work is done by SetRingtoneService, which
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds can be set on any device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneServiceIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneServiceIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneServiceIntent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneServiceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int stringFormat = R.string.unable_to_set_live_stream;
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String toastMessage = getString(stringFormat, soundTypeName);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringFormat = R.string.unable_to_set_no_external_storage;
            String soundTypeName = getSoundTypeName(ringtoneType);
            String toastMessage = getString(stringFormat, soundTypeName);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The playlist cursor moves before anything else, so it changes even when no adapter item
     * exists and nothing is sent to the service. With an item and a service, the playlist is
     * handed over and the service is started with the play action and the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();
            Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
            serviceIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping titleView makes the next updatePlaybackUi take its title from the service,
            // since that method refreshes the title whenever titleView is null.
            titleView = null;

            // A reference without a live binding rebinds here; onServiceConnected then refreshes
            // the UI instead of the call below.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void updateTitleText(String text) {
        // The text is kept even when the view is missing; it is saved in the bundle and compared
        // with the no_track string by the playback code.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The builder's playlist, with the name, saved modes and owner class, is placed in the
     * manager's static slot before the service starts. The four resource arrays are then passed
     * for expansion, with saving afterwards requested. The animation starts here and
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487403_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio487403_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487403_track_files);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487403_track_titles);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487403_track_descriptions);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487403_track_types);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, and the
     * saved scroll position is applied every time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487403));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // A service playing something else does not autoplay, yet the pending index below
                // is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 opens the file as private to the app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, 0);
    }

    /**
     * The saved value wins. getSavedRepeatMode supplies OFF whenever a preferences object exists,
     * so the playlist, service and OFF fallbacks run only when getSharedPreferences returns null.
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
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern as getSavedRepeatMode, defaulting to SEQUENTIAL; a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the first fully visible row that saveListPosition wrote; with nothing stored the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example on
     * an empty list, and that is saved as 0. The player state and cursor are stored alongside, but
     * only the row index is read back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guards most playback UI: controls and AudioServiceReceiver react to the service only while
     * it plays this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a runtime grant; earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a refresh item yet, the animation is started once the menu is created.
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        // refreshRunning ends up true only in the deferred case, and onCreateOptionsMenu checks it
        // to start the animation.
        refreshRunning = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshRunning = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. While the service
     * plays this playlist the bar, times, title and controls follow the service; otherwise
     * everything resets to the no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no view, no text yet
                    // or the no_track text, so an error message already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        updateTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00"; otherwise TimeFormatter turns milliseconds
                    // into the label, the same unit used for the bar's maximum.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks only while this playlist
                // is playing, but the elapsed label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updateControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            updateTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request so the service
     * finds it when it runs.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ZennoNix.Audio487403.PlaylistManager.action.SAVE", null, this,
                Audio487403_PlaylistManager.class);
        serviceIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio487403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The label is forced visible because the blinker may stop during an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487403_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled. With the right granted and a request
        // pending, the chain continues with the storage-permission step; otherwise the pending
        // request is dropped. super runs in every case.
        if (requestCode == APP_INFO_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service and starts it at the playlist's cursor, or
            // index 0 without a playlist; nothing happens while no service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the skip goes to the service. Otherwise
                // only the local cursor moves and the rows are redrawn so the highlight follows,
                // with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode newMode = getShuffleMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int menuId = item.getItemId();
        if (menuId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // The write-settings right is checked first and the storage permission
                        // second, inside setSoundWithPermission; without the first,
                        // requestWriteSettings opens the system screen.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST_CODE, menuId);
                        } else {
                            requestWriteSettings(RINGTONE_REQUEST_CODE, menuId);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, menuId);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_REQUEST_CODE, menuId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_REQUEST_CODE, menuId);
                        } else {
                            requestWriteSettings(ALARM_SOUND_REQUEST_CODE, menuId);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // A null item or one with neither title nor url gives empty text,
                                // so the share falls back to the listening_to text with the theme
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuId);
                        if (trackItem != null) {
                            // The fetch itself starts in onPrepareDialog for the load dialog,
                            // which reads gettingTrackInfo, so the item must be stored before
                            // showDialog.
                            gettingTrackInfo = trackItem;
                            showDialog(TRACK_INFO_LOAD_DIALOG_ID);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuId);
                        // Downloads a cacheable, non-stream track and attaches a PendingIntent
                        // that starts AudioService with this track, the playlist id, the manager
                        // prefix, the title and a reload intent for the playlist. Each
                        // PendingIntent gets its own code from RequestCodes.next().
                        if (shareItem != null && shareItem.isCacheable() && !shareItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = shareItem.title;

                            Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
                            }

                            String prefix = Audio487403_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio487403_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same url, autoplay flag and PendingIntent.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    String sourceUrl = shareItem.uri;
                                    boolean fullyQualified = false;
                                    boolean autoPlay = true;
                                    audioCacheService.enqueueDownload(sourceUrl, fullyQualified, autoPlay, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", shareItem.uri);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(menuId);
                        // Same download as group 11 but without autoplay, and again only for
                        // cacheable, non-stream tracks.
                        if (playlistItem != null && playlistItem.isCacheable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZennoNix.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null) {
                        // A cancel needs the bound cache service; without it the request is
                        // dropped.
                        if (audioCacheService != null) {
                            AudioItem playlistItem = playlist.getItem(menuId);
                            if (playlistItem != null) {
                                audioCacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(menuId);
                    break;
                }

                case 16: {
                    // Pause and stop act only on the track at the cursor of this playlist inside
                    // the service; a menu on any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean screenUpdated = false;
                        // For the current track the player seeks to 0 and any stored progress is
                        // reset. For other tracks only the stored progress is reset, which needs
                        // the bound cache service. Rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
                            }
                            screenUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
                            screenUpdated = true;
                        }
                        if (screenUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(menuId);
                        if (playlistItem != null) {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent to the cache service instead.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ZennoNix.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        LinearLayout contentAdLayout;
        ImageButton buttonWidget;

        setToolbarTitle(R.string.Audio487403_activity_title);


        // Replaces the stub with the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps its own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        buttonWidget = (ImageButton) findViewById(R.id.prev);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton) findViewById(R.id.next);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }

        // The local flag also becomes true when a fetch was in progress, so a restored fetch
        // counts like an open info dialog for the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // "PendingSoundType" holds the pending track index, not a sound type;
            // onSaveInstanceState writes it under the same key.
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                updateTitleText(statusText);
            }
            refreshRunning = savedInstanceState.getBoolean(PROGRESS_RUN_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        autoPlayPending = false;

        // When the manager is already loading, for instance after recreation during a load, no
        // second request is made. On first creation the expandable flag is recomputed, and the
        // refresh animation resumes if an expansion is running.
        if (!Audio487403_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487403_track_types, R.array.Audio487403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms, which is 24 hours, is used normally; 0 when a track-info dialog or
                // fetch is being restored.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four parallel arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio487403_track_files, R.array.Audio487403_track_titles, R.array.Audio487403_track_descriptions, R.array.Audio487403_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487403_track_types, R.array.Audio487403_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio487403_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        int rotation;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 makes applyTheme derive colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setPositiveButton(android.R.string.ok, positiveListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setOnCancelListener(cancelListener);
                dialog = alertBuilder.create();
                break;
            }

            case TRACK_INFO_LOAD_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the load dialog aborts the running fetch with interruption and
                // removes the dialog, so the next request builds a fresh one; with no task running
                // nothing is cleaned up.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_LOAD_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        // Shuffle entries leave handled false, so super also receives them; repeat entries count
        // as handled only when a playlist exists.
        if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always shows the no-current-track toast; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // The service's now-playing text is preferred, and the no_track text counts as
            // nothing. A shareable url is appended after a space. Without a service track the
            // playlist's cursor item is formatted by buildNowPlayingText, and empty text falls
            // back to the theme name.
            if (audioService != null && audioService.hasTrack()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, audioTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after a reload or expand.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo) {
                    TextView textView;
                    final ScrollView scrollView;

                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle;
                            String emptyTitle = getString(R.string.track_has_no_title);
                            // A null or empty title shows the track_has_no_title text.
                            if (title == null || title.length() <= 0) {
                                title = emptyTitle;
                            }
                            textView.setText(title);
                        }

                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View rule = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a rule and a text; the whole section is
                        // hidden when its value is null or empty, as for artist, album and year on
                        // live streams.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        rule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        rule = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        rule = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        rule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; a scroll set before layout would be limited to the
                                    // old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            }

            case TRACK_INFO_LOAD_DIALOG_ID: {
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams fetch server metadata unless their url is the last one
                    // rejected, in which case the title-only dialog is shown directly with empty
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            final ItemLoadListener listener = new ItemLoadListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            TrackMetadata trackMetadata = TrackMetadata.empty();
                            showTrackInfo(item, trackMetadata);
                        }
                    } else {
                        gettingTrackInfo = item;
                        final TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        // Asset tracks read tags from a file descriptor opened in the app's
                        // assets, and other tracks fetch over the network through HtmlFetchTask;
                        // both report to TrackInfoCallback.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "music" with uri "a.mp3" opens "music/a.mp3", while a null or
                                // empty folder uses the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + item.uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    // When the asset cannot be opened, the dialog still appears
                                    // with title and description only; the runnable is posted, so
                                    // the swap happens after this preparation returns.
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Without a pending item, for example after recreation without a saved
                        // item, the load dialog is removed and an error toast is shown.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem subItem;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio487403_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingSoundType", pendingTrackIndex);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_RUN_KEY, refreshRunning);
        outState.putBoolean(REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            Intent serviceIntent;
            serviceBinding = true;
            serviceIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs with whatever service reference is left from before; onServiceConnected
        // refreshes the controls again once the binding is up.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio487403_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        LinearLayout layout;

        if (background != -1) {
            themeColor = background;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        applyTheme(title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background, checks each cached record against its file on disk and
     * the service's playback state, and returns whether anything changed so onPostExecute can
     * redraw the rows. It reads the activity's playlist and both services through the activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio487403 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem np = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNp = item.isSameAs(np);
                            boolean isCached = activity.audioCacheService.isItemCached(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved record loses its saved flag when caching is off, the
                                // record has no file name, or the file is missing; for example, a
                                // record naming "t.mp3" whose file is gone is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean haveCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (haveCacheFile) {
                                        haveCacheFile = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (!haveCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (haveCacheFile) {
                                        haveCacheFile = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (haveCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record read above, so updates made
                                // earlier in this pass are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isNp)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this playlist is tagged STREAMING or
                            // PLAYING while it plays and PAUSED while paused; a stopped service
                            // leaves its record as it is.
                            if (isPlayingThis && isNp) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play-state tagging and
                    // no queued downloads.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCached = activity.audioCacheService.isItemCached(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean haveCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (haveCacheFile) {
                                        haveCacheFile = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (!haveCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCacheFile = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (haveCacheFile) {
                                        haveCacheFile = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (haveCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZennoNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this screen's one,
     * takes the saved modes and is reconciled with the service's playlist; a missing file triggers
     * an expand, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // holds no list or holds the same playlist as this screen.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio487403_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The saved modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist: {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.checkState();
                                // An equal list is handed over as is. A different playlist in the
                                // service makes the block exit, leaving the service untouched. The
                                // same playlist with changed content keeps the service's current
                                // track by remapping the cursor.
                                if (!oldPlaylist.isEqualTo(playlist)) {
                                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                                        break applyPlaylist;
                                    }
                                    // The old index is kept only while the new list holds the item
                                    // the service plays there. Otherwise the item is searched for
                                    // in the new list, first by item and then by url. If neither
                                    // search finds it, trackIndex stays -1 and the new list's
                                    // cursor is left as loaded.
                                    int trackIndex = oldPlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            trackIndex = newPlaylist.indexOf(audioItem);
                                            if (trackIndex == -1) {
                                                String url = audioItem.uri;
                                                trackIndex = newPlaylist.indexOfUri(url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                // The new list takes over the service's playback state even when
                                // the lists are equal.
                                newPlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, now carrying the current modes.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A paused track on the new list makes the elapsed-time label blink, as on a
                    // fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, but without saving here, since the
                // expand request already asked the manager to save, and without the playback
                // refresh; the animation stops even when no playlist arrived.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio487403_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist: {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist oldPlaylist = audioService.getPlaylist();
                            if (oldPlaylist != null) {
                                Playlist.checkState();
                                if (!oldPlaylist.isEqualTo(playlist)) {
                                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                                        break applyPlaylist;
                                    }
                                    int trackIndex = oldPlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            trackIndex = newPlaylist.indexOf(audioItem);
                                            if (trackIndex == -1) {
                                                String url = audioItem.uri;
                                                trackIndex = newPlaylist.indexOfUri(url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                newPlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ZennoNix.Audio487403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws on a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                final String statusString = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Mirrors service broadcasts on the screen, and ignores them all unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of a PlaybackState constant; valueOf throws
                // on anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            updateTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the bar and elapsed
                        // time to zero.
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();

                        // A stopped track blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            updateTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so each one can show its current state.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }

            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(seekTime);
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, non-empty text is
                // replaced by a blank title unless no_track is already displayed.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                updateTitleText(text);
            } else if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if (error != null) {
                    updateTitleText(error);
                }
            }
        }
    }

    /**
     * Receives live-stream metadata for one item. Success goes to showTrackInfo; errors with
     * ERROR_NOT_STATUS or ERROR_NO_PAGE store the html argument in lastBadHtml, which isNewHtml
     * compares with item urls, and other error codes change nothing here.
     */
    static final class ItemLoadListener implements MetadataFetchTask.FetchListener
    {
        final Audio487403 owner;
        final AudioItem item;

        ItemLoadListener(Audio487403 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(TrackMetadata metadata)
        {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            if ((errorCode == MetadataFetchTask.ERROR_NOT_STATUS) || (errorCode == MetadataFetchTask.ERROR_NO_PAGE))
            {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Receives asset or network track info for one item. It removes the load dialog, fills title
     * and description from the item and artist, album and year from the result, or blanks them for
     * a null result, clears the server section and then shows the info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audio487403 owner;
        final AudioItem item;

        TrackInfoCallback(Audio487403 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            owner.removeDialog(TRACK_INFO_LOAD_DIALOG_ID);
            owner.clearTrackInfoTask();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.clearPendingTrackInfoItem();
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Fallback when an asset cannot be opened: removes the load dialog and shows the info dialog
     * with the item's title and description only, all other sections blank.
     */
    static final class ShowTrackInfoRunnable implements Runnable
    {
        final Audio487403 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio487403 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(TRACK_INFO_LOAD_DIALOG_ID);
            owner.clearTrackInfoTask();
            owner.clearPendingTrackInfoItem();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Posted when the load dialog has no pending item: removes the dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio487403 owner;

        TrackInfoErrorRunnable(Audio487403 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(TRACK_INFO_LOAD_DIALOG_ID);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
