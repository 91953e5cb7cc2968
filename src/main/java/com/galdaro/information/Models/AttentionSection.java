package com.galdaro.information.Models;

/**
 * An Attention box.
 */
public class AttentionSection extends ChapterSection {
}
