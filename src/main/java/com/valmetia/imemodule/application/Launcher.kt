/*
 * Starts the input method's data layer and its Rime engine once a context is supplied, and keeps a
 * volatile three-value state that callers read to learn whether the engine can be used. initData
 * first does quick setup on the calling thread: preferences, schema normalization, theme,
 * clipboard and metrics. It then queues the heavy work, which copies packaged Rime files when
 * needed, writes the fuzzy-pinyin config and restarts the engine. Later fuzzy-pinyin changes,
 * engine-failure reports and callers waiting for readiness are all queued through
 * executeSingleton. Every path that rewrites the fuzzy config can roll it back and restart, and a
 * shared recovery policy decides when a non-ready state may be retried.
 */
package com.valmetia.imemodule.application

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.valmetia.imemodule.application.CustomConstant.RIME_DICT_PATH
import com.valmetia.imemodule.data.emojicon.ValmetiaEmojiCompat
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.metrics.UsageMetrics
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.service.ClipboardHelper
import com.valmetia.imemodule.utils.AssetUtils
import com.valmetia.imemodule.utils.thread.ThreadPoolUtils
import com.valmetia.inputmethod.core.Kernel
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinConfigFileManager
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinConfigFileManager.AppliedUpdate
import java.io.File

/**
 * The lint warning is suppressed because the shared companion instance keeps the Context passed to
 * initData in a field.
 */
@SuppressLint("StaticFieldLeak")
class Launcher {
    /**
     * INITIALIZING is set when initData starts and while a restart runs; READY only after
     * resetImeBlocking returned true; FAILED when a restart and any rollback or repair all fail,
     * or when an engine failure is reported.
     */
    enum class ImeInitializationState {
        INITIALIZING,
        READY,
        FAILED
    }

    /**
     * Shared by every path: reset clears it after success or on request, deferRetry is used when
     * immediate recovery is not allowed, and tryStart and finish bracket each recovery attempt.
     */
    private val recoveryPolicy = ImeInitializationRecoveryPolicy()
    /**
     * Assigned only by initData; reading it earlier throws UninitializedPropertyAccessException,
     * as for any lateinit property.
     */
    lateinit var context: Context
        private set

    /**
     * Volatile because it is written inside queued tasks and read by recoverAfterRimeEngineFailure
     * on the caller's thread.
     */
    @Volatile
    var imeInitializationState: ImeInitializationState = ImeInitializationState.INITIALIZING
        private set

    fun initData(context: Context) {
        this.context = context
        // A repeated call resets both the state and the recovery policy before queueing a fresh
        // run.
        imeInitializationState = ImeInitializationState.INITIALIZING
        recoveryPolicy.reset()
        // currentInit must finish first because the queued task reads AppPrefs.getInstance(),
        // which depends on AppPrefs.init.
        currentInit()
        onInitDataChildThread()
    }

    /**
     * 在当前线程中初始化的内容
     */
    private fun currentInit() {
        CommunicationExpertRepository.initialize(context)
        // 初始化偏好设置
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        AppPrefs.init(sp)
        val internalPrefs = AppPrefs.getInstance().internal
        val persistedRimeSchema = internalPrefs.pinyinModeRime.value
        // The stored schema id is normalized and written back only when the result differs, so an
        // already normal value causes no write.
        InputModeSwitcher.normalizePersistedRimeSchema(persistedRimeSchema).let { schemaId ->
            if (schemaId != persistedRimeSchema) {
                internalPrefs.pinyinModeRime.setValue(schemaId)
            }
        }
        // 初始化主题
        val config = context.resources.configuration
        ThemeManager.init(config)
        // 预加载侧边符号
        DataBaseKT.instance.sideSymbolDao().allSideSymbolPinyin
        // 初始化剪切板Helper
        ClipboardHelper.init()
        UsageMetrics.initialize(context)
    }

    /**
     * 在子线程中初始化的内容
     */
    private fun onInitDataChildThread() {
        // 确保初始化过程在后台线程进行
        ThreadPoolUtils.executeSingleton {
            val startNanos = System.nanoTime()
            var fuzzyUpdate: AppliedUpdate? = null
            var requiresAssetCopy = false
            try {
                val dictDataVersion = AppPrefs.getInstance().internal.dataDictVersion.value
                val requiredFiles = requiredRimeFileHandles()
                // A copy is needed when the stored version is below the value
                // markRimeAssetsCurrent writes, or any required file is not a regular file or is
                // zero bytes; for example, an up-to-date version with an empty pinyin.prism.bin
                // still forces a copy.
                requiresAssetCopy = dictDataVersion < 2026091702 ||
                    requiredFiles.any { !it.isFile || it.length() == 0L }
                // The logged assetCopyMs covers the optional copy, the fuzzy config write and the
                // file check, not the copy alone.
                val assetCopyStartNanos = System.nanoTime()
                if (requiresAssetCopy) {
                    AssetUtils.copyFileOrDir(context, "rime", "", RIME_DICT_PATH, true)
                }
                // A failed fuzzy write is logged and swallowed, so fuzzyUpdate stays null, the
                // engine starts on the config already on disk, and the catch block has nothing to
                // roll back.
                fuzzyUpdate = runCatching {
                    FuzzyPinyinConfigFileManager.apply(
                        File(RIME_DICT_PATH),
                        AppPrefs.getInstance().fuzzyPinyin.enabledPairs()
                    )
                }.onFailure { e ->
                    Log.e(TAG, "Unable to prepare fuzzy-pinyin configuration; using existing Rime config", e)
                }.getOrNull()
                // Checked again after the copy so that a copy leaving any file absent or empty
                // throws here and lands in the catch block.
                val missingFiles = requiredFiles.filter { !it.isFile || it.length() == 0L }
                check(missingFiles.isEmpty()) {
                    "Missing Rime files: ${missingFiles.joinToString { it.name }}"
                }
                val assetCopyDurationMs = (System.nanoTime() - assetCopyStartNanos) / 1_000_000
                val engineStartNanos = System.nanoTime()
                // The second argument is true only when assets were copied or the fuzzy update
                // reports a change; otherwise the engine restarts with false.
                val shouldVerifyLog = requiresAssetCopy || fuzzyUpdate?.changed == true
                check(Kernel.resetImeBlocking(null, shouldVerifyLog)) { "Failed to activate requested Rime schema" }
                // The version is recorded only after the engine started, so a failed start keeps
                // the old version and the next init copies again.
                if (requiresAssetCopy) {
                    markRimeAssetsCurrent()
                }
                recoveryPolicy.reset()
                val engineDurationMs = (System.nanoTime() - engineStartNanos) / 1_000_000
                imeInitializationState = ImeInitializationState.READY
                val totalDurationMs = (System.nanoTime() - startNanos) / 1_000_000
                val publicRimeSchema = Kernel.getCurrentRimeSchema()
                val nativeRimeSchema = Kernel.getCurrentNativeRimeSchema()
                Log.i(
                    TAG,
                    "Rime initialization completed, assetsCopied=$requiresAssetCopy " +
                        "assetCopyMs=$assetCopyDurationMs engineInitMs=$engineDurationMs " +
                        "totalMs=$totalDurationMs publicSchema=$publicRimeSchema " +
                        "nativeSchema=$nativeRimeSchema"
                )
            } catch (throwable: Throwable) {
                // Recovery is possible only when a changed fuzzy update exists; for example,
                // copied assets, a changed fuzzy config and a failed start lead to a rollback, and
                // if that restart succeeds the state is READY and the version is recorded.
                val recovered = rollbackFuzzyUpdateAndRestart(fuzzyUpdate, "initialization")
                if (recovered && requiresAssetCopy) markRimeAssetsCurrent()
                imeInitializationState =
                    if (recovered) ImeInitializationState.READY else ImeInitializationState.FAILED
                Log.e(TAG, "Rime initialization failed, recovered=$recovered", throwable)
            }
            // 初始化emoji表情
            ValmetiaEmojiCompat.init(context)
            // 跟随系统深色模式
            if (ThemeManager.prefs.followSystemDayNightTheme.value) AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            )
        }
    }

    /**
     * Rewrites the fuzzy config from current preferences; the engine is restarted only when the
     * write reports a change, so an unchanged selection leaves the state alone.
     */
    fun applyFuzzyPinyinConfiguration() {
        ThreadPoolUtils.executeSingleton {
            // Captured so that a failure before any file changed restores the earlier state.
            val previousState = imeInitializationState
            var fuzzyUpdate: AppliedUpdate? = null
            runCatching {
                val update = FuzzyPinyinConfigFileManager.apply(
                    File(RIME_DICT_PATH),
                    AppPrefs.getInstance().fuzzyPinyin.enabledPairs()
                )
                // Stored before the restart so the failure handler can roll back a change that was
                // already written.
                fuzzyUpdate = update
                if (update.changed) {
                    recoveryPolicy.reset()
                    imeInitializationState = ImeInitializationState.INITIALIZING
                    check(Kernel.resetImeBlocking(null, true)) {
                        "Failed to deploy fuzzy-pinyin Rime schemas"
                    }
                    imeInitializationState = ImeInitializationState.READY
                    Log.i(TAG, "Fuzzy-pinyin Rime schemas deployed")
                }
            }.onFailure { throwable ->
                val changed = fuzzyUpdate?.changed == true
                val recovered = changed &&
                    rollbackFuzzyUpdateAndRestart(fuzzyUpdate, "runtime update")
                // If apply threw, fuzzyUpdate is null and the previous state returns; if the
                // restart failed but rollback and restart worked, READY; if both failed, FAILED.
                imeInitializationState = when {
                    recovered -> ImeInitializationState.READY
                    changed -> ImeInitializationState.FAILED
                    else -> previousState
                }
                Log.e(TAG, "Fuzzy-pinyin update failed, recovered=$recovered", throwable)
            }
        }
    }

    /**
     * Returns false without side effects when there is no changed update; otherwise it rolls back,
     * restarts, and returns true only if neither step threw and the restart returned true. Errors
     * are logged, not rethrown.
     */
    private fun rollbackFuzzyUpdateAndRestart(
        fuzzyUpdate: AppliedUpdate?,
        stage: String
    ): Boolean {
        if (fuzzyUpdate == null || !fuzzyUpdate.changed) return false
        return runCatching {
            fuzzyUpdate.rollback()
            check(Kernel.resetImeBlocking(null, true)) {
                "Failed to restore Rime after fuzzy-pinyin $stage"
            }
        }.onFailure { recoveryError ->
            Log.e(TAG, "Unable to roll back fuzzy-pinyin $stage", recoveryError)
        }.isSuccess
    }

    /**
     * Queued with executeSingleton; it first gives the recovery policy a chance to restart a
     * non-ready engine, then passes true to action only if the state is READY.
     */
    fun runAfterImeInitialization(action: (Boolean) -> Unit) {
        ThreadPoolUtils.executeSingleton {
            recoverRimeInitializationIfNeeded()
            action(imeInitializationState == ImeInitializationState.READY)
        }
    }

    fun recoverAfterRimeEngineFailure(allowImmediateRecovery: Boolean, action: (Boolean) -> Unit) {
        // Only a READY engine is marked FAILED here; an INITIALIZING or FAILED state leaves the
        // policy untouched.
        if (imeInitializationState == ImeInitializationState.READY) {
            Log.w(TAG, "Rime key command failed; scheduling engine recovery")
            imeInitializationState = ImeInitializationState.FAILED
            if (allowImmediateRecovery) {
                recoveryPolicy.reset()
            } else {
                recoveryPolicy.deferRetry(SystemClock.elapsedRealtime())
            }
        }
        runAfterImeInitialization(action)
    }

    private fun recoverRimeInitializationIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        // tryStart decides from the state and the current time; when it returns false the state is
        // left unchanged and no restart happens.
        if (!recoveryPolicy.tryStart(imeInitializationState, now)) return
        imeInitializationState = ImeInitializationState.INITIALIZING
        val startNanos = System.nanoTime()
        val recovered = runCatching {
            // 先尝试直接重启引擎，失败后再修复资源并重启
            val fastRecovered = restartRimeWithoutRepair()
            // The repair runs only when the plain restart returned false; any exception it throws
            // turns the result into false.
            fastRecovered || repairRimeAssetsAndRestart()
        }.onFailure { throwable ->
            Log.e(TAG, "Rime initialization recovery failed", throwable)
        }.getOrDefault(false)
        imeInitializationState =
            if (recovered) ImeInitializationState.READY else ImeInitializationState.FAILED
        // The policy gets the outcome and the end time so it can judge later attempts.
        recoveryPolicy.finish(recovered, SystemClock.elapsedRealtime())
        if (recovered) {
            Log.i(
                TAG,
                "Rime initialization recovered in ${(System.nanoTime() - startNanos) / 1_000_000}ms"
            )
        }
    }

    /**
     * A false result or exception from the restart becomes false with a warning, letting the
     * caller fall back to repair.
     */
    private fun restartRimeWithoutRepair(): Boolean = runCatching {
        check(Kernel.resetImeBlocking(null, false)) {
            "Failed to activate requested Rime schema during fast recovery"
        }
    }.onFailure { throwable ->
        Log.w(TAG, "Fast Rime recovery failed; repairing packaged assets", throwable)
    }.isSuccess

    /**
     * Unlike initData, this copies assets unconditionally; it returns true or throws, and never
     * returns false.
     */
    private fun repairRimeAssetsAndRestart(): Boolean {
        AssetUtils.copyFileOrDir(context, "rime", "", RIME_DICT_PATH, true)
        FuzzyPinyinConfigFileManager.apply(
            File(RIME_DICT_PATH),
            AppPrefs.getInstance().fuzzyPinyin.enabledPairs()
        )
        validateRequiredRimeFiles()
        check(Kernel.resetImeBlocking(null, true)) {
            "Failed to activate requested Rime schema after asset repair"
        }
        markRimeAssetsCurrent()
        return true
    }

    /**
     * Paths resolve under RIME_DICT_PATH, with the build entries in its build subdirectory.
     */
    private fun requiredRimeFileHandles(): List<File> {
        return requiredRimeFiles.map { File(RIME_DICT_PATH, it) }
    }

    private fun validateRequiredRimeFiles() {
        val missingFiles = requiredRimeFileHandles().filter { !it.isFile || it.length() == 0L }
        check(missingFiles.isEmpty()) {
            "Missing Rime files: ${missingFiles.joinToString { it.name }}"
        }
    }

    private fun markRimeAssetsCurrent() {
        // The same value is compared in the init check, so writing it lets later runs skip the
        // copy while all required files are present and non-empty.
        AppPrefs.getInstance().internal.dataDictVersion.setValue(2026091702)
    }

    companion object {
        private const val TAG = "ImeInitialization"

        /**
         * Any entry that is missing or empty forces the init copy and, if still missing
         * afterwards, fails validation with the names listed.
         */
        internal val requiredRimeFiles = listOf(
            "build/pinyin.table.bin",
            "build/pinyin.prism.bin",
            "build/pinyin_corrected.prism.bin",
            "build/pinyin_corrected_nogram.prism.bin",
            "build/pinyin_octagram.prism.bin",
            "build/pinyin.reverse.bin",
            "build/t9_pinyin.prism.bin",
            "build/double_pinyin_natural.prism.bin",
            "build/double_pinyin_mspy.prism.bin",
            "build/double_pinyin_sogou.prism.bin",
            "build/double_pinyin_flypy.prism.bin",
            "build/double_pinyin_abc.prism.bin",
            "build/double_pinyin_ziguang.prism.bin",
            "build/double_pinyin_ls17.prism.bin",
            "build/english.table.bin",
            "build/english.prism.bin",
            "build/english.reverse.bin",
            "build/stroke.table.bin",
            "build/stroke.prism.bin",
            "build/stroke.reverse.bin",
            "default.yaml",
            "pinyin.schema.yaml",
            "pinyin_experiment.yaml",
            "pinyin_corrected.schema.yaml",
            "pinyin_corrected_nogram.schema.yaml",
            "pinyin_octagram.schema.yaml",
            "zanbao_system_phrase.txt",
            "zanbao_system_phrase_t9.txt",
            "predict.db",
            "zh-hans-t-essay-bgw-compact.gram",
            "t9_pinyin.schema.yaml",
            "double_pinyin_natural.schema.yaml",
            "double_pinyin_mspy.schema.yaml",
            "double_pinyin_sogou.schema.yaml",
            "double_pinyin_flypy.schema.yaml",
            "double_pinyin_abc.schema.yaml",
            "double_pinyin_ziguang.schema.yaml",
            "double_pinyin_ls17.schema.yaml",
            "english.schema.yaml",
            "stroke.schema.yaml",
        )

        /**
         * The single shared instance that holds the context, the state and the recovery policy.
         */
        val instance = Launcher()
    }
}
