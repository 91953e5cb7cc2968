/*
 * Simulator entry tied to a SimCategory. The constructor sets only the category, so id stays 0 and
 * anchor and link stay null unless assigned elsewhere in the package.
 */
package com.galdaro.information.Models;

public class Simulator {
    int id;
    String anchor;
    String link;
    SimCategory category;

    public int getId() {
        return id;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getLink() {
        return link;
    }

    public SimCategory getCategory() {
        return category;
    }

    public Simulator(SimCategory category) {
        this.category = category;
    }
}
