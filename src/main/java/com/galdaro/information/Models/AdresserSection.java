package com.galdaro.information.Models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OuSAdresser. A local one is a titled link to webUrl; a national one keeps its groups of
 * lines under their headings, in document order.
 */
public class AdresserSection extends ChapterSection {
    public boolean isNationalType;
    public String webUrl;
    public Map<String, ArrayList<String>> textList = new LinkedHashMap<>();
}
