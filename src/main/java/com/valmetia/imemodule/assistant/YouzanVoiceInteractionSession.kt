/*
 * Voice interaction session that, when the system delivers assist data or a screenshot, passes
 * only presence flags to AssistSessionDataStore, not the data itself.
 */
package com.valmetia.imemodule.assistant

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.graphics.Bitmap
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

internal class YouzanVoiceInteractionSession(
    service: YouzanVoiceInteractionSessionService,
) : VoiceInteractionSession(service) {
    /**
     * The data bundle is ignored; only whether structure and content were non-null is recorded.
     */
    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        AssistSessionDataStore.recordAssist(
            structure != null,
            content != null,
        )
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        AssistSessionDataStore.recordScreenshot(screenshot != null)
    }
}
