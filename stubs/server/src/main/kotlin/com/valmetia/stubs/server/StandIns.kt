/*
 * Part of the stand-in server (see StubServer.kt): the one place where each stand-in service adds
 * its endpoints. A plain endpoint registers on the router (router.get/post/on); an endpoint the
 * program calls through YouzanEncryptionClient registers through gateway.post, which opens the
 * request and seals the reply.
 */
package com.valmetia.stubs.server

import java.io.File

/** [dir] is the server's folder (beside its trust store), where stand-ins keep their files. */
internal fun registerStandIns(router: StubRouter, gateway: SmGateway, dir: File) {
    gateway.registerSecurityConfig(router)
    registerTextOptimizer(router, gateway)
    registerUpdates(router, dir)
    registerUsageMetrics(router, dir)
}
