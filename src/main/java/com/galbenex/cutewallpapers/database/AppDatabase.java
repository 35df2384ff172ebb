/*
 * Room database with one table of Favourite rows, kept in favourites.db and built once per process
 * on first request.
 */
package com.galbenex.cutewallpapers.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Favourite.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract FavouriteDao favouriteDao();

    public static synchronized AppDatabase getInstance(Context context) {
        // synchronized stops two threads from each building a database, and the application
        // context keeps no activity alive.
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "favourites.db").build();
        }
        return instance;
    }
}
