package com.valmetia.imemodule.prefs

import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.RequiresApi
import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import com.valmetia.imemodule.prefs.behavior.SwipeInputMode
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.view.preference.ManagedPreference
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair

/**
 * The app's settings, one group per area, all kept in the default SharedPreferences given to
 * [init]. A change of any key reaches the listeners registered on its [ManagedPreference].
 */
class AppPrefs(private val sharedPreferences: SharedPreferences) {

    /** Values the app keeps for itself; none of them has a settings row. */
    class Internal(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val pinyinModeRime = string("pinyin_mode_rime", "pinyin")
        /** Keyboard layout and language of the last input mode, see InputModeSwitcher. */
        val inputMode = int("input_mode", 0x1100)
        val dataDictVersion = int("data_dict_version", 0)
        val clipboardUpdateContent = string("clipboard_update_content", "")
        val clipboardUpdateTime = long("clipboard_update_time", 0L)
        @get:JvmName("privacyPolicySurePreference")
        val privacyPolicySure = bool("privacy_policy_sure", false)
        @get:JvmName("assistantRoleSkippedForTestingPreference")
        val assistantRoleSkippedForTesting = bool("assistant_role_skipped_for_testing", false)
        val assistantEnabled = bool("assistant_enabled", false)
        val assistantName = string("assistant_name", "")
        val assistantPersona = string("assistant_persona", "")
        val copywritingSkill = string("copywriting_skill", "")
        val customerAnalysisSkill = string("customer_analysis_skill", "")

        /** The same preferences in the getter form SetupActivity calls. */
        fun getPrivacyPolicySure() = privacyPolicySure
        fun getAssistantRoleSkippedForTesting() = assistantRoleSkippedForTesting
    }

    class Clipboard(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        /** Recording the history needs the user's consent first, so it starts off. */
        val clipboardListening = switch(R.string.clipboard_listening, "clipboard_listening", false)
        val clipboardSuggestion = switch(R.string.clipboard_suggestion, "clipboard_suggestion", true)
        val clipboardHistoryLimit = int(R.string.clipboard_limit, "clipboard_history_limit", 100, 10, 500)
    }

    /** A pair takes effect only while the master switch [enabled] is on. */
    class FuzzyPinyin(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val enabled = bool("fuzzy_pinyin_enabled", false)
        private val pairs = FuzzyPinyinPair.entries.associateWith { bool(it.preferenceKey, false) }

        fun preference(pair: FuzzyPinyinPair): ManagedPreference.PBool = pairs.getValue(pair)

        fun enabledPairs(): Set<FuzzyPinyinPair> =
            if (!enabled.value) emptySet() else pairs.filterValues { it.value }.keys
    }

    class Input(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val emojiInput = switch(R.string.emoji_input, "emoji_input", true)
        val abcSearchEnglishCell = switch(R.string.search_english_cell, "abc_search_english_cell", false)
        val abcSpaceAuto = switch(R.string.space_auto, "abc_space_auto", true)
        val chineseFanTi = bool("chinese_fan_ti", false)
        val englishAutoCapitalize = switch(R.string.setting_english_auto_capitalize, "english_auto_capitalize", true)
        val spaceChineseEnglish = switch(R.string.setting_space_chinese_english, "space_chinese_english", true)
        val spaceChineseNumber = switch(R.string.setting_space_chinese_number, "space_chinese_number", true)
        val pinyinDisplayMode = stringLike("pinyin_display_mode", PinyinDisplayMode.InputField, PinyinDisplayMode)
    }

    class KeyboardSetting(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        /** Percent of the reference candidate text size (55 = the reference size). */
        val candidateTextSize = int(R.string.candidate_size_input_setting, "candidate_text_size", 55, 40, 80)
        val keyboardHeightRatio = float("keyboard_height_ratio", 0.30f)
        val keyboardHeightRatioLandscape = float("keyboard_height_ratio_landscape", 0.50f)
        val keyboardModeFloat = bool("keyboard_mode_float", false)
        val oneHandedModSwitch = bool("one_handed_mod_switch", false)
        /** Percent of the system key-click volume; 0 is silent. */
        val buttonSoundVolume = int(R.string.button_sound_volume, "button_sound_volume", 0, 0, 100)
        /** 0 turns key vibration off. */
        val buttonVibrationAmplitude = int(R.string.button_vibration_amplitude, "button_vibration_amplitude", 0, 0, 100)
        val spaceSwipeMoveCursor = switch(R.string.space_swipe_move_cursor, "space_swipe_move_cursor", true)
        val spaceSwipeMoveCursorSpeed = int(
            R.string.swipe_move_cursor_speed, "space_swipe_move_cursor_speed", 5, 1, 10,
        ) { spaceSwipeMoveCursor.value }
    }

    /** Read by ThemeManager.prefs. */
    class Theme(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val followSystemDayNightTheme = switch(
            R.string.follow_system_day_night_theme, "follow_system_day_night_theme", true,
            R.string.follow_system_day_night_theme_summary,
        )
        val darkTheme = bool("dark_theme", false)
        val qwertySwipeSymbols = bool("qwerty_swipe_symbols", true)
        val swipeInputMode = stringLike("swipe_input_mode", SwipeInputMode.NUMBERS_AND_SYMBOLS, SwipeInputMode)
    }

    class Voice(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val voiceInputEnabled = bool("voice_input_enabled", true)
        val punctuationMode = stringLike("voice_punctuation_mode", VoicePunctuationMode.Smart, VoicePunctuationMode)
        val removeTrailingPeriod = bool("voice_remove_trailing_period", true)
        val autoLearnCorrections = bool("voice_auto_learn_corrections", true)
        val smartTextPolish = bool("voice_smart_text_polish", false)
    }

    class Other(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val imeHideIcon = switch(R.string.ime_hide_icon, "ime_hide_icon", false, R.string.ime_hide_icon_tips)
    }

    /** Standalone mode keeps every network feature off. */
    class Standalone(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val enabled = bool("standalone_mode_enabled", false)
    }

    class SpellingPlus(sp: SharedPreferences) : ManagedPreferenceProvider(sp) {
        val enabled = bool("spelling_plus_enabled", true)
    }

    val internal = Internal(sharedPreferences)
    val clipboard = Clipboard(sharedPreferences)
    val fuzzyPinyin = FuzzyPinyin(sharedPreferences)
    val input = Input(sharedPreferences)
    val keyboardSetting = KeyboardSetting(sharedPreferences)
    val theme = Theme(sharedPreferences)
    val voice = Voice(sharedPreferences)
    val other = Other(sharedPreferences)
    val standalone = Standalone(sharedPreferences)
    val spellingPlus = SpellingPlus(sharedPreferences)

    private val providers = listOf(
        internal, clipboard, fuzzyPinyin, input, keyboardSetting, theme, voice, other, standalone, spellingPlus,
    )

    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private val onKeyChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null) return@OnSharedPreferenceChangeListener
        providers.forEach { it.managedPreferences[key]?.fireChange() }
    }

    /**
     * Copies every setting into device-protected storage, where the keyboard can read them before
     * the user first unlocks the device.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun syncToDeviceEncryptedStorage() {
        val context = Launcher.instance.context.createDeviceProtectedStorageContext()
        // The name PreferenceManager gives the default SharedPreferences.
        val target = context.getSharedPreferences(context.packageName + "_preferences", 0)
        target.edit().apply {
            clear()
            sharedPreferences.all.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                    is String -> putString(key, value)
                    is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
        }.apply()
    }

    companion object {
        @Volatile
        private var current: AppPrefs? = null

        fun init(sharedPreferences: SharedPreferences) {
            current?.let { it.sharedPreferences.unregisterOnSharedPreferenceChangeListener(it.onKeyChanged) }
            current = AppPrefs(sharedPreferences).also {
                sharedPreferences.registerOnSharedPreferenceChangeListener(it.onKeyChanged)
            }
        }

        fun getInstance(): AppPrefs = checkNotNull(current) { "AppPrefs.init has not run" }

        @get:JvmName("instance")
        val instance: AppPrefs get() = getInstance()
    }
}
