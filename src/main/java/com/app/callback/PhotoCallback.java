package com.app.callback;

import com.app.model.Photo;
import com.app.model.UserProfile;

import java.util.ArrayList;

/**
 * Callback for photo list loading, paging, per-photo actions and album selection.
 */
public interface PhotoCallback {

    void onPhotosLoaded(ArrayList<Photo> photos);

    void onPhotosLoadedAt(ArrayList<Photo> morePhotos, int position);

    void onPhotoAction(Photo photo, boolean dowanload);

    void onAlbumSelected(UserProfile user);

    boolean hasMorePages();

}
