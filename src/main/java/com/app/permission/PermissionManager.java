package com.app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This singleton class is responsible for checking and requesting permissions.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();
    /**
     * Created lazily by getInstance, so the platform permission list is read once per process, on
     * first use.
     */
    private static PermissionManager instance;
    private final Set<String> manifestPermissions = new HashSet<String>(1);
    PermissionCallback callback;

    private PermissionManager() {
        loadManifestPermissions();
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Checks for Android's list of {@link android.Manifest.permission} using reflection
     * and creates an internal list of those permissions.
     */
    private synchronized void loadManifestPermissions() {
        // Manifest.permission holds static String constants, so the argument to get is ignored and
        // each value is the permission name itself.
        for (Field field : Manifest.permission.class.getFields()) {
            String permission = null;
            try {
                permission = (String) field.get("");
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Could not access field", e);
            }
            // If a field cannot be read, null is added instead, which the HashSet accepts.
            manifestPermissions.add(permission);
        }
    }

    /**
     * Requests the permissions that have not been granted to the app yet.
     * If none are missing, or the system is below Android M, the callback, if any, is told they are
     * granted.
     *
     * @param activity           current running activity which requesting permissions
     * @param permissions        declared permissions by child
     * @param permissionCallback callback to dispatch the result
     */
    public synchronized void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback permissionCallback) {
        // Without an activity nothing is requested and no callback is ever dispatched.
        if (activity == null) return;
        // Kept so onRequestPermissionsResult reports to this callback; a newer request replaces it
        // before the older one is answered.
        this.callback = permissionCallback;
        // Runtime permissions exist only from Android M; below it every request is reported as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = findDeniedPermissions(activity, permissions, permissionCallback);
            if (deniedPermissions.isEmpty()) {
                // The full requested array is passed on, not only the missing permissions.
                if (permissionCallback != null) permissionCallback.dispatchResult(permissions, PermissionResult.GRANTED);
            } else {
                String[] requestPermissions = new String[deniedPermissions.size()];
                requestPermissions = deniedPermissions.toArray(requestPermissions);
                // Request code 1 is used for every request; the activity's result has to be
                // forwarded to onRequestPermissionsResult to reach the callback.
                ActivityCompat.requestPermissions(activity, requestPermissions, 1);
            }
        } else if (permissionCallback != null) {
            permissionCallback.dispatchResult(permissions, PermissionResult.GRANTED);
        }
    }

    /**
     * Reports granted only if every entry is PERMISSION_GRANTED; an empty grantResults array, from
     * an interrupted request, counts as denied. Without a callback nothing is reported.
     */
    public synchronized void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (callback == null) return;
        boolean isGranted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            isGranted = isGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        callback.dispatchResult(permissions, isGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    }

    /**
     * Collects the given permissions that are part of the pre-loaded Android permission list
     * and have not been granted to this app yet.
     *
     * @param context {@link Activity} that is used to check permissions
     * @param permissions     an array of permissions to requestPermissions
     * @param callback  an{@link PermissionCallback} that will be notified with
     *                        appropriate callback methods
     * @return a list with permissions that have not been granted to the app yet
     */
    @NonNull
    private List<String> findDeniedPermissions(@NonNull Activity context, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        List<String> result = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            // Names not in the platform list are skipped, so they are never requested and never
            // keep the result from being granted.
            if (manifestPermissions.contains(permission))
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    result.add(permission);
        }
        return result;
    }


}
