package com.galdaro.information.Models;

/**
 * A Paragraphe, its text already turned into HTML.
 */
public class ParagraphSection extends ChapterSection {

    public ParagraphSection(String text) {
        this.text = text;
    }
}
