/*
 * Chapter node whose getTitle reports titleChapter rather than an inherited title. getText returns
 * the inherited text, and sections holds child ChapterSection entries.
 */
package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.List;

public class Chapter extends ChapterSection {
    public String titleChapter;
    public List<ChapterSection> sections;
    public boolean willBeUnavailable = false;
    List<Paragraph> texts;

    public Chapter() {
        this.sections = new ArrayList<>();
    }

    /**
     * Unlike the no-arg constructor, this leaves sections null.
     */
    public Chapter(String title) {
        this.titleChapter = title;
    }

    @Override
    String getTitle() {
        return this.titleChapter;
    }

    @Override
    String getText() {
        return this.text;
    }
}
