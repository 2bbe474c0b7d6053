/*
 * Stands in for the usage-metrics report endpoint that metrics/UsageMetricsTransport posts to
 * (/zanbao/usage-metrics/report.json). Each report it accepts is kept as
 * DIR/usage-metrics/report-N.json (DIR is the server's folder, beside its trust store, N counting
 * up), and answered {code: 0, data: {accepted: true}} as the transport expects.
 */
package com.valmetia.stubs.server

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal fun registerUsageMetrics(router: StubRouter, dir: File) {
    val folder = File(dir, "usage-metrics").apply { mkdirs() }
    val count = AtomicInteger(folder.list().orEmpty().size)
    router.post("/zanbao/usage-metrics/report.json") { request ->
        val text = request.body.readUtf8()
        val report = Json.parseToJsonElement(text).jsonObject
        if (report["schemaVersion"]?.jsonPrimitive?.int != 1 || report["snapshots"]?.jsonArray == null) {
            return@post jsonResponse(buildJsonObject { put("code", 400); put("msg", "not a usage report") }, 400)
        }
        File(folder, "report-${count.incrementAndGet()}.json").writeText(text)
        jsonResponse(buildJsonObject {
            put("code", 0)
            putJsonObject("data") { put("accepted", true) }
        })
    }
}
