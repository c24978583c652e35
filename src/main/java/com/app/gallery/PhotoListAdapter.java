package com.app.gallery;

import android.content.Context;

import com.app.model.UserProfile;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The lists of the main screen: its menu, friends, groups, pages and albums. Rows and taps are
 * those of SearchResultAdapter; the shown rows are the items whose display name holds the filter
 * text.
 */
public class PhotoListAdapter extends SearchResultAdapter {

	ArrayList<UserProfile> items;
	String query = "";

	public PhotoListAdapter(Context c, ArrayList<UserProfile> items) {
		super(c, items);
		this.items = items;
	}

	/**
	 * Shows this list, through the current filter.
	 */
	public void setItems(ArrayList<UserProfile> items) {
		this.items = items;
		filter(query);
	}

	/**
	 * Case aside; an empty text shows every item.
	 */
	public void filter(String text) {
		query = text.toLowerCase(Locale.getDefault());
		results.clear();
		for (UserProfile item : items) {
			String name = item.getDisplayName();
			if (query.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(query))) {
				results.add(item);
			}
		}
		notifyDataSetChanged();
	}
}
