/*
 * Shows one photo full screen. On its first resume it either loads a local file named by the
 * intent's "url" or, for a remote URL in "value_of_cmd", shows a saved copy if one exists at the
 * FileUtils.getLocalPath location. Otherwise it shows a loading cover and broadcasts commands 23
 * and 14 on the local "communicate" action. Replies reach commandReceiver; a type 14 reply carries
 * Photo JSON whose full URL Picasso loads into imageLoadCallback, and other types switch the cover
 * state. After loading, tapping the title saves the bitmap as a JPEG at the local path and indexes
 * it.
 */
package com.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.ui.RoundedImageView;
import com.app.ui.TouchImageView;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

public class ZoomActivity extends BaseActivity {
    TextView titleView;
    TouchImageView imageView;
    LinearLayout adContainer;
    RoundedImageView avatarView;
    /**
     * Makes the intent handling run only on the first resume, while the ad view and receiver are
     * attached on every resume.
     */
    boolean initialized = false;
    boolean downloadRequested = false;

    /**
     * Set only in the remote branch; the save handler derives its file path from it, and the local
     * branch uses its own variable.
     */
    String photoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        appController = AppController.getInstance();
        adContainer = findViewById(R.id.layad);

        // Show interstitial ad.
        appController.showInterstitialAd();

        bindViews();
    }

    private void bindViews() {
        avatarView = findViewById(R.id.avatar);
        titleView = findViewById(R.id.title);
        imageView = findViewById(R.id.image);
    }

    @Override
    public void onResume() {
        appController.attachAdView(adContainer);
        appController.registerLocalReceiver(this, commandReceiver);
        if (!initialized) {
            initialized = true;
            Intent intent = getIntent();
            // Show an already downloaded photo from a local file.
            if (intent.getBooleanExtra(AppConfig.downloadedPhotoKey, false)) {
                hideStatusCover();
                titleView.setText(R.string.downloaded_photos);
                String photoUrl = intent.getStringExtra("url");
                Picasso.get().load(new File(photoUrl)).into(imageView);
                bindBackButton();
            } else {
                photoUrl = intent.getStringExtra("value_of_cmd");
                // The same derived path the save handler writes to, so a photo saved earlier is
                // found here.
                File file = new File(FileUtils.getLocalPath(photoUrl));
                // Load image from local storage.
                if (file.exists()) {
                    Picasso.get().load(file).into(imageView);
                    titleView.setText(getString(R.string.this_photo_is_saved));
                    titleView.setOnClickListener(null);
                    hideStatusCover();
                } else {
                    // Load full size image.
                    showLoadingState();
                    // Type 14 carries the URL; the same 23 is sent again from onBackPressed.
                    sendCommand(23, null);
                    sendCommand(14, photoUrl);
                }
                bindBackButton();
            }
        }
        super.onResume();
    }

    // Shows the loaded full size photo and lets the user save it.
    Target imageLoadCallback = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            imageView.setImageBitmap(bitmap);
            hideStatusCover();
            avatarView.setVisibility(View.GONE);
            // The title now works as the save button.
            titleView.setText(R.string.click_here_to_download);
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        File imageFile = new File(FileUtils.getLocalPath(photoUrl));
                        // The user and album folders of the path may not exist yet.
                        imageFile.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(imageFile);
                        try {
                            // Re-encodes the decoded bitmap at JPEG quality 100, so the saved file
                            // is not the downloaded bytes.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } finally {
                            // Closing in finally releases the stream even if compress throws; any
                            // exception then reaches the catch below and shows a toast.
                            outputStream.close();
                        }
                        scanFile(imageFile.getAbsolutePath());
                        titleView.setText(getString(R.string.this_photo_is_saved));
                        // Clearing the listener stops repeat taps from writing the file again.
                        titleView.setOnClickListener(null);
                        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showToast(ZoomActivity.this, "Cannot save photo!");
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            showRetryCover();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    public void showLoadingState() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_retry).setVisibility(View.GONE);
    }

    /**
     * The retry button re-reads "value_of_cmd" from the intent and sends only command 14, not 23.
     */
    public void showRetryCover() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.GONE);
        findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                showLoadingState();
                String photoUrl = intent.getStringExtra("value_of_cmd");
                sendCommand(14, photoUrl);
            }
        });
    }

    @Override
    public void hideStatusCover() {
        findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    private void bindBackButton() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Sends the type and value as extras on the "communicate" action through
     * LocalBroadcastManager, which reaches only receivers in this app's process.
     */
    private void sendCommand(int commandType, String commandValue) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", commandType);
        intent.putExtra("value_of_cmd", commandValue);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Incoming command types are offset by 10000.
            int type = intent.getIntExtra("type_of_cmd", -1) - 10000;
            String value = intent.getStringExtra("value_of_cmd");
            switch (type) {
                case 14:
                    // Can load full photo now.
                    try {
                        Photo photo = Utils.fromJson(value, Photo.class);
                        // The lookup relies on Photo equality. The matching entry in the selected
                        // album gets the full URL copied in.
                        if (appController.getSelectedAlbum().getPhotos().contains(photo)) {
                            // Copies the reply's full URL into the entry that has the same index
                            // in the selected album's list.
                            appController.getSelectedAlbum().getPhotos().get(appController.getSelectedAlbum().getPhotos().indexOf(photo)).setFullUrl(photo.getFullUrl());
                        }
                        Picasso.get().load(photo.getFullUrl()).into(imageLoadCallback);
                    } catch (Exception e) {
                        Utils.showToast(ZoomActivity.this, "Cannot get full size photo!");
                        finish();
                    }
                    break;
                // Types 15 and 25 both lead to the retry cover.
                case 15:
                    showRetryCover();
                    break;
                case 18:
                    hideStatusCover();
                    break;
                case 19:
                    showNotFoundState();
                    break;
                case 25:
                    showRetryCover();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Sends 23 before leaving, the same command sent before a photo is requested.
        sendCommand(23, null);
        super.onBackPressed();
    }

    /**
     * Indexes the saved file so it appears to other apps; the completion listener does nothing.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }
}
