/*
 * Named category. The constructor sets only name, so id stays 0.
 */
package com.galdaro.information.Models;

public class SimCategory {
    String name;
    int id;

    public String getName() {
        return name;
    }

    public SimCategory(String name) {
        this.name = name;
    }
}
