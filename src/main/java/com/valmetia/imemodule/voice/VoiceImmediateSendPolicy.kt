package com.valmetia.imemodule.voice

/**
 * Only these exact package names qualify; a null package name never matches.
 */
internal object VoiceImmediateSendPolicy {

    private val supportedPackages = setOf(
        "com.tencent.mm",
        "com.tencent.mobileqq",
        "com.tencent.tim",
    )

    // Only fields without a hint whose two low action bits are not both set qualify.
    fun isSupported(
        packageName: String?,
        hintText: CharSequence?,
        imeOptions: Int,
    ): Boolean = packageName in supportedPackages &&
        hintText.isNullOrEmpty() &&
        (imeOptions and 3) != 3
}
