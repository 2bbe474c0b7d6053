/*
 * Asynchronous generation contract: each request is answered through its callback with a Result.
 */
package com.valmetia.imemodule.assistant

interface ImeAssistantClient {
    fun generate(
        request: ImeAssistantGenerateRequest,
        callback: (Result<ImeAssistantGenerateResponse>) -> Unit
    )
}
