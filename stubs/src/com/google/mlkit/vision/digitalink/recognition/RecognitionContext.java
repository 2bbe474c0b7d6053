/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

/** What surrounds the ink: the pad and the text before the cursor. */
public class RecognitionContext {
    private final WritingArea writingArea;
    private final String preContext;

    private RecognitionContext(WritingArea writingArea, String preContext) {
        this.writingArea = writingArea;
        this.preContext = preContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private WritingArea writingArea;
        private String preContext = "";

        private Builder() {
        }

        public Builder setWritingArea(WritingArea writingArea) {
            this.writingArea = writingArea;
            return this;
        }

        public Builder setPreContext(String preContext) {
            this.preContext = preContext;
            return this;
        }

        public RecognitionContext build() {
            return new RecognitionContext(writingArea, preContext);
        }
    }
}
