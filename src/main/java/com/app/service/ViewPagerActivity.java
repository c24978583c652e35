/*
 * Shows photos full screen in a ViewPager, either local files or remote photos passed as JSON, and
 * lets the user save the current remote photo. Each PageFragment inflates a page, asks loadImage
 * to fill it, and tags its root with the page index so the activity can find page views with
 * findViewWithTag. loadImage loads a local file, a saved copy or the full-size URL. When no full
 * URL is known, it broadcasts commands and waits for a reply on commandReceiver, which stores the
 * URL and calls loadImage again. Integer tags on each image view record its load state; the scroll
 * listener, the pending-page logic and the download button all read them. The loading flag and
 * pendingPosition keep at most one full-URL request running and remember one page that is waiting.
 */
package com.app.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.permission.PermissionCallback;
import com.app.permission.PermissionManager;
import com.app.ui.TouchImageView;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ViewPagerActivity extends BaseActivity {
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    LinearLayout adContainer;
    ImageButton downloadButton;

    /**
     * Page URLs, one per page; getCount and updateTitle use their size.
     */
    ArrayList<String> urls = new ArrayList<>();
    /**
     * Filled only in list mode, where index i matches urls index i.
     */
    ArrayList<Photo> photos = new ArrayList<>();
    TextView titleView;
    /**
     * Decided from the first URL alone; when true, the scroll listener neither reloads pages nor
     * touches the download button.
     */
    boolean isLocal = false;
    int startPosition;

    // Tags set on the image view to mark its load state
    private int loadingTag = 100000000;
    /**
     * These values sit far above any page index, which keeps them apart from the page roots'
     * Integer index tags, also searched by findViewWithTag.
     */
    private int defaultTag = 100000001;
    private int downloadedTag = 100000002;
    private boolean loading = false;

    /**
     * The page that was settled on before the current one, or -1 before any swipe has settled; its
     * zoom is reset when another page settles.
     */
    private int lastPosition = -1;

    /**
     * Holds the save target so that it stays reachable while Picasso fetches the bitmap.
     */
    private Target saveTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.getInstance();
        setContentView(R.layout.activity_view_pager);
        downloadButton = (ImageButton) findViewById(R.id.menu_header);
        downloadButton.setImageResource(R.drawable.ic_download_white);

        downloadButton.setVisibility(View.INVISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() == View.INVISIBLE) {
                    return;
                }

                // Only the first of these permissions is checked again when the user denies the
                // request.
                String[] requestPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                PermissionCallback requestPermissionCallback = new PermissionCallback() {

                    @Override
                    public void onPermissionGranted() {
                        // The page is captured when the permission is granted, so the file is
                        // saved for that photo even if the user swipes before the bitmap arrives.
                        final int currentItem = viewPager.getCurrentItem();
                        if (photos.get(currentItem).getFullUrl() == null) {
                            return;
                        }
                        // Picasso holds a target weakly, so the screen keeps this one until it saves.
                        Picasso.get().load(photos.get(currentItem).getFullUrl()).into(saveTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                // The file is written at the local path derived from the full URL,
                                // the same path that existsLocally and loadImage check, so a saved
                                // photo is later loaded from disk.
                                File f = new File(FileUtils.getLocalPath(photos.get(currentItem).getFullUrl()));
                                f.getParentFile().mkdirs();
                                try {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    try {
                                        // The bitmap is written as JPEG at quality 100, and the
                                        // stream is closed even if compress throws.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    } finally {
                                        fos.close();
                                    }
                                    // After the scan request, updateDownloadButton hides the
                                    // button, because the file now exists locally, as long as the
                                    // user is still on that page.
                                    scanMediaFile(f.getAbsolutePath());
                                    updateDownloadButton(null, currentItem);
                                } catch (Exception ex) {
                                    Utils.showToast(ViewPagerActivity.this, "Cannot save photo!");
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied() {
                        // showPermissionRationale runs only when the system reports that no
                        // rationale should be shown for the read permission.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(ViewPagerActivity.this, requestPermissions[0])) {
                            showPermissionRationale();
                        }
                    }
                };

                PermissionManager.getInstance().requestPermissions(ViewPagerActivity.this, requestPermissions, requestPermissionCallback);
            }
        });


        this.adContainer = (LinearLayout) findViewById(R.id.layad);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setPadding(0, 0, 0, 0);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPagerActivity.this.onBackPressed();
            }
        });

        if (getIntent().hasExtra("url")) {
            // The intent carries either a "url" list of paths or a "list" JSON array of photos; in
            // the JSON case, each photo's url fills urls in the same order.
            urls = getIntent().getStringArrayListExtra("url");
        } else {
            photos = Utils.fromJsonList(getIntent().getStringExtra("list"), Photo[].class);
            for (int i = 0; i < photos.size(); ++i) {
                urls.add(photos.get(i).getUrl());
            }
        }

        // The first URL is read here, so an empty list throws.
        Utils.log("urls.get(0)==>>>" + urls.get(0));
        if (urls.get(0).startsWith(AppConfig.photoDirectory)) {
            isLocal = true;
        }

        startPosition = getIntent().getIntExtra("position", 0);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Only one page on each side keeps its view, so findViewWithTag returns null for pages
        // farther away; the null checks below cover that.
        viewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Work runs only once a swipe has settled, not on every intermediate page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = viewPager.getCurrentItem();
                    View view = viewPager.findViewWithTag(position);
                    updateTitle(position);

                    if (lastPosition != -1) {
                        // Only a page that still has a view gets its zoom reset to 1.
                        View lastView = viewPager.findViewWithTag(lastPosition);
                        if (lastView != null) {
                            TouchImageView image = (TouchImageView) lastView.findViewById(R.id.image);
                            if (image.getCurrentZoom() != 1) {
                                image.setZoom(1);
                            }
                        }
                    }

                    lastPosition = position;

                    if (!isLocal && view != null) {
                        Object tag = view.findViewById(R.id.image).getTag();
                        // A null tag (never loaded, or cleared by resetOtherPages) or the default
                        // tag (a failed load) triggers a new load; pages that are loading or
                        // downloaded are left alone.
                        if (tag == null || (int) tag == defaultTag) {
                            loadImage(view, position);
                        }

                        updateDownloadButton(null, position);
                    }
                    Utils.log("onPageScrollStateChanged==>>" + position);
                }
            }
        });

        // The listener reacts only to scroll-state changes, so the first title is set directly.
        viewPager.setCurrentItem(startPosition);
        updateTitle(startPosition);
    }


    /**
     * The button shows only when the photo has no saved copy but its image finished loading from
     * the network. For the current page, it hides when a saved copy exists, when the page view
     * cannot be found, or when the image tag is not downloadedTag. Calls for any page other than
     * the current one are ignored.
     */
    private void updateDownloadButton(View view, int position) {
        if (position != viewPager.getCurrentItem()) {
            return;
        }

        if (photos.get(position).getFullUrl() != null && FileUtils.existsLocally(photos.get(position).getFullUrl())) {
            downloadButton.setVisibility(View.INVISIBLE);
        } else {
            if (view == null) {
                view = viewPager.findViewWithTag(position);
            }
            if (view == null) {
                downloadButton.setVisibility(View.INVISIBLE);
                return;
            }
            Object obj = view.findViewById(R.id.image).getTag();
            if (obj == null || (int) obj != downloadedTag) {
                downloadButton.setVisibility(View.INVISIBLE);
                return;
            }
            downloadButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * For example, with 5 URLs, position 0 shows "1/5 ≫", position 4 shows "≪ 5/5" and position 2
     * shows "≪ 3/5 ≫"; ≫ marks later pages and ≪ earlier ones.
     */
    private void updateTitle(int position) {
        if (urls.size() == 1) {
            titleView.setText("1/1");
        } else if (position == 0) {
            titleView.setText((position + 1) + "/" + urls.size() + " \u226b");
        } else if (position == urls.size() - 1) {
            titleView.setText("\u226a " + (position + 1) + "/" + urls.size());
        } else {
            titleView.setText("\u226a " + (position + 1) + "/" + urls.size() + " \u226b");
        }
    }


    public static class PageFragment extends Fragment {
        public final String pageKey = "page";
        AppController appController = AppController.getInstance();

        private ViewPagerActivity host;
        private int pageIndex;

        public PageFragment() {
        }

        public PageFragment newInstance(ViewPagerActivity context, int page) {

            setHostActivity(context);
            PageFragment fragment = new PageFragment();

            Bundle args = new Bundle();
            args.putInt(pageKey, page);
            fragment.setArguments(args);

            fragment.setHostActivity(context);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The page index is read from the arguments, which the system restores along with a
            // recreated fragment.
            pageIndex = getArguments().getInt(pageKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list_viewpager, container, false);
            // The root gets its index tag only after loadImage returns, so a tag lookup during
            // that call does not find this page.
            getHostActivity().loadImage(rootView, pageIndex);
            rootView.setTag(pageIndex);

            return rootView;
        }

        /**
         * The activity the fragment is attached to, also when the system has recreated both.
         */
        public ViewPagerActivity getHostActivity() {
            return (ViewPagerActivity) getActivity();
        }

        public void setHostActivity(ViewPagerActivity context) {
            this.host = context;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions whose fragment is not already held by
     * the fragment manager.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        ViewPagerActivity activity;

        public ViewPagerAdapter(ViewPagerActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            return new PageFragment().newInstance(activity, position);
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }

    /**
     * The status helpers toggle overlays inside one page view; showFinishStatus hides the whole
     * cover.
     */
    public void showLoadingStatus(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_retry).setVisibility(View.GONE);
    }

    public void showNotFoundResult(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        view.findViewById(R.id.cover_retry).setVisibility(View.GONE);
        view.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
    }

    public void showRetryStatus(View view, final int position) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        view.findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        // Retrying repeats the request sequence that loadImage sends when no full URL is known,
        // and marks the image as loading.
        view.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingStatus(view);
                view.findViewById(R.id.image).setTag(loadingTag);

                sendCommand(23, null);
                sendCommand(14, Utils.toJson(photos.get(position)));
            }
        });
    }

    public void showFinishStatus(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    /**
     * Sends a local broadcast with action "communicate", carrying a command type and an optional
     * string; replies come back to commandReceiver with the type raised above 10000.
     */
    private void sendCommand(int type, String msg) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type);
        intent.putExtra("value_of_cmd", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        appController.attachAdView(adContainer);
        // The receiver is registered on every resume through the app controller.
        appController.registerLocalReceiver(this, commandReceiver);
        super.onResume();
    }

    /**
     * Branches are tried in order: a path under the photo directory, a saved copy of the full URL,
     * a known full URL fetched over the network, and otherwise a broadcast request for the full
     * URL. Only the last two show the loading overlay and set the loading flag.
     */
    public void loadImage(final View view, final int position) {
        String url = urls.get(position);
        final TouchImageView image = (TouchImageView) view.findViewById(R.id.image);

        if (url.startsWith(AppConfig.photoDirectory)) {
            showFinishStatus(view);
            // Local paths get no state tag; isLocal keeps the scroll listener from reloading them.
            Picasso.get().load(new File(url)).into(image);
            return;
        }

        if (photos.get(position).getFullUrl() != null && FileUtils.existsLocally(photos.get(position).getFullUrl())) {
            showFinishStatus(view);
            image.setTag(downloadedTag);
            Picasso.get().load(new File(FileUtils.getLocalPath(photos.get(position).getFullUrl()))).into(image);
            return;
        }

        if (photos.get(position).getFullUrl() != null) {
            showLoadingStatus(view);
            image.setTag(loadingTag);
            loading = true;
            Picasso.get().load(photos.get(position).getFullUrl()).into(image, new Callback() {
                @Override
                public void onSuccess() {
                    // The zoom resets so that the full-size image starts unscaled.
                    image.setZoom(1);
                    onImageLoaded(view, image, position);
                }

                @Override
                public void onError(Exception e) {
                    onImageLoadFailed(view, image, position);
                }
            });

        } else {
            showLoadingStatus(view);
            int currentPosition = viewPager.getCurrentItem();
            // When the current page needs a full URL while another request is running, the other
            // pages get a null tag and lose their overlay, so each reloads when it is next settled
            // on.
            if (currentPosition == position && loading) {
                resetOtherPages(position);
            }
            if (currentPosition == position || !loading) {
                loading = true;
                showLoadingStatus(view);
                image.setTag(loadingTag);
                sendCommand(23, null);
                sendCommand(14, Utils.toJson(photos.get(position)));
            }
            // This is checked after the send, so it can be true even when a request was just sent.
            // For example, with page 2 current and nothing loading, creating page 3 sends its
            // request, sets loading, and then also stores 3 as pending.
            if (currentPosition != position && this.loading) {
                this.pendingPosition = position;
            }
        }
    }
    /**
     * Only one page can be pending; a newer page overwrites it.
     */
    int pendingPosition = -1;
    public void onImageLoaded(View view, TouchImageView image, int position) {
        loading = false;
        image.setTag(downloadedTag);
        showFinishStatus(view);

        // pendingPosition keeps its value afterwards. The tag check makes a pending page load only
        // if it is not already loading or downloaded.
        if (pendingPosition != -1) {
            View pendingView = viewPager.findViewWithTag(pendingPosition);
            if (pendingView != null) {
                Object tag = pendingView.findViewById(R.id.image).getTag();
                if (tag == null || (int) tag == defaultTag) {
                    loadImage(pendingView, pendingPosition);
                }
            }
        }

        updateDownloadButton(view, position);
    }

    public void onImageLoadFailed(View view, TouchImageView image, final int position) {
        loading = false;
        // The default tag makes the page eligible to load again when it is settled on or picked up
        // as pending.
        image.setTag(defaultTag);
        showRetryStatus(view, position);
    }

    private void resetOtherPages(int currentPosition) {
        for (int position = 0; position < photos.size(); ++position) {

            if (position == currentPosition) {
                continue;
            }

            View otherView = viewPager.findViewWithTag(position);
            if (otherView != null) {
                View otherImage = otherView.findViewById(R.id.image);
                otherImage.setTag(null);
                showFinishStatus(otherView);
            }
        }
    }

    /**
     * Ignores types up to 10000, including -1 when the extra is missing, and maps a reply such as
     * 10014 to case 14. Every accepted reply clears loading.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type_of_cmd", -1);

            if (type <= 10000) {
                return;
            } else {
                type = type - 10000;
            }

            String msg = intent.getStringExtra("value_of_cmd");
            loading = false;
            Photo photo = null;
            int position = -1;
            View view = null;
            try {
                photo = Utils.fromJson(msg, Photo.class);
                position = urls.indexOf(photo.getUrl());
                view = viewPager.findViewWithTag(position);
            } catch (Exception ex) {
                // When the message is not photo JSON, it is matched as a plain URL; an unmatched
                // message leaves position -1 and usually no view.
                position = urls.indexOf(msg);
                view = viewPager.findViewWithTag(position);
            }

            switch (type) {
                case 14:
                    try {
                        // Photos are matched through Photo.equals, both in the selected album and
                        // in this screen's list.
                        if (appController.getSelectedAlbum().getPhotos().contains(photo)) {
                            Photo cachedPhoto = appController.getSelectedAlbum().getPhotos().get(appController.getSelectedAlbum().getPhotos().indexOf(photo));
                            // Keeps the selected album's copy of this photo in step with the full
                            // URL.
                            cachedPhoto.setFullUrl(photo.getFullUrl());
                        }
                        // Once the full URL is stored, loadImage takes its network-fetch branch
                        // for this page.
                        photos.get(photos.indexOf(photo)).setFullUrl(photo.getFullUrl());
                        if (view != null) {
                            loadImage(view, position);
                        }
                    } catch (Exception ex) {
                        Utils.showToast(ViewPagerActivity.this, "Cannot get full size photo!");
                        ViewPagerActivity.this.finish();
                    }
                    break;

                case 18:
                    if (view != null) {
                        showFinishStatus(view);
                    }
                    break;
                case 15:
                    if (view != null) {
                        showRetryStatus(view, position);
                    }
                    break;
                case 19:
                    if (view != null) {
                        showNotFoundResult(view);
                    }
                    break;
                case 25:
                    if (view != null) {
                        showRetryStatus(view, position);
                    }
                    break;
            }
        }
    };

    /**
     * Asks the media scanner to index the saved file so that other apps can list it; the
     * completion callback does nothing.
     */
    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }
}
