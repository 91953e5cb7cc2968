package com.galdaro.information.Models;

/**
 * An ASavoir box.
 */
public class KnowAboutSection extends ChapterSection {
}
