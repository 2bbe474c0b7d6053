/*
 * Contract for engines that turn canvas strokes and preceding text into candidate strings.
 */
package com.valmetia.inputmethod.handwriting

interface HandwritingRecognitionBackend {
    val engineName: String

    fun prepare()

    fun recognize(
        strokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int,
        preContext: String,
        onResult: (List<String>) -> Unit
    )
}
