package com.valmetia.inputmethod

import android.view.KeyEvent
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.keyboard.KeyGesture
import com.valmetia.inputmethod.association.AssociationCandidate
import com.valmetia.inputmethod.association.AssociationComposer
import com.valmetia.inputmethod.association.AssociationSelectionResult
import com.valmetia.inputmethod.association.AssociationSelector
import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.core.CandidateListItem
import com.valmetia.inputmethod.engine.EngineCompositionToken
import com.valmetia.inputmethod.engine.QwertyCorrectionPolicy
import com.valmetia.inputmethod.engine.QwertyTouchContext
import com.valmetia.inputmethod.engine.RimeCapabilityFlags
import com.valmetia.inputmethod.engine.RimeCapabilityPolicy
import com.valmetia.inputmethod.engine.RimeThreadAudit
import com.valmetia.inputmethod.util.QwertySyllableSelection
import com.valmetia.inputmethod.util.T9PinYinUtils
import java.io.File

/**
 * The Rime engine (Debian's librime through the JNI binding rime_jni.c): one session, driven from
 * one engine thread. Rime's shared and user data both live in [dataDir].
 */
object RimeEngine {
    private const val PAGE_SIZE = 50
    private const val MAX_PREDICTIONS = 10

    init {
        // The build passes the library it compiled; an installed app finds it on the library path.
        val path = System.getProperty("rime.jni.path")
        if (path != null) System.load(path) else System.loadLibrary("rime_jni")
    }

    /** Where Launcher copied the Rime data; set before the engine starts. */
    @Volatile
    var dataDir: String = ""

    /** Routes the public "pinyin" schema to its correction and grammar variants. */
    @Volatile
    internal var capabilityFlags = RimeCapabilityFlags(
        correctionEnabled = BuildConfig.RIME_CORRECTION_ENABLED,
        predictEnabled = BuildConfig.RIME_PREDICT_ENABLED,
        octagramEnabled = BuildConfig.RIME_OCTAGRAM_ENABLED,
    )

    @Volatile
    var currentRimeSchemaCached: String = ""
        private set

    @Volatile
    var currentNativeRimeSchemaCached: String = ""
        private set

    @Volatile
    var expectedNativeRimeSchemaCached: String = ""
        private set

    var associationSnapshot: AssociationSnapshot? = null
        private set

    private var session = 0L

    /** A session on the pinyin schema without correction, asked for the exact reading. */
    private var plainSession = 0L
    private var engineThreadId = -1L
    private var pendingCommit: String? = null
    private var loadedCandidates = 0

    /** Rime's index of each candidate shown, in the order shown. */
    private val shownOrder = ArrayList<Int>()
    private var charCase = 0
    private var associationGeneration = 0L
    private val touchContext = QwertyTouchContext()

    /** The simplified essay's words with their weights, sorted by word; read once from predict.db. */
    private var predictions: List<Pair<String, Int>>? = null

    fun bindEngineThread(threadId: Long) {
        engineThreadId = threadId
    }

    fun requireEngineThread() {
        RimeThreadAudit.recordAccess()
        check(Thread.currentThread().id == engineThreadId) {
            "Rime used off its engine thread ${Thread.currentThread().name}"
        }
    }

    fun clearCorrectionTouchContext() = touchContext.clear()

    /** Restarts Rime on [dataDir] (deploying what changed, or checking everything on fullCheck). */
    fun resetAndSelectSchema(schema: String, fullCheck: Boolean): Boolean {
        stop()
        nativeStart(dataDir, dataDir, fullCheck)
        session = nativeCreateSession()
        plainSession = nativeCreateSession()
        nativeSelectSchema(plainSession, RimeCapabilityPolicy.nativeSchema("pinyin", capabilityFlags.copy(correctionEnabled = false)))
        return selectSchema(schema)
    }

    fun selectSchema(schema: String): Boolean {
        val nativeSchema = RimeCapabilityPolicy.nativeSchema(schema, capabilityFlags)
        expectedNativeRimeSchemaCached = nativeSchema
        val selected = nativeSelectSchema(session, nativeSchema)
        currentNativeRimeSchemaCached = nativeCurrentSchema(session).orEmpty()
        currentRimeSchemaCached = RimeCapabilityPolicy.publicSchema(currentNativeRimeSchemaCached)
        reset()
        return selected && currentNativeRimeSchemaCached == nativeSchema
    }

    /** Rime is stopped while the user dictionaries (*.userdb) are removed, then started again. */
    fun clearPersonalDictionaryAndSelectSchema(schema: String): Boolean {
        stop()
        val removed = File(dataDir).listFiles { file -> file.name.contains(".userdb") }
            .orEmpty().all { it.deleteRecursively() }
        return resetAndSelectSchema(schema, false) && removed
    }

    fun onNormalKey(event: KeyEvent, gesture: KeyGesture?) {
        val before = nativeInput(session)
        val code = event.keyCode
        val character = when {
            isT9() && code in KeyEvent.KEYCODE_2..KeyEvent.KEYCODE_9 ->
                T9PinYinUtils.padLetter(code - KeyEvent.KEYCODE_0)
            code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> 'a' + (code - KeyEvent.KEYCODE_A)
            code == KeyEvent.KEYCODE_APOSTROPHE -> '\''
            event.unicodeChar > 0 -> event.unicodeChar.toChar()
            else -> null
        } ?: return
        // A key Rime does not take (a digit or symbol with nothing composed) goes to the editor.
        if (!nativeProcessKey(session, character.code, 0)) {
            appendCommit(character.toString())
        }
        nativeTakeCommit(session)?.let(::appendCommit)
        touchContext.record(before, nativeInput(session), gesture)
        loadedCandidates = 0
    }

    fun onDeleteKey() {
        nativeProcessKey(session, KEY_BACKSPACE, 0)
        loadedCandidates = 0
    }

    fun takePendingCommit(): String? = pendingCommit.also { pendingCommit = null }

    /** Selects by index in the candidates shown so far; the text is returned once Rime commits. */
    fun selectCandidate(index: Int): String? {
        if (shownOrder.getOrNull(index) == PLAIN_READING) {
            // After a partial choice (笑 of xiaoshuo) the exact reading is the rest's, after the choice.
            val chosen = nativePreedit(session).orEmpty().dropLastWhile { it.code <= 0x7F }
            nativeClearComposition(session)
            loadedCandidates = 0
            return if (nativeSelectCandidate(plainSession, 0)) nativeTakeCommit(plainSession)?.let { chosen + it } else null
        }
        if (!nativeSelectCandidate(session, shownOrder.getOrElse(index) { index })) return null
        loadedCandidates = 0
        return nativeTakeCommit(session)?.let(::applyCharCase)
    }

    /** What Enter commits: the typed letters (the pad digits on the nine-key pad). */
    fun compositionForCommit(): String = displayInput()

    fun selectAssociation(candidate: AssociationCandidate): AssociationSelectionResult? {
        // Association candidates here come from predict.db only, so none goes through Rime.
        val result = AssociationSelector.select(associationSnapshot, candidate) { false }
        if (result !is AssociationSelectionResult.Stale) associationSnapshot = null
        return result
    }

    /** Next words after [text], looked up in predict.db under [predictionKey]'s recall keys. */
    fun predictAssociationWords(text: String, predictionKey: String) {
        associationSnapshot = AssociationComposer.composePredictions(
            generation = ++associationGeneration,
            contextSignature = predictionKey,
            contextText = text,
            committedText = predictionKey,
            localCandidates = emptyList(),
            lookup = ::lookupPredictions,
        )
    }

    /** On the nine-key pad, replaces the keys of the leading syllable with the chosen pinyin. */
    fun selectPinyin(index: Int) {
        val pinyin = prefixs.getOrNull(index) ?: return
        val input = nativeInput(session)
        val start = input.indexOfFirst { it in 'A'..'Z' }.takeIf { it >= 0 } ?: return
        val end = minOf(input.length, start + pinyin.length)
        nativeSetInput(session, input.substring(0, start) + pinyin + "'" + input.substring(end))
        loadedCandidates = 0
    }

    fun selectQwertySyllable(syllable: String) {
        val replacement = QwertySyllableSelection.replacement(nativeInput(session), syllable) ?: return
        nativeSetInput(session, replacement)
        loadedCandidates = 0
    }

    /** The first page of candidates; [nextPageCandidates] adds the pages after it. */
    val showCandidates: List<CandidateListItem>
        get() {
            loadedCandidates = 0
            shownOrder.clear()
            val page = nextPageCandidates
            val exact = exactReading(page) ?: return page
            shownOrder.add(0, PLAIN_READING)
            return listOf(exact) + page
        }

    /**
     * Correction may read the typed letters as other syllables (woaibeijing as qiao bei jing) and
     * then makes no sentence of the exact reading: when [page] has no candidate spelled as typed,
     * the first candidate of the schema without correction, if it reads every letter as typed.
     * After a partial choice (笑 of xiaoshuo), the exact reading of the rest.
     */
    private fun exactReading(page: List<CandidateListItem>): CandidateListItem? {
        val input = pendingInput()
        if (!isFullPinyin() || !capabilityFlags.correctionEnabled || input.isEmpty()) return null
        nativeSetInput(plainSession, input)
        val spelling = nativePreedit(plainSession).orEmpty()
        val text = nativeCandidates(plainSession, 0, 1).firstOrNull() ?: return null
        val split = spelling.replace(' ', '\'')
        if (!QwertyCorrectionPolicy.shouldProbeExactCandidates(true, input, split, page)) return null
        return CandidateListItem(spelling, text)
    }

    val nextPageCandidates: List<CandidateListItem>
        get() {
            val offset = loadedCandidates
            val pairs = nativeCandidates(session, offset, PAGE_SIZE)
            loadedCandidates += pairs.size / 2
            val items = (pairs.indices step 2).map { CandidateListItem(pairs[it + 1], applyCharCase(pairs[it])) }
            // Full pinyin may move the literal or corrected spelling of the input to the front.
            val order = if (isFullPinyin()) {
                QwertyCorrectionPolicy.nativeCandidateOrder(true, pendingInput(), items, touchContext)
            } else {
                items.indices.toList()
            }
            order.mapTo(shownOrder) { offset + it }
            return order.map { items[it] }
        }

    val showCompositionTokens: List<EngineCompositionToken>
        get() = QwertyCorrectionPolicy.displayCompositionTokens(
            isFullPinyin(),
            nativeInput(session),
            nativePreedit(session).orEmpty(),
        )

    /** Pinyin choices for the leading pad keys of the nine-key pad; none elsewhere. */
    val prefixs: Array<String>
        get() {
            if (!isT9()) return emptyArray()
            val keys = nativeInput(session).dropWhile { it !in 'A'..'Z' }.takeWhile { it in 'A'..'Z' }
            return T9PinYinUtils.prefixSyllables(keys).toTypedArray()
        }

    fun rawComposition(): String = nativeInput(session)

    fun setImeOption(option: String, value: Boolean) {
        nativeSetOption(session, option, value)
        nativeSetOption(plainSession, option, value)
    }

    /** English letter case of the candidates: 0 as typed, 1 first letter capital, 2 all capitals. */
    fun setCharCase(charCase: Int) {
        this.charCase = charCase
    }

    fun reset() {
        nativeClearComposition(session)
        pendingCommit = null
        loadedCandidates = 0
        associationSnapshot = null
        touchContext.clear()
    }

    fun isFinish(): Boolean = nativeInput(session).isEmpty()

    fun destroy() = stop()

    private fun stop() {
        if (session != 0L) {
            nativeDestroySession(plainSession)
            nativeDestroySession(session)
            nativeStop()
            session = 0L
        }
    }

    private fun appendCommit(text: String) {
        pendingCommit = (pendingCommit ?: "") + text
    }

    private fun isT9() = currentNativeRimeSchemaCached == "t9_pinyin"

    /** The input; after a partial choice (笑shuo of xiaoshuo), the spelling of the rest. */
    private fun pendingInput(): String {
        val preedit = nativePreedit(session).orEmpty()
        if (preedit.all { it.code <= 0x7F }) return nativeInput(session)
        return preedit.takeLastWhile { it.code <= 0x7F }.trim().replace(' ', '\'')
    }

    private fun isFullPinyin() = RimeCapabilityPolicy.isFullPinyin(currentNativeRimeSchemaCached)

    private fun displayInput(): String {
        val input = nativeInput(session)
        return if (isT9()) input.map { T9PinYinUtils.padDigit(it) }.joinToString("") else input
    }

    private fun applyCharCase(text: String): String = when {
        currentNativeRimeSchemaCached != "english" -> text
        charCase == 1 -> text.replaceFirstChar { it.uppercaseChar() }
        charCase == 2 -> text.uppercase()
        else -> text
    }

    private fun lookupPredictions(key: String): List<String> {
        val words = predictions ?: File(dataDir, "predict.db").readLines()
            .mapNotNull { line ->
                val (word, weight) = line.split('\t').takeIf { it.size >= 2 } ?: return@mapNotNull null
                word to (weight.toIntOrNull() ?: 0)
            }
            .sortedBy { it.first }
            .also { predictions = it }
        var index = words.binarySearch { it.first.compareTo(key) }.let { if (it < 0) -it - 1 else it }
        val found = ArrayList<Pair<String, Int>>()
        while (index < words.size && words[index].first.startsWith(key)) {
            if (words[index].first.length > key.length) found += words[index]
            index++
        }
        return found.sortedByDescending { it.second }.take(MAX_PREDICTIONS).map { it.first }
    }

    /** The index in [shownOrder] of the exact reading taken from [plainSession]. */
    private const val PLAIN_READING = -1

    /** X11 keysym of BackSpace, as Rime reads keys. */
    private const val KEY_BACKSPACE = 0xff08

    @JvmStatic private external fun nativeStart(sharedDir: String, userDir: String, fullCheck: Boolean): Boolean
    @JvmStatic private external fun nativeStop()
    @JvmStatic private external fun nativeCreateSession(): Long
    @JvmStatic private external fun nativeDestroySession(session: Long)
    @JvmStatic private external fun nativeSelectSchema(session: Long, schemaId: String): Boolean
    @JvmStatic private external fun nativeCurrentSchema(session: Long): String?
    @JvmStatic private external fun nativeProcessKey(session: Long, keycode: Int, mask: Int): Boolean
    @JvmStatic private external fun nativeTakeCommit(session: Long): String?
    @JvmStatic private external fun nativeInput(session: Long): String
    @JvmStatic private external fun nativeSetInput(session: Long, input: String): Boolean
    @JvmStatic private external fun nativePreedit(session: Long): String?
    @JvmStatic private external fun nativeCandidates(session: Long, offset: Int, limit: Int): Array<String>
    @JvmStatic private external fun nativeSelectCandidate(session: Long, index: Int): Boolean
    @JvmStatic private external fun nativeClearComposition(session: Long)
    @JvmStatic private external fun nativeSetOption(session: Long, option: String, value: Boolean)
}
