/*
 * Runs an audio playlist screen: it obtains a playlist, hands it to a bound playback service and
 * mirrors that service's state in a track list, a seek bar, time labels and play, pause, shuffle
 * and repeat controls. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver later passes the
 * result to the service and the list. onStart binds the playback and cache services and registers
 * three local receivers, and onStop releases them. Track details are fetched behind managed dialog
 * 3 and shown in dialog 2. Sound-setting requests carry pendingRequestCode and pendingTrackIndex
 * through two permission flows.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * This activity is the audio player.
 */
public class Audio487348 extends AndromoActivity
implements View.OnClickListener, 
           TrackListAdapter.ItemClickListener,
           TrackListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent
     * activity can be reached, passing the activity and a theme name.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    
    // Controls.
    private ImageButton playButton;
    /**
     * Looked up lazily by updatePlayPauseButtons whenever it is null; when both buttons exist,
     * exactly one of play and pause is visible at any time.
     */
    private ImageButton pauseButton;
    
    // The title is the TextView where the current status text appears.
    private TextView titleView;
    
    // The element where we keep track of the toolbar color.
    private int toolbarColor;
    
    // App label string id, initialized from the app defaults when the activity is created.
    int appLabelId = -1;
    
    // The status text displayed in the audio player title.
    private String mStatusText;
    
    // The audio service handles playback.
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each start registers exactly one instance with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection as the cache service binds and disconnects.
     */
    private boolean cacheBound;    
    /**
     * Keeps its value after the cache service disconnects. The download, delete and reset actions
     * in onContextItemSelected check it for null and, where they can, fall back to sending an
     * intent to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart when null, unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same lifecycle as audioServiceReceiver; it is the channel through which loaded and expanded
     * playlists reach the activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Cleared when the cache service disconnects.
    private CacheRequest cacheRequest;
    
    // The player type read from the podcast preferences when the activity starts.
    private PlayerType playerMode = PlayerType.STREAM;
    
    // The playlist stores the underlying list of audio items.
    private Playlist playlist;
    
    // Synchronizes the cache states with the playlist; cancelled when the activity stops.
    private CacheSyncTask cacheSyncTask;
    
    // If we are currently showing track information in the track information
    // dialog, showingTrackInfo is true.
    boolean showingTrackInfo;
    
    // The info task retrieves the track information in the background. We keep
    // it in order to be able to cancel it if necessary.
    TrackInfoTask metadataTask;
    /**
     * URI of the last stream whose metadata lookup failed with one of two error codes;
     * TrackLoadListener.onError writes it and hasNewHtml reads it, so that stream is not fetched
     * again. volatile makes a write from any thread visible to later reads, and the value survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;    
    /**
     * The item whose details dialog 3 is fetching. onPrepareDialog reads it to choose and start a
     * lookup, every completion or cancel path clears it, and onSaveInstanceState stores it so
     * onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    
    // The contents of the track information dialog.
    String trackInfoTitle;
    /**
     * The trackInfo strings are the only source onPrepareDialog uses to fill dialog 2, which lets
     * the dialog be re-shown after recreation from the restored strings alone.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details ScrollView: captured in onSaveInstanceState while the dialog
     * shows, reapplied in onPrepareDialog, and reset to 0 whenever new details are filled in.
     */
    int trackInfoScrollY;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog and onSaveInstanceState look up the
     * detail views inside it, and both do nothing with it while it is null.
     */
    private View trackInfoView;
    
    // True when the first item should be played once the playlist is ready.
    private boolean refreshPending;
    
    // We save the playlist after an onStop event if we have
    // an expandable playlist.
    private boolean playlistExpandable;    
    private boolean retainingInstance;
    
    // True when the refresh action is shown in the options menu.
    private boolean refreshNeeded;
    
    // The refresh menu item, and whether its progress should be shown once
    // the menu is ready.
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * replays the request, and the flag is saved and restored with the instance state.
     */
    private boolean progressPending;
    
    // The layout for the track listing.
    protected RecyclerView recyclerView;    
    /**
     * Used to read the first fully visible row in saveListPosition and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    
    // The item to automatically start playback on. If this is -1,
    // autoplay is ignored.
    private int autoPlayTrack = -1;
    
    // The pending permission request and the playlist position it applies to.
    private int pendingRequestCode = -1;
    /**
     * Stored in the saved state under the key PendingSoundType and read back by
     * onRequestPermissionsResult and onActivityResult, which pass it to startRingtoneService or
     * setSoundWithPermission as the playlist position.
     */
    private int pendingTrackIndex = -1;
    
    // The broadcast manager for communication with the services.
    private LocalBroadcastManager broadcastManager;
    
    // True while the activity is bound to the audio service.
    private boolean serviceBound = false;
    
    // True while the activity is trying to bind to the audio service.
    private boolean serviceBinding = false;
    
    // Accent color refers to the color of the player controls.
    private int accentColor = -536870913;
    /**
     * Both colors start from the same initial value. applyThemeColors replaces them, deriving
     * tintColor from accentColor through the toolbar theme's secondary color, and the shuffle and
     * repeat indicators use tintColor for their inactive state.
     */
    private int tintColor = -536870913;
    
    // Switches for the context and options menu entries.
    private boolean ringtoneEnabled = true;
    /**
     * These switches default to true and nothing in this class changes them; onCreateContextMenu
     * checks them when building entries and onContextItemSelected checks them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled governs the share action in the options menu, while shareEnabled governs
     * the share entry of the track context menu.
     */
    private boolean shareMenuEnabled = true;
    
    // Toggled by the blinker...
    private boolean blinkVisible = false;
    
    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so
     * posted runnables run on that thread's looper; showTrackInfo and onPrepareDialog post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * A single reused Toast: showToast creates it once and later only changes its text and shows
     * it again.
     */
    private Toast toast = null;
    
    /**
     * Its maximum is set to the service's duration, so progress uses the same units as
     * getCurrentPosition and seekTo. updateControlsFromService looks it up again on every call and
     * onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker toggles this view's visibility, so
     * blinking has no effect until it has been found.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText and otherwise untouched.
     */
    private TextView totalTimeView;
    
    // The display rotation when the activity was created.
    private int rotation = -1;
    
    
    
    
    /**
     * Creates the audio service connection. On bind, we update the controls and
     * make sure the service has our playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The playback service instance is read from the ServiceBinder's serviceRef; the null
            // checks below allow for no instance being available.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        
            // Runs before the playlist reconciliation below, so if the service holds a different
            // playlist at this moment the controls first show the stopped layout.
            updateControlsFromService();
    
            // A paused track blinks the current time.
            if (null != audioService && isServiceTrackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            
            // Make sure our current playlist matches the service.
            if (null != playlist && null != audioService) {
                // Three outcomes: the service already holds a playlist isSameAs ours, it holds
                // some other non-empty playlist and is left alone, or it holds none or an empty
                // one and receives ours.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    // When they match, the activity adopts the service's object, so the activity
                    // and the service refer to one playlist and share its current index and order.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy as the activity playlist.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-resume turned off here and in the else
                        // branch, as playTrackAt also does before starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        
                        // The adapter only exists once refreshList has run; without it the list is
                        // attached to the adopted playlist later by refreshList.
                        final TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (null != listAdapter) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service doesn't have a playlist, so we send ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                
                // A track index from the launching intent takes precedence over a pending refresh.
                // Both flags are cleared afterwards so refreshList does not start playback a
                // second time. Example: autoPlayTrack 2 plays track 2 even when refreshPending is
                // also true.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            
            // The indicators use the effective modes, so a stored preference overrides the modes
            // carried by the service's playlist.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    
    
    
    
    /**
     * The cache connection selects the cache files of this player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // The shared cache file is selected first and the player-specific file is passed to
            // mergeAndDelete second, so the merge targets the cache just selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487348_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request is dropped together with the binding, while
            // audioCacheService itself keeps its last value.
            cacheRequest = null;
        }
    };
    
    
    
    
    // This is the runnable that blinks the text for the current time.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the current time alternates between shown and
                // hidden at the Blinker's pace; resetBlinker stops it and forces the view visible
                // again.
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    
    
    
    private Runnable progressRunnable = new Runnable() {
        // Update the time counter and the seek bar position.
        @Override
        public final void run() {
            // Once onStop has cleared seekBar, or before the service binds, the runnable does
            // nothing and does not reschedule itself, which ends the chain.
            if (null != audioService && null != seekBar) {
                final int position = audioService.getCurrentPosition();
                // -1 marks a position the service cannot report; the label then shows 0:00 instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                
                // Keep updating every second while the audio is playing.
                if (audioService.isPlaying()) {
                    // Reschedules only while the service is playing, so a pause or stop ends the
                    // chain; updateControlsFromService starts a new chain when it finds the
                    // service playing.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    
    
    
    
    /**
     * Set an item in the playlist as a ringtone, notification or alarm sound,
     * requesting permission to write external storage if we do not already have it.
     * 
     * @param code      1 for a ringtone, 2 for a notification sound or 3 for an alarm.
     * @param position  The position of the item in the playlist.
     */
    private void setSoundWithPermission(int code, int position) {
        // pendingTrackIndex holds the playlist position. Together with
        // pendingRequestCode it survives the asynchronous permission flow, and both are reset to
        // -1 on every way out of it.
        pendingRequestCode = code;
        pendingTrackIndex = position;
        
        // With the storage permission already granted, the method goes straight to the switch
        // below; otherwise it returns and the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.
            checkSelfPermission(this, 
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees a
            // confirmation. Only OK goes on to the permission request; Cancel, any other button or
            // dismissing the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio487348.this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.ZennoNix.R.string.file_save_permission_request),    
                        new DialogInterface.OnClickListener() { 
                            @Override 
                            public final void onClick(DialogInterface dialog, int position) { 
                                switch (position) { 
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode (1, 2 or 3) becomes the permission
                                        // request code so onRequestPermissionsResult can map it
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(Audio487348.this, 
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return; 
                                }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });        
                return;
            }
    
            // The request code is the sound code (1, 2 or 3). The outcome arrives in
            // onRequestPermissionsResult, which reads the position from pendingTrackIndex, so
            // the pending fields stay set here.
            ActivityCompat.requestPermissions(Audio487348.this, 
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    code);
            return;
        }
    
        // Maps the menu codes 1, 2 and 3 to service types 1, 2 and 4, so an alarm request with
        // code 3 reaches startRingtoneService as type 4, matching getRingtoneTypeName. Any other
        // code sets nothing but still clears the pending fields.
        switch (code) {
            case 1:
                startRingtoneService(position, 1);
                break;
        
            case 2:
                startRingtoneService(position, 2);
                break;
        
            case 3:
                startRingtoneService(position, 4);
                break;
                
            default:
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    
    
    
    /*
     * Shows a simple confirmation dialog with the given question.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by
        // DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the back key or a touch outside
        // goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    
    
    
    /**
     * Builds the share text for an item, wrapped in listening_to if non-empty. With title "Song",
     * artist "A" and year "1999" the label is "Song (A, 1999)"; an album would sit between artist
     * and year. Without a title the URI alone is used, and a null item gives an empty label, not
     * wrapped.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (null != item) {
            String trackTitle = item.title;
            if (null != trackTitle && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Empty strings count as absent, so a field holding "" adds neither text nor a
                // comma.
                boolean haveArtist = (null != artist && (artist.length() > 0));
                boolean haveAlbum = (null != album && (album.length() > 0));
                boolean haveYear = (null != year && (year.length() > 0));
                // Parentheses are added only when at least one of artist, album and year is
                // present; with none of them the bare title is used, e.g. "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel = trackTitle + " (";
                    if (haveArtist) {
                        trackLabel += artist;
                        if (haveAlbum) {
                            trackLabel += (", " + album);
                        }
                        if (haveYear) {
                            trackLabel += (", " + year);
                        }
                    }
                    else if (haveAlbum) {
                        trackLabel += album;
                        if (haveYear) {
                            trackLabel += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                    trackTitle = trackLabel;
                }
                // A shareable URI is appended after a single space, e.g. "Song (A, 1999)" becomes
                // "Song (A, 1999) " followed by the URI.
                if (item.hasShareableUri()) {
                    String uri = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += uri;
                }
                
                trackLabel = trackTitle;
            }
            else {
                // In this branch the URI is used whenever it is non-empty, without asking
                // hasShareableUri.
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        // listening_to is a format string that receives the label as its argument; an empty label
        // is returned as "" so callers can substitute their own fallback, as both share handlers
        // do.
        final String appTitle = trackLabel.length() > 0 ? getString(com.ZennoNix.R.string.listening_to, trackLabel) : trackLabel;
        return appTitle;
    }    
    
    
    
    
    /**
     * Fills in the track information dialog contents from the item and
     * its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // != compares references, so metadata counts as absent when it is null or the very object
        // that TrackMetadata.empty() returns.
        if (null != metadata && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty stream title is placed two line separators below the item title, e.g.
            // "Station", a blank line, then "Now Song"; otherwise the item title alone is used.
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // Builds five lines joined by the platform line separator: online when status is
            // non-zero and offline otherwise, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ? 
                    com.ZennoNix.R.string.metadata_status_online :
                    com.ZennoNix.R.string.metadata_status_offline)).append(separator)
                .append(getString(com.ZennoNix.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(com.ZennoNix.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(com.ZennoNix.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(com.ZennoNix.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on both branches, so onPrepareDialog hides those rows
        // for items shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    
    
    
    /**
     * Replaces the progress dialog with the track information dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and item state are cleared at once on the calling thread; the dialog swap is posted
        // to the handler, so it runs on the handler's thread whichever thread calls this.
        metadataTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the managed progress dialog and forgets it, so it is
                    // not brought back if the activity is recreated.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void clearTrackInfoTask() {
        metadataTask = null;
    }

    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void clearPendingTrackInfoItem() {
        pendingItem = null;
    }
    
    
    
    
    /**
     * Plays the item at the given position of the playlist.
     */
    private void playTrackAt(int position) {
        // Make sure the current index is selected.
        if (null != playlist) {
            // The index is set before the adapter lookup, so even when no item is found the
            // playlist's current index has already moved to position.
            playlist.setCurrentIndex(position);
        }
        
        // The item comes from the list adapter; without an adapter, or when it returns no item,
        // nothing is sent to the service.
        final TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = (null != playlistAdapter) ? playlistAdapter.getItem(position) : null;
        if (null == item) {
            return;
        }
        
        AudioService service = this.audioService;
        // Without a bound service instance nothing plays; only the index set above remains
        // changed.
        if (null != service) {
            // Pass the playlist to the service before starting playback.
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoResume(false);
                
            // The play action string comes from the service itself, and TRACK_INDEX tells it which
            // entry of the playlist just handed over to start.
            final Intent audioIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            audioIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
            startService(audioIntent);
                    
            // Clearing titleView makes updateControlsFromService replace the title with the
            // service's now-playing text on its next run.
            titleView = null;
                
            // If the service is not bound, bind it. Otherwise, just update the client.
            if (!serviceBound) {
                // When not yet bound, the binding starts with the same intent and
                // onServiceConnected updates the controls once it arrives, so the update below is
                // skipped.
                serviceBinding = true;
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControlsFromService();
        }
    }
    
    
    
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.ZennoNix.R.id.contentAdLayout));
    }
    
    
    
    
    /**
     * Plays the tapped item of the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click that cannot be mapped to a row plays nothing.
        if (position < 0) {
            return;
        }
        
        playTrackAt(position);
    }
    
    
    
    
    /*
     * Creates the context menu for the play item: track info, ringtone,
     * notification sound, alarm sound and share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the playlist position; onContextItemSelected reads both back.
        // Invalid positions produce an empty menu.
        final Playlist playlist = this.playlist;
        if (null != playlist
        && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title); 
                menu.add(6, position, 0, com.ZennoNix.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.ZennoNix.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasTelephony also returns true when no
            // TelephonyManager is available.
            if (ringtoneEnabled   
            && hasTelephony()) {
                menu.add(1, position, 0, com.ZennoNix.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.ZennoNix.R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                menu.add(3, position, 0, com.ZennoNix.R.string.audio_context_menu_alarm_sound);
            }
            
            // Share this song.
            if (shareEnabled) {
                menu.add(4, position, 0, com.ZennoNix.R.string.audio_context_menu_share);
            }
        }
    }
    
    
    
    
    /**
     * Shows the pause button instead of the play button while the service
     * plays a track of this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this activity's playlist;
        // playback of another playlist still shows the play button here.
        final boolean showPause = isPlaying && isServiceTrackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ZennoNix.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ZennoNix.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    
    
    /**
     * Update the client controls to match the current service info.
     */
    private void updateControlsFromService() {
        // Looked up on every call because onStop nulls seekBar; without the view the method
        // changes nothing at all.
        seekBar = (SeekBar) findViewById(com.ZennoNix.R.id.seekbar);
        if (null == seekBar) {
            return;
        }
        
        // The controls follow the service only while it holds this playlist; otherwise the stopped
        // layout below is applied even if another playlist is playing.
        if (null != audioService && isServiceTrackActive()) {
            seekBar.setEnabled(true);
    
            final AudioService service = audioService;
            if (service.hasTrack()) {
                // Set the seekbar max and update the title.
                seekBar.setMax(service.getDuration());
                // The title is replaced only when no title view is cached, no status text exists
                // or the status still reads no_track, so an error message or stream text set in
                // between is kept.
                if (null == titleView || null == mStatusText ||
                mStatusText.equals(getString(com.ZennoNix.R.string.no_track))) {
                    setTrackTitleText(service.getNowPlayingText());
                }
                
                // Position the seek bar progress and track.
                final int position = service.getCurrentPosition();
                // Example: a position of 65000 is shown through TimeFormatter, while -1 resets the
                // bar and shows 0:00.
                String positionText = "";
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                
                // Update the audio track duration.
                final int duration = service.getDuration();
                String durationText = "";
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);
                
                // If we were already playing, we need to continue progress updates.
                if (service.isPlaying()) {
                    // Starts a progress chain one second out; progressRunnable keeps it going
                    // while the service plays.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            
            // When the user moves the seek bar, we tell the audio service to move to the new position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A new listener replaces the previous one on each call.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the setProgress calls made by the runnable and the
                    // broadcasts report fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        // The time label follows the drag in any case, but the seek is sent only
                        // while the service still holds this playlist.
                        if (isServiceTrackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
    
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
    
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            
            updatePlayPauseButtons(service.isPlaying());
            return;
        }
        
        // Set the controls to not running.
        seekBar.setEnabled(false);
        // Stopped layout: disabled bar, zero times, the no_track title, the blinker stopped with
        // the time visible, and the list redrawn.
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(com.ZennoNix.R.string.no_track));
        resetBlinker();
        
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }
    
    
    
    /**
     * Set the total time in the player to the formatted text.
     * 
     * @param time  The formatted time.
     */
    private void setTotalTimeText(String time) {
        // Looked up once and cached; when the layout has no time_total view the text is silently
        // not shown.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(com.ZennoNix.R.id.time_total);
        }
        
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }
    
    
    
    
    /**
     * Set the current time in the player to the formatted text.
     * 
     * @param time  The formatted time.
     */
    private void setCurrentTimeText(String time) {
        // The same view the blinker toggles, so finding it here is what lets blinking take effect.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(com.ZennoNix.R.id.time_current);
        }
        
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }
    
    
    
    
    /**
     * Asks the playlist manager to load the saved playlist, unless it is
     * older than the given age.
     */
    private void loadPlaylistWithMaxAge(long millisecs) {
        // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the manager's
        // current playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent loadIntent = new Intent(
            "com.ZennoNix.Audio487348.PlaylistManager.action.LOAD", null, this, Audio487348_PlaylistManager.class);
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", 
            "Audio487348_playlist.json");
        // 0 forces a reload when onCreate restores a track-info state; 86400000, which is 24
        // hours, is used otherwise and by onRestart.
        loadIntent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(loadIntent);
    }
    
    
    
    
    /**
     * Asks the playlist manager to expand the playlist from the resources
     * and save it afterwards.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.ZennoNix.Audio487348.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Audio487348_PlaylistManager.class);
        
        // A playlist with this player's name, the effective modes and the owning class is placed
        // in the manager's static slot before the service starts, and the intent names the four
        // resource arrays to expand from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487348/playlist_20";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio487348_PlaylistManager.setCurrentPlaylist(builder.build());
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 
            com.ZennoNix.R.array.Audio487348_track_files);
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 
            com.ZennoNix.R.array.Audio487348_track_titles);
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            com.ZennoNix.R.array.Audio487348_track_descriptions);
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            com.ZennoNix.R.array.Audio487348_track_types);
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", 
            "Audio487348_playlist.json");
        // The expanded playlist is saved to the same JSON file that loadPlaylistWithMaxAge reads.
        expanderIntent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        
        // The progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
        showRefreshAction();
    }
    
    
    
    
    /**
     * Sets the shuffle mode for the local and the service playlist, updates
     * the indicator and saves the mode to the preferences.
     * 
     * @param mode     The shuffle mode.
     * @param message  A message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        final Playlist playlist = this.playlist;
        if (null != playlist) {
            // Choosing SHUFFLE reshuffles every time, even when the mode was already SHUFFLE.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Update the service side. Its playlist is only shuffled again if it
        // differs from the local one.
        final Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        // When the two already have the same order, as when both refer to the one playlist object
        // adopted in onServiceConnected, the service playlist is not shuffled a second time.
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        
        // Update the shuffle icon.
        updateShuffleIndicator(mode);
        
        // Save the mode to the preferences so we can remember it for later.
        final SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                // Stored as the enum name; loadShuffleModePref parses it back with valueOf, so
                // renaming a constant would make an old stored value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Report the new mode to the user.
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }    
    
    
    
    
    /**
     * Updates the shuffle mode indicator. In shuffle mode, the indicator gets
     * the accent color; otherwise it is subdued.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(com.ZennoNix.R.id.indicator_shuffle);
        if (null == shuffleIndicator) {
            return;
        }
        final Resources res = getResources();
        int tint;
        // SEQUENTIAL gets the plain icon and the subdued tintColor, SHUFFLE keeps its current
        // drawable and gets accentColor, and any other mode is drawn like SEQUENTIAL.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_shuffle_black_24dp));
                tint = tintColor;
                break;
            case SHUFFLE:
                tint = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
    
    
    
    
    /**
     * Sets the repeat mode for the service and the local playlist, updates the
     * indicator and saves the mode to the preferences.
     * 
     * @param mode     The repeat mode.
     * @param message  A message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service side.
        if (null != audioService) {
            // Repeat is set through a service method, while shuffle is written onto the service's
            // playlist directly.
            audioService.setRepeatMode(mode);
        }
        
        // And the client side.
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        // Save the mode to the preferences so we can remember it for later.
        final SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                // Same valueOf round trip as the shuffle mode, under the REPEAT_MODE key.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Report the new mode to the user.
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }
    
    
    
    
    /**
     * Updates the repeat mode indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(com.ZennoNix.R.id.indicator_repeat);
        if (null == repeatIndicator) {
            return;
        }
        final Resources res = getResources();
        int tint;
        switch (mode) {
            // OFF shows the plain icon in tintColor; ONE_TRACK switches to the repeat-one icon in
            // accentColor.
            case OFF:
                repeatIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_repeat_black_24dp));
                tint = tintColor;
                break;
                
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_repeat_one_black_24dp));
                tint = accentColor;
                break;
            
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_repeat_black_24dp));
                // This colorPrimary filter is replaced by the filter applied after the switch, so
                // ALL_TRACKS ends up with the plain repeat icon in accentColor.
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.ZennoNix.R.attr.colorPrimary));
                tint = accentColor;
                break;
                
            default:
                repeatIndicator.setImageDrawable(res.getDrawable(com.ZennoNix.R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
    
    
    
    
    /**
     * Asks the user to allow writing the system settings before setting a sound.
     * 
     * @param code       1 for a ringtone, 2 for a notification sound or 3 for an alarm.
     * @param itemIndex  The index of the item to set.
     */
    private void requestWriteSettingsPermission(int code, int itemIndex) {
        final String msg = getString(com.ZennoNix.R.string.write_settings_permission_request);
        
        // The pending values are set before the dialog because, after the settings screen,
        // onActivityResult with request code 50 reads them to call setSoundWithPermission.
        pendingRequestCode = code;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() { 
                @Override 
                public final void onClick(DialogInterface dialog, int position) { 
                    switch (position) { 
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                            
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app's
                            // entry.
                            intent.setData(Uri.parse("package:com.ZennoNix"));
                            // The screen's result code is not used; onActivityResult checks
                            // canWriteSettings again instead.
                            startActivityForResult(intent, 50);
                            return;
                        }
                        
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return; 
                    }
            }
        }, 
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    
    
    
    /**
     * Makes the service use the newly loaded playlist, keeping the current
     * track selected when the service already plays a matching playlist.
     */
    private void updatePlaylistContents(Playlist newPlaylist) {
        // Needs both the service and a new playlist; otherwise the service keeps what it has.
        if (null == audioService || null == newPlaylist) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist) {
            Playlist.checkState();
            // When the service's playlist is not equal to the activity's current one but is the
            // same playlist as the new one, its current track is carried over; any other playlist
            // makes the method return and leaves the service untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is reused only while the new list holds the item being
                // played there. Otherwise the item is looked up in the new list, first as an item
                // and then by URI, so a track that moved keeps its selection. With no current item
                // the index is -1.
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service plays index 3, but that item now sits at 5 in the new list.
                // areSame fails at 3, indexOf finds 5, and 5 becomes the new list's current index.
                if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1 or beyond the new list is skipped, leaving the new playlist's own
                // current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied whenever the service has a playlist, also when it
            // already equals the activity's playlist.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    
    
    
    /*
     * Displays a short message using the toast UI.
     * 
     * @param message   The message.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    
    
    
    /**
     * Applies the accent and tint colors to the player controls.
     * 
     * @param color  The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme attribute, accentColor keeps its previous value, which is
        // the field's initial value on the first call.
        if (color == -1) {
            final int themeAttrId = ThemeUtils.getAttrResourceId(this, com.ZennoNix.R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        
        // The tint color subdues the shuffle and repeat indicators.
        tintColor = accentColor;
        // Without a toolbar theme, tintColor stays equal to accentColor, so the shuffle and repeat
        // indicators look the same whether their mode is on or off.
        int attrId = ThemeUtils.getAttrResourceId(this, com.ZennoNix.R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
        }
        // Each lookup tolerates an absent view, so the method can run before the controls exist
        // and again when onToolbarSwatchReady supplies a color.
        final ImageView playIcon = (ImageView) this.findViewById(com.ZennoNix.R.id.play);
        if (null != playIcon) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    
        final ImageView pauseIcon = (ImageView) this.findViewById(com.ZennoNix.R.id.pause);
        if (null != pauseIcon) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    
        final TextView titleText = (TextView) this.findViewById(com.ZennoNix.R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(accentColor);
        }
    
        final TextView timeText = (TextView) this.findViewById(com.ZennoNix.R.id.time_current);
        if (null != timeText) {
            timeText.setTextColor(accentColor);
        }
    
        final ImageView prevImage = (ImageView) this.findViewById(com.ZennoNix.R.id.prev);
        if (null != prevImage) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    
        final ImageView nextImage = (ImageView) this.findViewById(com.ZennoNix.R.id.next);
        if (null != nextImage) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    
        // Both indicators get tintColor here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator apply accentColor for active modes on their next call.
        final ImageView shuffleImage = (ImageView) this.findViewById(com.ZennoNix.R.id.indicator_shuffle);
        if (null != shuffleImage) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    
        final ImageView repeatImage = (ImageView) this.findViewById(com.ZennoNix.R.id.indicator_repeat);
        if (null != repeatImage) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    
        final TextView totalTimeText = (TextView) this.findViewById(com.ZennoNix.R.id.time_total);
        if (null != totalTimeText) {
            totalTimeText.setTextColor(accentColor);
        }
    }
    
    
    
    
    /**
     * Starts the ringtone service for the item.
     * 
     * @param position      The position of the item in the playlist.
     * @param ringtoneType  1 for a ringtone, 2 for a notification sound or 4 for an alarm.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        // A ringtone can't be set unless we have external storage.
        if (!hasExternalStorage()) {
            // The checks run in order storage, playlist, item, live stream and telephony; the
            // first failure shows a long toast and returns without starting the service.
            Toast.makeText(this, 
                getString(com.ZennoNix.R.string.unable_to_set_no_external_storage, 
                getRingtoneTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
            return;
        }
        
        final Playlist playlist = this.playlist;
        if (null == playlist) {
            Toast.makeText(this, 
                com.ZennoNix.R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
            return;
        }
        
        // An invalid position, such as -1, gives no item and the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(position) ? 
            playlist.getItem(position) : null;
        if (null == item) {
            Toast.makeText(this, 
                com.ZennoNix.R.string.error_could_not_get_selected_item, 
                Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream()) {
            Toast.makeText(this, 
                getString(com.ZennoNix.R.string.unable_to_set_live_stream, 
                    getRingtoneTypeName(ringtoneType)), 
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        // Only the ringtone type (1) needs telephony; notification (2) and alarm (4) sounds are
        // set without it.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, 
                com.ZennoNix.R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR broadcasts.
        Intent ringtoneSetIntent = new Intent(this, SetRingtoneService.class);
        ringtoneSetIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneSetIntent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneSetIntent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneSetIntent);
    }
    
    
    
    
    /**
     * Gets the translated name of a ringtone type.
     * 
     * @param type  1 for a ringtone, 2 for a notification sound or 4 for an alarm.
     * 
     * @return  The name of the type.
     * @throws IllegalArgumentException if the type is undefined.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        // Takes the service type, not the menu code: 3 throws, so callers must pass 4 for alarms.
        switch (type) {
            case 1:                
                resId = com.ZennoNix.R.string.ringtone;
                break;
            
            case 2:
                resId = com.ZennoNix.R.string.notification_sound;
                break;
            
            case 4:
                resId = com.ZennoNix.R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    
    
    
    
    /**
     * Sets the track title text.
     * 
     * @param title     A string with the title.
     */
    private void setTrackTitleText(String title) {
        // mStatusText is saved in onSaveInstanceState and compared with the no_track text
        // elsewhere, so it is updated even when the view cannot be found.
        mStatusText = title;
        
        if (null == titleView) {
            titleView = (TextView) findViewById(com.ZennoNix.R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }
    
    
    


    
    
    /**
     * Attaches the playlist to the list and starts a pending autoplay.
     */
    private void refreshList() {
        if (null == recyclerView) return;
        
        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap its playlist.
        if (null == baseAdapter) {
            recyclerView.setAdapter(new TrackListAdapter(
                this, 
                this,
                this,
                playlist,
                com.ZennoNix.R.layout.audio_list_row_audio487348));
        }
        else {
            TrackListAdapter track = (TrackListAdapter) recyclerView.getAdapter();
            if (null != track) {
                track.setPlaylist(playlist);
            }
        }
        
        // Restore the active list index, if one has been saved.
        restoreListPosition();
        
        Playlist localPlaylist = playlist;
        // Without the service, an autoplay or refresh request stays pending, and
        // onServiceConnected acts on it once the binding arrives.
        if (null == localPlaylist || null == audioService) {
            return;
        }
        
        if (autoPlayTrack >= 0) {
            // Autoplay fires only when the service is stopped, or paused on a playlist other than
            // ours. Example: paused on another playlist with autoPlayTrack 2 gives
            // playlistModified true and plays track 2. When the service is playing, the request is
            // dropped without playing.
            boolean playlistModified = !localPlaylist.isSameAs(audioService.getPlaylist());
            
            // Autoplay when the service is stopped, or paused on another playlist.
            boolean startAutoplay = audioService.isStopped();
            startAutoplay = startAutoplay || (audioService.isPaused() && playlistModified);
            
            if (startAutoplay) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // Neither an autoplay index nor a pending refresh leaves nothing to start.
            if (!refreshPending) {
                return;
            }
            boolean playlistModified = !localPlaylist.isSameAs(audioService.getPlaylist());
            
            boolean startAutoplay = audioService.isStopped();
            startAutoplay = startAutoplay || (audioService.isPaused() && playlistModified);
            
            if (startAutoplay) {
                playTrackAt(0);
            }
        }
        // Reached on both branches, so a refresh request is consumed even when nothing was
        // started.
        refreshPending = false;
    }
    
    
    
    
    /**
     * Get the audio preferences of the app.
     */
    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, so any activity using the same name shares the stored modes; 0
        // is Context.MODE_PRIVATE.
        SharedPreferences pref = getSharedPreferences("com.ZennoNix.AudioActivity", 0);
        return pref;
    }
    
    
    
    
    /**
     * Get the repeat mode from the preferences, the playlist or the service.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        // The fallbacks apply only when loadRepeatModePref returns null; whenever preferences
        // exist it returns at least OFF, so the stored mode takes precedence over playlist and
        // service.
        if (mode == null) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            }
            else if (null != audioService) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    
    
    
    /**
     * Get the shuffle mode from the preferences, the playlist or the service.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        // As with repeat, a preferences object yields at least SEQUENTIAL, so the playlist and
        // service values are used only without preferences.
        if (mode == null) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    
    
    
    /**
     * Load the repeat mode from the preferences.
     * 
     * @return  The stored mode, OFF when none is stored, or null without preferences.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences pref = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (null != pref) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(pref.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    
    
    
    
    /**
     * Load the shuffle mode from the preferences.
     * 
     * @return  The stored mode, SEQUENTIAL when none is stored, or null without preferences.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        final SharedPreferences pref = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (null != pref) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(pref.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    
    
    
    
    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity and separate from getAudioPreferences; with
        // nothing saved the list scrolls to row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (null != pref) {
            int position = pref.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    
    
    
    
    /**
     * Saves the first completely visible list position, and the playlist
     * state and current track.
     **/
    private void saveListPosition() {
        if (null != layoutManager) {
            // -1 means no row is completely visible, as with an empty list, and is stored as row
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (null != pref) {
                SharedPreferences.Editor editor = pref.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    
					if (null != playlist) {
		                editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    
    
    
    /**
     * True when the service plays this activity's playlist.
     */
    private boolean isServiceTrackActive() {
        // The controls, the service receiver and the pause, stop and reset actions follow the
        // service only while this is true.
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    
    
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on earlier versions true is returned and
        // the write-settings dialog is never shown.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    
    
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as telephony present; only PHONE_TYPE_NONE
        // disables the ringtone entry and ringtone setting.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    
    
    
    private static boolean hasExternalStorage() {
        // Only the fully mounted state counts, so read-only media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    
    
    
    /**
     * True when the URI differs from the last one that returned bad HTML.
     */
    private boolean hasNewHtml(String uri) {
        // A null URI returns false, which makes onPrepareDialog show the item's own details
        // without fetching.
        return null != uri && !uri.equals(lastBadHtml);
    }
    
    
    
    
    /**
     * Shows the refresh progress, or remembers to show it once the menu is ready.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    
    
    
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not show progress
        // again.
        progressPending = false;
    }
    
    
    
    
    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ZennoNix.Audio487348.PlaylistManager.action.SAVE", null, this,
            Audio487348_PlaylistManager.class);
        saveIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487348_playlist.json");
        // The playlist travels through the manager's static current playlist, not the intent; the
        // same slot brings loaded and expanded playlists back.
        Audio487348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    
    
    
    private void startBlinker() {
        if (null != timeBlinker) {
            timeBlinker.start();
        }
    }
    
    
    
    
    /**
     * Stops the blinker and leaves the current time visible.
     */
    private void resetBlinker() {
        if (null != timeBlinker && null != currentTimeView) {
            timeBlinker.stop();
            // Forces the time visible, since the blinker may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    
    /**
     * Returns the resetting of the seek bar and the current time.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(com.ZennoNix.R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    
    
    
    /**
     * Register our receivers and bind to the audio service whenever we start.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service if it's not already bound.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bind while one started here or in playTrackAt is
            // still pending.
            serviceBinding = true;
            final Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matched by the unconditional
        // unbind in onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // broadcastManager is set in onCreate, which runs before onStart.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            
            // An intent that carries no categories still matches a filter with CATEGORY_DEFAULT,
            // so broadcasts without categories are received as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487348.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Make sure our controls are up-to-date with the current settings.
        updateControlsFromService();
    }
    
    
    
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Save the playlist if it is expandable and the playlist manager is not busy.
        if (playlistExpandable && !Audio487348_PlaylistManager.isBusy(this)) {
            // isBusy keeps the save from being queued while the manager is still loading or
            // expanding.
            savePlaylist();
        }
        
        // cancel(true) interrupts the task, and its loops also stop between items once isCancelled
        // is true.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still in progress is also undone, so onServiceConnected is not delivered after
        // the activity has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The views are looked up again when needed.
        titleView = null;
        seekBar = null;
    
        // The progress is shown again by expandPlaylist, which onRestart calls when the stored
        // status is EXPANDED.
        hideRefreshAction();
    }    
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ZennoNix.R.string.Audio487348_activity_title);
        
        // Inflate the music controls.
        ViewStub musicControls = (ViewStub) findViewById(com.ZennoNix.R.id.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout rather than giving it a
        // new one; an inflation that returns nothing hides the stub.
        if (null != musicControls) {
            musicControls.setLayoutResource(com.ZennoNix.R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (null == inflatedControls) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        // Set up the play/pause buttons.
        playButton = (playButton != null) ? playButton : (ImageButton) findViewById(com.ZennoNix.R.id.play);
        if (null != playButton) {
            // Every control sends its clicks to onClick, which dispatches on the view id.
            playButton.setOnClickListener(this);
        }
        
        pauseButton = (pauseButton != null) ? pauseButton : (ImageButton) findViewById(com.ZennoNix.R.id.pause);
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        
        final ImageButton previousButton = (ImageButton) findViewById(com.ZennoNix.R.id.prev);
        if (null != previousButton) {
            previousButton.setOnClickListener(this);
        }
        
        final ImageButton nextButton = (ImageButton) findViewById(com.ZennoNix.R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        
        final ImageButton shuffleImage = (ImageButton) findViewById(com.ZennoNix.R.id.indicator_shuffle);
        if (null != shuffleImage) {
            shuffleImage.setOnClickListener(this);
        }
        
        final ImageButton repeatImage = (ImageButton) findViewById(com.ZennoNix.R.id.indicator_repeat);
        if (null != repeatImage) {
            repeatImage.setOnClickListener(this);
        }
        
        // The list view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(com.ZennoNix.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // appLabelId names the theme used as the fallback share text when no track label is
        // available.
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }
        
        boolean progressWasPending = false;
        
        // Restores the dialog, permission and refresh state written by onSaveInstanceState; the
        // managed dialogs themselves are brought back by the platform.
        if (null != savedInstanceState) {
            showingTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml          = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode   = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex  = savedInstanceState.getInt("PendingSoundType", -1);
            pendingItem          = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                // A lookup was interrupted by recreation, so the playlist below is reloaded
                // immediately instead of only when stale.
                progressWasPending = true;
            }
            
            // Restore the track info strings.
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            // Restore the track info scroll position.
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The title view gets the saved status again before any service update.
            mStatusText = savedInstanceState.getString("StatusText");
            if (null != mStatusText) {
                setTrackTitleText(mStatusText);
            }
            
            progressPending  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        // Autoplay is read only on a fresh launch; after recreation the old intent would otherwise
        // start the track again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;
        if (!Audio487348_PlaylistManager.isLoading(this)) {
            // isExpandable decides from the track types and files whether the manager must build
            // the list or it can be built directly here.
            playlistExpandable = Playlist.
                isExpandable(this, com.ZennoNix.R.array.Audio487348_track_types,
                    com.ZennoNix.R.array.Audio487348_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                
                // Reload at once while the track info is involved; otherwise only
                // when the saved playlist is older than 24 hours.
                final long maxAgeMilliseconds = (showingTrackInfo || progressWasPending) ? 
                    0L : 86400000L;
                                
                // The result arrives later by broadcast; until then playlist stays null.
                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            }
            else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487348/playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
                        com.ZennoNix.R.array.Audio487348_track_files,
                        com.ZennoNix.R.array.Audio487348_track_titles,
                        com.ZennoNix.R.array.Audio487348_track_descriptions,
                        com.ZennoNix.R.array.Audio487348_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList attaches it at once; the service, not yet
                // bound, receives it in onServiceConnected when it has no playlist.
                this.playlist = resourceBuilder.build();
                
                refreshList();
            }
        }
        else {
            // The playlist manager is already working; its broadcast delivers the playlist.
            if (null == savedInstanceState) {
                // After recreation these two flags come from the saved state instead.
                refreshNeeded = 
                playlistExpandable = 
                    Playlist.isExpandable(this, com.ZennoNix.R.array.Audio487348_track_types,
                        com.ZennoNix.R.array.Audio487348_track_files);
            }
            
            // If an expansion is already running its progress is shown, or remembered until the
            // menu exists.
            if (Audio487348_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        
        // Tell the system that we will handle the playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.ZennoNix.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        Display display = ((WindowManager) this.
            getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }
        
        // -1 takes the accent from the toolbar theme now; onToolbarSwatchReady applies its own
        // color whenever it is called.
        applyThemeColors(-1);
    }
    
    
    
    @Override
    public void onDestroy() {
        // Clean up any tasks that may be active.
        if (null != metadataTask) {
            // cancel(true) interrupts the lookup and keeps AsyncTask from delivering onPostExecute
            // to the finished activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
                
        if (null != timeBlinker) {
            timeBlinker.stop();
        }
        audioService = null;
        
        super.onDestroy();
    }
    
    
    
    
    /**
     * Handles the player controls.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        final int id = view.getId();
        if (id == com.ZennoNix.R.id.play) {
            if (null != audioService) {
                // Hands over the playlist like playTrackAt, but starts at the playlist's current
                // index, or 0 without a playlist, does not change auto-resume and does not bind.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        }
        else if (id == com.ZennoNix.R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.ZennoNix.R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.ZennoNix.R.id.prev) {
            // When the service holds this playlist it moves the track; otherwise only the local
            // selection moves and the list redraws, with no playback.
            if (isServiceTrackActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.ZennoNix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.ZennoNix.R.id.next) {
            if (isServiceTrackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.ZennoNix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.ZennoNix.R.id.indicator_shuffle) {
            // Toggles from the effective mode, so a stored SHUFFLE turns off even if the playlist
            // carries another mode.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(com.ZennoNix.R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(com.ZennoNix.R.string.audio_shuffle_is_off));
        }
        else if (id == com.ZennoNix.R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks.
            switch (getEffectiveRepeatMode()) {
                // From OFF the sequence goes ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                // step with a toast.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(com.ZennoNix.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.ZennoNix.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.ZennoNix.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    
    
    
    /**
     * Save the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Saved on every pause, so restoreListPosition in refreshList returns to the same row
        // later.
        saveListPosition();
        
        retainingInstance = false;
    }
    
    
    
    
    /**
     * Creates the track info dialog (2) and the progress dialog shown while
     * the track info is retrieved (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            // Show track information.
            case 2:
                // Kept in a field because onPrepareDialog fills this view on each show and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).
                    inflate(com.ZennoNix.R.layout.audio_track_info, null);
            
                dialog = new AlertDialog.Builder(this)
                    .setTitle(com.ZennoNix.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancelling clear showingTrackInfo, which onPrepareDialog
                            // and onSaveInstanceState check.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                    })
                    .create();
                break;
            
            // Progress while the track info is retrieved.
            case 3: {
                // Indeterminate and cancelable; the lookup itself starts in onPrepareDialog, not
                // here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(com.ZennoNix.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                // Cancelling the dialog cancels the running task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling also clears pendingItem so a recreated activity does not
                        // restart the lookup.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }                    
        
        return dialog;
    }
    
    
    
    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:
                // Filled from the trackInfo fields rather than an item, so it can be shown again
                // after recreation from the saved strings.
                if (null == trackInfoView || !showingTrackInfo) {
                    return;
                }
                                
                final TextView titleText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.title_text);
                if (null != titleText) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleText.setText((null == trackInfoTitle || trackInfoTitle.length() <= 0) ?
                        getString(com.ZennoNix.R.string.track_has_no_title) :
                        trackInfoTitle);
                }
                
                // The artist is only shown if it's present. 
                final View artistLabel = trackInfoView.findViewById(com.ZennoNix.R.id.artist_heading);
                // Each optional section (artist, album, year, shoutcast, description) hides its
                // heading, divider and text together when its value is empty, and shows all three
                // otherwise.
                final View artistDivider = trackInfoView.findViewById(com.ZennoNix.R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.artist_text);            
                if (null == trackInfoArtist || trackInfoArtist.length() <= 0) {
                    if (null != artistLabel) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (null != artistDivider) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (null != artistLabel) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != artistDivider) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                
                // The album is only shown if it's present. 
                final View albumLabel = trackInfoView.findViewById(com.ZennoNix.R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(com.ZennoNix.R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.album_text);            
                if (null == trackInfoAlbum || trackInfoAlbum.length() <= 0) {
                    if (null != albumLabel) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (null != albumDivider) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (null != albumLabel) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != albumDivider) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                
                // The year is only shown if it's present. 
                final View yearLabel = trackInfoView.findViewById(com.ZennoNix.R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(com.ZennoNix.R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.year_text);            
                if (null == trackInfoYear || trackInfoYear.length() <= 0) {
                    if (null != yearLabel) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (null != yearDivider) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (null != yearLabel) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != yearDivider) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                
                // The shoutcast info, if any, is also displayed here.
                final View shoutcastLabel = trackInfoView.findViewById(com.ZennoNix.R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(com.ZennoNix.R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.shoutcast_text);
                if (null == trackInfoShoutcast || trackInfoShoutcast.length() <= 0) {
                    if (null != shoutcastLabel) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (null != shoutcastDivider) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (null != shoutcastLabel) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastDivider) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                
                // The description is only shown if it's present. 
                final View descriptionLabel = trackInfoView.findViewById(com.ZennoNix.R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(com.ZennoNix.R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(com.ZennoNix.R.id.description_text);            
                if (null == trackInfoDescription || trackInfoDescription.length() <= 0) {
                    if (null != descriptionLabel) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (null != descriptionDivider) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (null != descriptionLabel) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionDivider) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the saved scroll position.
                        final ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(com.ZennoNix.R.id.scrollview);
                        // Posted so the scroll runs after layout, when the ScrollView knows its
                        // content height.
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
                
            case 3:
                // Preparing dialog 3 starts the lookup, so each showDialog(3) launches a fetch for
                // pendingItem.
                final AudioItem item = pendingItem;
                if (null != item) {
                    // Live streams fetch stream metadata unless their URI last failed; a known-bad
                    // URI shows the item's details straight away.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            // Fetch the stream metadata in the background.
                            this.pendingItem = item;
                            // The fetch result reaches showTrackInfo through TrackLoadListener.
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        
                        TrackInfoApplyCallback completeCallback = 
                            new TrackInfoApplyCallback(this, item);
                        
                        // Assets are read from the playlist folder; other items are fetched.
                        if (item.isAsset()) {
                            // Assets are opened from the APK under the playlist folder; with
                            // folder "music" and uri "a.mp3" the path is "music/a.mp3", and an
                            // empty or null folder leaves the uri as it is.
                            AssetMetadataTask assetTask = new AssetMetadataTask(completeCallback);
                            metadataTask = assetTask;
                                
                            try {
                                String assetFilename = item.uri;
                                final Playlist localPlaylist = playlist;
                                final String localFolder = localPlaylist != null ? localPlaylist.folder : null;
                                if (localFolder != null && !"".equals(localFolder)) {
                                    assetFilename = localFolder + "/" + assetFilename;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                            }
                            catch (IOException ioex) {
                                // If the asset cannot be opened, the dialog still appears with
                                // title and description only, posted through the handler.
                                ioex.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (null != handler) {
                                    handler.post(new TrackInfoApplyRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other items use HtmlFetchTask with the same callback, which fills
                            // artist, album and year from its result.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(completeCallback);
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the dialog is removed
                    // with an error toast.
                    if (null != handler) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    
    
    
    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.ZennoNix.R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                
                // Any mode other than SEQUENTIAL checks the on item.
                int shuffleItemId = com.ZennoNix.R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = com.ZennoNix.R.id.shuffle_mode_off;
                }
                
                MenuItem shuffleChooser = shuffleMenu.findItem(shuffleItemId);
                if (null != shuffleChooser) {
                    shuffleChooser.setChecked(true);
                }
            }
        }            
        
        MenuItem repeatItem = menu.findItem(com.ZennoNix.R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            
                // OFF and any mode not listed check the off item.
                int repeatItemId = com.ZennoNix.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = com.ZennoNix.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = com.ZennoNix.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                MenuItem repeatChooser = repeatMenu.findItem(repeatItemId);
                if (null != repeatChooser) {
                    repeatChooser.setChecked(true);
                }
            }
        }            
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    
    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ZennoNix.R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            // Always show the share item in the action bar.
            MenuItem shareItem = menu.findItem(com.ZennoNix.R.id.share);
            // Only reached when the share item exists; it is forced into the action bar with the
            // share icon.
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ZennoNix.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.ZennoNix.R.id.share);
        }
        
        // Keep the refresh item so its progress can be shown while the playlist updates.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.ZennoNix.R.id.refresh);        
            // Replays a showRefreshAction request made before the menu existed, such as from
            // onCreate while the manager expands.
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.ZennoNix.R.id.refresh);
        }
    
        return super.onCreateOptionsMenu(inflater, menu, false);
    }    
    
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        
        switch (item.getItemId()) {
            // Only shows the no_current_track text; it does not move the list.
            case com.ZennoNix.R.id.goto_current_track:
                Toast currentTrackToast = 
                    Toast.makeText(this, 
                        com.ZennoNix.R.string.no_current_track, 
                        Toast.LENGTH_LONG);
                currentTrackToast.show();
                handled = true;
                break;
            
            // Refreshing the playlist expands it again.
            case com.ZennoNix.R.id.refresh:
                // The row is saved before expanding so refreshList can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            
            // Share the current track.
            case com.ZennoNix.R.id.share:
                String nowListeningTo = "";
                
                // Sharing prefers the service's now-playing text plus a shareable URI, then the
                // playlist's current item through buildTrackLabel, then the theme name.
                if (null != audioService && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!trackName.equals(getString(com.ZennoNix.R.string.no_track)))
                            nowListeningTo = getString(com.ZennoNix.R.string.listening_to, trackName);
                    }
                    
                    // Streams also share their URL.
                    final AudioItem item2 = audioService.getCurrentItem();
                    // Example: text "Song" with a stream URI becomes listening_to("Song"), a
                    // space, then the URI.
                    if (null != item2 && item2.hasShareableUri()) {
                        String url = item2.uri;
                        if (nowListeningTo.length() > 0) {
                            nowListeningTo += " ";
                        }
                        nowListeningTo += url;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    nowListeningTo = buildTrackLabel(playlist.getCurrentItem());
                }
                    
                if (nowListeningTo.length() == 0) {
                    nowListeningTo = getString(com.ZennoNix.R.string.listening_to, 
                            ThemeColors.getThemeName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                
                startActivity(shareIntent);
                handled = true;
                break;
            
            case com.ZennoNix.R.id.repeat_mode_single:
                // Repeat choices require a playlist; the shuffle choices below run without that
                // check and are not marked handled, so they also reach the base class.
                if (null != playlist) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            
            case com.ZennoNix.R.id.repeat_mode_all:
                if (null != playlist) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            
            case com.ZennoNix.R.id.repeat_mode_off:
                if (null != playlist) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case com.ZennoNix.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            
            case com.ZennoNix.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
                        
            // Ask the service to stop; it reports its state by broadcast.
            case com.ZennoNix.R.id.stop:
                // Marked handled even without a service; the service reports any state change by
                // broadcast.
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass()));
                }
                handled = true;
                break;
                                    
            default:
                break;
        }
    
        return (handled || super.onOptionsItemSelected(item));
    }    
    
    
    
    /**
     * Handles the context menu items of the tracks. The item ID is the
     * position of the track in the playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();
        
        if (position != -1) {
            switch (item.getGroupId()) {                
                // Set as ringtone.
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is asked first; setSoundWithPermission then checks
                        // the storage permission, and both flows end in startRingtoneService.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                
                // Set as notification sound.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                
                // Set as alarm sound.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                
                // Share the track.
                case 4: {
                    // buildTrackLabel returns "" only when the item has neither title nor URI; the
                    // theme name is shared then.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        
                        if (null != playlist) {
                            AudioItem item2 = playlist.getItem(position);
                            if (null != item2) {
                                String itemName = buildTrackLabel(item2);
                                if (itemName.length() == 0) {
                                    itemName = getString(com.ZennoNix.R.string.listening_to, 
                                        ThemeColors.getThemeName(this, appLabelId));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                            }
                            else {
                                Toast.makeText(this, 
                                    com.ZennoNix.R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).
                                    show();
                            }
                        }
                        else {
                            Toast.makeText(this, 
                                com.ZennoNix.R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).
                                show();
                        }
                                
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }                            
                    } break;
                    
                // Show the track info, retrieving it behind a progress dialog.
                case 6: {
                    if (null != playlist) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (null != item2) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the lookup.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    } break;
                    
                // Download the track and play it once it is cached.
                case 11: {
                    // The play intent is wrapped in a PendingIntent carrying the position,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // saved playlist, and is handed to the cache service as its autoplay intent.
                    final Playlist localPlaylist = playlist;
                    if (null == localPlaylist) {
                        break;
                    }
            
                    final AudioItem item2 = localPlaylist.getItem(position);
                    if (null != item2 
                    && item2.isCacheable() 
                    && !item2.type.isLiveStream()) {
                        int callbackId = RequestCodes.next();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.ZennoNix.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                        playIntent.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if (null != localPlaylist) {
                            playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio487348_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.ZennoNix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio487348_PlaylistManager.
                            newLoadIntent(this, "Audio487348_playlist.json");
                        playIntent.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, 
                            callbackId, 
                            playIntent, 
                            0);
                        if (null != playPending) {
                            // With a bound cache service the download is queued directly;
                            // otherwise an intent starts the cache service with the same URI and
                            // autoplay PendingIntent.
                            if (null != audioCacheService) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, playPending);
                            }
                            else {
                                // Let the cache service download the track on its own.
                                Intent serviceIntent = 
                                    new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",  
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", playPending);
                                startService(serviceIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, 
                                com.ZennoNix.R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).
                                show();
                        }
                    }
                    } break;
                    
                // Download the track.
                case 12: {
                    // Downloads without autoplay: AUTOPLAY is false and no PendingIntent is
                    // passed.
                    final Playlist localPlaylist = playlist;
                    if (null == localPlaylist) {
                        break;
                    }
            
                    final AudioItem item2 = localPlaylist.getItem(position);
                    if (null != item2 
                    && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            String uri = item2.uri;
                            audioCacheService.downloadFile(uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD",  
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            String uri = item2.uri;
                            serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", uri);
                            serviceIntent.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    } break;
                    
                // Cancel the download of the track.
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    final Playlist localPlaylist = playlist;
                    if (null != localPlaylist && null != audioCacheService) {                    
                        final AudioItem item2 = localPlaylist.getItem(position);
                        if (null != item2) {
                            final String uri = item2.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    } break;
    
                // Play the track.
                case 14:
                // Groups 14 and 15 both play the track through playTrackAt.
                case 15:
                    playTrackAt(position);
                
                    break;
                    
                // Pause the track if the service plays it.
                case 16: { 
                    // Pause, stop and reset act on the service only when it holds this playlist
                    // and the row is the current index.
                    if (null != audioService && null != playlist) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());               
                            startService(pauseIntent);
                        }
                    }
                    } break;
                
                // Stop the track if the service plays it.
                case 17: { 
                    if (null != audioService && null != playlist) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    } break;
                
                // Reset the play position of the track.
                case 18: { 
                    boolean changed = false;
                    
                    if (null != audioService && null != playlist) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Resets both the player position and the item's cached progress; for
                            // any other row only the cached progress is set to 0.
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setItemProgress(
                                    playlist.getItemUri(position), 
                                    0);
                            }
                            changed = true;
                        }
                        else if (null != audioCacheService) {
                            audioCacheService.setItemProgress(
                                playlist.getItemUri(position), 
                                0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    } break;
                
                // Delete the cached file of the track.
                case 19: {
                    // Deletion goes to the bound cache service or, when unbound, through a DELETE
                    // intent.
                    final Playlist localPlaylist = playlist;
                    if (null == localPlaylist) {
                        break;
                    }
            
                    final AudioItem item2 = localPlaylist.getItem(position);
                    if (null != item2) {
                        if (null != audioCacheService) {
                            String uri = item2.uri;
                            audioCacheService.deleteCachedFile(uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.ZennoNix.AudioCache.action.DELETE",  
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            String uri = item2.uri;
                            serviceIntent.putExtra("com.ZennoNix.extra.FROM_URI", uri);
                            startService(serviceIntent);
                        }
                    }
                    } break;
                
                default:
                    // Unknown groups go to the base class; known ones always report handled.
                    return (super.onContextItemSelected(item));
            }
            
            return true;
        }    
        
        // An item id of -1 passes straight to the base class.
        return (super.onContextItemSelected(item));
    }
    
    
    
    /**
     * Saves the track info state and the player status.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        
        if (null != pendingItem) {
            // Written only while a lookup runs; onCreate treats its presence as an interrupted
            // lookup.
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putInt("PermissionRequestCode", pendingRequestCode);
        out.putInt("PendingSoundType", pendingTrackIndex);
        
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(com.ZennoNix.R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", mStatusText);
    }
    
    
    
    
    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }
    
    
    
    
    /**
     * Reloads or expands an expandable playlist depending on its status.
     */
    @Override 
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED expands the playlist again from resources, SAVED reloads it only when
            // stale, and other statuses do nothing.
            PlaylistStatus status = Audio487348_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than 24 hours.
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    
    
    
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    
    
    /**
     * Sets the pending sound once the storage permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch(code) {
        case 1:
            // An empty result array means the request was interrupted, and nothing is set then.
            // Codes 1, 2 and 3 map to types 1, 2 and 4, and pendingTrackIndex holds the
            // position.
            if (grantResults.length > 0
                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex is still set here, since the pending fields are cleared only
                // after the switch.
                startRingtoneService(pendingTrackIndex, 1);
            }
            break;
            
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 2);
            }
            break;
            
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 4);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(code, permissions, grantResults);
            break;
        }
    
        // Cleared on every outcome, granted or denied, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    
    
    
    /**
     * Continues setting the pending sound after returning from the write
     * settings screen, if the permission was given.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Write access is checked directly, independent of the result code.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 
                && pendingTrackIndex != -1) {
                    // Re-enters setSoundWithPermission, which now checks the storage permission; a
                    // cancelled dialog has already cleared the pending fields and stops this call.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
            
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    
    
    /**
     * Handles the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The service takes the new playlist if it has none or the same one.
                boolean playlistModified = (null != audioService &&
                    ((null == audioService.getPlaylist()) || 
                    (audioService.getPlaylist().isSameAs(playlist))));
                // The modes are read before the swap and stamped onto the new playlist, so a
                // loaded file cannot change them.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                
                // The manager hands the playlist over through its static slot, not the intent.
                Playlist newPlaylist = Audio487348_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The service receives the new list before refreshList, so refreshList's
                    // autoplay check sees the updated service playlist.
                    updatePlaylistContents(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Loaded playlists are written back at once; the expanded branch relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    
                    // playlistModified was computed against the old playlist, so the service takes
                    // the new one if it had none or held the old one.
                    if (playlistModified) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateControlsFromService();
            
                    // A paused track blinks the current time.
                    if (null != audioService && isServiceTrackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            if ("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist, so expand it from the resources.
                expandPlaylist();
                return;
            }
            if ("com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playlistModified = (null != audioService &&
                    ((null == audioService.getPlaylist()) || 
                    (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                
                Playlist newPlaylist = Audio487348_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    updatePlaylistContents(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    
                    if (playlistModified) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Expansion ended, so the refresh progress is hidden even when no playlist was
                // returned.
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED is ignored; ERROR carries a PlaylistStatus name, and only
            // ERROR_EXPANDING ends the refresh progress.
            if (!"com.ZennoNix.Audio487348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.ZennoNix.Audio487348.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String errorString = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if (null != errorString) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
    
	/**
	 * Receives the broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        if (!"com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
	            "com.ZennoNix.SetRingtoneService.ERROR".equals(intentAction);
	        }
	    }
	}    
    
    
    
    /**
     * Receives the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    
    
	/**
	 * Handles the broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        
	        // We only act while the service plays our playlist.
	        if (!isServiceTrackActive()) {
	            return;
	        }

	        if ("com.ZennoNix.broadcast.STATE_CHANGED".equals(intentAction)) {
	            String stateName = intent.getStringExtra("com.ZennoNix.extra.STATE");
	            intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
	            // valueOf throws IllegalArgumentException for an unknown name and
	            // NullPointerException when the STATE extra is absent.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	            switch (state) {
	                case Preparing:
	                    if (null != audioService) {
	                        setTrackTitleText(audioService.getNowPlayingText());
	                    }
	                    // Preparing already shows the pause button and a zeroed time before sound
	                    // starts.
	                    updatePlayPauseButtons(true);
	                    resetBlinker();
	                    if (null != seekBar) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    break;
	            
	                case Stopped:                
	                    resetProgress();
	                    updatePlayPauseButtons(false);
	                    resetBlinker();
	                    
	                    // Clear the title unless it shows "no track".
	                    if (null != mStatusText && !mStatusText.equals(getString(com.ZennoNix.R.string.no_track))) {
	                        setTrackTitleText("");
	                    }
	                    break;
	                
	                case Playing:
	                    // Playing re-syncs all controls, which also starts a new progress chain.
	                    updateControlsFromService();
	                    updatePlayPauseButtons(true);
	                    resetBlinker();
	                    break;
	            
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    startBlinker();
	                    break;
	                
	                default:
	                    break;
	            }
	            
	            // Update the icons in the list.
	            final RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
	            // Every state change redraws the list so rows reflect the new state.
	            if (null != baseAdapter) {
	                baseAdapter.notifyDataSetChanged();
	            }
	        }
	        else if ("com.ZennoNix.broadcast.POSITION_CHANGED".equals(intentAction)) {
	            if (null != seekBar) {
	                // An absent position extra defaults to 0.
	                final int position = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.format(position));
	            }    
	        }
	        else if ("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
	            // An empty text shows "no track"; a stopped service clears the title.
	            String trackName = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");
	            if (null == trackName || trackName.length() == 0) {
	                trackName = getString(com.ZennoNix.R.string.no_track);
	            }
	            else if (null != audioService && 
	            audioService.getState() == AudioService.PlaybackState.Stopped) {
	                if (null != mStatusText && 
	                !mStatusText.equals(getString(com.ZennoNix.R.string.no_track))) {
	                    trackName = "";
	                }
	            }
	            setTrackTitleText(trackName);
	        }
	        else if ("com.ZennoNix.broadcast.TRACK_CHANGED".equals(intentAction)) {
	            
	        }
	        else if ("com.ZennoNix.broadcast.ERROR".equals(intentAction)) {
	            // An error message replaces the title until the next text or state change.
	            String message = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
	            if (null != message) {
	                setTrackTitleText(message);
	            }
	        }
	    }
	}    
    
    
    
    
    /*
     * Synchronizes the cache states of the playlist items with the cached
     * files and the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services through it from the background thread.
         */
        Audio487348 activity;
    
        @Override
        protected final void onCancelled() { }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Update the list if we changed any items.
            final Boolean changed = (Boolean) result;
            // Only a true result redraws the list.
            if (!this.isCancelled() && changed) {
                final RecyclerView list = activity.recyclerView;
                if (null != list) {
                    final RecyclerView.Adapter listAdapter = list.getAdapter();
                    if (null != listAdapter) {
                        listAdapter.notifyDataSetChanged();
                    }
                }            
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            
            // Without a playlist and a cache service, we do nothing.
            if (null == activity.playlist ||
                null == activity.audioCacheService) {
                return changed;
            }
            
            // Without caching enabled, every saved or downloaded item fails the file check below
            // and is reset.
            final boolean doPlaylistBackgroundDownload = CacheSettings.isCacheEnabled();
            final boolean doAutomaticDownload = CacheSettings.isAutoDownloadEnabled();
            
            if (null != activity.audioService) {
                boolean serviceActive = activity.playlist.isSameAs(
                    activity.audioService.getPlaylist());
                // When the service plays another playlist, comparisons use AudioItem.empty() as
                // the service item, and serviceActive false already excludes every row from the
                // service-item steps.
                AudioItem serviceItem = serviceActive ? 
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                
                final int playlistSize = activity.playlist.size();
                // isCancelled is checked before each item, so cancellation from onStop ends the
                // loop between items.
                for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                    final AudioItem playlistItem = activity.playlist.getItem(i);
                    if (null == playlistItem) {
                        continue;
                    }
                    
                    final String key = playlistItem.uri;
                    final boolean thisServiceItem = 
                        playlistItem.isSameAs(serviceItem);
                    
                    if (activity.audioCacheService.isItemCached(key)) {
                        final CacheItem cacheItem = 
                            activity.audioCacheService.getItem(key);
                        
                        // A saved item whose file is missing is no longer saved.
                        if (cacheItem.saved) {
                            // A cached file counts only when caching is enabled, the file name is
                            // non-empty and the file exists at the cache's item path.
                            boolean validCache = doPlaylistBackgroundDownload
                                && (null != activity.audioCacheService) 
                                && (null != cacheItem.fileName) 
                                && (cacheItem.fileName.length() > 0)
                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                            if (!validCache) {
                                activity.audioCacheService.setItemSaved(key, false);
                                changed = true;
                            }
                        }
                        
                        // A downloaded item is saved if its file exists, otherwise reset.
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED item always reports a change, either promoted to saved
                            // or reset to NONE.
                            boolean validCache = doPlaylistBackgroundDownload
                                && (null != activity.audioCacheService) 
                                && (null != cacheItem.fileName) 
                                && (cacheItem.fileName.length() > 0)
                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                            if (validCache) {
                                activity.audioCacheService.setItemSaved(key, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        
                        // Start queued downloads, and stop items that are marked as
                        // playing but aren't.
                        final CacheItem.CacheState state = cacheItem.state;
                        // QUEUED items start downloading only with automatic download on, and only
                        // when cacheable and not live.
                        if (doAutomaticDownload && state == CacheItem.CacheState.QUEUED) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(playlistItem.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!serviceActive || !thisServiceItem)) {
                            activity.audioCacheService.setItemStatus(
                                key, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }                        
                    }
                    
                    // Mark the service's current item as playing or paused.
                    if (serviceActive && thisServiceItem) {
                        // isStreaming chooses STREAMING over PLAYING; a service neither playing
                        // nor paused leaves the status unchanged.
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(
                                key, activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(
                                key, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without the service, only the saved states are checked.
                final int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                    final AudioItem thisItem = activity.playlist.getItem(i);
                    if (null == thisItem) {
                        continue;
                    }
                    
                    final String key = thisItem.uri;
                    if (activity.audioCacheService.isItemCached(key)) {
                        final CacheItem cacheItem = 
                            activity.audioCacheService.getItem(key);
                        
                        if (cacheItem.saved) {
                            boolean validCache = doPlaylistBackgroundDownload
                                && (null != activity.audioCacheService) 
                                && (null != cacheItem.fileName) 
                                && (cacheItem.fileName.length() > 0)
                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                            if (!validCache) {
                                activity.audioCacheService.setItemSaved(key, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean validCache = doPlaylistBackgroundDownload
                                && (null != activity.audioCacheService) 
                                && (null != cacheItem.fileName) 
                                && (cacheItem.fileName.length() > 0)
                                && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                            if (validCache) {
                                activity.audioCacheService.setItemSaved(key, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            
            return Boolean.valueOf(changed);
        }    
    }
    
    
    
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    
    
    
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    
    
    
    
    /**
     * Get the parent classes defined in the resource file as an array
     * of strings. 
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ZennoNix.R.array.activity_000_classes);
    }
    
    
    
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    
    
    
    
    /**
     * Source type is "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    
    
    
    @Override
    protected String getActivityTitleForAnalytics() { 
        return getString(com.ZennoNix.R.string.Audio487348_activity_title);
    }
    
    
    
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    
    
    
    /**
     * Our content view is audio_main.xml.
     */
    @Override
    protected void setContentView() {
        setContentView(com.ZennoNix.R.layout.audio_main);
    }    
    
    
    
    
    /**
     * Colors the music controls once the toolbar colors are known.
     * 
     * @param swatch      The toolbar color, or -1 if there is none.
     * @param themeColor  The accent color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // -1 means no toolbar color, so the controls keep their background but still receive the
        // theme color.
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout toolbarContainer = (LinearLayout)
                findViewById(com.ZennoNix.R.id.music_controls);
            if (null != toolbarContainer) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(themeColor);
    }

    /**
     * Static, so it holds the activity explicitly in outer; it routes a MetadataFetchTask result
     * to showTrackInfo for the item it was created for.
     */
    static final class TrackLoadListener implements MetadataFetchTask.FetchListener {

        final Audio487348 outer;

        final AudioItem item;

        TrackLoadListener
            ( Audio487348 outer, AudioItem item )
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched( TrackMetadata metadata ) {
            // showTrackInfo posts its dialog work to the handler, so this works from whichever
            // thread the task calls back on.
            outer.showTrackInfo( item, metadata );
        }

        @Override
        public final void onError(String url, int resultCode) {
            // Remember the url for result codes -3 and -1
            if( resultCode == MetadataFetchTask.ERROR_NOT_STATUS
                    || resultCode == MetadataFetchTask.ERROR_NO_PAGE ) {
                // Storing the URL makes hasNewHtml false for it, so the next details request for
                // this stream shows the item without fetching.
                outer.lastBadHtml = url;
            }
        }

    }

    /**
     * Receives the asset or HTML lookup result for one item and fills the dialog fields before
     * showing dialog 2.
     */
    static final class TrackInfoApplyCallback implements com.ZennoNix.TrackInfoListener {

        final AudioItem item;

        final Audio487348 outer;

        TrackInfoApplyCallback( Audio487348 outer, AudioItem item ) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * A null trackInfo still opens the dialog, with blank artist, album and year. Title and
         * description always come from item. Fields are filled before the dialog is
         * shown.
         */
        @Override
        public final void onTrackInfo( com.ZennoNix.TrackInfo trackInfo ) {
            //
            // Show loaded track information; dismiss progress dialog
            //
            outer.removeDialog( 3 );
            outer.clearTrackInfoTask();
            outer.trackInfoTitle = item.title;
            if( trackInfo != null ) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.clearPendingTrackInfoItem();
            outer.showDialog( 2 );
        }
    }

    /**
     * Posted when an asset cannot be opened, showing the details dialog without any lookup result.
     */
    static final class TrackInfoApplyRunnable implements Runnable {

        final AudioItem item;

        final Audio487348 outer;

        TrackInfoApplyRunnable( Audio487348 outer, AudioItem item ) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Shows the same dialog as a successful lookup, with only title and description. Here the
         * pending item is cleared first, before the values are filled in.
         */
        public final void run() {
            //
            // Show current selected title; dismiss progress dialog
            //
            outer.removeDialog( 3 );
            outer.clearTrackInfoTask();
            outer.clearPendingTrackInfoItem();

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog( 2 );
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item; it removes the progress dialog and
     * shows an error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio487348 outer;

        TrackInfoErrorRunnable( Audio487348 outer ) {
            this.outer = outer;
        }

        public final void run() {
            //
            // Show an error message; dismiss progress dialog
            //
            outer.removeDialog( 3 );
            Toast.makeText
                ( outer, 
                      R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
                .show();
        }
    }
}
