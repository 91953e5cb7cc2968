/*
 * Room DAO for saved cities, keyed by official name. It lists them, saves one, removes one by
 * name, and looks up a single name.
 */
package com.galdaro.information.DB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galdaro.information.Models.City;

import java.util.List;

@Dao
public interface FavoritePlacesDao {

    @Query("SELECT * FROM City")
    List<City> getAllPlaces();

    /**
     * REPLACE makes saving a city whose nameOfficial already exists overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPlace(City city);

    @Query("DELETE FROM City WHERE nameOfficial = :nameOfficial")
    void deletePlace(String nameOfficial);

    /**
     * Returns the name when that city is saved and null otherwise, so callers can use it as an
     * existence test.
     */
    @Query("SELECT nameOfficial FROM City WHERE nameOfficial = :nameOfficial")
    String getPlaceName(String nameOfficial);
}
