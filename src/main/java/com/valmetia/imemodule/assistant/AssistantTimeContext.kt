/*
 * Builds the client time header that toInputs puts in front of the query. Times are written as
 * ISO-8601 with the zone offset.
 */
package com.valmetia.imemodule.assistant

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AssistantTimeContext {
    fun format(nowMillis: Long, capturedAtMillis: Long?, timeZone: TimeZone): String {
        // A new formatter on every call means no SimpleDateFormat instance is shared between
        // threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply { this.timeZone = timeZone }
        return buildString {
            append("【客户端时间上下文】\n当前时间：${formatter.format(Date(nowMillis))}\n时区：${timeZone.id}\n")
            // The capture line is added only when capturedAtMillis is not null.
            capturedAtMillis?.let { append("截图截取时间：${formatter.format(Date(it))}\n") }
            append("截图截取时间不是聊天消息时间；请结合图中日期判断，缺少日期时不要猜测。\n\n")
        }
    }
}
