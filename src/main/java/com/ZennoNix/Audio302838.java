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
 * Serves as its own click listener for the control buttons and as the TrackListAdapter's
 * item-click and context-menu listener; setupRecyclerAdapter passes this instance three times to
 * the adapter constructor, so row taps and row menus come back into onItemClick,
 * onCreateContextMenu and onContextItemSelected here.
 */
public class Audio302838 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Request code of the system "modify settings" screen
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Set only when onToolbarSwatchReady receives a vibrant color other than -1, and then painted
     * as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so it
     * survives in instance state as StatusText. refreshPlaybackUi and the service receiver compare
     * it with R.string.no_track to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Filled by onServiceConnected from the binder and cleared in onDestroy; it can be null at any
     * other point too, so the code guards its uses with a null check or with
     * isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and nulled right after unregistering in onStop;
     * setRingtoneReceiver and playlistManagerReceiver follow the same pattern, so each receiver is
     * registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. When it is null, the context menu's cache actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained at the top of onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its onPostExecute also checks isCancelled, so a cancelled
     * run leaves the list untouched.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; each path that ends in
     * showDialog(2) sets all of them first, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; the fetch callbacks and
     * the cancel handler clear it, and it is saved as GettingTrackInfo so a recreated activity
     * still knows the request.
     */
    AudioItem pendingItem;
    /**
     * Holds the running fetch, whichever of MetadataFetchTask, AssetMetadataTask or HtmlFetchTask
     * onPrepareDialog started, so cancelling dialog 3 or onDestroy can cancel it with interruption
     * allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose fetch produced no metadata. isNewTrackUrl returns false
     * for it, so a repeat request for that stream skips the network and shows the item's own info
     * straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It turns on the refresh action, makes onStop save the playlist and lets
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next moment both a playlist and a service are present plays track 0; onCreate
     * resets it to false and each autoplay branch clears it after use.
     */
    private boolean playlistPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found by onCreateOptionsMenu; it stays null before the menu is built and
     * when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation start requested before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is about to show until its OK button or cancel clears
     * it; onSaveInstanceState uses it to decide whether to capture the dialog's scroll.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced by the manager's playlist on load or
     * expansion, and by the service's own instance in onServiceConnected when the two match.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    /**
     * These view references are looked up lazily; onStop and playTrackAt clear seekBar or
     * trackTitleView so the next use finds the current view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the app label id as not yet set; onCreate fills it in from ThemeColors.
     */
    int appLabelId = -1;

    // Pending "set as sound" request: the permission request code and the track index
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * toast instead of creating a new one.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls, and again by onToolbarSwatchReady; it
     * tints play, pause, prev, next, the title and time labels, and the shuffle and repeat
     * indicators when they are on.
     */
    private int primaryColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators when they are off. applyThemeColors derives it from
     * primaryColor through ThemeUtils.getSecondaryColor when a toolbar theme exists, and otherwise
     * makes it equal to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindPending is
     * true from the bindService call until an unbind, so onStart never binds a second time while a
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the matching context menu entries and their handling in
     * onContextItemSelected; the ringtone entry also needs isCellularPhone. shareInToolbar decides
     * whether the options menu keeps the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * The visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on the main thread; fetch callbacks use it
     * to switch dialogs from there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on first creation. It is played
     * once, when both a playlist and a service exist, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the service as soon as the bind completes and reconciles the two playlists: an
     * equivalent service playlist replaces the local one, while an empty service gets the local
     * one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef yields the service, and the
            // checks that follow allow that to be null.
            Audio302838.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio302838.this.serviceBound = true;
            // Redraws the controls from the service state before any playlist handoff, so a
            // service already playing this playlist shows at once.
            Audio302838.this.refreshPlaybackUi();
            // A service paused on this playlist starts the blinking time label, matching what the
            // receiver does on a Paused broadcast that arrived while unbound.
            if (Audio302838.this.audioService != null && Audio302838.this.isPlayingThisPlaylist() && Audio302838.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio302838.this.blinker != null) {
                    Audio302838.this.blinker.start();
                }
            }
            if (Audio302838.this.playlist != null && Audio302838.this.audioService != null) {
                Playlist servicePlaylist = Audio302838.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Keeping the service's instance means the list, the current index and the
                    // player state come from one object, which the adapter then draws.
                    if (Audio302838.this.playlist.isSameAs(servicePlaylist)) {
                        Audio302838.this.playlist = servicePlaylist;
                        // The same reset appears wherever this class hands a playlist to the
                        // service for playback: startIndex goes to 0 and auto-resume is turned
                        // off.
                        Audio302838.this.audioService.startIndex = 0;
                        Audio302838.this.audioService.setAutoResume(false);
                        TrackListAdapter listAdapter = (TrackListAdapter) Audio302838.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one takes the local playlist, so a
                    // later play command has something to act on.
                    Audio302838.this.audioService.setPlaylist(Audio302838.this.playlist);
                    Audio302838.this.audioService.startIndex = 0;
                    Audio302838.this.audioService.setAutoResume(false);
                }
                // The launch extra wins over playlistPending and both are consumed here, so
                // setupRecyclerAdapter does not start the track again. Unlike
                // setupRecyclerAdapter, this path plays without first checking whether the service
                // is already playing.
                if (Audio302838.this.autoPlayTrack >= 0) {
                    Audio302838.this.playTrackAt(Audio302838.this.autoPlayTrack);
                    Audio302838.this.autoPlayTrack = -1;
                    Audio302838.this.playlistPending = false;
                } else if (Audio302838.this.playlistPending) {
                    Audio302838.this.playTrackAt(0);
                    Audio302838.this.playlistPending = false;
                }
            }
            // With the service connected, the effective modes can fall back on the service's
            // values, so the indicators are redrawn.
            Audio302838.this.updateShuffleIndicator(Audio302838.this.getEffectiveShuffleMode());
            Audio302838.this.updateRepeatIndicator(Audio302838.this.getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference and bindPending keeps its
            // value, so onStart will not bind again while bindPending is still set.
            Audio302838.this.serviceBound = false;
        }
    };

    /**
     * Binds the cache service for the screen's lifetime between onStart and onStop; onStart binds
     * it and onStop unbinds it every cycle without checks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio302838.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio302838.this.cacheBound = true;
            // This pair of calls runs on every connection, switching to audio_cache.dat first and
            // then calling mergeAndDelete with this screen's own cache file name.
            Audio302838.this.cacheService.switchCache("audio_cache.dat");
            Audio302838.this.cacheService.mergeAndDelete("Audio302838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio302838.this.cacheBound = false;
            // Any outstanding cache request is dropped together with the connection.
            Audio302838.this.cacheRequest = null;
        }
    };

    // Makes the current time label blink while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the time label between visible and invisible; stopBlinking stops the
        // blinker and forces the label back to visible.
        @Override
        public final void run() {
            if (Audio302838.this.currentTimeView != null) {
                if (Audio302838.this.blinkVisible) {
                    Audio302838.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio302838.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio302838.this.blinkVisible = !Audio302838.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports isPlaying, so the loop ends on its own when playback pauses or stops;
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio302838.this.audioService != null) {
                if (Audio302838.this.seekBar != null) {
                    int position = Audio302838.this.audioService.getCurrentPosition();
                    // A position of -1 means there is none, and the label then shows 0:00.
                    if (position != -1) {
                        Audio302838.this.seekBar.setProgress(position);
                        Audio302838.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio302838.this.seekBar.setProgress(position);
                        Audio302838.this.setCurrentTimeText("0:00");
                    }
                    if (Audio302838.this.audioService.isPlaying()) {
                        Audio302838.this.seekBar.postDelayed(Audio302838.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and listening-to text for one item. For title "Song", artist "A", no album
     * and year "1999" the text is "Song (A, 1999)"; an item with a shareable URI gets a space and
     * its URI appended. An item with no title yields just its URI, and a null item or one without
     * title and URI yields an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of artist, album and year is
                // non-empty, and the parts keep the order artist, album, year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String formattedTitle = title + " (";
                    if (hasArtist) {
                        formattedTitle = formattedTitle + artist;
                        if (hasAlbum) {
                            formattedTitle = formattedTitle + ", " + album;
                        }
                        if (hasYear) {
                            formattedTitle = formattedTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        formattedTitle = formattedTitle + album;
                        if (hasYear) {
                            formattedTitle = formattedTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        formattedTitle = formattedTitle + year;
                    }
                    title = formattedTitle + ")";
                }
                nowPlayingText = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the URI alone is used, and a null or empty URI leaves the text
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty result passes through R.string.listening_to; an empty one, as for a null
        // item, is returned as is.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * requestCode is the menu choice (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code; trackIndex is the track index. The choice maps to sound types 1, 2 and 4 as
     * getSoundTypeName expects, so an alarm is request code 3 but sound type 4. Both values are
     * stored so onRequestPermissionsResult or onActivityResult can finish the request later.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored before any branch so the rationale dialog, onRequestPermissionsResult or
        // onActivityResult can pick the request up later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means storage is not yet writable.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a confirm dialog explains the request first. Only
            // the positive button goes on to ask, reusing the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The negative button, any other button and cancel all drop the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio302838.this.permissionRequestCode = -1;
                                Audio302838.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio302838.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio302838.this.permissionRequestCode);
                                return;
                            default:
                                Audio302838.this.permissionRequestCode = -1;
                                Audio302838.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio302838.this.permissionRequestCode = -1;
                        Audio302838.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // On a first request the answer arrives in onRequestPermissionsResult under
                // requestCode.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With storage already writable the sound is set at once and the pending pair is
            // cleared here, because no callback will follow.
            switch (requestCode) {
                case 1: setItemAsSound(trackIndex, 1); break;
                case 2: setItemAsSound(trackIndex, 2); break;
                case 3: setItemAsSound(trackIndex, 4); break;
                default: break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the maximum age in
     * milliseconds unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ZennoNix.Audio302838.PlaylistManager.action.LOAD", null, this, Audio302838_PlaylistManager.class);
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio302838_playlist.json");
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the live stream metadata callback. It clears the fetch state and then, on the
     * main thread, swaps progress dialog 3 for info dialog 2. Live streams show only the title,
     * stream status and listener figures, and the description; artist, album and year stay blank.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackMetadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio302838.this.removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    // A null result and the shared TrackMetadata.empty() instance, compared by
                    // identity, both mean that no metadata was found.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio302838.this.trackInfoTitle = item.title;
                        Audio302838.this.trackInfoShoutcast = "";
                    } else {
                        String streamName = trackMetadata.getStreamTitle();
                        // For item title "Radio" and stream title "Live" the dialog title becomes
                        // "Radio", two line separators, then "Live"; an empty stream title leaves
                        // just "Radio".
                        Audio302838.this.trackInfoTitle = streamName.length() > 0 ? item.title + lineSeparator + lineSeparator + streamName : item.title;

                        int status = trackMetadata.status;
                        String listenerStats = Audio302838.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                + lineSeparator + Audio302838.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                + lineSeparator + Audio302838.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                + lineSeparator + Audio302838.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        // A non-zero status selects the online label, zero the offline label, and
                        // the listener and bitrate lines follow on their own lines.
                        Audio302838.this.trackInfoShoutcast = Audio302838.this.getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + listenerStats;
                    }

                    Audio302838.this.trackInfoArtist = "";
                    Audio302838.this.trackInfoAlbum = "";
                    Audio302838.this.trackInfoYear = "";
                    Audio302838.this.trackInfoDescription = item.description;
                    Audio302838.this.trackInfoScrollY = 0;
                    Audio302838.this.showingTrackInfo = true;
                    Audio302838.this.showDialog(2);
                    // Remembering the URI lets isNewTrackUrl skip the network on the next request
                    // for the same stream.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio302838.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with the primary color without changing the image;
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                case SEQUENTIAL: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
                default: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator and the PLAYLIST_MODE preference, which getEffectiveShuffleMode reads first
     * afterwards.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist isSameAs the local one it is left unshuffled here,
                // since the local playlist was just shuffled; a different list, or any list when
                // there is no local one, is shuffled on its own.
                boolean needShuffle = playlist == null || !servicePlaylist.isSameAs(playlist);
                if (needShuffle) { servicePlaylist.shuffle(); }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode there shows no toast, while the
        // indicator button passes a message.
        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary color and ALL_TRACKS the repeat icon in
     * the primary color; OFF and any other mode show the repeat icon in the secondary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                case OFF: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
                case ALL_TRACKS: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary)); repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                default: repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, then shows the toast when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist; in every
     * other case the play button shows, so another screen's playback never shows as playing here.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist()) { showPause = true; } else { showPause = false; }
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { if (showPause) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { if (showPause) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks on disk
     * the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL also counts as not new, so onPrepareDialog shows the item's own info without
     * fetching.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Covers the write-settings step of setting a sound. On OK it opens the system write-settings
     * screen for this package; onActivityResult then rechecks canWriteSettings and, if allowed,
     * carries on with setSoundWithPermission using the stored pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: Audio302838.this.permissionRequestCode = -1; Audio302838.this.pendingTrackIndex = -1; return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ZennoNix"));
                        Audio302838.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        return;
                    default: Audio302838.this.permissionRequestCode = -1; Audio302838.this.pendingTrackIndex = -1; return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio302838.this.permissionRequestCode = -1;
                Audio302838.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers assign newPlaylist to the playlist field before calling, so this
                // compares the service's list with the new one as well. When it is neither equal
                // to it nor isSameAs it, the early return leaves the service with its own
                // playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the new list holds the item
                    // the service reports as current there. Otherwise the item is looked up in the
                    // new list, first as an item and then by URL. For example, if the service plays
                    // the track that sat at index 3 and the reloaded list has it at 5, the new
                    // playlist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                // The new playlist takes over the service's playback state so the list draws the
                // right playing or paused marks.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist, in which case the new one is handed
            // over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then has
     * its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) { toast.setText(message); toast.show(); }
        }
    }

    /**
     * A color of -1 means derive the primary color from the toolbar theme; onCreate passes -1 and
     * onToolbarSwatchReady passes its color. With -1 and no toolbar theme attribute, primaryColor
     * keeps its previous value. The secondary color is derived from the primary one when a toolbar
     * theme exists, and otherwise equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeRes2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes2), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) { titleView.setTextColor(primaryColor); }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) { currentTimeTextView.setTextColor(primaryColor); }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) { prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) { nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) { shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) { repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) { totalTimeTextView.setTextColor(primaryColor); }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and that a ringtone goes only to a device with a phone
     * radio. Each failed check shows a long toast; only when all pass does SetRingtoneService
     * start with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int type) {
        AudioItem selectedItem = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) { selectedItem = playlist.getItem(index); }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(text); }
    }

    /**
     * Moves the local cursor first and then needs the adapter to return an item at that index, or
     * nothing is sent to the service. On success the playlist goes to the service and a play
     * intent carries the index. If the service is not bound yet, a bind starts and
     * onServiceConnected refreshes the controls later; otherwise they refresh now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) { playlist.setCurrentIndex(index); }
        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) { audioItem = listAdapter.getItem(index); }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(currentTime); }
    }

    /**
     * Only sound types 1, 2 and 4 are accepted and any other value throws; setSoundWithPermission
     * and onRequestPermissionsResult map menu choice 3 to type 4 before calling setItemAsSound,
     * which calls this.
     */
    private String getSoundTypeName(int typeId) {
        int nameResId;
        switch (typeId) {
            case 1: nameResId = R.string.ringtone; break;
            case 2: nameResId = R.string.notification_sound; break;
            case 4: nameResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return getString(nameResId);
    }

    /**
     * Records the text in statusText before touching the view, so the title survives in instance
     * state even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(title); }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save it. A
     * template playlist carrying the name, origin, current modes and owner class is published
     * through the static setCurrentPlaylist before the intent is sent. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation starts now or as soon as
     * the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ZennoNix.Audio302838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302838_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same name the resource-built playlist gets in onCreate, so both paths produce the
        // same playlist name.
        playlistBuilder.name = "Audio302838/playlist_2";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist templatePlaylist = playlistBuilder.build();
        Audio302838_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302838_track_files);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302838_track_titles);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302838_track_descriptions);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302838_track_types);
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio302838_playlist.json");
        expandIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Does nothing until onCreate has found the RecyclerView. The adapter is created once and
     * later only given the new playlist, then the saved scroll position is applied. When both a
     * playlist and a service exist, a pending autoplay track or playlistPending is consumed;
     * without both, autoPlayTrack is kept for onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302838));
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) { listAdapter.setPlaylist(playlist); }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when
                // it is paused on a different playlist. A service already playing, or paused on
                // this playlist, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending to play, so playlistPending, already false, is left alone.
                return;
            }
            playlistPending = false;
        }
    }

    /**
     * A shared file named com.ZennoNix.AudioActivity, opened in private mode 0, holds the shuffle
     * and repeat modes; the list position uses getPreferences instead, which is private to this
     * activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ZennoNix.AudioActivity", 0);
    }

    /**
     * Preference first, then the playlist, then the service, then OFF. getSavedRepeatMode returns
     * OFF for a missing key, so the later fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null) { savedRepeatMode = playlist.repeatMode; }
            else if (audioService != null) { savedRepeatMode = audioService.getRepeatMode(); }
            else { savedRepeatMode = Playlist.RepeatMode.OFF; }
        }
        return savedRepeatMode;
    }

    /**
     * Same chain as the repeat mode, ending in SEQUENTIAL; a missing key already yields SEQUENTIAL
     * from getSavedShuffleMode.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            if (playlist != null) { savedShuffleMode = playlist.shuffleMode; }
            else if (audioService != null) { savedShuffleMode = audioService.getShuffleMode(); }
            else { savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return savedShuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }
    }

    /**
     * Saves the first fully visible row, with -1 mapped to row 0, together with the player state
     * and current track when a playlist exists; onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; callers add isPlaying or getState when they need more than that.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older versions are taken as already
     * able to write settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise refreshPending makes
     * onCreateOptionsMenu start it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when there is no menu item, so a deferred start is not replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again each call because onStop clears it. With the service on this
     * playlist it enables seeking, sets the maximum to the duration and shows position and total,
     * starting the progress loop when playing. Otherwise it resets the controls to an empty state,
     * stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when no title view is cached or
                    // the title is unset or no_track, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The duration is read again for the total label, and -1 shows as 0:00.
                    duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) { totalTime = TimeFormatter.format(duration); }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from this code also
                        // fire this listener, but with fromUser false.
                        if (fromUser && Audio302838.this.audioService != null) {
                            if (Audio302838.this.isPlayingThisPlaylist()) {
                                Audio302838.this.audioService.seekTo(progress);
                            }
                            Audio302838.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The pause button shows only while the service plays; a paused track keeps the
                // play button visible.
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so no track keeps a playing mark once the service no longer
                // holds this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the static setCurrentPlaylist and then asks the
     * manager to write it to the playlist file; the PLAYLIST_SAVED reply triggers no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ZennoNix.Audio302838.PlaylistManager.action.SAVE", null, this, Audio302838_PlaylistManager.class);
        saveIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio302838_playlist.json");
        Audio302838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forcing the label visible keeps a blink from leaving the time hidden after playback resumes
     * or stops.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as -1, are ignored; any other position goes to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * The menu group id encodes the action, 6 for info, 1 ringtone, 2 notification, 3 alarm and 4
     * share, while the item id carries the track index that onContextItemSelected reads back. An
     * invalid index gives an empty menu, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302838_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the write-settings screen's return. If settings can now be written, the stored
     * request goes back through setSoundWithPermission, which still checks the storage permission;
     * otherwise the pending pair is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // The pair is saved in instance state, so it survives the activity being recreated
                // while the settings screen was open.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play, pause and stop send intents to a bound service, prev and
     * next act on the service or the local cursor, and the indicators toggle shuffle and cycle
     * repeat. Without a bound service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist over and starts at its current index,
                    // or at index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
                return;
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev goes to the service; otherwise only
                // the local cursor moves and the list redraws to show it. Next below works the
                // same way.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL counts as on and turns it off.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index; -1 goes straight to the superclass. Group 6 opens the info
     * flow, groups 1 to 4 are the sound and share entries built in onCreateContextMenu, and groups
     * 11 to 19 are cache and playback actions; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Setting a sound needs two grants in sequence: write settings first,
                        // through requestWriteSettingsThenSet, then storage, through
                        // setSoundWithPermission. Menu choice 3 stays 3 here and becomes sound
                        // type 4 later.
                        if (ringtoneEnabled) { if (canWriteSettings()) { setSoundWithPermission(1, trackIndex); } else { requestWriteSettingsThenSet(1, trackIndex); } }
                        break;
                    case 2:
                        if (notificationEnabled) { if (canWriteSettings()) { setSoundWithPermission(2, trackIndex); } else { requestWriteSettingsThenSet(2, trackIndex); } }
                        break;
                    case 3:
                        if (alarmEnabled) { if (canWriteSettings()) { setSoundWithPermission(3, trackIndex); } else { requestWriteSettingsThenSet(3, trackIndex); } }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String str = buildNowPlayingText(audioItem);
                                    // If the item yields no text, the share falls back to
                                    // listening_to with the theme name for appLabelId.
                                    if (str.length() == 0) { str = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId)); }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", str);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) { startActivity(shareIntent); }
                        }
                        break;
                    default:
                        Intent audioControlIntent;
                        switch (groupId) {
                            // Download then play: builds a PLAY intent for AudioService with the
                            // track index, playlist id, manager prefix and title, plus a
                            // PendingIntent that reloads the playlist file, and gives both to the
                            // cache service as the autoplay action. Each PendingIntent gets its
                            // own code from RequestCodes.next, because PendingIntents matching in
                            // action, data, component and request code count as one whatever their
                            // extras, and flag 0 would reuse an earlier one.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    // Only cacheable items that are not live streams can be
                                    // downloaded.
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist localPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent startIntent = new Intent("com.ZennoNix.audio.action.PLAY", null, this, AudioService.class);
                                        startIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", trackIndex);
                                        startIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                                        if (localPlaylist != null) {
                                            startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", localPlaylist.id);
                                        }
                                        startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", Audio302838_PlaylistManager.getPrefsName());
                                        if (title != null && !title.isEmpty()) {
                                            startIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio302838_PlaylistManager.createLoadIntent(this, "Audio302838_playlist.json");
                                        startIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                        if (autoPlayIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with the autoplay flag and intent as extras.
                                            if (cacheService != null) {
                                                cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                            } else {
                                                Intent autoPlayServiceIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                autoPlayServiceIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                                autoPlayServiceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                                autoPlayServiceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                startService(autoPlayServiceIntent);
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Plain download with AUTOPLAY false, with the same cacheable,
                            // non-live check.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService == null) {
                                            Intent cacheIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.ZennoNix.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                        } else {
                                            cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                                break;
                            // Cancelling a download needs the bound cache service; without it
                            // nothing happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrackAt(trackIndex);
                                break;
                            // Pause and stop act only when the service holds this playlist and the
                            // chosen row is its current track, so a menu on another row cannot
                            // stop what is playing.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    audioControlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(audioControlIntent);
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    audioControlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(audioControlIntent);
                                }
                                break;
                            // Resets progress to zero. For the current track of the service's
                            // playlist the service seeks to 0 and the cached progress is cleared;
                            // for other tracks only the cached progress is cleared, and only with
                            // a bound cache service. The list redraws when something was reset.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                                    boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(trackIndex);
                                    if (isCurrentTrack) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) { cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0); }
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                                        isCurrentTrack = true;
                                    }
                                    if (isCurrentTrack) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                                    }
                                }
                                break;
                            // Deletes the cached file through the bound service, or with a DELETE
                            // intent when none is bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (cacheService == null) {
                                            Intent deleteIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
                        break;
                }
            } else if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            // Every group handled above returns true, even when a guard skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local starts from the saved flag like the field, but also turns true when a fetch
        // was pending, so loadPlaylistIfStale is then asked for a fresh load with a maximum age of
        // 0.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio302838_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its own root declares.
            controlsStub.setInflatedId(-1);
            // If inflation yields no view the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled when still unset.
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }
        // Restores what onSaveInstanceState wrote, key by key; note the track index of a pending
        // sound request lives under PendingSoundType.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is reapplied to the view straight away.
            if (statusText != null) { setTrackTitle(statusText); }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        // Reading the autoplay extra only on first creation keeps a rotation from starting the
        // track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        playlistPending = false;
        // When the manager is idle, an expandable playlist is requested from file and otherwise
        // the playlist is built here from the resource arrays. When it is busy, the playlist will
        // arrive by broadcast once onStart registers the receiver, so only the flags are set and a
        // running expansion restarts the animation.
        if (!Audio302838_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302838_track_types, R.array.Audio302838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start allows a saved playlist up to 86400000 ms, one day, old; with the
                // info dialog showing or a fetch pending the maximum age is 0.
                loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio302838/playlist_2";
                Playlist.PlaylistBuilder builder2 = playlistBuilder.fromResources(this, R.array.Audio302838_track_files, R.array.Audio302838_track_titles, R.array.Audio302838_track_descriptions, R.array.Audio302838_track_types);
                builder2.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder2.shuffleMode = getEffectiveShuffleMode();
                builder2.repeatMode = getEffectiveRepeatMode();
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302838_track_types, R.array.Audio302838_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302838_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call into the same layout.
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info in an inflated layout kept in trackInfoView; both
     * its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog alertDialog;
        switch (dialogId) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        Audio302838.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio302838.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                alertDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch with interruption allowed
                        // and clears its state; removeDialog drops the managed dialog so it is
                        // built afresh next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                alertDialog = super.onCreateDialog(dialogId);
                break;
        }
        return alertDialog;
    }

    /**
     * Promotes the share item into the toolbar when enabled, and keeps the refresh item only for
     * expandable playlists, replaying a refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) { startRefreshAnimation(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Completed binds are released in onStop; here a bind still pending is released, and the
        // fetch and the references are dropped.
        if (bindPending) {
            unbindService(audioConnection);
            bindPending = false;
            serviceBound = false;
        }
        // Cancels a fetch still running so its callback does not show dialogs after the activity
        // is gone.
        if (metadataTask != null) { metadataTask.cancel(true); metadataTask = null; }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the service reference makes any late callback see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Most items mark themselves handled. The shuffle items leave handled false, so
     * super.onOptionsItemSelected also sees them, and the repeat items count as handled only with
     * a playlist present; without one nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        boolean handled = false;
        switch (menuItemId) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so restoreListScroll can return to
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's current title, skipping the no_track text, and adds
                // the URL for items that show it. Without a service track it uses the playlist's
                // current item. With nothing at all, it uses the text built from
                // ThemeColors.getThemeName.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop is marked handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the position survives whenever the screen leaves the foreground.
        saveListState();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills the title and shows each of the artist, album, year, stream and
     * description sections, with heading and divider, only when its text is non-empty. For dialog
     * 3 it starts the fetch that fits the pending item: stream metadata for live streams, asset
     * metadata for bundled files, and a page fetch for anything else.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    // An empty or missing title shows R.string.track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets the text lay out first, so the saved offset
                            // lands where it was before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio302838.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
                return;
            }
        } else if (dialogId == 3) {
            // A final local copy is kept for the callbacks, because the field is cleared while
            // they are pending.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackUrl(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        MetadataFetchTask.FetchListener metadataCallback = new MetadataFetchTask.FetchListener() {
                            @Override
                            public final void onMetadataFetched(TrackMetadata trackMetadata) {
                                showTrackInfoDialog(pendingItem, trackMetadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // Same URL as the last stream without metadata: the dialog shows the item's
                    // own info with no network request.
                    showTrackInfoDialog(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                TrackInfoListener htmlCallback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo details) {
                        metadataTask = null;
                        Audio302838.this.pendingItem = null;
                        removeDialog(3);
                        // For example, a fetch with an empty title keeps the item's own title,
                        // while a null result leaves artist, album and year as empty strings.
                        trackInfoTitle = details != null && details.title != null && details.title.length() > 0 ? details.title : pendingItem.title;
                        trackInfoAlbum = details != null ? details.album : "";
                        trackInfoArtist = details != null ? details.artist : "";
                        trackInfoYear = details != null ? details.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(htmlCallback);
                    metadataTask = assetMetadataTask;
                    try {
                        String fileName = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For folder "music" and file "a.mp3" the asset path is "music/a.mp3"; a
                        // null or empty folder uses the file name alone.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        // If the asset cannot be opened, the basic info is shown instead; posting
                        // defers the dialog swap until this onPrepareDialog call has returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = pendingItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
                metadataTask = htmlFetchTask;
                htmlFetchTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu is prepared.
     * For repeat, ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single, and OFF
     * or any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getEffectiveShuffleMode();
                int checkedItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOption = shuffleMenu.findItem(checkedItemId);
                if (shuffleOption != null) { shuffleOption.setChecked(true); }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: checkedItemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: checkedItemId = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem repeatOption = repeatMenu.findItem(checkedItemId);
                if (repeatOption != null) { repeatOption.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in setSoundWithPermission.
        // An empty grantResults (an interrupted
        // request) counts as denied. The pending request is cleared after any result, including
        // codes passed to the superclass.
        switch (i) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setItemAsSound(pendingTrackIndex, 1); }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setItemAsSound(pendingTrackIndex, 2); }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setItemAsSound(pendingTrackIndex, 4); }
                break;
            default:
                super.onRequestPermissionsResult(i, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: a manager status of EXPANDED triggers a new expansion,
     * SAVED a load of a file up to one day old, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio302838_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate. The dialog's scroll offset is taken from the
     * live view only while the info dialog shows; otherwise the key is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) { bundle.putParcelable("GettingTrackInfo", pendingItem); }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putInt("PermissionRequestCode", permissionRequestCode);
        bundle.putInt("PendingSoundType", pendingTrackIndex);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) { trackInfoScrollY = scrollView.getScrollY(); bundle.putInt("TrackInfoScrollY", trackInfoScrollY); }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read at every start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; the START action and player type 0 go
        // along with the bind.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound at every start without a check, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio302838.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        }
        // The service may not be connected yet, in which case this draws the empty state and
        // onServiceConnected redraws once it arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio302838_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }
        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }
        // A bind that has not yet connected is not released here; onDestroy releases it through
        // bindPending.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) { localBroadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (setRingtoneReceiver != null) { localBroadcastManager.unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }
        if (playlistManagerReceiver != null) { localBroadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 means none, leaving the controls background alone; the toolbar theme
     * color goes on to applyThemeColors either way, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarThemeColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is handed on to the service and the list, NOT_LOADED falls back to expansion, and an ERROR
     * with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Because && binds tighter than ||, updateService stays true when the service has
                // no playlist or holds one that isSameAs the old local playlist, and turns false
                // when there is no service or it holds a different one. This is decided before the
                // local playlist is replaced.
                if (Audio302838.this.audioService == null || Audio302838.this.audioService.getPlaylist() != null && !Audio302838.this.audioService.getPlaylist().isSameAs(Audio302838.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so a missing preference falls back to the
                // old playlist's modes rather than the loaded file's.
                Playlist.RepeatMode repeatMode = Audio302838.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio302838.this.getEffectiveShuffleMode();
                Playlist loaded = Audio302838_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio302838.this.playlist = loaded;
                    Audio302838.this.playlist.repeatMode = repeatMode;
                    Audio302838.this.playlist.shuffleMode = shuffleMode;
                    Audio302838.this.syncServicePlaylist(Audio302838.this.playlist);
                    Audio302838.this.setupRecyclerAdapter();
                    Audio302838.this.updateShuffleIndicator(Audio302838.this.getEffectiveShuffleMode());
                    Audio302838.this.updateRepeatIndicator(Audio302838.this.getEffectiveRepeatMode());
                    // A loaded playlist is written back right away, while the expanded branch
                    // below skips this because expansion was requested with SAVE_AFTER_EXPANDING.
                    Audio302838.this.savePlaylist();
                    if (updateService) {
                        Audio302838.this.audioService.setPlaylist(Audio302838.this.playlist);
                        Audio302838.this.audioService.startIndex = 0;
                    }
                    Audio302838.this.refreshPlaybackUi();
                    if (Audio302838.this.audioService != null && Audio302838.this.isPlayingThisPlaylist() && Audio302838.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio302838.this.blinker != null) {
                            Audio302838.this.blinker.start();
                        }
                    }
                }
            } else if ("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded instead.
                Audio302838.this.expandPlaylist();
            } else if ("com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio302838.this.audioService == null || Audio302838.this.audioService.getPlaylist() != null && !Audio302838.this.audioService.getPlaylist().isSameAs(Audio302838.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio302838.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio302838.this.getEffectiveShuffleMode();
                Playlist loaded = Audio302838_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio302838.this.playlist = loaded;
                    Audio302838.this.playlist.repeatMode = repeatMode;
                    Audio302838.this.playlist.shuffleMode = shuffleMode;
                    Audio302838.this.syncServicePlaylist(Audio302838.this.playlist);
                    Audio302838.this.setupRecyclerAdapter();
                    Audio302838.this.updateShuffleIndicator(Audio302838.this.getEffectiveShuffleMode());
                    Audio302838.this.updateRepeatIndicator(Audio302838.this.getEffectiveRepeatMode());
                    if (updateService) {
                        Audio302838.this.audioService.setPlaylist(Audio302838.this.playlist);
                        Audio302838.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                Audio302838.this.stopRefreshAnimation();
            } else if (!"com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ZennoNix.Audio302838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio302838.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about another playlist are dropped before any action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio302838.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        Audio302838.this.refreshPlaybackUi();
                        Audio302838.this.updatePlayPause(true);
                        Audio302838.this.stopBlinking();
                        break;
                    case Paused:
                        Audio302838.this.updatePlayPause(false);
                        if (Audio302838.this.blinker != null) {
                            Audio302838.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it may need to be found again
                        // here.
                        if (Audio302838.this.seekBar == null) {
                            Audio302838.this.seekBar = (SeekBar) Audio302838.this.findViewById(R.id.seekbar);
                        }
                        if (Audio302838.this.seekBar != null) {
                            Audio302838.this.seekBar.setProgress(0);
                        }
                        Audio302838.this.setCurrentTimeText("0:00");
                        Audio302838.this.updatePlayPause(false);
                        Audio302838.this.stopBlinking();
                        // The title is cleared only when it does not already read no_track.
                        if (Audio302838.this.statusText != null && !Audio302838.this.statusText.equals(Audio302838.this.getString(R.string.no_track))) {
                            Audio302838.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the new title while resetting the
                    // position, so the controls read as starting before audio begins.
                    case Preparing:
                        if (Audio302838.this.audioService != null) {
                            Audio302838.this.setTrackTitle(Audio302838.this.audioService.getNowPlayingText());
                        }
                        Audio302838.this.updatePlayPause(true);
                        Audio302838.this.stopBlinking();
                        if (Audio302838.this.seekBar != null) {
                            Audio302838.this.seekBar.setProgress(0);
                        }
                        Audio302838.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marks follow the service.
                RecyclerView.Adapter adapter = Audio302838.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio302838.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    Audio302838.this.seekBar.setProgress(seekPosition);
                    Audio302838.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is shown blanks the title instead, keeping a stopped
                // track from showing as now playing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio302838.this.getString(R.string.no_track);
                } else if (Audio302838.this.audioService != null && Audio302838.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio302838.this.statusText != null && !Audio302838.this.statusText.equals(Audio302838.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio302838.this.setTrackTitle(nowPlayingText);
            } else if (!"com.ZennoNix.broadcast.TRACK_CHANGED".equals(action)) {
                // A non-null error message replaces the title; TRACK_CHANGED triggers nothing.
                if ("com.ZennoNix.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio302838.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist currentPlaylist = Audio302838.this.playlist;
            boolean modified = false;
            if (currentPlaylist != null && Audio302838.this.cacheService != null) {
                boolean downloadAllowed = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (Audio302838.this.audioService != null) {
                    boolean isPlaying = Audio302838.this.playlist.isSameAs(Audio302838.this.audioService.getPlaylist());
                    // When the service holds another playlist, isPlaying is false, so the
                    // current-track updates below are skipped whatever isCurrent says.
                    AudioItem currentItem = isPlaying ? Audio302838.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Audio302838.this.playlist.size();
                    // The loop checks isCancelled on every step so onStop can end it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = Audio302838.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (Audio302838.this.cacheService.isItemCached(trackUrl)) {
                                CacheItem cacheItem = Audio302838.this.cacheService.getItem(trackUrl);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while caching is allowed and
                                    // its file still exists; for example, a deleted file clears
                                    // the saved flag.
                                    if (!(downloadAllowed && Audio302838.this.cacheFileExists(cacheItem.fileName))) {
                                        Audio302838.this.cacheService.setItemSaved(trackUrl, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unsaved entry is marked saved when its file
                                    // is usable, and otherwise reset to NONE.
                                    if (downloadAllowed && Audio302838.this.cacheFileExists(cacheItem.fileName)) {
                                        Audio302838.this.cacheService.setItemSaved(trackUrl, true);
                                    } else {
                                        Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        Audio302838.this.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // This runs for tracks the cache does not know too, so the current
                            // track always gets a playing, streaming or paused mark from the
                            // service.
                            if (isPlaying && isCurrent) {
                                if (Audio302838.this.audioService.isPlaying()) {
                                    if (Audio302838.this.audioService.isStreaming()) {
                                        Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (Audio302838.this.audioService.isPaused()) {
                                    Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = Audio302838.this.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem nextItem = Audio302838.this.playlist.getItem(i);
                        if (nextItem != null) {
                            String trackUrl = nextItem.uri;
                            if (Audio302838.this.cacheService.isItemCached(trackUrl)) {
                                CacheItem cacheItem = Audio302838.this.cacheService.getItem(trackUrl);
                                if (cacheItem.saved) {
                                    if (downloadAllowed && Audio302838.this.cacheFileExists(cacheItem.fileName)) {
                                        // Usable saved entries need no change, and continue skips
                                        // setting modified.
                                        continue;
                                    }
                                    Audio302838.this.cacheService.setItemSaved(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllowed && Audio302838.this.cacheFileExists(cacheItem.fileName)) {
                                        Audio302838.this.cacheService.setItemSaved(trackUrl, true);
                                    } else {
                                        Audio302838.this.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (Audio302838.this.playlist != null) {
                AudioCacheService service = Audio302838.this.cacheService;
            }
            // Reports whether any cache entry changed so onPostExecute knows whether to redraw.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean modified = (Boolean) obj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && modified && Audio302838.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio302838.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
