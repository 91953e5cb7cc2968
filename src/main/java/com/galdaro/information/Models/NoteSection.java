package com.galdaro.information.Models;

/**
 * An ANoter box.
 */
public class NoteSection extends ChapterSection {
}
