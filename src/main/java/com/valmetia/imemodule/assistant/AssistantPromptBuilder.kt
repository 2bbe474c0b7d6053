/*
 * Builds a follow-up prompt by appending a labelled refinement instruction, and the previous
 * answer when present, to an earlier prompt.
 */
package com.valmetia.imemodule.assistant

object AssistantPromptBuilder {

    fun appendRefinement(previousPrompt: String, instruction: String, previousAnswer: String): String {
        val basePrompt = previousPrompt.trimEnd()
        val instruction = instruction.trim()
        // If either part is blank, the original prompt is returned exactly as passed, including
        // trailing whitespace.
        if (basePrompt.isEmpty() || instruction.isEmpty()) return previousPrompt
        return buildString {
            append(basePrompt)
            append("\n\n【润色指令】\n")
            append(instruction)
            if (previousAnswer.isNotBlank()) {
                append("\n\n【上一次返回的话术】\n")
                append(previousAnswer.trim())
            }
        }
    }
}
