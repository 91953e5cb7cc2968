package com.galdaro.information.Models;

/**
 * A ServiceEnLigne that is not a form: title, text and the address its button opens.
 */
public class ServiceOnlineSection extends ChapterSection {
    public String webUrl;
}
