/*
 * Fetches a URL into a local file on AsyncTask's background thread, then reports the outcome from
 * onPostExecute on the main thread as one of two broadcasts. Nothing is returned to the caller;
 * screens learn the result only through receivers. A non-200 answer fails before any file is
 * opened, and an I/O error deletes whatever part was written.
 */
package com.lanratra.ibraceletplus.zebfit.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware file over HTTP, then broadcasts
 * zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS or ..._DOWNLOAD_ERROR.
 */
public class DownloadFile extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String url;
    private final String file;

    public DownloadFile(Context context, String url, String file) {
        this.context = context;
        this.url = url;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any code but 200 fails and leaves no new file, since the output stream has not
                // been opened yet.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes a partial file, so the error broadcast is not paired with a truncated file
            // at that path.
            new File(file).delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread only when the task was not cancelled; success is never null
        // because doInBackground always returns a value.
        context.sendBroadcast(new Intent(success
                ? "zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
                : "zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"));
    }
}
