package com.galdaro.information.Models;

import java.util.List;

// Root of the news response: {"entries":[…]}
public class NewsModel {
    private List<Entries> entries;

    public List<Entries> getEntries() {
        return entries;
    }
}
