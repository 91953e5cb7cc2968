/*
 * Declares the Room database at schema version 7 over three tables: vault documents, favourite
 * articles and favourite cities. It exposes one DAO per table. exportSchema is off, so no schema
 * file is written. The single migration lets a version-1 file open directly at version 7 by
 * creating whatever tables are absent.
 */
package com.galdaro.information.DB;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.galdaro.information.Models.City;

// The app's one database, "populus-database": vault documents and favourites
@Database(entities = {Document.class, FavoritesArticles.class, City.class}, version = 7, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Creates whatever tables the older schema lacks, as Room declares them
    public static final Migration MIGRATION_1_7 = new Migration(1, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The column lists must match the entities exactly, since Room checks the resulting
            // schema once migration ends. IF NOT EXISTS leaves existing tables and their rows
            // untouched.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Document` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentName` TEXT, `documentType` TEXT, `filePath` TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `FavoritesArticles` (`id` TEXT NOT NULL, `title` TEXT, `textToShow` TEXT, PRIMARY KEY(`id`))");
            // nameOfficial is the key, so two cities with the same official name share one row.
            database.execSQL("CREATE TABLE IF NOT EXISTS `City` (`id` TEXT, `nameOfficial` TEXT NOT NULL, `latitude` TEXT, `longitude` TEXT, `address` TEXT, `zipcode` TEXT, `phoneCode` TEXT, `phoneNumber` TEXT, `mail` TEXT, PRIMARY KEY(`nameOfficial`))");
        }
    };

    public abstract DocumentDao getDocumentDao();

    public abstract FavoritesArticlesDao getFavoritesArticlesDao();

    public abstract FavoritePlacesDao getFavoritePlacesDao();
}
