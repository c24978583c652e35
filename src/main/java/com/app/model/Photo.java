/*
 * Gson-mapped photo record with an id, thumbnail, url and full-size url; only the full url can be
 * reset after parsing.
 */
package com.app.model;

import com.google.gson.annotations.SerializedName;

public class Photo {

    @SerializedName("id")
    String id;

    @SerializedName("thumb")
    String thumb;

    @SerializedName("url")
    String url;

    @SerializedName("full_url")
    String fullUrl;

    public String getId() {
        return id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Photos are equal when their ids match, whatever their urls, so ArrayList contains, indexOf
     * and remove find a photo by id. A null id on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Photo) {
            Photo comparer = (Photo) obj;
            return this.getId().equals(comparer.getId());
        }
        return false;
    }
}
