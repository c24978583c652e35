/*
 * Shows search results as rows with a name, category, avatar and type badge, and forwards a tapped
 * profile to the hosting context, which must implement PhotoCallback. The constructor and
 * setResults both copy the given list and keep only the first of any entries that
 * UserProfile.equals treats as equal. getView reloads or clears each recycled row so that no image
 * or text from an earlier profile remains.
 */
package com.app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.callback.PhotoCallback;
import com.app.model.UserProfile;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

	ArrayList<UserProfile> results = new ArrayList<UserProfile>();
	LayoutInflater inflater;
	PhotoCallback listener;
	Context context;

	@Override
	public Object getItem(int i) {
		return getResult(i);
	}

	/**
	 * Iterates a clone, so later changes to the caller's list do not affect the adapter;
	 * duplicates are dropped with contains, for example [a, b, a] becomes [a, b].
	 */
	public SearchResultAdapter(Context c,
			ArrayList<UserProfile> results) {
		this.results.clear();
		ArrayList<UserProfile> clone = (ArrayList<UserProfile>) results
				.clone();
		for (int i=0; i < clone.size(); i++) {
			if(!this.results.contains(clone.get(i))) {
				this.results.add(clone.get(i));
			}
		}
		context = c;
		// Throws ClassCastException here if the context does not implement PhotoCallback.
		listener = (PhotoCallback) context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.results.size();
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	public UserProfile getResult(int i) {
		return results.get(i);
	}

	/**
	 * Shows the given results in place of the current ones, duplicates dropped as above.
	 */
	public void setResults(ArrayList<UserProfile> results) {
		this.results.clear();
		ArrayList<UserProfile> clone = (ArrayList<UserProfile>) results
				.clone();
		for (int i=0; i < clone.size(); i++) {
			if(!this.results.contains(clone.get(i))) {
				this.results.add(clone.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		SearchViewHolder vh;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.adapter_search, parent, false);
			vh = new SearchViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (SearchViewHolder) convertView.getTag();
		}
		final UserProfile profile = results.get(pos);
		vh.name.setText(profile.getDisplayName());
		// Only types 0, 1 and 4 get an avatar image; every other type shows none.
		if (profile.getTypeUser() == 0
				|| profile.getTypeUser() == 1
				|| profile.getTypeUser() == 4) {
			// An avatar string is used only when longer than 8 characters; otherwise a picture URL
			// is built from the profile id.
			if (profile.getAvatar() != null && profile.getAvatar().length() > 8) {
				Picasso.get()
						.load(profile.getAvatar())
						.into(vh.icon);
			} else {
				String url = String
						.format("https://graph.facebook.com/%s/picture?type=normal",
								profile.getId());
				Picasso.get()
						.load(url).into(vh.icon);
			}
		} else {
			// A recycled row drops the previous profile's avatar and any load still on its way.
			Picasso.get().cancelRequest(vh.icon);
			vh.icon.setImageDrawable(null);
		}
		// Types 0, 1 and 4 map to the user, group and page badges; any other type clears the badge
		// so a recycled row shows none.
		if (profile.getTypeUser() == 0) {
			vh.type.setImageResource(R.drawable.ic_type_user);
		} else if (profile.getTypeUser() == 1) {
			vh.type.setImageResource(R.drawable.ic_type_group);
		} else if (profile.getTypeUser() == 4) {
			vh.type.setImageResource(R.drawable.ic_type_page);
		} else {
			vh.type.setImageDrawable(null);
		}
		// A null category is shown as empty text so a recycled row does not keep the previous
		// profile's category.
		if (profile.getCategory() != null) {
			vh.category.setText(profile.getCategory());
		} else
			vh.category.setText("");
		// The listener is replaced on every bind, so a tap reports the profile currently shown in
		// this row.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onProfileSelected(profile);
			}
		});
		return convertView;
	}

	private class SearchViewHolder {
		TextView name, category;
		ImageView icon, type;

		/**
		 * Looks up the four row views once per inflated row so getView can reuse them when rows
		 * are recycled.
		 */
		public SearchViewHolder(View convertView) {
			name = (TextView) convertView.findViewById(R.id.name);
			category = (TextView) convertView.findViewById(R.id.category);
			icon = (ImageView) convertView.findViewById(R.id.icon);
			type = (ImageView) convertView.findViewById(R.id.ic_type);
		}
	}

}
