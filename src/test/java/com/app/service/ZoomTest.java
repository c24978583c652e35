/*
 * Covers ZoomActivity in two modes. A local file flagged with downloadedPhotoKey shows at once
 * under the downloaded-photos title. A site photo given as JSON in value_of_cmd loads full size
 * and shows an interstitial at most once per ad interval. A tap on the title then writes that
 * photo to the path FileUtils derives from the selected profile and album.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.R;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ZoomTest extends Host {

    /**
     * A photo of the site saved where downloads go.
     */
    static File savedPhoto(String dir, String id) throws Exception {
        // When dir is a user folder and an album folder, this matches the layout of
        // FileUtils.getLocalPath, so the app treats the file as downloaded.
        File file = new File(AppConfig.photoDirectory + "/" + dir + "/" + id + ".jpg");
        file.getParentFile().mkdirs();
        // The bytes are the site's full-size image for that id.
        try (InputStream in = new URL(AppConfig.homeUrl + "/full/" + id + ".jpg").openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    @Test
    public void zoomShowsADownloadedFile() throws Exception {
        File file = savedPhoto("Anna Berg---fb_user---7101/Beach---fb_album---8101", "810101");
        ZoomActivity zoom = start(ZoomActivity.class, new Intent(app, ZoomActivity.class)
                .putExtra("url", file.getPath()).putExtra(AppConfig.downloadedPhotoKey, true));
        assertTrue(waitFor(() -> zoom.imageView.getDrawable() != null));
        assertEquals(app.getString(R.string.downloaded_photos), zoom.titleView.getText().toString());
        assertEquals(View.GONE, zoom.findViewById(R.id.status_cover).getVisibility());
    }

    @Test
    public void remoteZoomLoadsFullSizeSavesItAfterAnInterstitial() {
        signedIn();
        UserProfile owner = new UserProfile("7101");
        owner.setDisplayName("Anna Berg");
        app.setSelectedProfile(owner);
        app.setSelectedAlbum(new UserProfile("8101"));
        // The interstitial shows once its interval has passed since the last one; the host has
        // waited for the app's start to build its ads.
        assertNotNull(app.adView);
        // Ten minutes back, 600000 ms, is past the 150000 ms interval checked below, so this zoom
        // shows an interstitial.
        app.setLastAdShownTime(System.currentTimeMillis() - 10 * 60 * 1000);
        String photo = "{\"id\":\"810103\",\"url\":\"/photo/810103\"}";
        ZoomActivity zoom = start(ZoomActivity.class, new Intent(app, ZoomActivity.class).putExtra("value_of_cmd", photo));
        long shown = app.getLastAdShownTime();
        assertTrue(System.currentTimeMillis() - shown < 60000);
        // The full size comes before another screen takes the app's replies.
        assertTrue(waitFor(() -> app.getString(R.string.click_here_to_download).equals(zoom.titleView.getText().toString())));
        // The next one waits out the next interval.
        start(ZoomActivity.class, new Intent(app, ZoomActivity.class).putExtra("value_of_cmd", photo)).finish();
        // The second zoom opens well within 150000 ms of the first, so no new interstitial is
        // shown and the time stays.
        assertEquals(shown, app.getLastAdShownTime());
        assertEquals(150000, app.getAdIntervalMillis());

        zoom.titleView.performClick();
        // getLocalPath reads the selected user and album set above for its folders.
        assertTrue(FileUtils.existsLocally(photo));
        assertEquals(app.getString(R.string.this_photo_is_saved), zoom.titleView.getText().toString());
        Utils.log("saved " + FileUtils.getLocalPath(photo));
    }
}
