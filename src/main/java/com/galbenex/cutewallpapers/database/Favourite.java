/*
 * Room row of the favourites table; the caller picks the primary-key id, and the DAO's insert
 * replaces a row with the same id.
 */
package com.galbenex.cutewallpapers.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "favourites")
public class Favourite {
    @PrimaryKey
    public int id;
    public String url;
    public String tags;
    public long time;

    public Favourite(int id, String url, String tags, long time) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.time = time;
    }
}
