/*
 * Drives BrowserActivity's file input. The chrome client's onShowFileChooser opens
 * PhotoPickerDialog, and its choice, or null when it closes, reaches the callback recorded in
 * chosen. Photos come from two places: the download folders under AppConfig.photoDirectory, and
 * rows inserted into the media store through the provider that Host set up. The picker opens on
 * downloaded photos, and its all tab lists the device's.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListAdapter;

import com.app.config.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadTest extends Host {
    /**
     * Holds one entry per answer the page's callback gets: the chosen URIs, or null when the
     * picker closes without a choice.
     */
    List<Uri[]> chosen = new ArrayList<>();

    /**
     * The page asks for a file, as its file input does in the WebView.
     */
    PhotoPickerDialog askForFile(BrowserActivity browser) {
        // chosen::add is the callback that receives the answer; the file chooser params are null.
        shadowOf(browser.webView).getWebChromeClient().onShowFileChooser(browser.webView, chosen::add, null);
        assertTrue(browser.pickerDialog.isShowing());
        return browser.pickerDialog;
    }

    /**
     * A photo of the device that the media store lists.
     */
    File devicePhoto(String name, long added) throws Exception {
        // savedPhoto builds its path under photoDirectory, so ../../DCIM climbs two levels out of
        // it, away from the download folders.
        File file = ZoomTest.savedPhoto("../../DCIM", name);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.DATA, file.getCanonicalPath());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put(MediaStore.Files.FileColumns.DATE_ADDED, added);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        return file;
    }

    @Test
    public void thePagesFileRequestGetsThePhotoChosenInThePicker() throws Exception {
        signedIn();
        ZoomTest.savedPhoto(DownloadedTest.ALBUM, "810101");
        devicePhoto("810202", 1000);
        File device = devicePhoto("810201", 2000);
        ContentValues saved = new ContentValues();
        // The downloaded photo also gets a media store row, yet the all tab below counts only 2,
        // so files under photoDirectory are kept out of it.
        saved.put(MediaStore.Files.FileColumns.DATA, AppConfig.photoDirectory + "/" + DownloadedTest.ALBUM + "/810101.jpg");
        saved.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), saved);

        BrowserActivity browser = start(BrowserActivity.class, new Intent(app, BrowserActivity.class));
        assertEquals(AppConfig.homeUrl, shadowOf(browser.webView).getLastLoadedUrl());
        PhotoPickerDialog picker = askForFile(browser);
        assertEquals(1, picker.photoGrid.getCount());
        assertTrue(trail(picker).contains("All photos"));

        picker.allTab.performClick();
        assertEquals(2, picker.photoGrid.getCount());
        tap(picker.photoGrid, 0);
        // Row 0 is the photo added at 2000, the newer of the two; its URI carries the canonical
        // path stored in the DATA column.
        assertEquals(Uri.fromFile(device.getCanonicalFile()), chosen.get(0)[0]);
        assertFalse(picker.isShowing());

        askForFile(browser).findViewById(com.fb.photo.R.id.close_btn).performClick();
        // Android's file chooser contract needs an answer even on cancel, so closing the picker
        // sends null.
        assertNull(chosen.get(1));

        askForFile(browser).findViewById(com.fb.photo.R.id.camera).performClick();
        Intent camera = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a content URI of the app's provider authority.
        assertEquals("com.fb.photo.provider", output.getAuthority());
        // The new photo's file, where the camera wrote it, goes to the media scanner.
        shadowOf(browser).receiveResult(camera, Activity.RESULT_OK, null);
        File taken = new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(taken.getAbsolutePath()));
    }

    @Test
    public void theDownloadedTabBrowsesUserAndAlbumFolders() throws Exception {
        ZoomTest.savedPhoto(DownloadedTest.ALBUM, "810101");
        ZoomTest.savedPhoto("Me Tester---fb_user---7001/Pets---fb_album---8003", "800301");
        // This user's only album holds no photo; the count of 2 below covers just the two saved
        // photos.
        new File(AppConfig.photoDirectory, "Empty---fb_user---7102/Nothing---fb_album---1").mkdirs();
        BrowserActivity browser = start(BrowserActivity.class, new Intent(app, BrowserActivity.class));
        PhotoPickerDialog picker = askForFile(browser);
        assertEquals(2, picker.photoGrid.getCount());

        Spanned trail = (Spanned) ((android.widget.TextView) picker.findViewById(com.fb.photo.R.id.tree)).getText();
        ClickableSpan[] links = trail.getSpans(0, trail.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(null);
        ListAdapter folders = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < folders.getCount(); i++) labels.add(((android.widget.TextView) folders.getView(i, null, null)).getText().toString());
        // Labels are compared sorted, so the check ignores the chooser's order; the empty user's
        // folder is left out, and names show without the ---fb_user--- part.
        assertEquals("[All photos, Anna Berg, Me Tester]", new java.util.TreeSet<>(labels).toString());

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(labels.indexOf("Anna Berg"));
        AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(albums).clickOnItem(0);
        // Runs the main looper once, so the grid reloads from the chosen album folder.
        waitFor(() -> true);
        assertEquals(1, picker.photoGrid.getCount());
        assertTrue(trail(picker).contains("Beach"));
    }

    static String trail(PhotoPickerDialog picker) {
        return ((android.widget.TextView) picker.findViewById(com.fb.photo.R.id.tree)).getText().toString();
    }
}
