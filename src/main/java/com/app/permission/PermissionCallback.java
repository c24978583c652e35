package com.app.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

/**
 * This callback class is meant to be used when requesting a permission.
 * The appropriate callback method will be invoked when a permission is either granted or denied.
 * On every Android system below M the request is reported as granted.
 */
public abstract class PermissionCallback {

    private static final String TAG = PermissionCallback.class.getSimpleName();
    /**
     * Results are posted to the main looper, so the callbacks run on the UI thread after
     * dispatchResult has returned.
     */
    private Looper looper = Looper.getMainLooper();

    /**
     * Executed if all of the requested permissions are granted.
     */
    public abstract void onPermissionGranted();

    public abstract void onPermissionDenied();

    /**
     * Decides the outcome for permissions that were not found:
     * true reports them as granted, false as denied.
     *
     * @param permissions array of permissions to requestPermissions
     */
    public synchronized boolean shouldShowRationale(String[] permissions) {
        // The default true makes every NOT_FOUND result a grant unless a subclass overrides this.
        return true;
    }

    /**
     * This methods is intended to be used to dispatch the previous request's result.
     * It will pass a {@link PermissionResult} according to the given grantResult.
     *
     * @param permissions array of permissions to requestPermissions
     * @param grantResult PERMISSION_GRANTED or PERMISSION_DENIED
     * @return true if everything went fine and false if there were any problems calling the callback.
     * Internally, this class will invoke the matching callback
     */
    @CallSuper
    protected final synchronized boolean dispatchResult(@NonNull String[] permissions, int grantResult) {
        // Any code other than PERMISSION_GRANTED, including unknown values, is dispatched as
        // DENIED.
        return grantResult == PackageManager.PERMISSION_GRANTED
                ? dispatchResult(permissions, PermissionResult.GRANTED)
                : dispatchResult(permissions, PermissionResult.DENIED);
    }

    /**
     * This methods is intended to be used to dispatch the previous request's result.
     * It will check the given {@link PermissionResult} and internally invoke the matching callback
     *
     * @param permissions the requested permissions
     * @param result      the {@link PermissionResult} telling which callback should be called
     * @return true if everything went fine and false if the result was not handled.
     */
    @CallSuper
    protected final synchronized boolean dispatchResult(@NonNull String[] permissions, final PermissionResult result) {
        // Each branch posts instead of calling directly, so the abstract callbacks never run while
        // this object's lock is held.
        if (result == PermissionResult.GRANTED) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionGranted();
                }
            });
            return true;
        } else if (result == PermissionResult.DENIED) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied();
                }
            });
            return true;
        }else if (result == PermissionResult.NOT_FOUND) {
            // shouldShowRationale runs on the calling thread under the lock, before anything is
            // posted.
            if (shouldShowRationale(permissions)) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionGranted();
                    }
                });
                return true;
            } else {

                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionDenied();
                    }
                });
                return true;
            }
        }
        // Reached only when result is null; nothing is posted then.
        return false;
    }
}
