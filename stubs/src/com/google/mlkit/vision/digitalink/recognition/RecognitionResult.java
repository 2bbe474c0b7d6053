/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

import java.util.List;

/** The candidates for one ink, best first. */
public class RecognitionResult {
    private final List<RecognitionCandidate> candidates;

    RecognitionResult(List<RecognitionCandidate> candidates) {
        this.candidates = candidates;
    }

    public List<RecognitionCandidate> getCandidates() {
        return candidates;
    }
}
