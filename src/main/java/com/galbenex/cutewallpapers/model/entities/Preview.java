package com.galbenex.cutewallpapers.model.entities;

/** One wallpaper of the server's list, read by Gson. */
public class Preview {
    private int id;
    private String url;
    private String tags;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
