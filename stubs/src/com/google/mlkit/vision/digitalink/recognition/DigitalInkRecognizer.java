/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

/** Recognizes ink with the model of its options; without a model it finds no candidates. */
public class DigitalInkRecognizer {
    private final DigitalInkRecognizerOptions options;

    DigitalInkRecognizer(DigitalInkRecognizerOptions options) {
        this.options = options;
    }

    public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
        return Tasks.forResult(new RecognitionResult(Collections.emptyList()));
    }
}
