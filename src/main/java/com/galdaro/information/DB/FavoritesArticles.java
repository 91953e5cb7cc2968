/*
 * Room entity for a saved fact sheet: its string id as the primary key, its title, and the text
 * the favourites list displays for it.
 */
package com.galdaro.information.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

// A fact sheet saved as a favourite, keyed by its id
@Entity
public class FavoritesArticles {

    @PrimaryKey
    @NonNull
    private String id = "";
    private String title;
    private String textToShow;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextToShow() {
        return textToShow;
    }

    public void setTextToShow(String textToShow) {
        this.textToShow = textToShow;
    }
}
