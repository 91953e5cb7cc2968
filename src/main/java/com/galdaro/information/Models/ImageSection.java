package com.galdaro.information.Models;

/**
 * An Image, kept as the full address of the picture.
 */
public class ImageSection extends ChapterSection {
    private String webUrl;

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getWebUrl() {
        return webUrl;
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
