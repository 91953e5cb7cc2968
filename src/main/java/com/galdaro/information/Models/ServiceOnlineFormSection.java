package com.galdaro.information.Models;

/**
 * A ServiceEnLigne of type Formulaire. It does not extend ServiceOnlineSection, because the
 * renderers test for that class first.
 */
public class ServiceOnlineFormSection extends ChapterSection {
    public String webUrl;
    public String cerfaNumber;
}
