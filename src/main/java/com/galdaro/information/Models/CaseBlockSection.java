package com.galdaro.information.Models;

import java.util.List;

/**
 * A BlocCas: its display type and one item per Cas.
 */
public class CaseBlockSection extends ChapterSection {
    public String caseBlockSectionType;
    public List<CaseBlockItem> cases;
}
