/*
 * Room queries on favourites by id: a count that is 0 or 1 because id is the key, an overwriting
 * insert, and a delete.
 */
package com.galbenex.cutewallpapers.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface FavouriteDao {
    @Query("SELECT COUNT(*) FROM favourites WHERE id = :id")
    int checkFavourite(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFavourite(Favourite favourite);

    @Query("DELETE FROM favourites WHERE id = :id")
    void delFavourite(int id);
}
