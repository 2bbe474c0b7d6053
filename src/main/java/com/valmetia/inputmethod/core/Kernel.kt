package com.valmetia.inputmethod.core

import com.valmetia.imemodule.application.CustomConstant.RIME_DICT_PATH
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.inputmethod.RimeEngine
import com.valmetia.inputmethod.engine.EngineCommand
import com.valmetia.inputmethod.engine.RimeEngineRuntime

/**
 * The app's entry to the Rime engine: starts it on the data Launcher copied and passes option
 * changes, through the engine thread of RimeEngineRuntime.
 */
object Kernel {
    init {
        // librime's static objects are torn down when the process exits: stop the engine on its
        // own thread first, so no session or deployment is alive while they go.
        Runtime.getRuntime().addShutdownHook(Thread {
            runCatching { RimeEngineRuntime.dispatcher.executeBlocking(EngineCommand.Destroy, 10L) }
        })
    }

    private val emoji: Boolean
        get() = AppPrefs.getInstance().spellingPlus.enabled.getValue() &&
            AppPrefs.getInstance().input.emojiInput.getValue()

    private val traditional: Boolean
        get() = AppPrefs.getInstance().input.chineseFanTi.getValue()

    /**
     * Restarts Rime and selects [schema] (the stored schema when null); true when Rime runs the
     * native schema that was asked for.
     */
    fun resetImeBlocking(schema: String?, fullCheck: Boolean): Boolean {
        RimeEngine.dataDir = RIME_DICT_PATH
        val requested = schema ?: AppPrefs.getInstance().internal.pinyinModeRime.getValue()
        val execution = RimeEngineRuntime.dispatcher.executeBlocking(
            EngineCommand.Initialize(requested, traditional, emoji, fullCheck)
        )
        return execution.snapshot.isExpectedNativeSchema &&
            execution.snapshot.nativeSchema.isNotEmpty()
    }

    fun getCurrentRimeSchema(): String = RimeEngine.currentRimeSchemaCached

    fun getCurrentNativeRimeSchema(): String = RimeEngine.currentNativeRimeSchemaCached

    /** Switches the running engine to [schema] (the keyboard chose T9 or full pinyin). */
    fun selectSchema(schema: String) {
        RimeEngineRuntime.dispatcher.submit(EngineCommand.SelectSchema(schema, traditional, emoji))
    }

    /** Applies the traditional-script and emoji settings to the running engine. */
    fun nativeUpdateImeOption() {
        RimeEngineRuntime.dispatcher.submit(EngineCommand.SetOptions(traditional, emoji))
    }

    /** The English words' case on the bar: 0 as typed, 1 first letter capital, 2 all capitals. */
    fun setCharCase(charCase: Int) {
        RimeEngineRuntime.dispatcher.submit(EngineCommand.SetCharCase(charCase))
    }
}
