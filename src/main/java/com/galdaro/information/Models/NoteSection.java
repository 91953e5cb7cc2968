package com.galdaro.information.Models;

/**
 * An ANoter box.
 */
public class NoteSection extends ChapterSection {

    @Override
    String getTitle() {
        return this.title;
    }

    @Override
    String getText() {
        return this.text;
    }
}
