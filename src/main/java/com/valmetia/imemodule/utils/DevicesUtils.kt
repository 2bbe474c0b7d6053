package com.valmetia.imemodule.utils

import android.content.Context
import android.media.AudioManager
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.prefs.AppPrefs

/** Key sound and vibration, each as set in the keyboard settings (0 turns it off). */
object DevicesUtils {
    fun tryPlayKeyDown(keyCode: Int = 0) {
        val volume = AppPrefs.getInstance().keyboardSetting.buttonSoundVolume.value
        if (volume <= 0) return
        val audioManager = Launcher.instance.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val effect = when (keyCode) {
            KeyEvent.KEYCODE_DEL -> AudioManager.FX_KEYPRESS_DELETE
            KeyEvent.KEYCODE_ENTER -> AudioManager.FX_KEYPRESS_RETURN
            KeyEvent.KEYCODE_SPACE -> AudioManager.FX_KEYPRESS_SPACEBAR
            else -> AudioManager.FX_KEYPRESS_STANDARD
        }
        audioManager.playSoundEffect(effect, volume / 100f)
    }

    fun tryVibrate(view: View) {
        if (AppPrefs.getInstance().keyboardSetting.buttonVibrationAmplitude.value > 0) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }
}
