/*
 * Callbacks for photo screens: a changed selection, opening a photo at a list position, each
 * download's outcome, a chosen profile, and whether a download is running.
 */
package com.app.callback;

import com.app.model.Photo;
import com.app.model.UserProfile;

import java.util.ArrayList;

public interface PhotoCallback {

    void onSelectionChanged(ArrayList<Photo> selection);

    void openPhoto(ArrayList<Photo> photos, int position);

    void onDownloadFinished(Photo photo, boolean downloaded);

    void onProfileSelected(UserProfile profile);

    boolean isDownloading();

}
