package com.app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the picker's folder chooser: each folder's label without its ---fb_user--- or
 * ---fb_album--- part; the virtual "All photos" entry is named so already.
 */
public class FileListAdapter extends ArrayAdapter<File> {

	public FileListAdapter(Context context, ArrayList<File> files) {
		super(context, android.R.layout.simple_list_item_single_choice, files);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getName().split("---fb_album---")[0].split("---fb_user---")[0]);
		return row;
	}
}
