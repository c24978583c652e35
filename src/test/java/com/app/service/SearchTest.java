package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.app.model.UserProfile;
import com.fb.photo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends Host {

    SearchActivity open() {
        signedIn();
        return start(SearchActivity.class, new Intent(app, SearchActivity.class));
    }

    void search(SearchActivity search, int kind, String text) {
        // Kind and text are set before the click because the click reads both.
        search.radioGroup.check(kind);
        ((EditText) search.findViewById(R.id.input)).setText(text);
        search.findViewById(R.id.search).performClick();
    }

    boolean visible(SearchActivity search, int id) {
        return search.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void peopleSearchLoadsEveryPageThenOpensAResult() {
        SearchActivity search = open();
        search(search, R.id.people_checkbox, "a");
        assertTrue(waitFor(() -> search.adapter.getCount() == 7));
        // After load more the button goes GONE and the count stays seven, so no further results
        // exist.
        search.loadMoreButton.performClick();
        assertTrue(waitFor(() -> search.loadMoreButton.getVisibility() == View.GONE));
        assertEquals(7, search.adapter.getCount());

        tap(search.resultsList, 0);
        // The first result selects Anna Berg and starts her album list (type 6).
        Intent albums = shadowOf(app).getNextStartedActivity();
        assertEquals(6, albums.getIntExtra("type_of_cmd", -1));
        assertEquals("Anna Berg", app.getSelectedProfile().getDisplayName());
    }

    @Test
    public void pagesAndGroupsSearchAndNothingFound() {
        SearchActivity search = open();
        search(search, R.id.page_checkbox, "lens");
        assertTrue(waitFor(() -> search.adapter.getCount() == 2));
        // Page results carry type 4 and group results type 1; a new search of another kind
        // replaces the earlier results, which the wait on item 0's type shows.
        assertEquals(4, ((UserProfile) search.adapter.getItem(0)).getTypeUser());
        search(search, R.id.group_checkbox, "photo");
        assertTrue(waitFor(() -> ((UserProfile) search.adapter.getItem(0)).getTypeUser() == 1));
        assertEquals("Night Sky Photo", ((UserProfile) search.adapter.getItem(1)).getDisplayName());
        search(search, R.id.group_checkbox, "zzz");
        // A query without matches shows not_found.
        assertTrue(waitFor(() -> visible(search, R.id.not_found)));
    }

    @Test
    public void photoSearchOpensTheirGrid() {
        SearchActivity search = open();
        search(search, R.id.photos_checkbox, "beach");
        MainActivity grid = next(MainActivity.class);
        assertEquals(10, grid.getIntent().getIntExtra("type_of_cmd", -1));
        assertTrue(waitFor(() -> grid.gridAdapter.getCount() == 4));
    }

    @Test
    public void offlineShowsRetryAndANetworkErrorToastsOverResults() {
        SearchActivity search = open();
        // Going offline after opening makes only the search fail; retry with the network back
        // finds two people for anna.
        setNetwork(false);
        search(search, R.id.people_checkbox, "anna");
        assertTrue(waitFor(() -> visible(search, R.id.cover_retry)));
        setNetwork(true);
        search.findViewById(R.id.tv_retry).performClick();
        assertTrue(waitFor(() -> search.adapter.getCount() == 2));

        setNetwork(false);
        // A failure on load more toasts Network error! rather than covering the results that are
        // already shown.
        search.loadMoreButton.performClick();
        assertTrue(waitFor(() -> "Network error!".equals(ShadowToast.getTextOfLatestToast())));
    }
}
