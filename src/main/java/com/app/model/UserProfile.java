/*
 * Gson-mapped record for a profile-like entry. It holds an id, display name, numeric user type,
 * avatar, a photo count kept as a string, a category, a sort value, two album links, child entries
 * and the photos from the "photos" array. Both lists start empty at construction, and their
 * getters hand out the live lists, so callers fill them in place. Equality is by id, as with
 * Photo, which lets a list lookup match entries that differ in every other field.
 */
package com.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserProfile {

    @SerializedName("id")
    String id;
    @SerializedName("display_name")
    String displayName;
    @SerializedName("type_user")
    int typeUser;
    @SerializedName("avatar")
    String avatar;
    @SerializedName("count_photo")
    String countPhoto;
    @SerializedName("category")
    String category;
    @SerializedName("sort")
    private String sort;
    @SerializedName("album_url")
    private String albumUrl;
    @SerializedName("more_than_album_url")
    private String moreThanAlbumUrl;
    private ArrayList<UserProfile> children = new ArrayList<>();
    @SerializedName("photos")
    private ArrayList<Photo> photos = new ArrayList<>();

    public UserProfile() {

    }

    /**
     * Builds a profile that holds only an id, enough for equals-based lookups in lists.
     */
    public UserProfile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getTypeUser() {
        return typeUser;
    }

    public void setTypeUser(int typeUser) {
        this.typeUser = typeUser;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returned as the raw string from the JSON, not parsed into a number.
     */
    public String getCountPhoto() {
        return countPhoto;
    }

    /**
     * This is the live list, not a copy, so an added child shows up for everyone holding this
     * profile.
     */
    public ArrayList<UserProfile> getChildren() {
        return children;
    }

    /**
     * This is the live list, so edits here change the profile's own photos.
     */
    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public boolean equals(Object obj) {
        // A null id on this object throws NullPointerException.
        if (obj instanceof UserProfile) {
            UserProfile comparer = (UserProfile) obj;
            return this.getId().equals(comparer.getId());
        }
        return false;
    }

    public String getMoreThanAlbumUrl() {
        return moreThanAlbumUrl;
    }

    public void setMoreThanAlbumUrl(String moreThanAlbumUrl) {
        this.moreThanAlbumUrl = moreThanAlbumUrl;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
