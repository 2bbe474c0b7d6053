/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

/** Names a recognition model by its language tag. */
public class DigitalInkRecognitionModelIdentifier {
    private final String languageTag;

    private DigitalInkRecognitionModelIdentifier(String languageTag) {
        this.languageTag = languageTag;
    }

    public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String languageTag) {
        return new DigitalInkRecognitionModelIdentifier(languageTag);
    }
}
