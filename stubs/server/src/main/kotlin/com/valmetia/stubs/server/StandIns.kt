/*
 * Part of the stand-in server (see StubServer.kt): the one place where each stand-in service adds
 * its endpoints. A plain endpoint registers on the router (router.get/post/on); an endpoint the
 * program calls through YouzanEncryptionClient registers through gateway.post, which opens the
 * request and seals the reply.
 */
package com.valmetia.stubs.server

import java.io.File

/** [directory] holds the server's files (its trust store and log) and the files stand-ins share with the run. */
internal fun registerStandIns(router: StubRouter, gateway: SmGateway, directory: File) {
    gateway.registerSecurityConfig(router)
    registerTextOptimizer(router, gateway)
    registerExpertsAndKnowledge(router)
    val auth = AuthStandIn().also { it.register(router) }
    registerAsr(router, directory)
    registerDictionaryExtract(router)
    registerAssistant(router, gateway)
    registerUpdates(router, directory)
    registerUsageMetrics(router, directory)
    registerOcrGateway(router, auth)
}
