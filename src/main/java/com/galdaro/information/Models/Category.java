package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme, folder or fiche entry: its id, title and the entries listed under it.
 */
public class Category {
    public String title;
    public List<Category> subCategories = new ArrayList<>();
    private String id;

    public Category() {
    }

    public Category(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }
}
