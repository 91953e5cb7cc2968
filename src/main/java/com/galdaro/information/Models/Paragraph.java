/*
 * Wraps one piece of text. The no-arg constructor leaves text null.
 */
package com.galdaro.information.Models;

public class Paragraph {
    String text;

    public Paragraph() {
    }

    public Paragraph(String text) {
        this.text = text;
    }
}
