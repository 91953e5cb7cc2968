package com.galdaro.information.Models;

/**
 * One search result: the fiche's title and id.
 */
public class FactSheetResult {
    private String title;
    private String id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
