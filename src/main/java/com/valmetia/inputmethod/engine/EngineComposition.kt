package com.valmetia.inputmethod.engine

/**
 * Builds the composing text from composition tokens, rendering each
 * separator as an apostrophe.
 */
internal fun List<EngineCompositionToken>.toDisplayText(): String = buildString {
    for (token in this@toDisplayText) {
        when (token) {
            is EngineCompositionToken.Literal -> append(token.text)
            EngineCompositionToken.Separator -> append('\'')
        }
    }
}

/**
 * Splits display text into literal runs and separator tokens, treating each
 * apostrophe as a separator.
 */
internal fun String.compositionTokens(): List<EngineCompositionToken> {
    val displayText = this
    // Empty input yields no tokens rather than one empty literal.
    if (displayText.isEmpty()) return emptyList()
    return buildList {
        val literal = StringBuilder()
        fun flushLiteral() {
            if (literal.isNotEmpty()) {
                add(EngineCompositionToken.Literal(literal.toString()))
                literal.clear()
            }
        }
        // Example: "ni'hao" gives Literal(ni), Separator, Literal(hao), and toDisplayText turns
        // that back into "ni'hao".
        displayText.forEach { character ->
            if (character == '\'') {
                flushLiteral()
                add(EngineCompositionToken.Separator)
            } else {
                literal.append(character)
            }
        }
        // Flushes the trailing run; repeated apostrophes give adjacent separators, never empty
        // literals.
        flushLiteral()
    }
}
