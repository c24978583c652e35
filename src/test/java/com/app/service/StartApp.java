package com.app.service;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.app.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app as its users do, with the host's part played by Host: the launcher from the
 * manifest's launch intent, the site's sign-in page, then the main screen once signed in. Writes
 * target/start-login.png and target/start-main.png and prints the texts on each screen. Run with
 * mvn test -Dtest=StartApp (surefire's default patterns leave it out of mvn test).
 */
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        load(app.getWebView(), AppConfig.homeUrl);
        show(login, "target/start-login.png");

        signIn(app.getWebView(), "me@example.com", "secret");
        MainActivity main = next(MainActivity.class);
        assertTrue(waitFor(() -> main.findViewById(com.fb.photo.R.id.status_cover).getVisibility() == View.GONE
                && ((ImageView) main.findViewById(com.fb.photo.R.id.avatar)).getDrawable() != null));
        show(main, "target/start-main.png");
    }

    private static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        waitFor(() -> true);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " -> " + file + ": " + texts(root));
    }
}
