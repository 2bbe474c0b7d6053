/*
 * Stand-in for ML Kit's model management (com.google.mlkit:common), used with the digital-ink
 * stand-in beside it: digital-ink recognition is not served, and the served common library only
 * manages models that the digital-ink library registers with it. No model can be had on this
 * machine, so none is ever downloaded.
 */
package com.google.mlkit.common.model;

/** When a model download may run. */
public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
