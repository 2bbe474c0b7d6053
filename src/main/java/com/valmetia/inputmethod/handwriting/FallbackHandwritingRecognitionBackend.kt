/*
 * Chains two recognition backends behind one interface. Each request goes to the primary, and only
 * an empty candidate list from it sends the same strokes to the fallback, whose answer is passed
 * to onResult unchanged. Both backends are prepared, primary first.
 */
package com.valmetia.inputmethod.handwriting

class FallbackHandwritingRecognitionBackend(
    private val primary: HandwritingRecognitionBackend,
    private val fallback: HandwritingRecognitionBackend
) : HandwritingRecognitionBackend {
    /**
     * The combined name joins the two names with a plus, for example "a+b".
     */
    override val engineName = "${primary.engineName}+${fallback.engineName}"

    override fun prepare() {
        primary.prepare()
        fallback.prepare()
    }

    override fun recognize(
        strokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int,
        preContext: String,
        onResult: (List<String>) -> Unit
    ) {
        // Copies the outer list and every stroke, so a fallback run works on the points as they
        // were at call time even if the caller reuses its lists.
        val immutableStrokes = strokes.map { stroke -> stroke.toList() }
        primary.recognize(immutableStrokes, canvasWidth, canvasHeight, preContext) { candidates ->
            if (candidates.isNotEmpty()) {
                onResult(candidates)
            } else {
                // Reached only when the primary reports nothing; the fallback then answers the
                // caller directly.
                fallback.recognize(immutableStrokes, canvasWidth, canvasHeight, preContext, onResult)
            }
        }
    }
}
