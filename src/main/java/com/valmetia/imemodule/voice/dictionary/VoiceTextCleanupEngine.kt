/*
 * Turns a raw voice transcript into a cleanup plan and later merges a remote polish result back
 * into it. buildPlan trims the text, applies dictionary canonicalization and then learned
 * correction pairs, finds dictionary candidates and keeps non-overlapping ones. It hides name-like
 * candidates behind numbered placeholders and lists the other replacements as revertible. From
 * these it builds the request text, a local fallback text, a query type and the decision whether
 * to call Dify. resolveDifyResult takes a plan from buildPlan and returns its fallback text unless
 * every placeholder can be restored.
 */
package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair

class VoiceTextCleanupEngine(
    private val dictionaryProvider: () -> List<String>,
    private val smartTextPolishEnabled: () -> Boolean,
    private val correctionPairProvider: () -> List<VoiceCorrectionPair> = { emptyList() }
) {

    // All candidate offsets refer to canonicalized.text, so every later substring and replaceRange
    // call must use that text, not originalText.
    fun buildPlan(rawText: String): VoiceTextCleanupPlan {
        val originalText = rawText.trim()
        val dictionary = dictionaryProvider()
        val dictionaryCanonicalized = VoiceDictionaryMatcher.canonicalize(originalText, dictionary)
        // Correction pairs run on the dictionary output, and the plan reports both replacement
        // counts added together.
        val canonicalized = VoiceCorrectionMapper.apply(dictionaryCanonicalized.text, correctionPairProvider())
            .let { correction ->
                VoiceDictionaryCanonicalizationResult(
                    text = correction.text,
                    replacementCount = dictionaryCanonicalized.replacementCount + correction.replacementCount
                )
            }
        val correctionRequested = VoiceCorrectionCommand.contains(canonicalized.text)
        // A trigger-only command skips candidate search entirely, so the plan has no replacements
        // and shouldCallDify is false.
        val triggerOnly = correctionRequested && VoiceCorrectionCommand.isTriggerOnly(canonicalized.text)
        val candidates = if (triggerOnly) {
            emptyList()
        } else {
            VoiceDictionaryMatcher.findCandidates(canonicalized.text, dictionary)
        }
        // 重叠时保留起点靠前的候选；同一起点优先更长、得分更高的词典短语。
        val selected = selectNonOverlapping(candidates)
        // Placeholder numbers come from the position in the selected list, so they can skip
        // values: if only the second candidate is protected, it gets __ZB_PERSON_2__.
        val replacements = selected.mapIndexed { index, candidate ->
            val protectionReason = personProtectionPattern(
                originalText = canonicalized.text,
                candidate = candidate,
                correctionRequested = correctionRequested
            )
            VoiceDictionaryReplacement(
                candidate = candidate,
                protectionPattern = protectionReason,
                placeholder = if (protectionReason == null) null else "__ZB_PERSON_${index + 1}__"
            )
        }
        val protectedReplacements = replacements.filter { it.placeholder != null }
        val rollbackReplacements = replacements.filter { it.placeholder == null }

        // The fallback text replaces only protected candidates with their dictionary word;
        // unprotected matches keep their original wording, so this text never depends on the
        // remote service.
        val safeFallbackText = applyReplacements(
            text = canonicalized.text,
            replacements = protectedReplacements
        ) { replacement -> replacement.candidate.word }
        // The request text sends placeholders for protected names and dictionary words for
        // everything else; the rollback list below lets the model undo those words.
        val requestText = applyReplacements(
            text = canonicalized.text,
            replacements = replacements
        ) { replacement -> replacement.placeholder ?: replacement.candidate.word }

        val protectedRequestText = buildString {
            append("【待整理文本】\n")
            append(requestText)
            if (rollbackReplacements.isNotEmpty()) {
                append("\n\n【可撤销替换】\n")
                rollbackReplacements.forEachIndexed { index, replacement ->
                    if (index > 0) append('\n')
                    append("${index + 1}. 替换词：${replacement.candidate.word}；原词：${replacement.candidate.matchedText}")
                }
            }
        }

        val smartTextEnabled = smartTextPolishEnabled()
        val commandCorrectionRequested = correctionRequested && !triggerOnly
        // A trigger-only command does not count as a correction request here; the code depends
        // only on that flag and the smart-text setting.
        val queryType = when {
            commandCorrectionRequested && smartTextEnabled -> "5"
            commandCorrectionRequested -> "6"
            smartTextEnabled -> "1"
            else -> "2"
        }

        // The comparison is strict: 30 non-whitespace code points do not qualify, 31 do.
        val longSmartTextCandidate =
            canonicalized.text.nonWhitespaceCodePointCount() > SMART_TEXT_THRESHOLD

        // Dify is called only for non-empty text that is not trigger-only and that has a real
        // command, a revertible replacement, or long text with smart polish on.
        return VoiceTextCleanupPlan(
            originalText = originalText,
            canonicalText = canonicalized.text,
            requestText = protectedRequestText,
            safeFallbackText = safeFallbackText,
            queryType = queryType,
            shouldCallDify = canonicalized.text.isNotEmpty() &&
                !triggerOnly &&
                (commandCorrectionRequested || rollbackReplacements.isNotEmpty() || (smartTextEnabled && longSmartTextCandidate)),
            hasCorrectionCommand = commandCorrectionRequested,
            correctionTriggerOnly = triggerOnly,
            candidates = candidates,
            replacements = replacements,
            canonicalReplacementCount = canonicalized.replacementCount
        )
    }

    // Placeholders are restored one at a time against the trimmed remote text; an empty result
    // also falls back.
    fun resolveDifyResult(
        plan: VoiceTextCleanupPlan,
        difyText: String
    ): String {
        var resolved = difyText.trim()
        for (replacement in plan.replacements.filter { it.placeholder != null }) {
            val placeholder = requireNotNull(replacement.placeholder)
            // A placeholder that is missing or repeated means the name cannot be mapped back
            // uniquely.
            if (occurrenceCount(resolved, placeholder) != 1) {
                // Dify 结果必须能逐个还原受保护敏感词，否则立即回退到本地安全文本。
                return plan.safeFallbackText
            }
            resolved = resolved.replace(placeholder, replacement.candidate.word)
        }
        return if (resolved.isEmpty()) plan.safeFallbackText else resolved
    }

    // A greedy pass over candidates sorted by start, then longer match, then higher score. Spans
    // are half-open, so [0,3) and [3,5) both survive, while [2,5) is dropped after [0,3).
    private fun selectNonOverlapping(
        candidates: List<VoiceDictionaryCandidate>
    ): List<VoiceDictionaryCandidate> {
        val selected = mutableListOf<VoiceDictionaryCandidate>()
        candidates
            .sortedWith(
                compareBy<VoiceDictionaryCandidate> { it.start }
                    .thenByDescending { it.matchedText.length }
                    .thenByDescending { it.score }
            )
            .forEach { candidate ->
                if (selected.none { candidate.start < it.end && candidate.end > it.start }) {
                    selected += candidate
                }
            }
        return selected
    }

    private fun applyReplacements(
        text: String,
        replacements: List<VoiceDictionaryReplacement>,
        replacementText: (VoiceDictionaryReplacement) -> String
    ): String {
        var result = text
        // Replacing from the highest start down keeps the offsets of earlier spans valid while
        // lengths change.
        replacements.sortedByDescending { it.candidate.start }.forEach { replacement ->
            result = result.replaceRange(
                startIndex = replacement.candidate.start,
                endIndex = replacement.candidate.end,
                replacement = replacementText(replacement)
            )
        }
        return result
    }

    // Protection applies only without a correction command, for scores of at least 0.9, and when
    // both the dictionary word and the spoken match are 2–4 Han characters.
    private fun personProtectionPattern(
        originalText: String,
        candidate: VoiceDictionaryCandidate,
        correctionRequested: Boolean
    ): String? {
        val shouldEvaluate = !correctionRequested && !(candidate.score < 0.9)
        if (!shouldEvaluate || !isHanName(candidate.word) || !isHanName(candidate.matchedText)) {
            return null
        }
        val beforeText = originalText.substring(0, candidate.start)
        val afterText = originalText.substring(candidate.end)
        // Sentence start means nothing before the match, or only whitespace after sentence-ending
        // punctuation.
        val atSentenceStart = beforeText.isEmpty() || beforeText.contains(Regex("[。！？!?；;]\\s*$"))
        // E.g. "王伟，明天开会" at the start of the text yields direct_address.
        if (atSentenceStart && afterText.contains(Regex("^[，,、：:？?！!]"))) {
            return "direct_address"
        }
        // Only the end of the trimmed preceding text is checked, so "请王伟" matches through the
        // single-character "请".
        if (COMMUNICATION_TARGET_VERBS.any { beforeText.trimEnd().endsWith(it) }) {
            return "communication_target"
        }
        // E.g. "王伟确认一下" at a sentence start yields action_subject.
        if (atSentenceStart && CLAUSE_SUBJECT_VERBS.any { afterText.startsWith(it) }) {
            return "action_subject"
        }
        return null
    }

    private fun isHanName(value: String): Boolean {
        val length = value.codePointCount(0, value.length)
        // Scripts are checked per UTF-16 unit, so only Han characters in the Basic Multilingual
        // Plane pass.
        return length in 2..4 && value.all { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
    }

    private fun String.nonWhitespaceCodePointCount(): Int =
        filterNot { it.isWhitespace() }.codePointCount(0, filterNot { it.isWhitespace() }.length)

    // Counts matches that do not overlap, resuming after each match.
    private fun occurrenceCount(text: String, value: String): Int {
        var start = 0
        var count = 0
        while (true) {
            val index = text.indexOf(value, startIndex = start)
            if (index < 0) return count
            count += 1
            start = index + value.length
        }
    }

    companion object {
        /**
         * Non-whitespace code point count that text must exceed before smart polish alone triggers
         * a Dify call.
         */
        const val SMART_TEXT_THRESHOLD = 30

        private val COMMUNICATION_TARGET_VERBS = listOf(
            "问一下", "问下", "问问", "联系", "通知", "发给", "转给", "找一下", "找下",
            "提醒", "催一下", "催下", "约一下", "约下", "叫一下", "叫下", "喊一下", "喊下",
            "拉一下", "拉上", "艾特", "抄送", "对接", "同步一下", "请教", "请", "让", "问", "找",
            "催", "约", "叫", "喊", "拉", "@"
        )

        private val CLAUSE_SUBJECT_VERBS = listOf(
            "确认一下", "说一下", "看一下", "看下", "看看", "帮忙", "帮我", "跟进一下", "处理一下",
            "回复一下", "回一下", "发一下", "同步一下", "对接一下", "整理一下", "修改一下", "更新一下",
            "确认", "说", "看", "跟进", "处理", "回复", "联系", "通知", "发", "同步", "对接",
            "整理", "修改", "更新", "参加", "负责", "过来", "上线", "改", "回"
        )
    }
}
