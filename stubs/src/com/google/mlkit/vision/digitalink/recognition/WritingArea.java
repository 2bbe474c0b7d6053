/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

/** The size of the pad the ink was drawn on. */
public class WritingArea {
    private final int width;
    private final int height;

    public WritingArea(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
