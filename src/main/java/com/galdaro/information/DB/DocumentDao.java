/*
 * Room DAO over the Document table. It reads every row, inserts, renames by id, deletes one row
 * matched on its primary key, and clears the table.
 */
package com.galdaro.information.DB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DocumentDao {

    @Query("SELECT * FROM Document")
    List<Document> getAllDocuments();

    @Insert
    void insertAll(Document... documents);

    /**
     * Only the name changes. An id with no row updates nothing.
     */
    @Query("UPDATE Document SET documentName = :documentName WHERE id = :id")
    void update(String documentName, int id);

    @Delete
    void delete(Document document);

    @Query("DELETE FROM Document")
    void nukeTable();
}
