package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.ui.fragment.base.ManagedPreferenceFragment
import com.valmetia.imemodule.utils.KeyboardLoaderUtil

class KeyboardSettingFragment : ManagedPreferenceFragment(AppPrefs.getInstance().keyboardSetting) {
    /**
     * When leaving these settings, the environment data is re-initialised and the loaded keyboards
     * are cleared, so keyboards held from before the change are not reused.
     */
    override fun onStop() {
        super.onStop()
        EnvironmentSingleton.getInstance().initData()
        // 清空已加载的键盘
        KeyboardLoaderUtil.getInstance().clearKeyboardMap()
        KeyboardManager.getInstance().clearKeyboard()
    }
}
