/*
 * Stores the chosen image-understanding mode in app-private shared preferences under "mode". Reads
 * decode the stored string through fromValue, so an unset preference reads as DIFY_VISION.
 */
package com.valmetia.imemodule.assistant

import android.content.Context

class ImageUnderstandingSettings(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "image-understanding-v1",
        Context.MODE_PRIVATE
    )

    var mode: ImageUnderstandingMode
        get() = ImageUnderstandingMode.fromValue(preferences.getString("mode", null))
        set(value) {
            // commit() writes synchronously and returns false on failure, and check then throws
            // IllegalStateException carrying the message, so a failed save reaches the caller.
            check(preferences.edit().putString("mode", value.value).commit()) {
                "设置保存失败，请重试"
            }
        }
}
