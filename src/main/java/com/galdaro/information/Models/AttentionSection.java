package com.galdaro.information.Models;

/**
 * An Attention box.
 */
public class AttentionSection extends ChapterSection {

    @Override
    String getTitle() {
        return this.title;
    }

    @Override
    String getText() {
        return this.text;
    }
}
