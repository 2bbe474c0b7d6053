package com.valmetia.imemodule.ui.fragment

import android.content.ComponentName
import android.content.pm.PackageManager
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.activity.LauncherActivity
import com.valmetia.imemodule.view.preference.ManagedPreference

private val imeHideIcon: ManagedPreference.PBool = AppPrefs.getInstance().other.imeHideIcon
/**
 * True disables LauncherActivity and false enables it again. DONT_KILL_APP keeps the running
 * process alive while the component state changes.
 */
private val switchKeyListener = ManagedPreference.OnChangeListener<Boolean> { _, value ->
    val componentName = ComponentName(Launcher.instance.context.packageName, LauncherActivity::class.java.name)
    Launcher.instance.context.packageManager.setComponentEnabledSetting(componentName,
        if (value) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
}
