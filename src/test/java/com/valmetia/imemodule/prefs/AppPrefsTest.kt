package com.valmetia.imemodule.prefs

import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.view.preference.ManagedPreference
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun keysPersistAndNotifyListeners() {
        AppPrefs.init(sp)
        val heard = mutableListOf<VoicePunctuationMode>()
        val punctuation = AppPrefs.getInstance().voice.punctuationMode
        punctuation.registerOnChangeListener(ManagedPreference.OnChangeListener { _, value -> heard += value })
        punctuation.value = VoicePunctuationMode.Full
        AppPrefs.getInstance().internal.dataDictVersion.setValue(2026091702)

        AppPrefs.init(sp)
        assertEquals(VoicePunctuationMode.Full, AppPrefs.getInstance().voice.punctuationMode.value)
        assertEquals(2026091702, AppPrefs.getInstance().internal.dataDictVersion.value)
        assertEquals(listOf(VoicePunctuationMode.Full), heard)
    }

    @Test
    fun fuzzyPairsCountOnlyWhileTheMasterSwitchIsOn() {
        AppPrefs.init(sp)
        val fuzzy = AppPrefs.getInstance().fuzzyPinyin
        fuzzy.preference(FuzzyPinyinPair.Z_ZH).value = true
        assertEquals(emptySet<FuzzyPinyinPair>(), fuzzy.enabledPairs())
        fuzzy.enabled.value = true
        assertEquals(setOf(FuzzyPinyinPair.Z_ZH), fuzzy.enabledPairs())
    }
}
