/*
 * Room DAO for saved fact sheets: list them, test one id, save with overwrite, and delete by id.
 */
package com.galdaro.information.DB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoritesArticlesDao {

    @Query("SELECT * FROM FavoritesArticles")
    List<FavoritesArticles> getAllArticles();

    /**
     * Returns the id when saved and null otherwise, which makes it a cheap membership check.
     */
    @Query("SELECT id FROM FavoritesArticles WHERE id = :id")
    String getId(String id);

    /**
     * REPLACE means saving the same id twice keeps only the latest title and text.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertArticle(FavoritesArticles article);

    @Query("DELETE FROM FavoritesArticles WHERE id = :id")
    void deleteArticle(String id);
}
