/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.model.RemoteModel;

/** The downloadable model for one identifier. */
public class DigitalInkRecognitionModel extends RemoteModel {
    private final DigitalInkRecognitionModelIdentifier identifier;

    private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public static Builder builder(DigitalInkRecognitionModelIdentifier identifier) {
        return new Builder(identifier);
    }

    public static class Builder {
        private final DigitalInkRecognitionModelIdentifier identifier;

        private Builder(DigitalInkRecognitionModelIdentifier identifier) {
            this.identifier = identifier;
        }

        public DigitalInkRecognitionModel build() {
            return new DigitalInkRecognitionModel(identifier);
        }
    }
}
