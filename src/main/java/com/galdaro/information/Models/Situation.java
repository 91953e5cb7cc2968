package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * One Situation of a fiche: the tab label and its chapters.
 */
public class Situation {
    public String title;
    public List<Chapter> chapters = new ArrayList<>();
}
