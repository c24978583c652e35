/*
 * Checks TopPageActivity's pages grid against the site data. Row counts follow the chosen tab and
 * then the search text, and clearing the text restores the tab's rows. A tap on a page selects it
 * as the profile and opens MainActivity with its albums.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.fb.photo.R;

import org.junit.Test;

public class TopPageTest extends Host {

    @Test
    public void tabsAndTextFilterThePagesAndAPageOpensItsAlbums() {
        signedIn();
        TopPageActivity top = start(TopPageActivity.class, new Intent(app, TopPageActivity.class));
        // The adapter is set later than setup returns, so the main looper runs until it exists.
        assertTrue(waitFor(() -> top.adapter != null));
        assertEquals(12, top.adapter.getCount());
        LinearLayout tabs = top.findViewById(R.id.cover_slide);
        tabs.getChildAt(2).performClick();
        assertEquals(2, top.adapter.getCount());
        top.searchInput.setText("NOVA");
        assertEquals(1, top.adapter.getCount());
        top.findViewById(R.id.delete).performClick();
        assertEquals(2, top.adapter.getCount());

        tap(top.gridView, 0);
        MainActivity albums = next(MainActivity.class);
        assertEquals("7301", app.getSelectedProfile().getId());
        assertTrue(waitFor(() -> albums.listAdapter.getCount() == 3));
        tabs.getChildAt(0).performClick();
        assertEquals(12, top.adapter.getCount());
    }
}
