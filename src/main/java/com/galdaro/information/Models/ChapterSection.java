package com.galdaro.information.Models;

/**
 * Base of every piece of a fiche chapter. Subclasses fill title and text as their tag provides.
 */
public abstract class ChapterSection {
    public String title;
    public String text;

    String getTitle() {
        return this.title;
    }

    String getText() {
        return this.text;
    }
}
