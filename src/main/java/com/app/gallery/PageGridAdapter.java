/*
 * Keeps the list of pages it is given and a second list of the pages to show, which starts as a
 * copy of every page and which filter rebuilds. The count, items and cells all come from that
 * second list, so the grid shows the result of the last filter call. A tap on a cell stores its
 * page as AppController's selected profile before starting MainActivity with a type_of_cmd extra,
 * so the new screen can read the page from AppController rather than from the intent.
 */
package com.app.gallery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.app.service.AppController;
import com.app.service.MainActivity;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The top fan pages grid: filtered by category and name; a tap opens the page's albums.
 */
public class PageGridAdapter extends BaseAdapter {

	/**
	 * Held by reference and never changed here; each filter call starts again from it, so widening
	 * the query brings back pages that an earlier query hid.
	 */
	ArrayList<UserProfile> pages;
	ArrayList<UserProfile> shown = new ArrayList<UserProfile>();
	LayoutInflater inflater;
	Context context;

	public PageGridAdapter(Context c, ArrayList<UserProfile> pages) {
		this.pages = pages;
		shown.addAll(pages);
		context = c;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * An empty category keeps every category; the query keeps names that hold it, case aside.
	 */
	public void filter(String category, String query) {
		String text = query.toLowerCase(Locale.getDefault());
		shown.clear();
		for (UserProfile page : pages) {
			// equals is called on the argument, so a page whose category is null passes only when
			// the category argument is empty.
			if ((category.isEmpty() || category.equals(page.getCategory()))
					&& page.getDisplayName().toLowerCase(Locale.getDefault()).contains(text)) {
				shown.add(page);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int i) {
		return shown.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so a page's id changes when a filter moves it.
		return i;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_search, parent, false);
		}
		final UserProfile page = shown.get(pos);
		((TextView) convertView.findViewById(R.id.name)).setText(page.getDisplayName());
		((TextView) convertView.findViewById(R.id.category)).setText(page.getCategory());
		((ImageView) convertView.findViewById(R.id.ic_type)).setImageResource(R.drawable.ic_type_page);
		// The page's picture at the site, at /{id}/picture as a profile picture is.
		Picasso.get().load(String.format("%s/%s/picture", AppConfig.homeUrl, page.getId()))
				.into((ImageView) convertView.findViewById(R.id.icon));
		// Set again on every bind, so a recycled cell drops the listener of the page it showed
		// before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppController.getInstance().setSelectedProfile(page);
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("type_of_cmd", 6);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
