/*
 * Gives every screen the AppController singleton, a status cover and a set of dialogs. The cover
 * methods toggle four views by id, so they expect the subclass to have set a layout holding
 * status_cover, cover_loading, cover_retry and not_found. Permission results are passed on to
 * PermissionManager. Each dialog method builds and shows its dialog and stores it in alertDialog,
 * replacing the previous one.
 */
package com.app.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.app.config.AppConfig;
import com.app.permission.PermissionManager;
import com.fb.photo.R;

/**
 * Base of every screen: the status cover of its layout, the permission result hand-off and the
 * dialogs that several screens open.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Set in onCreate, so a subclass can use it in its own onCreate once super.onCreate has
     * returned.
     */
    AppController appController;
    /**
     * The last dialog this screen opened; an empty one until then, so dismissing it is always safe.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.getInstance();
        alertDialog = new AlertDialog.Builder(this).create();
    }

    /**
     * Shows the cover with only the spinner; the retry and not-found views are hidden each time,
     * so a state shown earlier doesn't stay visible under it.
     */
    public void showLoadingState() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_retry).setVisibility(View.GONE);
        findViewById(R.id.not_found).setVisibility(View.GONE);
    }

    /**
     * Hides only the cover; its children keep their visibility until the next show call sets them.
     */
    public void hideStatusCover() {
        findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    public void showNotFoundState() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.GONE);
        findViewById(R.id.cover_retry).setVisibility(View.GONE);
        findViewById(R.id.not_found).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the permission names and results go on; the request code stops here.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    public void showPermissionRationale() {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage("Storage access is needed to save photos. Allow it in the app's settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, chosen by the
                        // package URI, where the user can grant storage access.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void confirmExit() {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * fromMenu is true when the user chose the entry, false when the main screen asks on first use.
     */
    public void showReportBugDialog(boolean fromMenu) {
        // Read only when Send is tapped, so the text sent is what the field holds at that moment.
        final EditText input = new EditText(this);
        input.setHint("What went wrong?");
        // The same title is shown in the dialog and passed to sendEmail along with the typed text.
        final String title = fromMenu ? "Report a bug" : "Is everything working?";
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appController.sendEmail(BaseActivity.this, title, input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void showUpgrade() {
        // Hands AppConfig.updateUrl to whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.updateUrl)));
    }
}
