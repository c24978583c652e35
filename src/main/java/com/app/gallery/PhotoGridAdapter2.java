/*
 * Backs a photo grid from one of two sources, chosen at construction: when downloaded is true, a
 * newest-first list of files collected under a directory; otherwise a MediaStore query for images
 * whose path does not contain AppConfig.photoDirectory, newest added first. getView binds each row
 * from that source and loads a 120x120 Picasso thumbnail. A tap checks the file and either passes
 * its path to the listener or purges it; a long press offers open, detail or delete. After any
 * removal the source is reloaded and notifyDataSetChanged is called; in downloaded mode that
 * override also rescans the directory.
 */
package com.app.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.config.AppConfig;
import com.app.service.DownloadedActivity;
import com.app.service.ZoomActivity;
import com.app.utils.Utils;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoGridAdapter2 extends BaseAdapter {

	private Context context;
	private File directory;
	/**
	 * A value of -1 means the column indexes are not yet resolved; loadCursor looks them up once
	 * and reuses them on later reloads, which is valid because the projection never changes.
	 */
	int idColumn = -1;
	int dataColumn, orientationColumn;
	/**
	 * Filled only in downloaded mode; in the other mode rows come from cursor and this list stays
	 * empty.
	 */
	ArrayList<File> files = new ArrayList<File>();
	PhotoActionListener listener;
	private boolean downloaded = false;
	private Cursor cursor;
	private CursorLoader cursorLoader;
	/**
	 * Holds the value last computed by getCount.
	 */
	int count;

	/**
	 * Loads data before returning so getCount has a source on the first layout pass; the mode is
	 * fixed here for the adapter's lifetime.
	 */
	public PhotoGridAdapter2(Context context, File directory,
			boolean downloaded, PhotoActionListener listener) {
		this.context = context;
		this.downloaded = downloaded;
		this.listener = listener;
		this.directory = directory;
		if (downloaded) {
			loadDownloadedFiles();
		} else {
			loadCursor();
		}
	}

	/**
	 * Clears the list first so that repeated rescans replace the entries rather than appending
	 * duplicates; Utils.collectFiles then fills it from directory.
	 */
	private void loadDownloadedFiles() {
		files.clear();
		Utils.collectFiles(directory, files);
		// Newest first
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				return compareFiles(o1, o2);
			}

			public int compareFiles(File o1, File o2) {
				// Comparing o2 against o1 reverses the natural order, so a file modified at time
				// 2000 sorts before one modified at 1000.
				return Long.valueOf(o2.lastModified()).compareTo(
						o1.lastModified());
			}

		});
		if (context instanceof DownloadedActivity) {
			if (files != null) {
				((DownloadedActivity) context).updateTitleCount(files.size());
			}
		}
	}

	public void loadCursor() {
		String[] proj = { MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Images.ImageColumns.ORIENTATION };
		// Selects image rows only and drops any row whose path contains the configured photo
		// directory anywhere, since LIKE with a leading and trailing % matches a substring.
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
				+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND "
				+ MediaStore.Files.FileColumns.DATA + " NOT LIKE '%"
				+ AppConfig.photoDirectory + "%'";
		Uri queryUri = MediaStore.Files.getContentUri("external");
		cursorLoader = new CursorLoader(context, queryUri, proj, selection, null,
				MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
		// The cursor being replaced is closed, so each reload leaves one open.
		if (cursor != null) cursor.close();
		// loadInBackground runs the query on the calling thread and returns the cursor directly,
		// so this blocks in the constructor and in click handlers.
		cursor = cursorLoader.loadInBackground();
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
			dataColumn = cursor
					.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			orientationColumn = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
		}
	}

	@Override
	public int getCount() {
		// Every call also pushes a title such as "Downloaded (12)" or "Others (40)" to the
		// listener, so the title tracks the count whenever the grid asks for it.
		if(downloaded) {
			count = files.size();
			listener.updateTitle("Downloaded ("+count+")", downloaded);
			return count;
		}
		else {
			count = cursor.getCount();
			listener.updateTitle("Others ("+count+")", downloaded);
			return count;
		}
	}

	@Override
	public Object getItem(int pos) {
		// Returns the File in downloaded mode; cursor rows are not exposed, so this is null in the
		// other mode.
		return downloaded ? files.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int pos, View v, ViewGroup vg) {
		PhotoViewHolder vh;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.adapter_photo, vg, false);
			vh = new PhotoViewHolder(v);
			v.setTag(vh);
		} else {
			vh = (PhotoViewHolder) v.getTag();
		}
		if (!downloaded) {
			// The cursor must be on this row before the path, orientation and id columns below are
			// read.
			cursor.moveToPosition(pos);
		}
		final String path = (downloaded ? files.get(pos).getAbsolutePath()
				: cursor.getString(dataColumn));
		if (downloaded) {
			Picasso.get()
					.load(files.get(pos)).resize(120, 120)
					.into(vh.icon);
		} else {
			// MediaStore stores orientation in degrees; passing it to rotate keeps the thumbnail
			// upright.
			int orientation = cursor.getInt(orientationColumn);
			Picasso.get()
					.load(Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(cursor.getInt(idColumn))))
					.resize(120, 120).rotate(orientation).into(vh.icon);
		}
		// path is captured at bind time, so the handler acts on this row's file even after the
		// cursor moves.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File image = new File(path);
				if (image.exists()) {
					// A file that exists but cannot be decoded is removed from disk and from
					// MediaStore, then the source is reloaded so the row disappears.
					if (isImageFile(image)) {
						listener.onImageSelected(path);
					} else {
						Utils.showToast(
								context, "This is not an image file!");
						image.delete();
						// Deleting the MediaStore row by path keeps the query from returning the
						// removed file on the next reload.
						context.getContentResolver()
								.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										MediaStore.Files.FileColumns.DATA
												+ "=?", new String[] { path });
						if (downloaded) {
							loadDownloadedFiles();
						} else {
							loadCursor();
						}
						notifyDataSetChanged();
					}
				} else {
					Utils.showToast(
							context, "This file is deleted!");
					context.getContentResolver().delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Files.FileColumns.DATA + "=?",
							new String[] { path });
					// In downloaded mode notifyDataSetChanged rescans the directory.
					if (!downloaded) loadCursor();
					notifyDataSetChanged();
				}
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context, AlertDialog.THEME_HOLO_LIGHT);
				final CharSequence[] items = { "Open",
						context.getString(R.string.detail),
						context.getString(R.string.remove) };
				// Item 0, Open, is preselected; the item listener does nothing because the choice
				// is read only when Ok is pressed.
				builder.setTitle("")
						.setSingleChoiceItems(items, 0,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AlertDialog alertDialog = (AlertDialog) dialog;
										// Position 0 opens the zoom view, 2 asks to delete, and 1
										// shows details.
										int checked = alertDialog.getListView()
												.getCheckedItemPosition();
										if (checked == 0) {
											Intent intent = new Intent(
													context, ZoomActivity.class);
											// The zoom view receives the file path under "url",
											// with the downloaded flag set to true in both modes.
											intent.putExtra("url", path);
											intent.putExtra(
													AppConfig.downloadedPhotoKey, true);
											context.startActivity(intent);
										} else if (checked == 2) {
											// Delete
											confirmDelete(path);
										} else if (downloaded) {
											// No cursor is loaded for downloaded files
											showDetail(path,
													(int) new File(path).length());
										} else {
											// The cursor may have been moved by other rows drawn
											// since this view was bound, so it is re-positioned.
											cursor.moveToPosition(pos);
											int dataIndex = cursor
													.getColumnIndex(MediaStore.Files.FileColumns.DATA);
											int sizeIndex = cursor
													.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

											String filePath = cursor
													.getString(dataIndex);
											// Size comes from the MediaStore SIZE column here,
											// whereas downloaded mode takes it from File.length.
											int sizeBytes = cursor
													.getInt(sizeIndex);

											showDetail(filePath,
													sizeBytes);
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});

				Dialog dialog = builder.create();
				dialog.show();

				// Consumed, so the tap handler does not also run.
				return true;
			}

		});
		return v;
	}

	/**
	 * Fills five label and value pairs in order, type, name, directory, resolution and size, into
	 * an HTML message and shows it in a dialog.
	 */
	public void showDetail(final String path, final int size) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context, AlertDialog.THEME_HOLO_LIGHT);
		String detail = "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />"
				+ "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font>   <br />"
				+ "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />"
				+ "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />"
				+ "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
		// Stays empty if decoding throws; a file that decodes but is not an image yields "-1x-1".
		String resolution = "";
		try {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// Bounds-only decoding reads width and height without allocating pixels.
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bfo);
			resolution = bfo.outWidth + "x" + bfo.outHeight;
		} catch (Exception e) {

		}
		detail = String
				.format(detail, context.getString(R.string.type), "Photo",
						context.getString(R.string.name_file),
						new File(path).getName(),
						context.getString(R.string.directory),
						new File(path).getParent(),
						context.getString(R.string.resolution), resolution,
						context.getString(R.string.size),
						Utils.formatSize(size));
		builder.setTitle("Detail:").setMessage(Html.fromHtml(detail));

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void notifyDataSetChanged() {
		// Rescans the directory so that any caller that only notifies still sees the current
		// files.
		if(downloaded) {
			loadDownloadedFiles();
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only stores the directory; the grid reflects it at the next rescan, for example the next
	 * notifyDataSetChanged in downloaded mode.
	 */
	public void setDirectory(File f) {
		directory = f;
	}

	public void confirmDelete(final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context, AlertDialog.THEME_HOLO_LIGHT);
		// Add the buttons
		builder.setMessage(context.getString(R.string.confirm_delete_photo))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							// Removes the MediaStore row first and then the file if it is still
							// present, then reloads the cursor and refreshes.
							public void onClick(DialogInterface dialog, int id) {
								context.getContentResolver()
										.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												MediaStore.Files.FileColumns.DATA
														+ "=?",
												new String[] { path });
								File file = new File(path);
								if (file.exists()) {
									file.delete();
								}
								loadCursor();
								notifyDataSetChanged();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog delete = builder.create();
		// Tapping outside dismisses the dialog with no deletion, just like No.
		delete.setCanceledOnTouchOutside(true);
		delete.show();
	}

	/**
	 * onImageSelected receives the path of a tapped file that decodes as an image; updateTitle
	 * receives the count title and the adapter's mode.
	 */
	public interface PhotoActionListener {

		void onImageSelected(String url);

		void updateTitle(String title, boolean downloaded);

	}

	/**
	 * Returns true only for an existing file whose bounds decode to a width and height other than
	 * -1; null or missing files give false.
	 */
	public static boolean isImageFile(File f) {
		if (f != null && f.exists()) {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), bfo);
			if (bfo.outWidth != -1 && bfo.outHeight != -1)
				return true;
		}
		return false;
	}

	/**
	 * Caches the icon lookup on each inflated row so recycled rows skip findViewById.
	 */
	private class PhotoViewHolder {
		ImageView icon;

		public PhotoViewHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.icon);
		}
	}
}
