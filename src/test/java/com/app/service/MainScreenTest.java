/*
 * Exercises MainActivity in the modes its intent extras select. mainKey gives the ten-entry menu,
 * and type_of_cmd picks a list to load: 5, 4, 16 or 6, with 10 for a photo grid. Data comes from
 * the SiteServer that Host starts, and loading is observed by polling adapter counts and the
 * visibility of status_cover, not_found and cover_retry through waitFor. Tests that stop the site
 * restart it in a finally block, so the test's teardown still has a running site.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.fb.photo.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.SiteServer;

public class MainScreenTest extends Host {

    MainActivity open(int type) {
        // Without mainKey the activity shows the list that type_of_cmd names instead of the menu.
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type_of_cmd", type));
    }

    MainActivity openMain() {
        signedIn();
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra(AppConfig.mainKey, true));
    }

    boolean visible(MainActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mainMenuFetchesOwnAlbumsShowsAdAndAsksBeforeExit() {
        MainActivity main = openMain();
        // The menu has ten entries, and the count stays ten after the own albums arrive, so the
        // background fetch fills the profile and not the menu.
        assertEquals(10, main.listAdapter.getCount());
        assertTrue(((LinearLayout) main.findViewById(R.id.layad)).getChildAt(0) instanceof AdView);
        // Two pages of own albums, with the upload entry first.
        assertTrue(waitFor(() -> app.getOwnProfile().getChildren().size() == 6));
        assertEquals("1121", app.getOwnProfile().getChildren().get(0).getId());
        assertEquals(10, main.listAdapter.getCount());

        // After two seconds of looper time the screen shows a dialog of its own; it is dismissed
        // before the exit checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back alone does not finish; the back view asks first, Cancel keeps the screen and Ok
        // finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.findViewById(R.id.back).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.back).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        // Granting storage first lets row 6 start its screen directly; DialogsTest shows that
        // without the grant the same row requests permissions instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMain();
        // Each pair gives the expected activity and its type_of_cmd extra, or -1 when none is
        // sent; rows 0 to 3 reopen MainActivity as lists 5, 4, 16 and 6, and rows 8 and 9 are
        // covered in DialogsTest.
        Object[][] expected = {{MainActivity.class, 5}, {MainActivity.class, 4}, {MainActivity.class, 16},
                {MainActivity.class, 6}, {TopPageActivity.class, -1}, {SearchActivity.class, -1},
                {DownloadedActivity.class, -1}, {BrowserActivity.class, -1}};
        for (int i = 0; i < expected.length; i++) {
            tap(main.listView, i);
            // One looper step lets the tap's start reach the queue before it is read.
            waitFor(() -> true);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) expected[i][0]).getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][1], intent.getIntExtra("type_of_cmd", -1));
        }
    }

    @Test
    public void friendsListFiltersAndAFriendOpensAlbumsThenPhotos() {
        signedIn();
        MainActivity friends = open(5);
        assertTrue(waitFor(() -> friends.listAdapter.getCount() == 6));
        assertFalse(visible(friends, R.id.status_cover));
        EditText input = friends.findViewById(R.id.input);
        // The filter ignores case: ANNA matches Anna Berg, and the delete view clears it back to
        // all six.
        input.setText("ANNA");
        assertEquals(1, friends.listAdapter.getCount());
        assertEquals("Anna Berg", ((UserProfile) friends.listAdapter.getItem(0)).getDisplayName());
        friends.findViewById(R.id.delete).performClick();
        assertEquals(6, friends.listAdapter.getCount());

        tap(friends.listView, 0);
        // Tapping a friend selects their profile (7101) and starts another MainActivity, which
        // next builds from that intent.
        MainActivity albums = next(MainActivity.class);
        assertEquals("7101", app.getSelectedProfile().getId());
        assertTrue(waitFor(() -> albums.listAdapter.getCount() == 3));
        // The friend's album list has three entries with the upload entry first; row 1 opens a
        // type 10 grid with four photos.
        assertEquals(AppConfig.uploadLabel, ((UserProfile) albums.listAdapter.getItem(0)).getDisplayName());

        tap(albums.listView, 1);
        MainActivity grid = next(MainActivity.class);
        assertEquals(10, grid.getIntent().getIntExtra("type_of_cmd", -1));
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 4));
    }

    @Test
    public void friendsAreFetchedOnceThenKept() throws Exception {
        signedIn();
        MainActivity first = open(5);
        assertTrue(waitFor(() -> first.listAdapter.getCount() == 6));
        // With the site stopped, a second friends screen still shows six and no cover, so the list
        // fetched the first time is kept and not requested again.
        SiteServer.stop();
        try {
            MainActivity again = open(5);
            assertTrue(waitFor(() -> again.listAdapter.getCount() == 6 && !visible(again, R.id.status_cover)));
        } finally {
            startSite();
        }
    }

    @Test
    public void groupsAndPagesComePageAfterPage() {
        signedIn();
        MainActivity groups = open(4);
        assertTrue(waitFor(() -> groups.listAdapter.getCount() == 5));
        MainActivity pages = open(16);
        assertTrue(waitFor(() -> pages.listAdapter.getCount() == 6));
    }

    @Test
    public void aProfileWithoutAlbumsShowsNotFound() {
        // No sign-in here; profile 7102 has no albums on the site, so album list type 6 ends on
        // not_found with an empty adapter.
        app.setSelectedProfile(new UserProfile("7102"));
        MainActivity albums = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type_of_cmd", 6));
        assertTrue(waitFor(() -> visible(albums, R.id.not_found)));
        assertEquals(0, albums.listAdapter.getCount());
    }

    @Test
    public void offlineShowsRetryWhoseRetrySendsAgain() {
        signedIn();
        // Going offline before opening makes the first request show the retry cover; after
        // reconnecting, tv_retry sends it again and loads five groups.
        setNetwork(false);
        MainActivity groups = open(4);
        assertTrue(waitFor(() -> visible(groups, R.id.cover_retry)));
        setNetwork(true);
        groups.findViewById(R.id.tv_retry).performClick();
        assertTrue(waitFor(() -> groups.listAdapter.getCount() == 5));
    }

    @Test
    public void aFailingSiteShowsRetry() throws Exception {
        signedIn();
        // With the network up but the site down, the failure shows the same retry cover.
        SiteServer.stop();
        try {
            MainActivity pages = open(16);
            assertTrue(waitFor(() -> visible(pages, R.id.cover_retry)));
        } finally {
            startSite();
        }
    }
}
