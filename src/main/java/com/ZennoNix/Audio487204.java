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
 * Acts as the click listener for the player buttons and as both listeners of the TrackListAdapter
 * built in refreshList, so a row tap arrives in onItemClick and a row long-press in
 * onCreateContextMenu with the row's playlist position.
 */
public class Audio487204 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for the state, now-playing text,
     * position, track and error actions, and unregistered in onStop, so updates only arrive
     * between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing the very playlist shown here,
            // so playback of some other playlist never moves this activity's seek bar, title or
            // buttons.
            if(! Audio487204.this.isPlayingCurrentPlaylist())
                return;

            if("com.ZennoNix.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.ZennoNix.extra.STATE");
                intent.getIntExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant; the sender is expected to put the constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch(state)
                {
                    // A new track is starting: its title comes from the service, the pause button
                    // is shown, any paused blinking stops and the seek bar and elapsed time go
                    // back to zero.
                    case Preparing:
                        if(Audio487204.this.audioService != null)
                            Audio487204.this.setTrackTitle(Audio487204.this.audioService.getNowPlayingText());
                        Audio487204.this.updatePlayPauseButtons(true);
                        Audio487204.this.stopBlink();
                        if(Audio487204.this.seekBar != null)
                            Audio487204.this.seekBar.setProgress(0);
                        Audio487204.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here to make sure
                        // the reset to zero still reaches the widget.
                        if(Audio487204.this.seekBar == null)
                            Audio487204.this.seekBar = (SeekBar) Audio487204.this.findViewById(R.id.seekbar);
                        if(Audio487204.this.seekBar != null)
                            Audio487204.this.seekBar.setProgress(0);

                        Audio487204.this.setCurrentTime("0:00");

                        Audio487204.this.updatePlayPauseButtons(false);
                        Audio487204.this.stopBlink();
                        // The title is cleared only when it holds some real text; a null title or
                        // the no_track placeholder is left as it is.
                        if(Audio487204.this.statusText != null &&
                                !Audio487204.this.statusText.equals(Audio487204.this.getString(R.string.no_track)))
                            Audio487204.this.setTrackTitle("");
                        break;

                    case Playing:
                        // refreshPlayerUi re-reads duration, position and title from the service
                        // and posts progressUpdater, which then moves the seek bar once a second
                        // while playing.
                        Audio487204.this.refreshPlayerUi();
                        Audio487204.this.updatePlayPauseButtons(true);
                        Audio487204.this.stopBlink();
                        break;

                    // Pause shows the play button and starts the blinker, which toggles the
                    // elapsed-time label; stopBlink in the other states makes the label visible
                    // again.
                    case Paused:
                        Audio487204.this.updatePlayPauseButtons(false);
                        if(Audio487204.this.blinker != null)
                            Audio487204.this.blinker.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change so its rows are bound again against
                // the new playback state; recyclerView is set in onCreate and is assumed non-null
                // here.
                RecyclerView.Adapter adapter = Audio487204.this.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if("com.ZennoNix.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Audio487204.this.seekBar != null)
                {
                    // The position extra defaults to 0 and is in the same units as the seek bar
                    // maximum, which refreshPlayerUi takes from getDuration, so it can be used as
                    // progress directly.
                    int currentPosition = intent.getIntExtra("com.ZennoNix.extra.SEEK_POSITION", 0);
                    Audio487204.this.seekBar.setProgress(currentPosition);
                    Audio487204.this.setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }

            else if("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.ZennoNix.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the no_track placeholder; the branch below applies
                // only when the current title is neither null nor that placeholder.
                if(s == null || s.length() == 0)
                    s = Audio487204.this.getString(R.string.no_track);
                // a stopped service keeps the title cleared
                else if(Audio487204.this.audioService != null &&
                        Audio487204.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio487204.this.statusText != null &&
                        !Audio487204.this.statusText.equals(Audio487204.this.getString(R.string.no_track)))
                    s = "";

                Audio487204.this.setTrackTitle(s);
            }

            else if("com.ZennoNix.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if("com.ZennoNix.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; an error broadcast without a message leaves
                // the title unchanged.
                String s = intent.getStringExtra("com.ZennoNix.extra.ERROR_MESSAGE");
                if(s != null)
                    Audio487204.this.setTrackTitle(s);
            }
        }
    }

    /**
     * Handles replies of the playlist manager service: LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR of kind
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before this.playlist is replaced, so it compares the service against
                // the old list; it is also true when the service has no playlist at all, so an
                // idle service is pointed at the new list too.
                boolean isPlaying = (Audio487204.this.audioService != null &&
                        (Audio487204.this.audioService.getPlaylist() == null ||
                                Audio487204.this.audioService.getPlaylist().isSameAs(Audio487204.this.playlist)));
                // Modes are read before the playlist is swapped; if preferences are unavailable
                // getShuffleMode and getRepeatMode fall back to this.playlist, so this keeps the
                // old list's modes rather than the loaded file's.
                Playlist.RepeatMode repeatMode = Audio487204.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio487204.this.getShuffleMode();
                Playlist playlist = Audio487204_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    // The loaded playlist takes the activity's shuffle and repeat modes,
                    // overriding whatever the loaded data carried.
                    Audio487204.this.playlist = playlist;
                    Audio487204.this.playlist.repeatMode = repeatMode;
                    Audio487204.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may first move the new list's current index onto the
                    // item the service is playing, so the highlighted row stays on the track
                    // actually heard.
                    Audio487204.this.syncServicePlaylist(Audio487204.this.playlist);

                    Audio487204.this.refreshList();

                    Audio487204.this.updateShuffleIndicator(Audio487204.this.getShuffleMode());
                    Audio487204.this.updateRepeatIndicator(Audio487204.this.getRepeatMode());
                    // Only the LOADED branch writes the playlist back here; the EXPANDED branch
                    // relies on the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    Audio487204.this.savePlaylist();

                    // When the service was following the old list, or had none, it is given the
                    // new one with its start index reset to 0.
                    if(isPlaying)
                    {
                        Audio487204.this.audioService.setPlaylist(Audio487204.this.playlist);
                        Audio487204.this.audioService.startIndex = 0;
                    }

                    Audio487204.this.refreshPlayerUi();

                    // refreshPlayerUi does not start the blinker, so a service found paused on
                    // this playlist gets its blinking restarted here.
                    if(Audio487204.this.audioService != null &&
                            Audio487204.this.isPlayingCurrentPlaylist())
                    {
                        if(Audio487204.this.audioService.getState() == AudioService.PlaybackState.Paused)
                            if(Audio487204.this.blinker != null)
                                Audio487204.this.blinker.start();
                    }
                }
            }

            else if("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                Audio487204.this.expandPlaylist();

            else if("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for LOADED, with isPlaying and the modes again captured before
                // this.playlist is replaced.
                boolean isPlaying = (Audio487204.this.audioService != null &&
                        (Audio487204.this.audioService.getPlaylist() == null ||
                                Audio487204.this.audioService.getPlaylist().isSameAs(Audio487204.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio487204.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio487204.this.getShuffleMode();
                Playlist playlist = Audio487204_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    Audio487204.this.playlist = playlist;
                    Audio487204.this.playlist.repeatMode = repeatMode;
                    Audio487204.this.playlist.shuffleMode = shuffleMode;

                    Audio487204.this.syncServicePlaylist(Audio487204.this.playlist);

                    Audio487204.this.refreshList();

                    Audio487204.this.updateShuffleIndicator(Audio487204.this.getShuffleMode());
                    Audio487204.this.updateRepeatIndicator(Audio487204.this.getRepeatMode());

                    // The service is repointed only when it was following the previous list or had
                    // none.
                    if(isPlaying)
                    {
                        Audio487204.this.audioService.setPlaylist(Audio487204.this.playlist);
                        Audio487204.this.audioService.startIndex = 0;
                    }
                }

                // The refresh indicator is hidden even when the manager had no current playlist to
                // hand over, so an EXPANDED broadcast always ends the refresh state.
                Audio487204.this.hideRefreshAction();
            }

            else if("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}

            else if("com.ZennoNix.Audio487204.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect,
                // stopping the indicator that expandPlaylist started, and other statuses leave the
                // screen unchanged.
                String status_text = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.STATUS");
                if(status_text != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            Audio487204.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
     * branches of onReceive are empty, so these broadcasts cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();

            if("com.ZennoNix.SetRingtoneService.RINGTONE_SET".equals(action))
            {}

            else if("com.ZennoNix.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    /**
      * Cache sync AsyncTask
      *
      */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground reads the playlist, the bound services and isFileCached through this
         * reference and runs off the main thread; it returns Boolean true when it changed any
         * cache entry, and onPostExecute then redraws the list.
         */
        Audio487204 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With no playlist or no bound cache service nothing is reconciled and the result
            // stays false.
            Playlist playlist = activity.playlist;
            boolean ret = false;

            if(playlist != null && activity.audioCacheService != null)
            {
                // Both cache settings are read once per run, so a change to them during the loop
                // takes effect on the next run.
                boolean canCacheAudio = CacheSettings.isCacheEnabled();
                boolean canDownloadTracks = CacheSettings.isAutoDownloadEnabled();

                // playing the current playlist?
                if(activity.audioService != null)
                {
                    // When the service plays another playlist the placeholder from
                    // AudioItem.empty() stands in for the playing item, so item comparisons below
                    // are made against it instead of against null.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playingItem;
                    if(isCurrent)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    // The size is read once, and isCancelled is checked before each item, so the
                    // cancel(true) in onStop stops the loop between items.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);

                            // Only items that already have a cache entry are reconciled in this
                            // block; the playing-state update further down runs whether or not the
                            // item has one.
                            if(activity.audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // external track?
                                if(cacheItem.saved)
                                {
                                    // A saved entry keeps its flag only while caching is enabled
                                    // and its file still exists; otherwise the flag is cleared and
                                    // the list is marked for redraw.
                                    boolean trackIsCached = (canCacheAudio && activity.isFileCached(cacheItem.fileName));

                                    if(!trackIsCached)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        ret = true;
                                    }
                                }

                                // cached track?
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry whose file exists is marked saved, and
                                    // one whose file is gone or whose caching is disabled is reset
                                    // to NONE; both cases count as a change.
                                    boolean trackIsCached = (canCacheAudio && activity.isFileCached(cacheItem.fileName));

                                    if(trackIsCached)
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    ret = true;
                                }

                                // Queued items are handed to downloadFile only when auto download
                                // is on and the item is cacheable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if(canDownloadTracks && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }

                                else if(cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING state left on an item the service is
                                    // no longer playing becomes STOPPED; for example if the
                                    // service moved from row 2 to row 3, row 2's STREAMING entry
                                    // is set to STOPPED.
                                    if(! isCurrent || !isPlayingTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }

                            // The item the service is playing from this list gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; in any other state
                            // continue skips it, leaving the entry and the result as they were.
                            if(isCurrent && isPlayingTrack)
                            {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setItemStatus(uri, state);
                                ret = true;
                            }
                        }
                    }
                }

                // just reconcile list of items
                else
                {
                    // Without a bound audio service only the saved and downloaded flags are
                    // reconciled; no play-state updates or queued downloads happen in this branch.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // external track?
                                if(cacheItem.saved)
                                {
                                    boolean trackIsCached = (canCacheAudio && activity.isFileCached(cacheItem.fileName));

                                    // A saved entry whose file is still present needs no change,
                                    // so it is skipped without setting the result.
                                    if(trackIsCached)
                                        continue;

                                    activity.audioCacheService.setItemSaved(uri, false);
                                }

                                // cached track?
                                else
                                {
                                    // Entries that are neither saved nor DOWNLOADED have nothing
                                    // to reconcile and are skipped.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean trackIsCached = (canCacheAudio && activity.isFileCached(cacheItem.fileName));

                                    if(trackIsCached)
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the two branches above changed the
                                // entry, so the result turns true exactly when something was
                                // written.
                                ret = true;
                            }
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground decides whether the list is redrawn; a run that
            // changed nothing leaves the adapter alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog helper methods
     */

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, a playlist is shown and Playlist.isSameAs matches
        // it with the service's list; many handlers use it as their guard.
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title)
    {
        // The text is remembered even when no title view exists, because it is saved across
        // recreation and compared with the no_track placeholder elsewhere.
        statusText = title;
        // The view is looked up lazily because onStop and playTrack set trackTitleView to null.
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String timeString)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if(timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setText(timeString);
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if(text != null && text.length() > 0)
        {
            // One Toast is created and reused, so a quick series of mode changes replaces the
            // visible text instead of queuing several toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener gets both the OK and the Cancel press and tells them apart by the
        // which argument; a back press or outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewBadHtml(String uri)
    {
        // True for any non-null URI other than the one in lastBadHtml; onPrepareDialog uses it to
        // decide whether a live stream's metadata is fetched, and showTrackInfo records a URI
        // whose fetch gave nothing.
        return(uri != null && !uri.equals(lastBadHtml));
    }

    private boolean isFileCached(String fileName)
    {
        // A file counts as cached only when the cache service is bound, the name is non-empty and
        // a file exists at the path the service builds from that name.
        return(audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists());
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        // Metadata is compared by reference with what TrackMetadata.empty() returns, so only a
        // real fetched result takes the detailed branch.
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // With item title Radio and stream title Song the dialog title becomes Radio, two line
            // separators, then Song; an empty stream title leaves just the item title.
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // Builds five lines separated by the platform line separator: online or offline from a
            // non-zero status, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied because stream metadata has no such fields, and
        // onPrepareDialog hides every section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Runs when a metadata fetch finishes; clearing the task and pendingItem stops a later
        // cancel from cancelling a finished task and keeps onSaveInstanceState from saving an
        // answered request.
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            // The handler was created with the activity on the main thread, so posting moves the
            // dialog work there from the fetch task's callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog is shown, and the
                    // scroll offset is reset so the new info starts at the top.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // A stream that gave no metadata is remembered, so the next info request for
                    // the same URI skips the fetch in onPrepareDialog and shows the empty result
                    // at once.
                    if((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Each entry uses the row position as its item id and a group id for the action: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected reads both
     * back. An invalid position adds no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // A null item still gets the sound and share entries under a generic header, but no
        // track-info entry.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // group = 6 (track info)
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, as reported by hasPhoneService.
            if(ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * After the base class's delayed ad load, the content ad is loaded again into the
     * contentAdLayout container of this layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if(position < 0)
            return;

        playTrack(position);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return(themeChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio487204_activity_title));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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

    /**
     * Called on return from the system write-settings screen started by
     * requestWriteSettingsPermission; the result code is not used, and the permission is read
     * again with canWriteSettings instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    // With the permission granted, the remembered request goes on to the storage
                    // permission step; refusal clears the pending request.
                    if(pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }

                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        switch(v.getId())
        {
            // Play hands the service this activity's playlist and asks it to play that list's
            // current index, or 0 when there is no playlist.
            case R.id.play:
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this list, previous and next go to the service; otherwise
                // only the list's own cursor moves and the rows are redrawn, changing the
                // selection without starting playback.
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL, not only SHUFFLE, switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu stored the row position as the item id; an id of -1 means the item
        // did not come from that menu and goes to the base class.
        int position = item.getItemId();

        if(position == -1)
            return(super.onContextItemSelected(item));

        switch(item.getGroupId())
        {
            case 6:
                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null)
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingItem = playlistItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;

            case 1:
                if(!ringtoneEnabled)
                    break;

                // Each sound kind first needs the write-settings permission; without it the user
                // is sent to the system screen and onActivityResult resumes the same request. The
                // enabled flags are checked again here as well as in the menu.
                if(canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                break;

            case 2:
                if(!notificationEnabled)
                    break;

                if(canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                break;

            case 3:
                if(!alarmEnabled)
                    break;

                if(canWriteSettings())
                    requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                break;

            case 4:
            {
                if(!shareEnabled)
                    break;

                Intent intent = null;

                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null)
                    {
                        // With neither a title nor a URI the now-playing text is empty, and the
                        // share text falls back to listening_to with the app's theme name.
                        String text = buildNowPlayingText(playlistItem);
                        if(text.length() == 0)
                            text = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if(intent != null)
                    startActivity(intent);
            }
            break;

            // Download then play: a PLAY request for this row is wrapped in a PendingIntent and
            // handed to the cache service, which can fire it after the download; if the cache
            // service is not bound the same request goes out as a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                    {
                        // create a PendingIntent that starts playback once the track is downloaded
                        int requestCode = RequestCodes.next();
                        String title = playlistItem.title;

                        // The PLAY intent carries the row index, the playlist id, the manager's
                        // action prefix, the title when non-empty and a PendingIntent that reloads
                        // the playlist file, so the service can rebuild this playlist when the
                        // activity is gone.
                        Intent intent1 = new Intent("com.ZennoNix.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent1.putExtra("com.ZennoNix.extra.TRACK_INDEX", position);
                        intent1.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);
                        if(playlist != null)
                            intent1.putExtra("com.ZennoNix.extra.PLAYLIST_ID", playlist.id);
                        intent1.putExtra("com.ZennoNix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio487204_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                            intent1.putExtra("com.ZennoNix.extra.TITLE", title);

                        // The load PendingIntent takes its own request code from
                        // RequestCodes.next(), distinct from the play PendingIntent's.
                        Intent loadIntent = Audio487204_PlaylistManager.createLoadIntent(this, "Audio487204_playlist.json");
                        intent1.putExtra("com.ZennoNix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flag 0 means a PendingIntent that matches an existing one reuses it
                        // without replacing its extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);

                        if(pendingIntent != null)
                        {
                            // The bound service takes the request directly; otherwise startService
                            // creates the cache service and passes the URI, the autoplay flag and
                            // the PendingIntent as extras.
                            if(audioCacheService != null)
                                audioCacheService.enqueueDownload(playlistItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent intent2 = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.ZennoNix.extra.FROM_URI", playlistItem.uri);
                                intent2.putExtra("com.ZennoNix.extra.AUTOPLAY", true);
                                intent2.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent2);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Download without autoplay, through the bound cache service or through a DOWNLOAD
            // intent with AUTOPLAY false; non-cacheable items and live streams are skipped.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                    {
                        if(audioCacheService == null)
                        {
                            Intent intent1 = new Intent("com.ZennoNix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.ZennoNix.extra.FROM_URI", playlistItem.uri);
                            intent1.putExtra("com.ZennoNix.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                        else
                            audioCacheService.downloadFile(playlistItem.uri);
                    }
                }
            }
            break;

            // Cancelling a download needs the bound cache service; without it the choice has no
            // effect.
            case 13:
            {
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null)
                        audioCacheService.cancelDownload(playlistItem.uri);
                }
            }
            break;

            // Both groups play the selected row.
            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the track the service is playing from this
            // playlist, and they turn auto-resume off first.
            case 16:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;

            case 17:
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;

            // Restart from the beginning: the playing track is sought to 0 and its stored progress
            // reset; any other row only has its stored progress reset, which needs the cache
            // service. The list is redrawn only when one of these happened.
            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean handled = false;

                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        handled = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        handled = true;
                    }

                    if(handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if(playlistItem != null)
                    {
                        if(audioCacheService == null)
                        {
                            Intent intent1 = new Intent("com.ZennoNix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.ZennoNix.extra.FROM_URI", playlistItem.uri);
                            startService(intent1);
                        }
                        else
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }

        // Every listed group returns true, even when a guard above skipped the action, so the menu
        // event counts as consumed.
        return true;
    }

    /**
     * Builds the controls, restores saved dialog and permission state, then gets a playlist either
     * from the manager service or from resource arrays; playback wiring waits for the service
     * binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487204_activity_title);

        // The music controls are inflated into the ViewStub; if inflation gives nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, lets the inflated view keep the id from its own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // The recycler view is used without a null check here and in many later handlers, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelId stays -1 until resolved once, and is later used to name the app in share
        // text.
        if(appLabelId == -1)
            appLabelId = ThemeColors.getThemeId(this);

        boolean restoredShowingTrackInfo = false;

        if(savedInstanceState != null)
        {
            // A fetch that was in progress at save time, shown by a saved pendingItem, also counts
            // as showing track info, which sets the load age below to 0.
            restoredShowingTrackInfo = Audio487204.this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState; PendingSoundType
            // holds the pending row index.
            Audio487204.this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Audio487204.this.pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            Audio487204.this.pendingItemIndex = savedInstanceState.getInt("PendingSoundType", -1);
            Audio487204.this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(Audio487204.this.pendingItem != null)
                restoredShowingTrackInfo = true;
            Audio487204.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Audio487204.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Audio487204.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Audio487204.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Audio487204.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Audio487204.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay row is read only on a fresh launch, so recreating the activity after
        // rotation does not start playback again.
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // While the manager is already loading, no second load is started; on a fresh launch only
        // the expandable flags are computed, and a running expansion shows the refresh indicator.
        if(Audio487204_PlaylistManager.isLoading(this))
        {
            if(savedInstanceState == null)
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio487204_track_types,
                                R.array.Audio487204_track_files);
            if(Audio487204_PlaylistManager.isExpanding(this))
                Audio487204.this.showRefreshAction();
        }
        else
        {
            // An expandable playlist is loaded through the manager service and arrives later in
            // PlaylistManagerReceiver; any other playlist is built here at once from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487204_track_types,
                    R.array.Audio487204_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The MAX_AGE_MILLISECS extra gets 86400000 ms, which is 24 hours, on a normal
                // start, and 0 when the info dialog is shown or being fetched.
                loadPlaylist((!showingTrackInfo && !restoredShowingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // The builder is filled from the file, title, description and type arrays and
                // given the saved modes and this class's name as owner before build.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio487204/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio487204_track_files,
                        R.array.Audio487204_track_titles, R.array.Audio487204_track_descriptions,
                        R.array.Audio487204_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // allow volume control from user interface
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take the primary color from the toolbar theme instead of a
        // palette color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is built once here, and onPrepareDialog refreshes its content every
     * time it is shown until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS_ID:

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch, drops the pending
                // item and removes the dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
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

        // With the share action enabled the share item is always shown in the toolbar with its
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists; a refresh started before the menu
        // was built, noted in refreshPending, is shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Cancels any track-info fetch, stops the blinker and drops the service reference; the binding
     * itself was already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        if(blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Jumping to the current track only shows a toast saying there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service's now-playing title when a track is loaded,
            // skipping the no_track placeholder, with the item's shareable URI appended after a
            // space; otherwise it comes from the playlist's current item.
            case R.id.share:
            {
                String text = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    String defaultText = getString(R.string.no_track);
                    if(title != null && title.length() > 0 && ! title.equals(defaultText))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(this.playlist.getCurrentItem());

                // Empty text falls back to listening_to with the app's theme name, so the share
                // intent never carries empty text.
                if(text.length() == 0)
                    text = getString(R.string.listening_to, ThemeColors.getThemeName(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

            // The scroll position is saved before the playlist is rebuilt, so refreshList can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if(handled)
            return true;

        return(super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground, and
     * clears the retain flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog each optional section, artist, album, year, stream status and
     * description, shows its heading, divider and text only when the text is non-empty; the title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO_ID)
        {
            TextView tv;
            View section, line;

            if(Audio487204.this.showingTrackInfo && Audio487204.this.trackInfoView != null)
            {
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                    tv.setText((Audio487204.this.trackInfoTitle != null && Audio487204.this.trackInfoTitle.length() > 0) ?
                            Audio487204.this.trackInfoTitle : getString(R.string.track_has_no_title));

                section = Audio487204.this.trackInfoView.findViewById(R.id.artist_heading);
                line = Audio487204.this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.artist_text);
                if(Audio487204.this.trackInfoArtist != null && Audio487204.this.trackInfoArtist.length() > 0)
                {
                    if(section != null)
                        section.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(Audio487204.this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(section != null)
                        section.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                section = Audio487204.this.trackInfoView.findViewById(R.id.album_heading);
                line = Audio487204.this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.album_text);
                if(Audio487204.this.trackInfoAlbum != null && Audio487204.this.trackInfoAlbum.length() > 0)
                {
                    if(section != null)
                        section.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(Audio487204.this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(section != null)
                        section.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                section = Audio487204.this.trackInfoView.findViewById(R.id.year_heading);
                line = Audio487204.this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.year_text);
                if(Audio487204.this.trackInfoYear != null && Audio487204.this.trackInfoYear.length() > 0)
                {
                    if(section != null)
                        section.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(Audio487204.this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(section != null)
                        section.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                section = Audio487204.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = Audio487204.this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(Audio487204.this.trackInfoShoutcast != null && Audio487204.this.trackInfoShoutcast.length() > 0)
                {
                    if(section != null)
                        section.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(Audio487204.this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(section != null)
                        section.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                section = Audio487204.this.trackInfoView.findViewById(R.id.description_heading);
                line = Audio487204.this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) Audio487204.this.trackInfoView.findViewById(R.id.description_text);
                if(Audio487204.this.trackInfoDescription != null && Audio487204.this.trackInfoDescription.length() > 0)
                {
                    if(section != null)
                        section.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(Audio487204.this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out,
                        // restoring the offset saved across recreation.
                        final ScrollView finalScrollView = (ScrollView) Audio487204.this.trackInfoView.findViewById(R.id.scrollview);
                        if(finalScrollView != null)
                            finalScrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, Audio487204.this.trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if(section != null)
                        section.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }

        else if(id == DIALOG_TRACK_INFO_PROGRESS_ID)
        {
            // The progress dialog starts the fetch for pendingItem; with no pending item it is
            // dismissed through the handler instead.
            final AudioItem item = Audio487204.this.pendingItem;
            if(item != null)
            {
                // A live stream's metadata is fetched unless its URI is the last one known to give
                // none, in which case the empty metadata is shown at once.
                if(item.type.isLiveStream())
                {
                    // skip streams whose page is known to have bad HTML
                    if(Audio487204.this.isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.FetchListener()
                        {
                            @Override
                            public void onMetadataFetched(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    pendingItem = item;

                    // For files the listener fills title, artist, album and year, falls back to
                    // the item's own title, and leaves the stream-status section empty.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                                    album = info != null ? info.album : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                        }
                    };

                    // Assets are opened relative to the playlist folder; with folder audio and URI
                    // a.mp3 the name is audio/a.mp3, and an empty or null folder leaves the URI
                    // alone.
                    if(item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // When the asset cannot be opened the fetch is abandoned and the
                            // progress dialog removed on the main thread.
                            if(handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other non-stream item is fetched from its URI with HtmlFetchTask.
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                });
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch(repeatMode)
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

                MenuItem checkedItem = subMenu.findItem(id);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission answer for the three sound kinds; when granted, the row in
     * pendingItemIndex is set as ringtone, notification or alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, whatever the answer, so a later
        // answer cannot reuse it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the activity refreshes ads and reloads by the
     * manager's stored status: EXPANDED re-expands and SAVED loads the file with a 24-hour age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio487204_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration-change retention; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the dialog, permission and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is in progress, which tells onCreate to treat
        // the info dialog as showing.
        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingSoundType", pendingItemIndex);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers for the visible period; onStop undoes each
     * step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start: bindRequested is set at the request and
        // serviceBound on connection, and onStop clears both.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.ZennoNix.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.ZennoNix.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.ZennoNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.broadcast.STATE_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZennoNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZennoNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZennoNix.Audio487204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZennoNix.Audio487204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the idle player state until the service connection refreshes it with real values.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, stops background sync, unbinds both services, unregisters the receivers
     * and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved only when the manager is neither saving nor expanding,
        // so a running operation is not overlapped.
        if(playlistExpandable &&
                !Audio487204_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound when a bind was merely requested too, since bindService was
        // already called in that case.
        if(serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so the next lookups fetch them again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A primary color other than -1 colors the music controls bar; the secondary color is passed
     * on, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        if(primary != -1)
        {
            toolbarColor = primary;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * With color -1 the primary color comes from the toolbar theme attribute; when that attribute
     * is missing, primaryColor keeps its previous value. The secondary color starts as the primary
     * and is derived from it when the theme exists.
     */
    private void applyThemeColors(int color)
    {
        ImageView imageView;
        TextView textView;
        int attr;

        // Play, pause, previous, next, title and both times use the primary color; the shuffle and
        // repeat indicators use the secondary one until updateShuffleIndicator and
        // updateRepeatIndicator recolor them.
        if(color == -1)
        {
            attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(attr != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;
        secondaryColor = primaryColor;

        attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(attr != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);

        imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
      * Ringtone management helper methods
      *
      */
    private void requestRingtonePermission(int requestCode, int index)
    {
        // The second permission step: the request is remembered, and without
        // WRITE_EXTERNAL_STORAGE the runtime request is made, with a rationale dialog first when
        // the platform asks for one; the answer arrives in onRequestPermissionsResult under the
        // same code.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // Cancel, a back press or any other button in the rationale dialog clears the pending
            // request; OK requests the permission with the remembered code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio487204.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        }

        else
        {
            // With the permission already held the sound is set at once and the pending request is
            // cleared, since no callback will follow.
            switch(requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index gives an
     * item, and shows a toast for the first failed check.
     */
    private void setRingtoneOrSound(int index, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null)
                {
                    // Live streams cannot be set, and a ringtone cannot be set on a device without
                    // telephony; notification and alarm sounds skip that second check.
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type, and reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Remembers the request and asks whether to open the system write-settings screen; Cancel or
     * dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The screen is opened for this package with request code 50, so
                                // onActivityResult can resume the pending request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZennoNix"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Playlist management helper methods
     */

    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the playlist from the four resource arrays and save
        // it as the playlist file; the reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.ZennoNix.Audio487204.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487204_PlaylistManager.class);

        // A playlist carrying only name, origin, modes and owner is set as the manager's current
        // playlist before the service is started.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio487204/playlist_12";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio487204_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487204_track_files);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487204_track_titles);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487204_track_descriptions);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487204_track_types);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487204_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not call
        // savePlaylist itself.
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator stays on until the receiver calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the playlist file, passing maxAge in milliseconds; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ZennoNix.Audio487204.PlaylistManager.action.LOAD", null,
                this, Audio487204_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487204_playlist.json");
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ZennoNix.Audio487204.PlaylistManager.action.SAVE", null,
                this, Audio487204_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", "Audio487204_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, so the SAVE action finds it in place.
        Audio487204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the new playlist while keeping it on the track it was playing; a null new
     * playlist or an unbound service leaves everything unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            // A service with no playlist simply receives the new one with no index or state
            // copying.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkState();

                // Index copying is skipped when the service's list equals the playlist field,
                // which callers have already set to newPlaylist.
                if(! servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing some other playlist is left alone entirely and is not
                    // given the new list.
                    if(! servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new list holds the item the
                    // service is playing there. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI, and -1 means it was not found.
                    if(index == -1 || ! AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }

                        else
                            index = -1;
                    }

                    // For example, if the service is at index 4 playing X and the new list holds Y
                    // at 4 and X at 2, indexOf finds 2 and the new list's current index becomes 2;
                    // -1 leaves the index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied onto the new list, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Collapses the refresh action view if there is one and clears any remembered request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Acts only when the time label is cached, stopping the blinker and making the label visible,
     * since blinking may have left it invisible.
     */
    private void stopBlink()
    {
        if(blinker != null)
            if(timeCurrentView != null)
            {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, once the
     * service is bound, handles a one-time autoplay request.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        // The adapter is created on the first call and only given the new playlist afterwards, so
        // scroll state and listeners stay attached.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487204));
        else
        {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if(trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }

        // Autoplay starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts this playlist's current playback; autoPlayTrack is then reset to -1 so
        // it happens once.
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else
            {
                // Without autoplay, the first track is started only when needsRefresh is set,
                // under the same stopped-or-paused-elsewhere rule.
                if(!needsRefresh)
                    return;

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
            }

            needsRefresh = false;
        }
    }

    /**
     * Private shared preferences file that holds the repeat and shuffle modes, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ZennoNix.AudioActivity", 0);
    }

    /**
     * An absent key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences pref = getPrefs();
        return(pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences pref = getPrefs();
        return(pref != null ?
                Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Scrolls to the first visible index stored by saveListPosition, or to the top when none is
     * stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(0);
        if(pref != null)
        {
            int index = pref.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row together with the playlist's player state and
     * current index in the activity's own preferences.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;

            SharedPreferences pref = getPreferences(0);
            if(pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        // playerState holds the state copied from the service in
                        // syncServicePlaylist, and commit writes it synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored mode wins; the playlist, then the service, then SEQUENTIAL are used only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's list, stores it and shows
     * the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled too unless it already has the activity list's order,
            // so a list that already follows the new order is not shuffled a second time.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // The stored mode is what getShuffleMode returns afterwards, so this write makes the
        // change stick across restarts.
        SharedPreferences pref = getPrefs();
        if(pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The service is told through setRepeatMode and the playlist field is set directly; the stored
     * value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getPrefs();
        if(pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Moves the playlist cursor to the row, gives the service the playlist and sends a PLAY
     * request for that index.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter, so a row the adapter does not hold, or an unbound
        // service, starts nothing.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) :
                null);

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent  intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ZennoNix.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Dropping the title view makes the next title update look it up again.
            trackTitleView = null;

            // When the service is not bound yet, the same PLAY intent is used to bind it;
            // onServiceConnected then refreshes the player.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            else
                refreshPlayerUi();
        }
    }

    /**
     * Audio management helper methods
     */
    private boolean canWriteSettings()
    {
        // Write-settings is a runtime permission from API 23 on; below that it counts as granted.
        if(Build.VERSION.SDK_INT >= 23)
        {
            if(!Settings.System.canWrite(this))
                return false;
        }
        return true;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE uses the primary color
     * to mark the mode as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            int color;
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color, ONE_TRACK the single-repeat icon in the
     * primary color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrent = (isPlaying && isPlayingCurrentPlaylist());

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            if(isCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service; without a seek bar in
     * the layout nothing is updated.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up anew on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if(audioService != null &&
            isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's title is written only when there is no title yet or it is the
                // placeholder, so an error message or stream title already shown stays.
                if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getCurrentPosition();

                String currentTimeString;
                // A position of -1 from the service is shown as progress 0 and 0:00; a duration of
                // -1 is likewise shown as 0:00.
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    currentTimeString = TimeFormatter.format(seekPosition);
                }

                else
                {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }

                setCurrentTime(currentTimeString);

                String totalTimeString;
                int duration = audioService.getDuration();
                if(duration != -1)
                    totalTimeString = TimeFormatter.format(duration);
                else
                    totalTimeString = "0:00";
                setTotalTime(totalTimeString);

                // While playing, progressUpdater is posted after 1000 ms and then reposts itself.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            else
                seekBar.setProgress(0);

            // Only drags by the user seek, and only when this playlist is playing; the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
            // With no bound service playing this playlist, the controls go to the idle state with
            // the no_track title and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds share text from a title plus any artist, album and year, and appends the URI when it
     * may be shared.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        boolean hasArtist, hasAlbum, hasYear;

        String nowPlayingText = "";
        String trackTitle = null;

        if(item != null && (trackTitle = item.title) != null &&
                trackTitle.length() > 0)
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            hasArtist = (artist != null && artist.length() > 0);
            hasAlbum = (album != null && album.length() > 0);
            hasYear = (year != null && year.length() > 0);

            // With title T, artist A and year Y the text becomes T (A, Y); album B alone gives T
            // (B); with none of the three the title stays bare.
            if(hasArtist || hasAlbum || hasYear)
            {
                String header = trackTitle + " (";

                if(hasArtist)
                {
                    header += artist;
                    if(hasAlbum)
                        header += ", " + album;
                    if(hasYear)
                        header += ", " + year;
                }
                else if(hasAlbum)
                {
                    header += album;
                    if(hasYear)
                        header += ", " + year;
                }
                else if(hasYear)
                  header += year;

                header += ")";

                trackTitle = header;
            }

            // A shareable URI is added after a space, giving for example T (A, Y) followed by the
            // URI; a row with no title falls back to its URI alone.
            if(item.hasShareableUri())
            {
                if(trackTitle.length() > 0)
                    trackTitle += " ";
                trackTitle += item.uri;
            }

            nowPlayingText = trackTitle;
        }

        else if(item != null &&
                item.uri != null && item.uri.length() > 0)
            nowPlayingText = item.uri;

        // A non-empty result passes through the listening_to format. With no title and no URI, the
        // empty string is returned as is.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; callers pass
     * only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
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
     * Only a fully mounted state counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Audio Activity support */

    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * The request codes 1 to 3 also select the sound kind when the permission answer returns, and
     * 50 marks the return from the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Must differ from 1 to 3, since onActivityResult and onRequestPermissionsResult tell requests
     * apart by these codes.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    int appLabelId = -1;

    /**
     * -1 means no pending request; both values survive recreation through saved state and are
     * cleared once the request completes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Placeholder colors used until applyThemeColors resolves the theme colors in onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the context menu entries and their handling; all start enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; after onServiceConnected it may be the very object the
     * service plays, so cursor moves by the service show in the list.
     */
    private Playlist playlist;
    /**
     * True for expandable playlists, which keep the refresh menu item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can show
     * it.
     */
    private boolean refreshPending;
    private CacheRequest cacheRequest;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onServiceConnected; onServiceDisconnected leaves it in place and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set by refreshPlayerUi and cleared in onStop, after which progressUpdater stops reposting
     * itself.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton, pauseButton;

    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * The inflated info dialog view and the strings and scroll offset it displays, all saved
     * across recreation so a rotated dialog shows the same content.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The row whose track info is being fetched; non-null only between the menu choice and the
     * fetch result or cancel.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose metadata fetch gave nothing; read by isNewBadHtml and volatile so a
     * write on one thread is seen on another.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;

    private String statusText;

    private boolean retainingInstance;

    /**
     * Row to play from the launch intent, -1 for none; cleared after the first use in refreshList
     * or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, the first track is started once the playlist and the service are both ready;
     * onCreate sets it to false.
     */
    private boolean needsRefresh;

    private boolean blinkVisible = false;

    private boolean cacheBound;

    /**
     * On connection the service reference is taken from the binder, the player UI is refreshed,
     * and the playlists of activity and service are reconciled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if(audioService != null)
                if(isPlayingCurrentPlaylist())
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                        if(blinker != null)
                            blinker.start();

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist receives this one; a service already
                // playing the same playlist is adopted, so both share one object; a service on
                // another playlist is left as it is.
                if(servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // Sharing the service's object means cursor moves made by the service appear
                    // in the list without copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending autoplay row takes priority over needsRefresh, and both are used up
                // here so refreshList does not start a second track.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                }
                else if(needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service switches to the shared cache file and then is asked to
     * mergeAndDelete this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switching comes first, so the merge has the shared cache as its target.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487204_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible; the blinker is started
     * on pause and stopped by stopBlink and onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so posted runnables touch views safely from
     * background callbacks.
     */
    private final Handler handler = new Handler();

    private Toast toast = null;

    private int rotation = -1;

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while playing; the chain ends once playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 from the service shows 0:00 as elapsed time.
                if(currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
