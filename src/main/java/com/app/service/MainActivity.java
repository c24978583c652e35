/*
 * Runs one screen of a browsing hierarchy, showing either a list of profiles or a grid of album
 * photos, chosen by the "type_of_cmd" extra of its starting intent. The activity never loads data
 * itself: sendCommand broadcasts a request stamped with a fresh id, and commandReceiver accepts
 * only the matching reply before refreshing the adapters from AppController's shared lists.
 * Tapping an item stores it in AppController and opens a new instance of this activity for the
 * next type. In grid mode, selected photos go through startDownload, which counts files already on
 * disk and hands the rest to AppController. Each later reply for a photo runs an ImageDownloadTask
 * on a pool, and onDownloadFinished tracks the progress.
 */
package com.app.service;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.callback.PhotoCallback;
import com.app.config.AppConfig;
import com.app.gallery.PhotoGridAdapter;
import com.app.gallery.PhotoListAdapter;
import com.app.model.Photo;
import com.app.model.UserProfile;
import com.app.permission.PermissionCallback;
import com.app.permission.PermissionManager;
import com.app.ui.RoundedImageView;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements PhotoCallback so the adapters can report selection changes and photo taps back here;
 * each ImageDownloadTask is also given this activity.
 */
public class MainActivity extends BaseActivity implements PhotoCallback {
    ImageButton backButton;
    ListView listView;
    GridView photoGrid;
    Dialog progressDialog;
    TextView progressText;
    RoundedImageView avatar;
    TextView titleView;
    TextView downloadButton;
    PhotoListAdapter listAdapter;
    PhotoGridAdapter gridAdapter;
    /**
     * Id of the most recent command sent, which is its send time in milliseconds; replies carrying
     * any other id are dropped.
     */
    long commandId;
    /**
     * Photos chosen for download, which is the list the grid adapter last reported or the one
     * built by toggleDownloadAll; startDownload shrinks it as photos finish.
     */
    ArrayList<Photo> photos;
    /**
     * True on the top screen, where back is ignored, the back button asks to exit and the list
     * shows the fixed main menu.
     */
    boolean isMain = false;
    /**
     * Counts both successful and failed finishes, so it reaches totalCount even when some
     * downloads fail.
     */
    int downloadedCount = 0;
    int errorCount = 0;
    int totalCount = 0;
    /**
     * Set once the download queue is handed over and cleared on cancel, completion or dialog
     * dismissal; it is exposed through isDownloading.
     */
    boolean downloading = false;
    boolean allSelected = false;
    /**
     * Set by reply 18; while false, continueAction resends the screen's request on each later
     * resume.
     */
    boolean dataLoaded = false;
    LinearLayout adLayout;
    /**
     * Created lazily on the first photo reply and reused for every later one on this screen.
     */
    ThreadPoolExecutor executor;
    boolean firstUse;
    /**
     * Registered in onResume through AppController and handles replies to sendCommand on the main
     * thread.
     */
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // A missing type gives -1, so, like any value up to 10000, it falls through and is
            // ignored.
            int type = intent.getIntExtra("type_of_cmd", -1);
            // Replies come back with the command type offset by 10000
            if (type > 10000) {
                // For example, a reply type of 10024 becomes 24 and is handled as a
                // finished-download report.
                type = type - 10000;
                String value = intent.getStringExtra("value_of_cmd");
                long id = intent.getLongExtra("id_of_cmd", -1);
                // Replies to an older command are ignored, because every sendCommand call replaces
                // commandId.
                if (commandId != id) return;
                hideStatusCover();
                switch (type) {
                    case 4:
                        listAdapter.setItems(appController.getGroups());
                        break;
                    case 5:
                        listAdapter.setItems(appController.getFriends());
                        break;
                    case 6:
                        // The main screen keeps its fixed menu, so children of the selected
                        // profile replace the list only on other screens.
                        if (!isMain)
                            listAdapter.setItems(appController.getSelectedProfile().getChildren());
                        break;
                    case 10:
                        gridAdapter.notifyDataSetChanged();
                        break;
                    case 15:
                        showNetworkError();
                        break;
                    case 16:
                        listAdapter.setItems(appController.getPages());
                        break;
                    case 18:
                        // Marks the data as complete and shows the empty state if the grid, or
                        // else the list, has no items.
                        dataLoaded = true;
                        hideStatusCover();
                        if (gridAdapter != null && gridAdapter.getCount() == 0)
                            showNotFoundState();
                        else if (listAdapter != null && listAdapter.getCount() == 0)
                            showNotFoundState();
                        break;
                    case 19:
                        showNotFoundState();
                        break;
                    case 22:
                        try {
                            // The reply value is a photo in JSON; its full URL is copied onto the
                            // equal photo in the selected album before the download task runs.
                            Photo photo = Utils.fromJson(value, Photo.class);
                            if (appController.getSelectedAlbum().getPhotos().contains(photo)) {
                                appController.getSelectedAlbum().getPhotos().get(appController.getSelectedAlbum().getPhotos().indexOf(photo))
                                        .setFullUrl(photo.getFullUrl());
                            }
                            if (executor == null) {
                                int cores = Runtime.getRuntime().availableProcessors();
                                // Two threads per core, for example 4 cores give 8 threads; the
                                // queue is unbounded, so extra tasks wait instead of being
                                // rejected.
                                int threads = cores * 2;
                                executor = new ThreadPoolExecutor(threads
                                        , threads
                                        , 60L
                                        , TimeUnit.SECONDS
                                        , new LinkedBlockingQueue<Runnable>());
                                // Idle threads end after the 60 s keep-alive, so none outlives the
                                // screen.
                                executor.allowCoreThreadTimeOut(true);
                            }
                            executor.execute(new ImageDownloadTask(MainActivity.this, photo));
                        } catch (Exception e) {

                        }
                        break;
                    case 24:
                        try {
                            // The reply value is a JSON object whose "photo" field holds the
                            // photo, which is reported as a failed download.
                            JSONObject json = new JSONObject(value);
                            Photo photo = Utils.fromJson(json.getString("photo"), Photo.class);
                            onDownloadFinished(photo, false);
                        } catch (Exception e) {
                            Utils.log("e==>>" + e.getMessage());
                        }
                        break;
                    case 25:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Utils.showToast(MainActivity.this, "Network error!");
                        break;
                    case 26:
                        // Repeats the screen's original request type, but with the value carried
                        // by this reply instead of the intent's value.
                        showLoadingState();
                        Intent startIntent = getIntent();
                        int screenType = startIntent.getIntExtra("type_of_cmd", 6);
                        sendCommand(screenType, intent.getStringExtra("value_of_cmd"));
                        break;
                }
            }

        }
    };
    /**
     * Distinguishes the first onResume, which sends the initial request, from later ones, which
     * only call continueAction.
     */
    boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log("onCreate===>>>");
        setContentView(R.layout.activity_main);
        // AppController holds the shared lists and selections that every screen reads, so it must
        // be set before initViews builds the adapters.
        appController = AppController.getInstance();
        adLayout = (LinearLayout) findViewById(R.id.layad);
        initViews();
    }

    /**
     * Does nothing on a null or empty selection; otherwise it resets the counters and opens the
     * progress dialog sized to the full selection.
     */
    private void startDownload() {
        if (photos == null || photos.size() == 0) {
            return;
        }
        downloadedCount = 0;
        errorCount = 0;
        totalCount = photos.size();
        // Command 23 is sent first, as it is before every navigation, and only then is command 22
        // sent for the new queue.
        sendCommand(23, null);
        showDownloadDialog(totalCount);
        // The disk check runs in a later main-thread message instead of inside the click handler,
        // so it starts after the dialog has been shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Photos already on disk are counted as done and removed from the list
                for (int i = 0; i < photos.size(); i++) {
                    if (FileUtils.existsLocally(photos.get(i).getThumb())) {
                        onDownloadFinished(photos.get(i), true);
                        // onDownloadFinished removed the photo at i, so the next photo moved into
                        // slot i and must be checked again.
                        i--;
                    }
                }
                // If every photo was already on disk, onDownloadFinished has already reached
                // totalCount and closed the dialog, so no queue is sent.
                if (photos.size() > 0) {
                    // AppController receives only the photos that still need downloading; command
                    // 22 then asks for them, and its replies arrive as type 22.
                    appController.setPhotos(photos);
                    sendCommand(22, null);
                    downloading = true;
                }
            }
        });

    }

    /**
     * Picks the adapter from the starting intent's type; only type 10 builds a grid and wires the
     * download controls.
     */
    private void initViews() {
        avatar = (RoundedImageView) findViewById(R.id.avatar);
        titleView = (TextView) findViewById(R.id.title);
        downloadButton = (TextView) findViewById(R.id.download);
        backButton = (ImageButton) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.listview);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        Intent startIntent = getIntent();

        // firstUse defaults to true, so a main screen started without that extra shows the
        // first-use dialog.
        isMain = startIntent.getBooleanExtra(AppConfig.mainKey, false);
        firstUse = startIntent.getBooleanExtra("is_first_use", true);
        // The adapter is built from whatever AppController already holds, and later replies
        // refresh the same adapter.
        int screenType = startIntent.getIntExtra("type_of_cmd", -1);

        if (screenType == 4) {
            listAdapter = new PhotoListAdapter(this, appController.getGroups());
        } else if (screenType == 5) {
            listAdapter = new PhotoListAdapter(this, appController.getFriends());
            showSearchForm();
        } else if (screenType == 16) {
            listAdapter = new PhotoListAdapter(this, appController.getPages());
        } else if (screenType == 6) {
            listAdapter = new PhotoListAdapter(this, appController.getSelectedProfile().getChildren());
        } else if (screenType == 10) {
            gridAdapter = new PhotoGridAdapter(this, appController.getSelectedAlbum().getPhotos());
        } else {
            // Unknown or missing types still get an empty list adapter, so the code after this,
            // which uses listAdapter on the list screens, has an adapter to work with.
            listAdapter = new PhotoListAdapter(this, new ArrayList<UserProfile>());
        }

        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        if (gridAdapter != null) {
            listView.setVisibility(View.GONE);
            photoGrid.setAdapter(gridAdapter);
            findViewById(R.id.control_download).setVisibility(View.VISIBLE);
            TextView downloadAll = (TextView) findViewById(R.id.download_all);
            downloadAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDownloadAll();
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storage permission is needed before anything is written; the download starts
                    // only from the granted callback.
                    final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionManager.getInstance().requestPermissions(MainActivity.this, permissions, new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            startDownload();
                        }

                        @Override
                        public void onPermissionDenied() {
                            // The rationale is shown only when the system will no longer show its
                            // own prompt, which happens after the user chose not to be asked
                            // again.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[0])) {
                                showPermissionRationale();
                            }
                        }
                    });
                }
            });
            // The bracketed number is the count of photos waiting to download.
            downloadButton.setText("[0]");
        }
    }

    /**
     * Toggles between all of the album's photos and none; for example, with 12 photos the label
     * reads [12], and the next tap gives [0].
     */
    private void toggleDownloadAll() {
        if (photos == null) photos = new ArrayList<Photo>();
        photos.clear();
        // The list is cleared before the flag flips, so turning the toggle off leaves an empty
        // selection.
        allSelected = !allSelected;
        if (allSelected) {
            for (int i = 0; i < appController.getSelectedAlbum().getPhotos().size(); i++) {
                photos.add(appController.getSelectedAlbum().getPhotos().get(i));
            }
        }
        // The adapter receives this same list object, which startDownload and onDownloadFinished
        // later modify.
        gridAdapter.setSelectedPhotos(photos);
        downloadButton.setText("[" + photos.size() + "]");
    }

    /**
     * Shown only for type 5; each text change filters the list adapter by the full current text.
     */
    public void showSearchForm() {
        findViewById(R.id.search_form).setVisibility(View.VISIBLE);
        final EditText searchInput = (EditText) findViewById(R.id.input);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                listAdapter.filter(searchInput.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter is also reset explicitly, so the full list comes back even if the
                // text was already empty.
                searchInput.setText("");
                listAdapter.filter("");
            }
        });
    }

    /**
     * Fixed menu ids are checked before the profile type, so a profile whose id matches one of
     * them never takes the type-based branches; any other type value does nothing.
     */
    @Override
    public void onProfileSelected(UserProfile profile) {
        if (profile.getId().equals("1122")) {
            startActivity(new Intent(MainActivity.this, TopPageActivity.class));
        }else if (profile.getId().equals("1120")) {
            showReportBugDialog(true);
        }else if (profile.getId().equals("1124")) {
            showUpgrade();
        }
        else if (profile.getId().equals("1118")) {
            final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionManager.getInstance().requestPermissions(MainActivity.this, permissions, new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    Intent downloadedIntent = new Intent(MainActivity.this, DownloadedActivity.class);
                    sendStopCommand();
                    startActivity(downloadedIntent);
                }

                @Override
                public void onPermissionDenied() {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[0])) {
                        showPermissionRationale();
                    }
                }
            });
        }
        else if (profile.getId().equals("1121")) {
            final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionManager.getInstance().requestPermissions(MainActivity.this, permissions, new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    Intent browserIntent = new Intent(MainActivity.this, BrowserActivity.class);
                    sendStopCommand();
                    startActivity(browserIntent);
                }

                @Override
                public void onPermissionDenied() {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[0])) {
                        showPermissionRationale();
                    }
                }
            });
        } else if (profile.getId().equals("1117")) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            sendStopCommand();
            startActivity(searchIntent);
        } else if (profile.getId().equals("1115")) {
            sendStopCommand();
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 16);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getId().equals("1113")) {
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 5);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getId().equals("1114")) {
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 4);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getId().equals("1123")) {
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 6);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getTypeUser() == 0) {
            appController.setSelectedProfile(profile);
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 6);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getTypeUser() == 1) {
            appController.setSelectedProfile(profile);
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 6);
            sendStopCommand();
            startActivity(detailsIntent);
        } else if (profile.getTypeUser() == 4) {
            sendStopCommand();
            appController.setSelectedProfile(profile);
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 6);
            startActivity(detailsIntent);
        } else if (profile.getTypeUser() == 3) {
            // Albums are stored as the selected album and open the grid screen; the album URL
            // becomes the value of that screen's request.
            appController.setSelectedAlbum(profile);
            Intent detailsIntent = new Intent(this, MainActivity.class);
            detailsIntent.putExtra("type_of_cmd", 10);
            detailsIntent.putExtra("value_of_cmd", profile.getAlbumUrl());
            sendStopCommand();
            startActivity(detailsIntent);
        }
    }

    /**
     * Command 23 is sent before leaving the screen for another activity, before a download, and by
     * the cancel button.
     */
    private void sendStopCommand() {
        sendCommand(23, null);
    }

    /**
     * The ad view and receiver are attached on every resume, so replies are handled whenever this
     * screen is in front.
     */
    @Override
    public void onResume() {
        Utils.log("onResume===>>");
        appController.attachAdView(adLayout);
        appController.registerLocalReceiver(this, commandReceiver);
        if (isMain) {
            appController.setSelectedProfile(appController.getOwnProfile());
            backButton.setImageResource(R.drawable.ic_exit);
            // The first-use dialog shows 2000 ms after the first resume, and only once per
            // instance because firstUse is then cleared.
            if (firstUse) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReportBugDialog(false);
                    }
                }, 2000);
            }
            firstUse = false;
        }
        Intent intent = getIntent();
        int type = intent.getIntExtra("type_of_cmd", 6);

        // The first resume loads the header and sends the screen's request; when the type extra is
        // missing, the type defaults to 6.
        if (!started) {
            started = true;
            showLoadingState();
            loadProfile();
            if (isMain) {
                listAdapter.setItems(Utils.getMainMenu());
                sendCommand(type, null);
            } else {
                sendCommand(type, intent.getStringExtra("value_of_cmd"));
            }

        } else {
            // After returning from another screen or the download dialog, the request is resent
            // only if its data is still incomplete.
            continueAction();
        }
        super.onResume();
    }

    /**
     * Resends the request only for types 16, 4, 10 and 6, and only while reply 18 has not arrived.
     */
    private void continueAction() {
        Intent intent = getIntent();
        int type = intent.getIntExtra("type_of_cmd", 6);
        // Type 5 is not in this set, so friend lists are never re-requested here.
        if ((type == 16
                || type == 4
                || type == 10
                || type == 6) && !dataLoaded) {
            Utils.log("continueAction: " + type);
            sendCommand(type, intent.getStringExtra("value_of_cmd"));
        }
    }

    /**
     * Switches the status cover from loading to retry; retrying shows loading again and resends
     * the original request.
     */
    public void showNetworkError() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.GONE);
        findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingState();
                Intent intent = getIntent();
                int type = intent.getIntExtra("type_of_cmd", 6);
                sendCommand(type, intent.getStringExtra("value_of_cmd"));
            }
        });
    }

    /**
     * Uses the selected profile for the header, so on the main screen onResume must set the own
     * profile first.
     */
    private void loadProfile() {
        String url = appController.getSelectedProfile().getAvatar();
        // Ids longer than 8 characters use a profile-picture URL built from the id; shorter ids,
        // such as "1122" with 4 characters, keep the stored avatar.
        if (appController.getSelectedProfile().getId() != null && appController.getSelectedProfile().getId().length() > 8) {
            url = String.format("https://graph.facebook.com/%s/picture?type=normal", appController.getSelectedProfile().getId());
        }
        Picasso.get().load(url).into(avatar);
        titleView.setText(appController.getSelectedProfile().getDisplayName());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the main screen the button asks to exit, because onBackPressed returns
                // without doing anything there.
                if (isMain) {
                    confirmExit();
                } else
                    onBackPressed();
            }
        });
    }


    /**
     * Sends a local broadcast with action "communicate" and three extras; the reply is expected on
     * commandReceiver with the type plus 10000 and the same id.
     */
    private void sendCommand(int type, String value) {
        // Two commands sent within the same millisecond would share an id, so a reply to either
        // would pass the check.
        commandId = System.currentTimeMillis();
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type);
        intent.putExtra("value_of_cmd", value);
        intent.putExtra("id_of_cmd", commandId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the main screen; other screens send command 23 before closing.
        if (isMain)
            return;
        sendCommand(23, null);
        super.onBackPressed();
    }

    /**
     * Shows a fresh dialog for each download, and onDownloadFinished updates its progress text.
     */
    private void showDownloadDialog(int total) {
        progressDialog = new Dialog(this, R.style.Dialog);
        progressDialog.setContentView(R.layout.dialog);
        progressDialog.setCanceledOnTouchOutside(true);
        // Because setCancelable(false) comes after the touch-outside setting, neither back nor an
        // outside touch closes the dialog; only the cancel button or completion does.
        progressDialog.setCancelable(false);
        progressText = (TextView) progressDialog.findViewById(R.id.download_in_progress);
        progressText.setText(getString(R.string.download_in_progress) + ": 0/" + total);
        // Cancelling reports how many downloads had failed so far, for example "Cancel download: 2
        // errors".
        progressDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloading = false;
                sendCommand(23, null);
                progressDialog.dismiss();
                String msg = "Cancel download";
                if (errorCount > 0) {
                    msg += ": " + errorCount + (errorCount == 1 ? " error" : " errors");
                }
                Utils.showToast(MainActivity.this, msg);
            }
        });
        // The dismiss listener runs both on cancel and on completion, so both end the download
        // state.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                downloading = false;
                // Resending here lets the grid continue loading if its data was still incomplete
                // when the download started.
                continueAction();
            }
        });
        progressDialog.show();
    }


    /**
     * Shows the download button only once a selection exists, and keeps the adapter's list itself
     * as photos.
     */
    @Override
    public void onSelectionChanged(ArrayList<Photo> selection) {
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setText("[" + selection.size() + "]");
        this.photos = selection;
    }


    /**
     * Called for photos already on disk, with downloaded set to true, and for failure replies,
     * with downloaded set to false.
     */
    @Override
    public void onDownloadFinished(Photo photo, boolean downloaded) {
        if (!downloaded) {
            errorCount += 1;
        } else {
            // Only successful photos leave the selection, so failed ones remain selected and can
            // be retried.
            photos.remove(photo);
            gridAdapter.unselect(photo);
        }
        // Failures count too, so downloadedCount still reaches totalCount and closes the dialog.
        downloadedCount += 1;
        if (progressText != null)
            progressText.setText(getString(R.string.download_in_progress) + ": " + downloadedCount + "/" + totalCount);
        // Shows how many remain plus how many failed; for example, with 5 total, 2 successes and 1
        // failure, 5 - 3 + 1 gives [3].
        downloadButton.setText("[" + (totalCount - downloadedCount + errorCount) + "]");
        // Equality is checked after every report, so completion triggers exactly when the last of
        // totalCount reports arrives.
        if (downloadedCount == totalCount) {
            progressDialog.dismiss();
            downloading = false;
            String msg = "Download complete";
            if (errorCount > 0) {
                msg += ": " + errorCount + (errorCount == 1 ? " error" : " errors");
            }
            Utils.showToast(this, msg);
        }
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Sends command 23 before opening the viewer, then passes the photos as a JSON string together
     * with the tapped index.
     */
    @Override
    public void openPhoto(ArrayList<Photo> photos, int position) {
        sendStopCommand();

        Intent intent = new Intent(this, ViewPagerActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("list", Utils.toJson(photos));
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


}
