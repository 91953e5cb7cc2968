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
}
