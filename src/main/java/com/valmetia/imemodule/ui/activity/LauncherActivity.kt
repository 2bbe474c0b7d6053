package com.valmetia.imemodule.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The launcher icon's entry (OtherSettingsFragment can disable it to hide the icon): it opens the
 * main screen and closes.
 */
class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, SettingsActivity::class.java))
        finish()
    }
}
