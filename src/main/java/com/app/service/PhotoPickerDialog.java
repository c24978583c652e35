/*
 * A dialog for picking an image path that it hands to the hosting BrowserActivity, passing null
 * when closed, and then dismisses itself. One GridView switches between two PhotoGridAdapter2
 * instances, one for the downloaded folder tree and one for all photos, and saves and restores
 * each tab's scroll position. A breadcrumb TextView built from HTML links follows the downloaded
 * adapter's folder; tapping a link runs openFolder, which either re-points that adapter or offers
 * a list of subfolders. The camera button starts a capture into a new file, and the host must then
 * call onCaptureFinished so the all-photos grid reloads once the file is indexed.
 */
package com.app.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.gallery.FileListAdapter;
import com.app.gallery.PhotoGridAdapter2;
import com.app.utils.Utils;
import com.fb.photo.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerDialog extends Dialog implements View.OnClickListener {

    Context context;
    TextView allTab, downloadedTab;
    GridView photoGrid;
    PhotoGridAdapter2 allPhotosAdapter;
    /**
     * First visible positions saved when leaving a tab and restored with setSelection on return;
     * both start at 0.
     */
    int downloadedScrollPos = 0;
    int allScrollPos = 0;
    /**
     * Request code for the camera intent, which the host activity gets back in its result
     * callback.
     */
    final int cameraRequestCode = 2;
    PhotoGridAdapter2 downloadedAdapter;
    LinearLayout adContainer;
    AppController appController;
    /**
     * Both are set by openCamera; onCaptureFinished reads cameraOutputFile.
     */
    Uri cameraOutputUri;
    File cameraOutputFile;

    public PhotoPickerDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    private TextView treeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upload);
        treeView = findViewById(R.id.tree);
        appController = AppController.getInstance();
        adContainer = findViewById(R.id.layad);

        downloadedTab = findViewById(R.id.downloaded_tv);
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        allTab = findViewById(R.id.all_tv);
        downloadedTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        photoGrid = findViewById(R.id.photo_grid);
        // Starts at AppConfig.photoDirectory and is re-pointed by openFolder; its title updates go
        // to the downloaded tab label.
        downloadedAdapter = new PhotoGridAdapter2(context, new File(AppConfig.photoDirectory), true, new PhotoGridAdapter2.PhotoActionListener() {
            @Override
            public void onImageSelected(String path) {
                returnPath(path);
            }

            @Override
            public void updateTitle(String title, boolean downloaded) {
                downloadedTab.setText(title);
            }

        });

        // Built with a null directory and a false flag, unlike the downloaded adapter; this class
        // calls loadCursor on it only after a capture.
        allPhotosAdapter = new PhotoGridAdapter2(context, null, false, new PhotoGridAdapter2.PhotoActionListener() {
            @Override
            public void onImageSelected(String path) {
                returnPath(path);
            }

            @Override
            public void updateTitle(String title, boolean downloaded) {
                allTab.setText(title);
            }
        });

        // The downloaded tab is shown first, with the breadcrumb at the photo root.
        photoGrid.setAdapter(downloadedAdapter);
        updateBreadcrumb(AppConfig.photoDirectory);
    }

    /**
     * The context must be a BrowserActivity or the cast throws; the close button sends null here.
     */
    private void returnPath(String path) {
        ((BrowserActivity) context).deliverFileChooserResult(path);
        this.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                returnPath(null);
                break;
            case R.id.camera:
                openCamera();
                break;
            case R.id.downloaded_tv:
                // The position is saved only when switching away from the other tab, so tapping
                // the tab already shown keeps its saved value.
                if (photoGrid.getAdapter() == allPhotosAdapter) allScrollPos = photoGrid.getFirstVisiblePosition();
                downloadedTab.setBackgroundResource(R.drawable.bg_tab);
                allTab.setBackgroundColor(Color.TRANSPARENT);
                photoGrid.setAdapter(downloadedAdapter);
                photoGrid.setSelection(downloadedScrollPos);
                // The breadcrumb belongs to the downloaded tab only, so it is hidden on the all
                // tab.
                treeView.setVisibility(View.VISIBLE);
                break;
            case R.id.all_tv:
                if (photoGrid.getAdapter() == downloadedAdapter) downloadedScrollPos = photoGrid.getFirstVisiblePosition();
                allTab.setBackgroundResource(R.drawable.bg_tab);
                downloadedTab.setBackgroundColor(Color.TRANSPARENT);
                photoGrid.setAdapter(allPhotosAdapter);
                photoGrid.setSelection(allScrollPos);
                treeView.setVisibility(View.GONE);
                break;
        }

    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The current time in milliseconds gives each capture its own file in the external storage
        // root.
        File photo = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + System.currentTimeMillis() + ".jpg");
        cameraOutputFile = photo;
        // The authority must match a FileProvider declared by the app, and its paths must cover
        // this file.
        cameraOutputUri = FileProvider.getUriForFile(context, "com.fb.photo.provider", photo);
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            intent.putExtra("return-data", true);
            ((Activity) context).startActivityForResult(intent, cameraRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // capture intent, which ends up in this toast.
            Utils.showToast(context, "No camera app found!");
        }
    }

    /**
     * Must follow openCamera, because cameraOutputFile is null until then.
     */
    public void onCaptureFinished() {
        final String capturedImagePath = cameraOutputFile.getAbsolutePath();
        try {
            // The reload waits for the scan to finish so the fresh cursor includes the new photo.
            MediaScannerConnection.scanFile(context, new String[]{capturedImagePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Reload the all photos grid on the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            allPhotosAdapter.loadCursor();
                            allPhotosAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Utils.log("error==>>" + e.getMessage());
        }
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags, so a tap calls
     * openFolder with the href instead of opening it as a web link.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String link = span.getURL();
                openFolder(link);

            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Three cases by link. A "/all" link shows its real folder in the downloaded grid. The photo
     * root or a "---fb_user---" folder gets an extra "All photos" entry and a chooser. An
     * "---fb_album---" folder is shown directly. Any other folder also falls through to the
     * chooser, and a choice calls openFolder again with that path.
     */
    private void openFolder(String link) {
        final ArrayList<File> files = new ArrayList<>();
        // files is filled from link by Utils.collectImageFolders and becomes the chooser's list.
        Utils.collectImageFolders(new File(link), files);
        String title = new File(link).getName();
        if (link.startsWith("/all")) {
            // For example, "/all/p/All photos" becomes "/p"; only the prefix and suffix are taken off.
            link = link.substring("/all".length(), link.length() - "/All photos".length());
            downloadedAdapter.setDirectory(new File(link));
            downloadedAdapter.notifyDataSetChanged();
            updateBreadcrumb(link);
            return;
        } else if (link.equals(AppConfig.photoDirectory) || title.contains("---fb_user---")) {
            // With a root of "/p", the extra entry becomes "/all/p/All photos", and choosing it
            // later returns to the first branch as "/p".
            link = link + "/All photos";
            link = "/all" + link;
            files.add(new File(link));
        } else if (title.contains("---fb_album---")) {
            downloadedAdapter.setDirectory(new File(link));
            downloadedAdapter.notifyDataSetChanged();
            updateBreadcrumb(link);
            return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FileListAdapter adapter = new FileListAdapter(context, files);
        builder.setTitle("")
                .setSingleChoiceItems(adapter, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AlertDialog alert = (AlertDialog) dialog;
                                // The chosen index is read from the list's checked item.
                                int selectedPosition = alert.getListView().getCheckedItemPosition();
                                File file = files.get(selectedPosition);
                                openFolder(file.getAbsolutePath());
                            }
                        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        Dialog d = builder.create();
        // A tap outside cancels the chooser, and the empty cancel listener leaves the grid
        // unchanged.
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Parses the HTML, converts each link, and sets LinkMovementMethod so the spans receive taps.
     */
    private void setHtmlText(TextView textView, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Builds an "All photos" root link plus one link per folder below AppConfig.photoDirectory.
     * With root "/p" and path "/p/u---fb_user---/a---fb_album---", a slash is appended, and the
     * search starts after index 2, skipping the root's own slash. It yields "/p/u---fb_user---"
     * labelled "u" and then the full path labelled "a". The appended slash is what makes the last
     * folder produce a link.
     */
    private void updateBreadcrumb(String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        Utils.log("createHtml==>>" + path);
        int homeDirLength = AppConfig.photoDirectory.length();
        String html = String.format("<a href=\"%s\"> %s </a>", AppConfig.photoDirectory, "All photos") + "➡";
        int nextPos = path.indexOf("/", homeDirLength + 1);
        while (nextPos > -1) {
            String subItemPath = path.substring(0, nextPos);
            // The label drops the marker suffixes; path and label are HTML-encoded so special
            // characters stay literal text.
            String link = String.format("<a href=\"%s\"> %s </a>", TextUtils.htmlEncode(subItemPath), TextUtils.htmlEncode(new File(subItemPath).getName().split("---fb_album---")[0].split("---fb_user---")[0])) + "➡";
            html += link;
            nextPos++;
            nextPos = path.indexOf("/", nextPos);
        }
        setHtmlText(treeView, html);
    }
}
