package com.valmetia.imemodule.ui.fragment

/** 兼容入口：内容与按键效果设置相同。 */
class KeyboardFeedbacksFragment : KeyEffectsSettingsFragment()
