package com.valmetia.imemodule.data.theme

import android.content.res.Configuration
import com.valmetia.imemodule.prefs.AppPrefs

/**
 * Chooses the keyboard's theme: the system's day/night mode when the user follows it, otherwise
 * the dark-theme switch.
 */
object ThemeManager {
    val prefs: AppPrefs.Theme get() = AppPrefs.getInstance().theme

    @Volatile
    @get:JvmName("activeThemeValue")
    var activeTheme: Theme = Theme.Light
        private set

    /** The same theme as [activeTheme], for the callers that ask for it by function. */
    fun getActiveTheme(): Theme = activeTheme

    fun init(configuration: Configuration) {
        val dark = if (prefs.followSystemDayNightTheme.value) {
            configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        } else {
            prefs.darkTheme.value
        }
        activeTheme = if (dark) Theme.Dark else Theme.Light
    }
}
