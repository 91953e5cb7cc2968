package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * A Liste, one HTML string per Item.
 */
public class ListSection extends ChapterSection {
    public List<String> items = new ArrayList<>();
}
