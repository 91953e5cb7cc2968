package com.galdaro.information.Models;

// One news entry as read by Gson from the "entries" array; title and summary are HTML
public class Entries {
    private String title;
    private String summary;
    private String updated;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUpdated() {
        return updated;
    }

    public String getLink() {
        return link;
    }
}
