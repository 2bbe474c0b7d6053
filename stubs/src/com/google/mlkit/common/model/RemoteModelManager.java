/*
 * Stand-in for ML Kit's model management (com.google.mlkit:common), used with the digital-ink
 * stand-in beside it: digital-ink recognition is not served, and the served common library only
 * manages models that the digital-ink library registers with it. No model can be had on this
 * machine, so none is ever downloaded.
 */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Reports every model as not downloaded; a download fails, as there is nothing to fetch it from. */
public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    private RemoteModelManager() {
    }

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Boolean> isModelDownloaded(RemoteModel model) {
        return Tasks.forResult(false);
    }

    public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
        return Tasks.forException(new IllegalStateException("No handwriting model can be downloaded on this machine"));
    }
}
