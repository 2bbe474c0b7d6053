package com.valmetia.imemodule.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.core.app.NotificationCompat
import com.valmetia.imemodule.R
import kotlin.system.exitProcess

object AppUtil {
    private const val RESTART_CHANNEL_ID = "app-restart"
    private const val RESTART_NOTIFY_ID = 0xdead

    /** Ends the process; the system starts it again the next time the keyboard or app is opened. */
    fun exit() {
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /** Tells the user the app has to be opened again; tapping the notice opens it. */
    fun showRestartNotification(context: Context) {
        val manager = getNotificationManager(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(RESTART_CHANNEL_ID, context.getText(R.string.restart_channel), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = NotificationCompat.Builder(context, RESTART_CHANNEL_ID)
            .setSmallIcon(R.drawable.zanbao_launcher_foreground)
            .setContentTitle(context.getText(R.string.app_name))
            .setContentText(context.getText(R.string.restart_notify_msg))
            .setAutoCancel(true)
            .apply {
                if (launch != null) {
                    setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            .build()
        manager.notify(RESTART_NOTIFY_ID, notification)
    }
}
