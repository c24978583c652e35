package com.app.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.callback.PhotoCallback;
import com.app.model.Photo;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * An album's photo grid. A tap opens the pager at that photo; a long press adds the photo to the
 * selection or takes it out and reports the selection to the context, which must implement
 * PhotoCallback.
 */
public class PhotoGridAdapter extends BaseAdapter {

	ArrayList<Photo> photos;
	ArrayList<Photo> selection = new ArrayList<Photo>();
	LayoutInflater inflater;
	PhotoCallback listener;
	Context context;

	/**
	 * Keeps the album's own list, so photos added to it show after notifyDataSetChanged.
	 */
	public PhotoGridAdapter(Context c, ArrayList<Photo> photos) {
		this.photos = photos;
		context = c;
		listener = (PhotoCallback) context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int i) {
		return photos.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * The list itself becomes the selection, so later changes to either are shared.
	 */
	public void setSelectedPhotos(ArrayList<Photo> selection) {
		this.selection = selection;
		notifyDataSetChanged();
	}

	public void unselect(Photo photo) {
		selection.remove(photo);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_photo, parent, false);
		}
		final Photo photo = photos.get(pos);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		Picasso.get().load(photo.getThumb()).into(icon);
		boolean selected = selection.contains(photo);
		// A selected cell gets a frame in the main colour and a faded thumb.
		convertView.setBackgroundColor(selected ? context.getResources().getColor(R.color.main_color) : Color.TRANSPARENT);
		icon.setAlpha(selected ? 0.6f : 1f);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.openPhoto(photos, pos);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!selection.remove(photo)) selection.add(photo);
				notifyDataSetChanged();
				listener.onSelectionChanged(selection);
				return true;
			}
		});
		return convertView;
	}
}
