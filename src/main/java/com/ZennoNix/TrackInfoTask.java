package com.ZennoNix;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks a screen keeps while its "getting track info" dialog
 * shows and cancels when that dialog is cancelled or the screen is destroyed:
 * {@link MetadataFetchTask} (a live stream's status), {@link AssetMetadataTask} and
 * {@link HtmlFetchTask} (the tags of an asset or of a remote file).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
