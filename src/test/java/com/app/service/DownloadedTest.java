/*
 * Checks the screen of photos saved on disk, which ZoomTest.savedPhoto writes under the ALBUM
 * folder. The tests cover the count in the title, the newest-first order taken from file
 * modification times, a tap that starts ViewPagerActivity with a list of paths and a position, and
 * a long-press menu whose entries open zoom, show details or remove a file. The menu helper
 * performs the long press and confirms the entry that is checked.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.app.config.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

public class DownloadedTest extends Host {
    /**
     * Folder name for the owner and the album, each given with its name and id; PhotoGridTest
     * reuses it so its saved photo lands in the same place.
     */
    static final String ALBUM = "Anna Berg---fb_user---7101/Beach---fb_album---8101";

    String title(DownloadedActivity screen) {
        return screen.titleView.getText().toString();
    }

    /**
     * A long press on cell i, then entry (0 open, 1 detail, 2 remove) and Ok.
     */
    void menu(DownloadedActivity screen, int i, int entry) {
        // Grid cells only exist after layout runs on the main looper, so getChildAt(i) would
        // return null before this wait.
        waitFor(() -> screen.photoGrid.getChildCount() > i);
        screen.photoGrid.getChildAt(i).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is chosen by checking it and pressing Ok, not by clicking the row.
        menu.getListView().setItemChecked(entry, true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void downloadedPhotosShowNewestFirstAndOpenInPagerZoomDetailAndRemove() throws Exception {
        File older = ZoomTest.savedPhoto(ALBUM, "810101");
        // Backdating by 60 s gives the second file the later time, so the newest-first order puts
        // 810102 at index 0 and 810101 at index 1.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = ZoomTest.savedPhoto(ALBUM, "810102");
        DownloadedActivity screen = start(DownloadedActivity.class, new Intent(app, DownloadedActivity.class));
        assertEquals("Downloaded photos (2)", title(screen));

        // Cell 1 is the older photo, so position is 1 and the pager title reads 2/2, with no
        // forward mark because it is the last of two pages.
        tap(screen.photoGrid, 1);
        Intent pager = shadowOf(app).getNextStartedActivity();
        ArrayList<String> paths = pager.getStringArrayListExtra("url");
        assertEquals(newer.getAbsolutePath(), paths.get(0));
        assertEquals(older.getAbsolutePath(), paths.get(1));
        assertEquals(1, pager.getIntExtra("position", -1));
        ViewPagerActivity local = start(ViewPagerActivity.class, pager);
        assertEquals("\u226a 2/2", local.titleView.getText().toString());

        // A long press opens the cell's menu and no tap with it.
        View cell = screen.photoGrid.getChildAt(0);
        // Idling one second between down and up lets the long-press callback fire; the asserts
        // then show a dialog and no started activity, so the release does not also count as a tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Entry 0 opens the zoom screen on the newest file and marks it as a downloaded photo.
        menu(screen, 0, 0);
        Intent zoom = shadowOf(app).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), zoom.getStringExtra("url"));
        assertTrue(zoom.getBooleanExtra(AppConfig.downloadedPhotoKey, false));

        menu(screen, 0, 1);
        // The detail text names the file and gives the pixel size of the saved test image and a
        // size in KB.
        String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(detail, detail.contains("810102.jpg") && detail.contains("640x480") && detail.contains(" KB"));

        // Removing asks once more; the second Ok deletes the file and the title count drops from 2
        // to 1.
        menu(screen, 0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertEquals("Downloaded photos (1)", title(screen));
    }

    @Test
    public void noPhotosShowAnEmptyGrid() {
        DownloadedActivity screen = start(DownloadedActivity.class, new Intent(app, DownloadedActivity.class));
        // With nothing saved the title still shows its count, here 0, and the grid has no cells.
        assertEquals("Downloaded photos (0)", title(screen));
        assertEquals(0, screen.photoGrid.getCount());
    }
}
