package com.ZennoNix;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status, executed with the stream's URL: the SHOUTcast v1 status page
 * {@code /7.html} of the stream's server holds one comma-separated line of current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title,
 * which becomes a {@link TrackMetadata}. When the page can't be had or holds no such line, the
 * listener first hears {@link FetchListener#onError} with the stream's URL and a code, then a null
 * result, so the screen takes its progress dialog down either way.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** Hears a MetadataFetchTask's outcome on the main thread. */
    interface FetchListener {

        /** The stream's status, or null when there is none. */
        void onMetadataFetched(TrackMetadata metadata);

        /**
         * The stream URL gives no usable status page: {@link #ERROR_NO_PAGE} when the page could
         * not be fetched, {@link #ERROR_NOT_STATUS} when it is no status line.
         */
        default void onError(String url, int code) {
        }
    }

    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_NOT_STATUS = -3;

    private final FetchListener listener;
    private String url;
    private int error;

    MetadataFetchTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return null;
        }
        // The song title is the rest of the line, commas and all.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length == 7) {
            try {
                return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                                         Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                                         Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                                         values[6].trim());
            } catch (NumberFormatException e) {
                // not a status line
            }
        }
        error = ERROR_NOT_STATUS;
        return null;
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        // A SHOUTcast v1 server sends its pages to browsers only; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadataFetched(metadata);
    }
}
