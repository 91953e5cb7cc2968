package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * One Cas of a BlocCas: its title and its sections in document order.
 */
public class CaseBlockItem {
    public String title;
    public List<ChapterSection> itemsList = new ArrayList<>();
}
