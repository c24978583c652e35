/*
 * Runs a started, unbound Android service that turns command broadcasts into WebView script runs
 * and turns the scripts' JSON replies back into broadcasts. Commands arrive on the local
 * "communicate" action. onReceive records the request id and picks a URL. sendQuery then writes
 * type_cmd, url and id_request into the shared params object and passes a script file name to
 * native querypro. Scripts call back through the "android" JavaScript interface, chiefly
 * response(). It drops replies whose id no longer matches currentRequestId, appends parsed items
 * to AppController lists, broadcasts a status code and may schedule the next page on delayHandler.
 * Outgoing codes are offset by 10000 so this service's own receiver skips them.
 */
package com.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.UserProfile;
import com.app.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Created while the service is constructed on the main thread, so its posts run there. Bridge
     * methods, which are called on a background thread, use it before touching the WebView.
     */
    Handler mHandler = new Handler();
    // Delayed follow-up queries; cleared when a request is cancelled
    Handler delayHandler = new Handler();

    AppController appController = AppController.getInstance();
    /**
     * Id of the latest command received. sendQuery and response ignore any request whose id
     * differs, so a newer command or a cancel (which sets -1) orphans replies still in flight.
     * Commands from SearchActivity carry no id extra and arrive as -1.
     */
    long currentRequestId;
    /**
     * Shared with the scripts: sendQuery fills it just before each querypro call, and getParam
     * hands it to JavaScript as a string, so each query overwrites the previous one's keys.
     */
    JSONObject params = new JSONObject();

    /**
     * Holds the last text a script passed to logTempData.
     */
    String tempData;
    private WebView webView;
    /**
     * Next-page URLs for pages (16) and groups (4). Each reply replaces them with its more-URL, or
     * with an empty string when there is none. The empty string then makes the receiver answer 18
     * instead of querying again.
     */
    private String pagesUrl = "/pages";
    private String groupsUrl = "/groups";
    /**
     * Queue of photos still to fetch for bulk command 22. One is taken from its head each time a
     * reply to 22 is handled.
     */
    private List<Photo> photos;
    int sdkInt = Build.VERSION.SDK_INT;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven by start requests and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Publishes the platform API level to the shared store, where scripts can read it through
        // getStories("sdk").
        appController.putValue("sdk", sdkInt + "");
        webView = appController.getWebView();
        // Exposes this object to the page's JavaScript as "android", so every @JavascriptInterface
        // method below becomes callable from the scripts.
        webView.addJavascriptInterface(this, "android");
        registerCommandReceiver();


    }

    private void registerCommandReceiver() {
        // SearchActivity sends on the same "communicate" action, which is why outgoing codes carry
        // an offset.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("communicate"));
    }

    /**
     * Returns at once for a stale id. Offline, no script runs and the caller gets a failure code
     * instead. Online, the request goes into params before querypro, because getParam is how the
     * script reads it.
     */
    public void sendQuery(int type_cmd, long id_request, String url) {
        if (currentRequestId != id_request) return;
        if (!Utils.isNetworkAvailable(getBaseContext())) {
            String queryString = url;
            // Example: type 13 with no search results yet gives 15 with a JSON of the three
            // inputs, and SearchActivity shows its retry cover. With results already listed, it
            // gives 25 with the bare URL, and SearchActivity shows a toast while the list stays.
            if (isListEmpty(type_cmd)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type_cmd", type_cmd);
                    jsonObject.put("url", url);
                    jsonObject.put("id_request", id_request);
                    queryString = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                broadcastCommand(15, id_request, queryString);
            } else {
                broadcastCommand(25, id_request, queryString);
            }
            return;
        }
        setParam("type_cmd", type_cmd);
        setParam("url", url);
        setParam("id_request", id_request);
        // Command 5 runs buddy.js, 23 runs cancel.js, and every other type runs query.js.
        String queryFile = type_cmd == 5 ? "buddy.js" : (type_cmd == 23 ? "cancel.js" : "query.js");
        querypro(webView, queryFile);
    }

    /**
     * Stores the photo's JSON under "photo" for the script, then queries its URL as command 22. It
     * is posted to mHandler because it is also reached from response() on the bridge thread.
     */
    public void sendPhotoItem(final Photo photo, final long requestId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setStories("photo", Utils.toJson(photo));
                sendQuery(22, requestId, photo.getUrl());
            }
        });
    }

    @JavascriptInterface
    public void log(String msg) {
        Utils.log("java log==" + msg);
    }

    @JavascriptInterface
    public String getTextHtml(String text) {
        // Renders the HTML into a TextView and reads back the plain text, trimmed; e.g. "<b> Hi
        // </b>" returns "Hi".
        TextView fromHtml = new TextView(this);
        fromHtml.setText(Html.fromHtml(text));
        return fromHtml.getText().toString().trim();
    }

    @JavascriptInterface
    public void logTempData(String text) {
        tempData = text;
    }

    @JavascriptInterface
    public void logDebug(String msg) {
        Utils.log("logDebug==" + msg);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        delayHandler.removeCallbacksAndMessages(null);
        // delayHandler was already cleared above, so no queued page fetch reaches the WebView
        // after the interface is removed.
        webView.removeJavascriptInterface("android");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }


    /**
     * Entry point for commands. Codes above 10000 are this service's own outgoing broadcasts
     * coming back on the same action, and they are ignored. Every accepted command, even an
     * unrecognized type, overwrites currentRequestId first, so only the newest request's replies
     * are kept.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            int type_of_cmd = intent.getIntExtra("type_of_cmd", -1);
            if (type_of_cmd > 10000) return;
            String value_of_cmd = intent.getStringExtra("value_of_cmd");
            long id_of_cmd = intent.getLongExtra("id_of_cmd", -1);
            currentRequestId = id_of_cmd;
            switch (type_of_cmd) {
                case 21:
                    skip();
                    break;
                case 13:
                    // Built only when searchUrl is null: SearchActivity resets it for a new query,
                    // while later pages reuse the more-URL stored by response(). Example: user
                    // type "people" and query "a b" gives "/search/people/?q=a+b".
                    if (appController.searchUrl == null)
                        appController.searchUrl = String.format("/search/%s/?q=%s", appController.getUserType(), URLEncoder.encode(appController.getQuery()));
                    sendQuery(type_of_cmd, id_of_cmd, appController.searchUrl);
                    break;
                case 5:
                    // If friends are already loaded, the service answers 18 and 5 at once without
                    // a query. Otherwise it fetches from AppConfig.apiUrl with the own profile id
                    // put in place of the placeholder.
                    if (appController.getFriends().size() > 0) {
                        broadcastCommand(18, id_of_cmd, null);
                        broadcastCommand(type_of_cmd, id_of_cmd, null);
                    } else {
                        String url = AppConfig.apiUrl.replace(AppConfig.userIdPlaceholder, appController.getOwnProfile().getId());
                        sendQuery(type_of_cmd, id_of_cmd, url);
                    }
                    break;
                case 6:
                    if (appController.getSelectedProfile().getMoreThanAlbumUrl() == null) {
                        sendQuery(type_of_cmd, id_of_cmd, appController.getSelectedProfile().getMoreThanAlbumUrl());
                    } else {
                        // FINISH_URL is set by response() when a page had no next-page entry. It
                        // ends paging with 18 and skips the query.
                        if (appController.getSelectedProfile().getMoreThanAlbumUrl().equals("FINISH_URL")) {
                            broadcastCommand(18, id_of_cmd, null);
                            return;
                        }
                        sendQuery(type_of_cmd, id_of_cmd, appController.getSelectedProfile().getMoreThanAlbumUrl());
                    }
                    break;
                case 14:
                    // Single photo: its JSON is stored under "photo" for the script, and its URL
                    // is queried as command 14.
                    final Photo photo = Utils.fromJson(value_of_cmd, Photo.class);
                    setStories("photo", value_of_cmd);
                    sendQuery(14, id_of_cmd, photo.getUrl());
                    break;
                case 10:
                    // No album URL means no further page, so the service reports 10 and 18 and the
                    // UI refreshes and stops paging.
                    if (appController.getSelectedAlbum().getAlbumUrl() == null) {
                        broadcastCommand(10, id_of_cmd, null);
                        broadcastCommand(18, id_of_cmd, null);
                    } else
                        sendQuery(type_of_cmd, id_of_cmd, appController.getSelectedAlbum().getAlbumUrl());
                    break;
                case 22:
                    // Works on a copy of the shared photo list, so the queue can be drained
                    // without changing AppController's list. Only the first photo is sent here;
                    // each reply to 22 sends the next, so photos are fetched one at a time, in
                    // order.
                    photos = new ArrayList<>();
                    photos.addAll((Collection<Photo>) appController.getPhotos().clone());
                    if (photos.size() > 0) {
                        sendPhotoItem(photos.get(0), id_of_cmd);
                        photos.remove(0);
                    }
                    break;
                case 23:
                    // Cancel: clearing the id drops any reply still on its way, and clearing
                    // delayHandler stops scheduled page fetches. cancel.js then runs with id -1,
                    // which passes sendQuery's id check.
                    currentRequestId = -1;
                    delayHandler.removeCallbacksAndMessages(null);
                    sendQuery(23, -1, null);
                    break;
                case 16:
                    // An empty pagesUrl means the last page was already reached, so the service
                    // reports 18 and 16 without querying. The initial "/pages" starts paging from
                    // the first page.
                    if (pagesUrl != null && pagesUrl.isEmpty()) {
                        broadcastCommand(18, id_of_cmd, null);
                        broadcastCommand(type_of_cmd, id_of_cmd, null);
                        return;
                    }
                    sendQuery(type_of_cmd, id_of_cmd, pagesUrl);
                    break;
                case 4:
                    // Same end-of-list check as for pages, using groupsUrl.
                    if (groupsUrl != null && groupsUrl.isEmpty()) {
                        broadcastCommand(18, id_of_cmd, null);
                        broadcastCommand(type_of_cmd, id_of_cmd, null);
                        return;
                    }
                    sendQuery(type_of_cmd, id_of_cmd, groupsUrl);
                    break;
            }
        }
    };

    /**
     * Lets a script start a follow-up query. It is posted to mHandler because bridge calls arrive
     * off the main thread and sendQuery drives the WebView.
     */
    @JavascriptInterface
    public void callQuery(final int type_cmd, final long id_request, final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendQuery(type_cmd, id_request, url);
            }
        });

    }

    @JavascriptInterface
    public void response(String json) {
        try {
            JSONObject response = new JSONObject(json);
            boolean status = response.getBoolean("status");
            int type_cmd = response.getInt("type_cmd");
            Utils.log("response===type=" + type_cmd + "===" + json);
            final long id_request = response.getLong("id_request");
            Utils.log("id_request===" + id_request + "===currentIdRequest==" + currentRequestId);
            if (id_request != currentRequestId) return;
            String data = response.isNull("data") ? null : response.getString("data");
            data = data == null ? "" : data;
            // A failed photo in a bulk run reports 24 with the raw reply, then moves on to the
            // next queued photo, so one failure does not stop the batch.
            if (!status && type_cmd == 22) {
                broadcastCommand(24, id_request, json);
                if (photos.size() > 0) {
                    sendPhotoItem(photos.get(0), id_request);
                    photos.remove(0);
                }
                return;
            }
            if (status) {
                if (type_cmd == 22) {
                    Photo photo = Utils.fromJson(response.getString("photo"), Photo.class);
                    // Only a photo whose full URL contains ".jpg" is forwarded and advances the
                    // queue. Otherwise the photo is only logged and no further photo is sent.
                    if (photo.getFullUrl().contains(".jpg")) {
                        broadcastCommand(type_cmd, id_request, Utils.toJson(photo));
                        if (photos.size() > 0) {
                            sendPhotoItem(photos.get(0), id_request);
                            photos.remove(0);
                        }
                    } else {
                        Utils.log("xuat hien loi 123");
                    }
                } else if (type_cmd == 6) { //lay cac mon con trong 1 album
                    // Appends a page of children to the selected profile. An entry matching
                    // UserProfile("1112") supplies the next-page URL, which is saved as
                    // moreThanAlbumUrl, and the entry is removed from the list. Without such an
                    // entry, the profile is marked FINISH_URL.
                    ArrayList<UserProfile> children = Utils.fromJsonList(data, UserProfile[].class);
                    appController.getSelectedProfile().getChildren().addAll(children);
                    final UserProfile moreMarker = new UserProfile("1112");
                    String moreUrl = null;
                    if (children.indexOf(moreMarker) > -1) {
                        moreUrl = children.get(children.indexOf(moreMarker)).getMoreThanAlbumUrl();
                        Utils.log("more_url:===>>" + moreUrl);
                        appController.getSelectedProfile().setMoreThanAlbumUrl(moreUrl);
                        appController.getSelectedProfile().getChildren().remove(moreMarker);
                    } else {
                        appController.getSelectedProfile().setMoreThanAlbumUrl("FINISH_URL");
                    }
                    // Status: 19 if the profile has no children at all, 18 if this page added
                    // none, and 6 otherwise.
                    if (appController.getSelectedProfile().getChildren().size() == 0)
                        broadcastCommand(19, id_request, null);
                    else if (children.size() == 0) broadcastCommand(18, id_request, null);
                    else broadcastCommand(type_cmd, id_request, null);
                    // Once the list has items, an entry with id "1121" labelled
                    // AppConfig.uploadLabel is put at the head. This happens only if none is
                    // present, so later pages do not add it again.
                    if (appController.getSelectedProfile().getChildren().size() > 0 && appController.getSelectedProfile().getChildren().indexOf(new UserProfile("1121")) == -1) {
                        UserProfile uploadEntry = new UserProfile("1121");
                        uploadEntry.setDisplayName(AppConfig.uploadLabel);
                        appController.getSelectedProfile().getChildren().add(0, uploadEntry);
                    }
                    // With a next page, it is fetched 50 ms later under the same id; a cancel or
                    // new command in between makes that query return at once. Without one, a
                    // non-empty page ends with 18.
                    if (moreUrl != null)
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendQuery(6, id_request, appController.getSelectedProfile().getMoreThanAlbumUrl());
                            }
                        }, 50);
                    else if (children.size() > 0) broadcastCommand(18, id_request, null);

                } else if (type_cmd == 10) {
                    try {
                        JSONObject dataJson = new JSONObject(data);
                        // data holds photos and album_url. New photos that have a URL are appended
                        // to the selected album, and ones already present are skipped.
                        ArrayList<Photo> pagePhotos = Utils.fromJsonList(dataJson.getJSONArray("photos").toString(), Photo[].class);
                        //Lấy danh sách ảnh nếu album hoặc ảnh
                        final ArrayList<Photo> albumPhotos = appController.getSelectedAlbum().getPhotos();
                        for (int i = 0; i < pagePhotos.size(); i++) {
                            if (!albumPhotos.contains(pagePhotos.get(i)) && pagePhotos.get(i).getUrl() != null) {
                                albumPhotos.add(pagePhotos.get(i));
                            }
                        }
                        if (appController.getSelectedAlbum().getPhotos().size() == 0)
                            broadcastCommand(19, id_request, null);
                        else {
                            // A null album_url marks the last page: the service sends 10 then 18
                            // and clears the album URL, so the receiver's case 10 stops instead of
                            // querying.
                            if (dataJson.isNull("album_url")) {
                                broadcastCommand(10, id_request, null);
                                broadcastCommand(18, id_request, null);
                                appController.getSelectedAlbum().setAlbumUrl(null);
                            } else {
                                broadcastCommand(10, id_request, null);
                                appController.getSelectedAlbum().setAlbumUrl(dataJson.getString("album_url"));
                                if (!dataJson.isNull("album_url")) {
                                    final String albumUrl = dataJson.getString("album_url");
                                    // The next page is requested after 50 ms, or after 2000 ms
                                    // when the URL contains the site's search-photos path. The
                                    // runnable re-posts to mHandler, and both handlers run on the
                                    // main thread.
                                    int delay = 50;
                                    if (albumUrl.indexOf("facebook.com/search/photos/") > -1) {
                                        delay = 2000;
                                    }
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendQuery(10, id_request, albumUrl);

                                                }
                                            });
                                        }
                                    }, delay);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed page is answered as a failed one.
                        broadcastCommand(isListEmpty(type_cmd) ? 15 : 25, id_request, json);
                    }
                } else if (type_cmd == 5) {
                    // Friends are appended to AppController's list. The service sends 19 if the
                    // list is still empty, otherwise 5 then 18, since this command fetches a
                    // single page.
                    final ArrayList<UserProfile> albums = Utils.fromJsonList(data, UserProfile[].class);
                    appController.getFriends().addAll(albums);
                    if (appController.getFriends().size() == 0)
                        broadcastCommand(19, id_request, null);
                    else {
                        broadcastCommand(type_cmd, id_request, null);
                        broadcastCommand(18, id_request, null);
                    }
                } else if (type_cmd == 13) {
                    // The reply's more-URL, or an empty string at the end, becomes the searchUrl
                    // that the receiver reuses for Load More.
                    if (!response.isNull("url_more_search"))
                        appController.searchUrl = response.getString("url_more_search");
                    else appController.searchUrl = "";
                    final ArrayList<UserProfile> userProfiles = Utils.fromJsonList(data, UserProfile[].class);
                    appController.getSearchResults().addAll(userProfiles);

                    if (appController.getSearchResults().size() == 0)
                        broadcastCommand(19, id_request, null);
                    else if (userProfiles.size() == 0)
                        broadcastCommand(18, id_request, null);
                    else {
                        broadcastCommand(type_cmd, id_request, null);
                        // Auto-fetches further pages until 15 results are listed or no more-URL
                        // remains. Example: pages of 6 and 10 stop at 16 results, and anything
                        // more waits for Load More.
                        if (!appController.searchUrl.isEmpty() && appController.getSearchResults().size() < 15)
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleSearch(id_request);
                                }
                            }, 50);
                    }
                } else if (type_cmd == 14) {
                    Photo photo = Utils.fromJson(response.getString("photo"), Photo.class);
                    // Broadcasts the photo JSON only for a .jpg full URL. Otherwise there is only
                    // a log line, and the caller gets no reply.
                    if (photo.getFullUrl().contains(".jpg")) {
                        broadcastCommand(type_cmd, id_request, Utils.toJson(photo));
                    } else
                        Utils.log("Xua hien loi");
                } else if (type_cmd == 16) {
                    // Same paging as search, without the 15-item cap: each non-empty page
                    // schedules the next after 50 ms until no more-URL remains. An empty page
                    // forces pagesUrl to an empty string, so later 16 commands answer 18.
                    if (!response.isNull("url_more_page"))
                        pagesUrl = response.getString("url_more_page");
                    else pagesUrl = "";
                    final ArrayList<UserProfile> userProfiles = Utils.fromJsonList(data, UserProfile[].class);
                    appController.getPages().addAll(userProfiles);
                    if (appController.getPages().size() == 0)
                        broadcastCommand(19, id_request, null);
                    else if (userProfiles.size() == 0) {
                        pagesUrl = "";
                        broadcastCommand(18, id_request, null);
                    } else {
                        broadcastCommand(type_cmd, id_request, null);
                        if (!pagesUrl.isEmpty()) delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendQuery(16, id_request, pagesUrl);
                            }
                        }, 50);
                    }
                } else if (type_cmd == 4) {
                    // Same as pages, using groupsUrl and the groups list.
                    if (!response.isNull("url_more_group"))
                        groupsUrl = response.getString("url_more_group");
                    else groupsUrl = "";
                    final ArrayList<UserProfile> userProfiles = Utils.fromJsonList(data, UserProfile[].class);
                    appController.getGroups().addAll(userProfiles);
                    if (appController.getGroups().size() == 0)
                        broadcastCommand(19, id_request, null);
                    else if (userProfiles.size() == 0) {
                        groupsUrl = "";
                        broadcastCommand(18, id_request, null);
                    } else {
                        broadcastCommand(type_cmd, id_request, null);
                        if (!groupsUrl.isEmpty()) delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendQuery(4, id_request, groupsUrl);
                            }
                        }, 50);
                    }

                }
            } else {
                // Failure: 15 when the command's list is still empty, 25 otherwise, with the raw
                // reply attached.
                if (isListEmpty(type_cmd)) broadcastCommand(15, id_request, json);
                else broadcastCommand(25, id_request, json);
            }
        } catch (Exception e) {
            Utils.log("error res:" + e.getMessage());
        }

    }

    /**
     * Chooses between codes 15 and 25. It is true for type 5 in every case, and for 13, 6, 4, 16
     * and 10 when their list in AppController has no items.
     */
    private boolean isListEmpty(int type_cmd) {
        boolean isEmpty = false;
        boolean isAlbums = type_cmd == 5;
        if ((isAlbums ||
                (type_cmd == 13 && appController.getSearchResults().size() == 0) ||
                (type_cmd == 6 && appController.getSelectedProfile().getChildren().size() == 0)) ||
                (type_cmd == 4 && appController.getGroups().size() == 0) ||
                (type_cmd == 16 && appController.getPages().size() == 0) ||
                (!isAlbums && type_cmd == 10 && appController.getSelectedAlbum().getPhotos().size() == 0)
        ) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Queues the next search page 50 ms later and reads searchUrl when it runs, not when it is
     * scheduled. It is reached from a runnable that was already delayed 50 ms, so the two delays
     * add up.
     */
    public void scheduleSearch(final long id_of_cmd) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendQuery(13, id_of_cmd, appController.searchUrl);
                    }
                });
            }
        }, 50);
    }

    @JavascriptInterface
    public String getMe() {
        try {
            return Utils.toJson(appController.getOwnProfile());
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public String getHtml(String url) {
        return Utils.getHtml(getBaseContext(), url);
    }

    @JavascriptInterface
    public String getSelectedUser() {
        try {
            // Serializes a fresh UserProfile holding only the seven fields copyItem sets, so lists
            // such as children are not sent. It returns null if anything throws.
            final UserProfile userProfile = new UserProfile();
            copyItem(appController.getSelectedProfile(), userProfile);
            return Utils.toJson(userProfile);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public String getSelectedAlbum() {
        try {
            // Same as getSelectedUser, but for the selected album.
            final UserProfile userProfile = new UserProfile();
            copyItem(appController.getSelectedAlbum(), userProfile);
            return Utils.toJson(userProfile);
        } catch (Exception e) {
            return null;
        }
    }

    private void copyItem(UserProfile source, UserProfile target) {
        target.setId(source.getId());
        target.setAlbumUrl(source.getAlbumUrl());
        target.setCategory(source.getCategory());
        target.setDisplayName(source.getDisplayName());
        target.setAvatar(source.getAvatar());
        target.setMoreThanAlbumUrl(source.getMoreThanAlbumUrl());
        target.setTypeUser(source.getTypeUser());
    }

    @JavascriptInterface
    public void setParam(String key, Object value) {
        try {
            params.put(key, value);
        } catch (Exception e) {
            Utils.log("error setParam==>>" + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getParam() {
        try {
            return params.toString();
        } catch (Exception e) {
            Utils.log("error getParam==>>" + e.getMessage());
            return null;
        }
    }

    @JavascriptInterface
    public void saveKey(String key, String value) {
        Utils.saveKey(this, key, value);
    }

    @JavascriptInterface
    public void showToast(final String msg) {
        // Posted to the main thread, because bridge calls arrive on a background thread without
        // the Looper a toast needs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(MyService.this, msg);
            }
        });
    }

    @JavascriptInterface
    public String getBase64Image(String url) {
        return Utils.getBase64Image(url);
    }

    @JavascriptInterface
    public String getKey(String key) {
        return Utils.getKey(this, key, null);
    }

    @JavascriptInterface
    public void setStories(String key, String value) {
        appController.putValue(key, value);
    }

    @JavascriptInterface
    public String getStories(String key) {
        return appController.getValue(key);
    }

    @JavascriptInterface
    public void clearStories(String key) {
        appController.removeValue(key);
    }

    @JavascriptInterface
    public synchronized void user(String msg) {
        // Forwards a script message as code 3 with id -1.
        Utils.log("user===>>" + msg);
        broadcastCommand(3, -1, msg);
    }

    private void skip() {

    }

    /**
     * Adds 10000 to the code so this service's receiver ignores it; SearchActivity subtracts it
     * again. Example: 18 goes out as 10018.
     */
    private void broadcastCommand(int type_of_cmd, long id_of_cmd, String value_of_cmd) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type_of_cmd + 10000);
        intent.putExtra("value_of_cmd", value_of_cmd);
        intent.putExtra("id_of_cmd", id_of_cmd);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Implemented in the native-lib library loaded below. It receives the WebView and the chosen
     * script file name.
     */
    public native void querypro(WebView webView, String queryFile);

    static {
        // Loaded when the class initializes, so the library is in place before any querypro call.
        System.loadLibrary("native-lib");
    }

}
