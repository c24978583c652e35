package com.app.utils;

import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.app.service.AppController;

import java.io.File;

/**
 * Where photos are saved: photoDirectory/name---fb_user---id/name---fb_album---id/file name.
 */
public class FileUtils {

    private static String folder(UserProfile profile, String marker) {
        String name = profile.getDisplayName() != null ? profile.getDisplayName() : profile.getId();
        return name + marker + profile.getId();
    }

    /**
     * The folders are those of AppController's selected profile and selected album; the file name
     * is the URL's last path segment without its query.
     */
    public static String getLocalPath(String url) {
        AppController appController = AppController.getInstance();
        String path = url.split("\\?")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        return AppConfig.photoDirectory + File.separator
                + folder(appController.getSelectedProfile(), "---fb_user---") + File.separator
                + folder(appController.getSelectedAlbum(), "---fb_album---") + File.separator + name;
    }

    public static boolean existsLocally(String url) {
        return new File(getLocalPath(url)).exists();
    }
}
