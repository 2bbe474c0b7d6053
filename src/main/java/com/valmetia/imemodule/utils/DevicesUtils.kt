package com.valmetia.imemodule.utils

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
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

    /** A short vibration whose amplitude grows with 按键振动强度 (0-100). */
    fun tryVibrate(view: View) {
        val strength = AppPrefs.getInstance().keyboardSetting.buttonVibrationAmplitude.value
        if (strength <= 0) return
        val vibrator = view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(KEY_VIBRATION_MS, (strength * 255 / 100).coerceIn(1, 255)))
        } else {
            vibrator.vibrate(KEY_VIBRATION_MS)
        }
    }

    private const val KEY_VIBRATION_MS = 20L
}
