/*
 * Static helpers that share one Gson and no other state. getHtml and getBase64Image both go
 * through fetch, which gives the whole body for status 200 and null for any other status or error;
 * readAll gathers a stream into bytes for fetch and loadString. collectFiles walks folders at any
 * depth for files with an image extension, and collectImageFolders keeps the direct sub-folders
 * where that walk finds at least one.
 */
package com.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.app.model.UserProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shared helpers: logging, JSON, preferences, raw resources, network and the photo folders.
 */
public class Utils {

    private static final String TAG = "PhotoApp";
    /**
     * Only transient fields are skipped, so AppConfig's static settings bind too.
     */
    private static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * An empty or null text gives an empty list.
     */
    public static <T> ArrayList<T> fromJsonList(String json, Class<T[]> type) {
        // The array is copied into a new ArrayList, since Arrays.asList alone would have a fixed
        // size and reject adds.
        T[] items = gson.fromJson(json, type);
        return items == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(items));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences preferences(Context context) {
        // One private preferences file named after the package holds every key saved and read
        // here.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void saveKey(Context context, String key, String value) {
        // apply writes to disk in the background; a getKey right after still sees the value in
        // memory.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getKey(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    /**
     * The text of res/raw/name.
     */
    public static String loadString(Context context, String name) {
        // getIdentifier gives 0 when no such raw resource exists; openRawResource then throws, and
        // the catch below turns that into null.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("loadString " + name + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GET with the WebView's cookies for url; null on any failure or a status other than 200.
     */
    public static String getHtml(Context context, String url) {
        // Sends the cookies CookieManager holds for that URL, so the request carries the same
        // session as the WebView.
        byte[] body = fetch(url, CookieManager.getInstance().getCookie(url));
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public static String getBase64Image(String url) {
        byte[] body = fetch(url, null);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return body == null ? null : Base64.encodeToString(body, Base64.NO_WRAP);
    }

    private static byte[] fetch(String url, String cookies) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            try {
                // Any other status, 204 or 206 included, gives null, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream in = connection.getInputStream()) {
                    return readAll(in);
                }
            } finally {
                // Runs after the body is read and on every return or throw inside, including the
                // null for a bad status.
                connection.disconnect();
            }
        } catch (Exception e) {
            log("fetch " + url + ": " + e.getMessage());
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read gives -1 at the end of the stream; as buf is never empty, it does not give 0 here.
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static boolean isImage(File file) {
        // Locale.US keeps lowercasing the same on every device, so an upper-case .GIF still
        // matches under a Turkish locale.
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".webp");
    }

    /**
     * Every image file under dir, at any depth.
     */
    public static void collectFiles(File dir, ArrayList<File> files) {
        // A null dir, or one that cannot be listed, gives null here and adds nothing.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectFiles(child, files);
            else if (isImage(child)) files.add(child);
        }
    }

    /**
     * The sub-folders of dir that hold images.
     */
    public static void collectImageFolders(File dir, ArrayList<File> folders) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            ArrayList<File> images = new ArrayList<>();
            // Files lying directly in dir leave images empty, so only folders are ever added; a
            // folder with images only deep inside still counts.
            if (child.isDirectory()) collectFiles(child, images);
            if (!images.isEmpty()) folders.add(child);
        }
    }

    public static String formatSize(int bytes) {
        if (bytes < 1024) return bytes + " B";
        // 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; Locale.US keeps the
        // decimal point a dot.
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    /**
     * The main screen's entries; MainActivity.onProfileSelected tells them apart by id.
     */
    public static ArrayList<UserProfile> getMainMenu() {
        String[][] entries = {{"1113", "Friends"}, {"1114", "Groups"}, {"1115", "Pages"},
                {"1123", "My albums"}, {"1122", "Top fan pages"}, {"1117", "Search"},
                {"1118", "Downloaded photos"}, {"1121", "Upload photos"},
                {"1120", "Report a bug"}, {"1124", "Upgrade"}};
        ArrayList<UserProfile> menu = new ArrayList<>();
        for (String[] entry : entries) {
            // Each entry's first string becomes the profile id and its second the display name
            // shown in the row.
            UserProfile item = new UserProfile(entry[0]);
            item.setDisplayName(entry[1]);
            // Not a user, group or page, so the row shows no avatar or badge.
            item.setTypeUser(2);
            menu.add(item);
        }
        return menu;
    }
}
