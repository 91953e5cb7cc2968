package com.galdaro.information.Models;

/**
 * A Paragraphe, its text already turned into HTML.
 */
public class ParagraphSection extends ChapterSection {

    public ParagraphSection(String text) {
        this.text = text;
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
