package com.galdaro.information.Models;

/**
 * An ASavoir box.
 */
public class KnowAboutSection extends ChapterSection {

    @Override
    String getTitle() {
        return this.title;
    }

    @Override
    String getText() {
        return this.text;
    }
}
