/*
 * Drives three dialogs that the signed-in main menu opens, asserting on the intents they start.
 * Row 8 shows a dialog holding an EditText, and its positive button starts an activity whose
 * EXTRA_INTENT is a send intent. Row 9 starts a view intent for the update URL. Row 6 requests
 * permissions, and the test feeds results back by hand. Each test first goes through openMain, on
 * the setup the Host base runs before it.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.app.config.AppConfig;
import com.fb.photo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogsTest extends Host {

    MainActivity openMain() {
        // The session cookie and the selected profile must exist before the activity is created,
        // because its creation reads them.
        signedIn();
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra(AppConfig.mainKey, true)
                .putExtra("is_first_use", false));
    }

    @Test
    public void reportABugMailsTheUsersTextAndUpgradeOpensTheStore() {
        MainActivity main = openMain();
        // The dialog's view is the EditText itself, so the cast works and the text the user would
        // type is set directly.
        tap(main.listView, 8);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("The grid is empty");
        press(DialogInterface.BUTTON_POSITIVE);
        // The started intent wraps the mail intent in EXTRA_INTENT, so the assertions read that
        // inner intent rather than the started one.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.email_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The grid is empty", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Row 9 starts the view intent itself with no dialog, and the app stays non-pro
        // afterwards.
        tap(main.listView, 9);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(AppConfig.updateUrl), store.getData());
        assertFalse(app.isProVersion());
    }

    @Test
    public void aRefusedStoragePermissionExplainsAndOffersTheSettings() {
        MainActivity main = openMain();
        tap(main.listView, 6);
        // A request the system interrupts answers with empty arrays, which grant nothing.
        shadowOf(app).clearNextStartedActivities();
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        // waitFor with a condition that is already true idles the main looper for a single 50 ms
        // step and then returns.
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The second result reuses the names the activity actually requested, and the int array
        // holds two denials to match the two permissions this test expects.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The explaining dialog's positive button opens the app's details page in Settings,
        // addressed by a package: URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }
}
