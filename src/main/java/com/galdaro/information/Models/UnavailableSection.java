/*
 * ChapterSection identified only by factId. Its title and text come from inherited fields. The ""
 * default is overwritten by the constructor, with null included.
 */
package com.galdaro.information.Models;

public class UnavailableSection extends ChapterSection {
    public String factId = "";

    public UnavailableSection(String factId) {
        this.factId = factId;
    }

    @Override
    String getTitle() {
        return this.title;
    }

    @Override
    String getText() {
        return this.text;
    }
}
