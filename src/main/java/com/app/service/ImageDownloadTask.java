/*
 * Downloads one photo's full-size URL to a local file on the calling thread, then reports the
 * result on the main thread. run calls download, which streams the HTTP body into the path from
 * FileUtils.getLocalPath and asks the callback's isDownloading between reads, so the copy can be
 * stopped early. A stopped or failed copy deletes the file; a complete one sets downloaded and
 * hands the file to the media scanner. The Context passed in is also the PhotoCallback, so it must
 * implement that interface.
 */
package com.app.service;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.app.callback.PhotoCallback;
import com.app.model.Photo;
import com.app.utils.FileUtils;
import com.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Task to download a single photo.
public class ImageDownloadTask implements Runnable {
    Photo photo;
    Context context;
    PhotoCallback callback;
    boolean downloaded = false;

    public ImageDownloadTask(Context context, Photo photo) {
        this.photo = photo;
        this.context = context;
        // The cast throws ClassCastException when the context is not a PhotoCallback; the same
        // object then supplies isDownloading and receives onDownloadFinished.
        this.callback = (PhotoCallback) context;
    }

    /**
     * Asks the media scanner to index the saved file so it appears to other apps; the completion
     * listener does nothing.
     */
    private void scanFile(Context context, String imagePath) {
        MediaScannerConnection.scanFile(context,
                new String[]{imagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void download() {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        File file = null;
        try {
            URL url = new URL(photo.getFullUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            file = new File(FileUtils.getLocalPath(photo.getFullUrl()));
            // Creates any missing parent folders so FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            if (file.exists()) {
                file.delete();
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buf = new byte[1024 * 4];
            int actualSize;
            // isDownloading is checked after each 4096-byte read. Once it turns false, the copy
            // stops and the partial file is deleted below.
            while ((actualSize = in.read(buf)) >= 0 && callback.isDownloading()) {
                out.write(buf, 0, actualSize);
            }
            out.flush();
            out.close();
            // downloaded becomes true only if the copy was not cut short and the file exists. An
            // exception leaves it false and removes the partial file.
            if (!callback.isDownloading() && file.exists()) {
                file.delete();
            } else if (callback.isDownloading() && file.exists()) {
                downloaded = true;
                scanFile(context, file.getAbsolutePath());
            }
        } catch (Exception e) {
            downloaded = false;
            // Logs the message, the URL and the photo as JSON, then closes out quietly before
            // removing the partial file.
            Utils.log("error download:" + e.getMessage() + "===" + photo.getFullUrl() + "===" + Utils.toJson(photo));
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            if (file != null) file.delete();
        } finally {
            // Closes the photo's stream and its connection, whatever the outcome.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * download does network and file I/O on whatever thread runs this task; only the callback is
     * posted to the main looper, so onDownloadFinished always runs on the UI thread.
     */
    public void run() {
        download();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // downloaded is read only after download has returned.
                callback.onDownloadFinished(photo, downloaded);
            }
        });
    }
}
