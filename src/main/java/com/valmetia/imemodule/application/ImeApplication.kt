package com.valmetia.imemodule.application

import android.app.Application

/**
 * The program's Application: hands its Context to [Launcher], which sets up preferences, theme,
 * database and clipboard on this thread and starts the Rime engine in the background.
 */
class ImeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Launcher.instance.initData(this)
    }
}
