/*
 * Tests the album photo grid (MainActivity with type_of_cmd 10) and ViewPagerActivity. On the grid
 * it covers selection by long press and the download_all toggle, saving with a storage request,
 * per-photo errors and cancelling. In the pager it covers loading the full image, saving it,
 * resetting zoom on a swipe and showing a saved photo offline across a recreate. openAlbum puts
 * the owner and album on the app before the activity starts, and the download test later reads the
 * album's photos back from the app.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.UserProfile;
import com.app.ui.TouchImageView;
import com.app.utils.FileUtils;
import com.fb.photo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import standin.SiteServer;

public class PhotoGridTest extends Host {
    /**
     * Read comes first and the result below passes the names in this order; the download test
     * asserts that Read is the first permission requested.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The grid of an album, as a tap on it in an album list opens it.
     */
    MainActivity openAlbum(String ownerId, String ownerName, String albumId, String albumName) {
        signedIn();
        UserProfile owner = new UserProfile(ownerId);
        owner.setDisplayName(ownerName);
        app.setSelectedProfile(owner);
        UserProfile album = new UserProfile(albumId);
        album.setDisplayName(albumName);
        // Type 3 and an /album/<id> URL make the album record; the same URL also goes to the
        // activity as value_of_cmd.
        album.setTypeUser(3);
        album.setAlbumUrl("/album/" + albumId);
        app.setSelectedAlbum(album);
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type_of_cmd", 10)
                .putExtra("value_of_cmd", album.getAlbumUrl()));
    }

    static boolean isJpeg(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // JPEG data starts with the bytes FF D8, so reading two bytes tells a saved JPEG apart
            // from other content.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    String downloadText(MainActivity grid) {
        // The download label shows the number of selected photos in brackets, for example [9].
        return ((TextView) grid.findViewById(R.id.download)).getText().toString();
    }

    boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridFillsPageAfterPageAndSelects() {
        MainActivity grid = openAlbum("7001", "Me Tester", "8001", "Holidays");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 9));
        // getView with a null convertView builds a fresh cell each time, so the alpha shows the
        // adapter's state: 0.6 for the selected first cell and 1 for the rest.
        grid.gridAdapter.getView(0, null, grid.photoGrid).performLongClick();
        assertEquals("[1]", downloadText(grid));
        assertEquals(0.6f, grid.gridAdapter.getView(0, null, grid.photoGrid).findViewById(R.id.icon).getAlpha(), 0.01f);
        assertEquals(1f, grid.gridAdapter.getView(1, null, grid.photoGrid).findViewById(R.id.icon).getAlpha(), 0.01f);
        // A second long press on the same cell deselects it.
        grid.gridAdapter.getView(0, null, grid.photoGrid).performLongClick();
        assertEquals("[0]", downloadText(grid));
        // download_all selects all nine, and a second click clears the selection again.
        grid.findViewById(R.id.download_all).performClick();
        assertEquals("[9]", downloadText(grid));
        grid.findViewById(R.id.download_all).performClick();
        assertEquals("[0]", downloadText(grid));
    }

    @Test
    public void downloadAsksForStorageThenSavesEverySelectedPhotoAsJpeg() throws Exception {
        MainActivity grid = openAlbum("7101", "Anna Berg", "8101", "Beach");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 4));
        grid.findViewById(R.id.download_all).performClick();
        // Nothing is granted yet, so Download first requests storage; the result is fed back by
        // hand with request code 1 and both permissions granted.
        grid.downloadButton.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(grid).getLastRequestedPermission().requestedPermissions[0]);
        grid.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(() -> toast("Download complete")));
        for (Photo photo : app.getSelectedAlbum().getPhotos()) {
            File file = new File(FileUtils.getLocalPath(photo.getFullUrl()));
            // Each full image lands under the owner and album folder as <id>.jpg, with JPEG bytes,
            // and its thumbnail is saved too; a complete run clears the selection.
            assertTrue(file.getPath(), file.getPath().contains("Anna Berg---fb_user---7101/Beach---fb_album---8101/" + photo.getId() + ".jpg"));
            assertTrue(isJpeg(file));
            assertTrue(FileUtils.existsLocally(photo.getThumb()));
        }
        assertEquals("[0]", downloadText(grid));
    }

    @Test
    public void nothingSelectedDownloadsNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity grid = openAlbum("7101", "Anna Berg", "8101", "Beach");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 4));
        // With nothing selected, Download opens no dialog at all, not even a progress dialog.
        grid.downloadButton.performClick();
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPhotoTheSiteCannotGiveIsAnErrorAndSavedOnesNeedNoRequest() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity grid = openAlbum("7001", "Me Tester", "8002", "Family");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 3));
        grid.findViewById(R.id.download_all).performClick();
        grid.downloadButton.performClick();
        // Album 8002 has three photos and the site cannot give one of them, so the toast counts
        // one error and only that photo stays selected ([1]).
        assertTrue(waitFor(() -> toast("Download complete: 1 error")));
        assertEquals("[1]", downloadText(grid));

        // With the site gone, only the photo that is not on disk fails.
        SiteServer.stop();
        try {
            grid.findViewById(R.id.download_all).performClick();
            // Two clicks bring the selection from the one failed photo to all three.
            grid.findViewById(R.id.download_all).performClick();
            assertEquals("[3]", downloadText(grid));
            grid.downloadButton.performClick();
            // Progress counts all three, including the two already on disk.
            assertTrue(waitFor(() -> grid.progressText.getText().toString().endsWith("3/3")));
            assertEquals(1, grid.errorCount);
        } finally {
            startSite();
        }
    }

    @Test
    public void cancelStopsTheQueue() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity grid = openAlbum("7001", "Me Tester", "8001", "Holidays");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 9));
        grid.findViewById(R.id.download_all).performClick();
        grid.downloadButton.performClick();
        // The progress dialog is created on the main looper after the click, so cancel waits for
        // it; cancelling toasts, hides the dialog and ends the download.
        waitFor(() -> grid.progressDialog != null);
        grid.progressDialog.findViewById(R.id.cancel).performClick();
        assertTrue(toast("Cancel download"));
        assertFalse(grid.progressDialog.isShowing());
        assertFalse(grid.isDownloading());
    }

    @Test
    public void aTapOpensThePagerWhichLoadsFullSizeSavesItAndResetsZoom() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity grid = openAlbum("7101", "Anna Berg", "8101", "Beach");
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 4));
        grid.gridAdapter.getView(1, null, grid.photoGrid).performClick();
        ViewPagerActivity pager = next(ViewPagerActivity.class);
        // Position 1 of four gives 2/4 with marks both ways; the download button only shows once
        // the pager has the full-size photo.
        assertEquals("\u226a 2/4 \u226b", pager.titleView.getText().toString());
        assertTrue(waitFor(() -> pager.downloadButton.getVisibility() == View.VISIBLE));
        Photo shown = pager.photos.get(1);
        assertTrue(shown.getFullUrl().endsWith("/full/810102.jpg"));

        pager.downloadButton.performClick();
        assertTrue(waitFor(() -> FileUtils.existsLocally(shown.getFullUrl())));
        // After saving, the button goes INVISIBLE, which keeps its space in the layout.
        assertTrue(waitFor(() -> pager.downloadButton.getVisibility() == View.INVISIBLE));

        swipe(pager, 2);
        assertEquals("\u226a 3/4 \u226b", pager.titleView.getText().toString());
        // Pages carry their position as a tag; zoom set on page 2 is back to 1 after swiping away
        // to page 3.
        TouchImageView image = pager.viewPager.findViewWithTag(2).findViewById(R.id.image);
        image.setZoom(2f);
        swipe(pager, 3);
        assertEquals(1f, image.getCurrentZoom(), 0f);
    }

    @Test
    public void aSavedPhotoShowsFromDiskWithoutTheSiteAlsoAfterARotation() throws Exception {
        signedIn();
        UserProfile owner = new UserProfile("7101");
        owner.setDisplayName("Anna Berg");
        app.setSelectedProfile(owner);
        UserProfile album = new UserProfile("8101");
        album.setDisplayName("Beach");
        app.setSelectedAlbum(album);
        ZoomTest.savedPhoto(DownloadedTest.ALBUM, "810101");
        // The pager takes this one-photo JSON as its list extra; the saved file sits under the
        // ALBUM folder, whose owner and album match the profiles set above, and the stopped site
        // leaves only the disk to load from.
        String list = "[{\"id\":\"810101\",\"url\":\"/photo/810101\",\"full_url\":\"" + AppConfig.homeUrl + "/full/810101.jpg\"}]";
        SiteServer.stop();
        try {
            ActivityController<ViewPagerActivity> pager = Robolectric.buildActivity(ViewPagerActivity.class,
                    new Intent(app, ViewPagerActivity.class).putExtra("list", list)).setup();
            for (int turn = 0; turn < 2; turn++) {
                // The page is looked up again from pager.get() on each turn because recreate
                // replaces the activity and its views.
                View page = pager.get().viewPager.findViewWithTag(0);
                assertTrue(waitFor(() -> ((TouchImageView) page.findViewById(R.id.image)).getDrawable() != null));
                assertEquals(View.GONE, page.findViewById(R.id.status_cover).getVisibility());
                pager.recreate();
            }
        } finally {
            startSite();
        }
    }

    /**
     * A swipe to page i, with the display's part: frames drawn while it animates.
     */
    static void swipe(ViewPagerActivity pager, int i) {
        // setCurrentItem animates; 30 steps of 50 ms give 1.5 s of looper time, and drawing the
        // decor view into a bitmap after each step lets drawing-driven animation advance as a
        // display would.
        pager.viewPager.setCurrentItem(i);
        View root = pager.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int n = 0; n < 30; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(frame));
        }
    }
}
