/*
 * Persists per-contact chat histories as one JSON array in private SharedPreferences and folds
 * each newly parsed chat snapshot into a matching record. merge tries a chain of matchers in turn:
 * a same-name overlapping snapshot, then an avatar-hash match, then an older-parser upgrade, then
 * an identical unknown timeline. It then joins the message timelines through
 * ConversationOverlapMerger, deletes records judged to be duplicates and keeps only the newest
 * records. summaries and merge both reread the whole array and are synchronized on the instance.
 * Construction runs one cleanup pass that drops notification-overlay and legacy group-title
 * records.
 */
package com.valmetia.imemodule.communication.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.valmetia.imemodule.communication.identity.AvatarIdentity
import com.valmetia.imemodule.communication.identity.AvatarIdentityExtractor
import com.valmetia.imemodule.communication.model.IntBox
import com.valmetia.imemodule.communication.model.MessageDirection
import com.valmetia.imemodule.communication.model.ParsedChat
import com.valmetia.imemodule.communication.model.RecognizedMessage
import com.valmetia.imemodule.communication.model.TextNormalizer
import com.valmetia.imemodule.communication.parser.ConversationOverlapMerger
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ConversationHistoryStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val merger = ConversationOverlapMerger()

    init {
        val existing = readRecords()
        // A record is dropped if it passes isNotificationOverlayRecord, or if it predates
        // CURRENT_SAFE_PARSER_VERSION and its trimmed nickname is the fixed group title or ends in
        // a bracketed count such as "Team(12)".
        val cleaned = existing.filterNot { isNotificationOverlayRecord(it) || (it.parserVersion < CURRENT_SAFE_PARSER_VERSION && isUnsupportedLegacyGroupTitle(it.nickname)) }
        // Preferences are rewritten only when something was removed.
        if (cleaned.size != existing.size) writeRecords(cleaned)
    }

    /**
     * Summaries are ordered newest first, and each one carries the record's full stored message
     * list.
     */
    @Synchronized internal fun summaries(): List<ConversationHistorySummary> = readRecords()
        .sortedByDescending(ConversationRecord::updatedAtMs)
        .map { ConversationHistorySummary(it.userId, it.nickname, it.avatarBytes, it.messages, it.updatedAtMs) }

    /** Merges one parsed snapshot into the stored history and persists the result. */
    @Synchronized internal fun merge(parsed: ParsedChat, avatar: AvatarIdentity?): ConversationHistoryResult {
        val records = readRecords().toMutableList()
        // A blank or missing peer name becomes the placeholder nickname, which the name-based
        // matchers and dedup passes below treat as unknown and skip.
        val nickname = parsed.peerNickname?.trim().orEmpty().ifBlank { "未识别联系人" }

        // The first non-negative index wins. findSameUnknownSnapshot can still return -1, in which
        // case no record exists yet and a new one is appended below.
        val matchIndex = findSameNameOverlappingSnapshot(records, nickname, parsed.parserVersion, avatar, parsed.messages)
            .takeIf { it >= 0 }
            ?: findMatch(records, nickname, avatar).takeIf { it >= 0 }
            ?: findParserUpgradeMatch(records, nickname, parsed.parserVersion, avatar).takeIf { it >= 0 }
            ?: findSameUnknownSnapshot(records, nickname, avatar, parsed.messages)
        val existing = records.getOrNull(matchIndex)
        // These are records with the same nickname key that are avatar-similar or are the matched
        // record. With no avatar, every record with that key counts.
        val nicknameMatches = records.filter {
            nicknameKey(it.nickname) == nicknameKey(nickname) &&
                (avatar == null || isAvatarSimilar(it, avatar) || it.userId == existing?.userId)
        }
        // The longest spelling wins: a stored "Ann Lee" beats a parsed "AnnLee". The parsed name
        // is always included, so maxByOrNull never sees an empty list.
        val canonicalNickname = (nicknameMatches.map { it.nickname } + nickname)
            .maxByOrNull(String::length) ?: nickname
        // Old messages carry over only from a record of the same parser version. A record from
        // another version keeps its userId, but its timeline is rebuilt from this snapshot alone.
        val previous = existing
            ?.takeIf { it.parserVersion == parsed.parserVersion }
            ?.messages
            ?: emptyList()
        val timeline = merger.mergeTimeline(previous, parsed.messages)
        // Avatar fields fall back to the existing record's values when this snapshot has no
        // avatar. A merged timeline of 250 messages keeps only entries 51 to 250.
        val updated = ConversationRecord(
            userId = existing?.userId ?: newUserId(),
            nickname = canonicalNickname,
            avatarHash = avatar?.hash ?: existing?.avatarHash,
            avatarAverageHash = avatar?.averageHash ?: existing?.avatarAverageHash,
            avatarBytes = avatar?.bytes ?: existing?.avatarBytes,
            parserVersion = parsed.parserVersion,
            messages = timeline.takeLast(MAX_MESSAGES_PER_USER),
            updatedAtMs = System.currentTimeMillis(),
        )
        // A found match is replaced in place; otherwise the new record is appended.
        if (matchIndex >= 0) records[matchIndex] = updated else records += updated
        // The three dedup passes run only for a named peer, never for the placeholder.
        if (nickname != "未识别联系人") {
            val normalizedNickname = nicknameKey(nickname)
            // This removes older-parser records with the same nickname key and a positive avatar
            // match, since the new parse supersedes them.
            records.removeAll {
                it.userId != updated.userId && it.parserVersion < parsed.parserVersion &&
                    nicknameKey(it.nickname) == normalizedNickname &&
                    hasPositiveAvatarMatch(it, avatar)
            }
            // With avatar evidence and at least one peer message, anonymous records whose
            // timeline is contained in this snapshot are dropped.
            if (avatar != null && parsed.messages.any { it.direction == MessageDirection.PEER }) {
                records.removeAll {
                    it.userId != updated.userId && it.nickname == "未识别联系人" &&
                        isReliableContainedSnapshot(it.messages, parsed.messages)
                }
            }
            // This removes other same-version records with the same key when they either match the
            // avatar positively and reliably overlap the merged timeline, or simply have a similar
            // avatar.
            records.removeAll {
                it.userId != updated.userId && it.parserVersion == parsed.parserVersion &&
                    nicknameKey(it.nickname) == normalizedNickname && (hasPositiveAvatarMatch(it, avatar) && hasReliableMessageOverlap(it.messages, updated.messages) || avatar != null && isAvatarSimilar(it, avatar))
            }
        }
        // Records are sorted newest first before the cap, so the least recently updated records
        // beyond MAX_USERS are discarded.
        writeRecords(records.sortedByDescending(ConversationRecord::updatedAtMs).take(MAX_USERS))
        // The result carries the raw parsed messages and the prior timeline, not the merged one.
        return ConversationHistoryResult(updated.userId, updated.nickname, updated.avatarBytes, parsed.messages, previous)
    }

    private fun findMatch(
        records: List<ConversationRecord>,
        nickname: String,
        avatar: AvatarIdentity?,
    ): Int {
        val key = nicknameKey(nickname)
        // Identity matching needs avatar evidence: only stored records whose avatar hashes are
        // close to the current avatar qualify, and the nickname must still agree.
        if (avatar == null) return -1
        // Candidates need a stored avatarHash within MAX_AVATAR_DISTANCE bits, and also an average
        // hash within MAX_AVERAGE_AVATAR_DISTANCE when one is stored. They are ranked by summed
        // distance, with ties going to the older updatedAtMs, and the first candidate whose
        // nickname key matches wins. For example, distances (3, none) sum to 3 and outrank (2, 4),
        // which sum to 6.
        return records.indices
            .filter { records[it].avatarHash != null }
            .map {
                val avatarDistance = AvatarIdentityExtractor.hammingDistance(records[it].avatarHash!!, avatar.hash)
                val averageDistance = records[it].avatarAverageHash
                    ?.let { stored -> AvatarIdentityExtractor.hammingDistance(stored, avatar.averageHash) }
                Triple(it, avatarDistance, averageDistance)
            }
            .filter { (_, avatarDistance, averageDistance) -> avatarDistance <= MAX_AVATAR_DISTANCE && (averageDistance == null || averageDistance <= MAX_AVERAGE_AVATAR_DISTANCE) }
            .sortedWith(
                compareBy<Triple<Int, Int, Int?>> { (_, avatarDistance, averageDistance) ->
                    avatarDistance + (averageDistance ?: 0)
                }.thenBy { (index, _, _) -> records[index].updatedAtMs },
            ).firstOrNull { nicknameKey(records[it.first].nickname) == key }?.first ?: -1
    }

    private fun isAvatarSimilar(record: ConversationRecord, avatar: AvatarIdentity): Boolean {
        // The stored hashes may be null; the decision is left to ConversationIdentityPolicy.
        return ConversationIdentityPolicy.avatarsAreSimilar(record.avatarHash, record.avatarAverageHash, avatar.hash, avatar.averageHash)
    }

    private fun hasPositiveAvatarMatch(record: ConversationRecord, avatar: AvatarIdentity?): Boolean {
        // The current avatar may be absent, so both of its hashes may be passed as null.
        return ConversationIdentityPolicy.hasPositiveAvatarMatch(record.avatarHash, record.avatarAverageHash, avatar?.hash, avatar?.averageHash)
    }

    // A fully unknown snapshot without avatar can only be matched against another unknown
    // snapshot with an identical normalized message timeline.
    private fun findSameUnknownSnapshot(
        records: List<ConversationRecord>, nickname: String, avatar: AvatarIdentity?, currentMessages: List<RecognizedMessage>,
    ): Int = if (nickname == "未识别联系人" && avatar == null && currentMessages.size >= 2) records.indexOfFirst { it.nickname == "未识别联系人" && sameMessageSequence(it.messages, currentMessages) } else -1

    // Finds the oldest record of the same parser version with the same nickname, a positive
    // avatar match and a reliable message overlap with the current snapshot.
    private fun findSameNameOverlappingSnapshot(
        records: List<ConversationRecord>, nickname: String, parserVersion: Int,
        avatar: AvatarIdentity?, currentMessages: List<RecognizedMessage>,
    ): Int {
        val key = nicknameKey(nickname)
        // The placeholder name, or a name whose key is empty, never matches by name.
        if (nickname == "未识别联系人" || key.isBlank()) return -1
        // minByOrNull picks the earliest-updated qualifying record, so duplicates collapse into
        // the oldest one.
        return records.withIndex().filter {
            it.value.parserVersion == parserVersion && nicknameKey(it.value.nickname) == key &&
                hasPositiveAvatarMatch(it.value, avatar) &&
                hasReliableMessageOverlap(it.value.messages, currentMessages)
        }.minByOrNull { it.value.updatedAtMs }?.index ?: -1
    }

    private fun hasReliableMessageOverlap(first: List<RecognizedMessage>, second: List<RecognizedMessage>): Boolean {
        // Containment is checked both ways, so either timeline may be the shorter one.
        return isReliableContainedSnapshot(first, second) || isReliableContainedSnapshot(second, first)
    }

    // Finds the most recent record from an older parser with the same nickname and a positive
    // avatar match, so that the new parse replaces it.
    private fun findParserUpgradeMatch(
        records: List<ConversationRecord>,
        nickname: String,
        parserVersion: Int,
        avatar: AvatarIdentity?,
    ): Int {
        val key = nicknameKey(nickname)
        return when {
            nickname == "未识别联系人" || key.isBlank() -> -1
            else -> records.withIndex().filter {
                it.value.parserVersion < parserVersion &&
                    nicknameKey(it.value.nickname) == key && hasPositiveAvatarMatch(it.value, avatar)
            }.maxByOrNull { it.value.updatedAtMs }?.index ?: -1
        }
    }

    // The candidate timeline must appear as an exact contiguous run inside the current one.
    private fun isReliableContainedSnapshot(
        candidate: List<RecognizedMessage>,
        current: List<RecognizedMessage>,
    ): Boolean {
        // A candidate shorter than MIN_ANONYMOUS_OVERLAP never counts, so one shared line cannot
        // link two records. A 3-message candidate inside a 5-message timeline is tested against 3
        // windows.
        if (candidate.size < MIN_ANONYMOUS_OVERLAP || candidate.size > current.size) return false
        return current.windowed(candidate.size).any { sameMessageSequence(candidate, it) }
    }

    private fun sameMessageSequence(left: List<RecognizedMessage>, right: List<RecognizedMessage>): Boolean {
        // Only direction and normalizedText are compared; raw text and confidence are ignored.
        return left.size == right.size && left.zip(right).all { (old, new) ->
            old.direction == new.direction && old.normalizedText == new.normalizedText
        }
    }

    /**
     * Spaces left after normalization are stripped, so names differing only in such spacing share
     * one key.
     */
    private fun nicknameKey(nickname: String): String = TextNormalizer.normalize(nickname).replace(" ", "")

    /**
     * Any parse failure, even in one entry, yields an empty list for the whole store.
     */
    private fun readRecords(): List<ConversationRecord> = runCatching {
        val root = JSONArray(prefs.getString(KEY_RECORDS, "[]"))
        List(root.length()) { root.getJSONObject(it).toRecord() }
    }.getOrDefault(emptyList())

    private fun writeRecords(records: List<ConversationRecord>) {
        val root = JSONArray().apply { records.forEach { put(it.toJson()) } }
        // apply() commits asynchronously, but the in-memory preferences update at once, so the
        // next readRecords sees this write.
        prefs.edit().putString(KEY_RECORDS, root.toString()).apply()
    }

    private fun ConversationRecord.toJson(): JSONObject = JSONObject().apply {
        put("userId", userId)
        put("nickname", nickname)
        // Hashes are stored as decimal strings and read back with toLongOrNull.
        avatarHash?.let { put("avatarHash", it.toString()) }
        avatarAverageHash?.let { put("avatarAverageHash", it.toString()) }
        // NO_WRAP is used for both encoding and decoding, so the Base64 text stays on one line.
        avatarBytes?.let { put("avatar", Base64.encodeToString(it, Base64.NO_WRAP)) }
        put("parserVersion", parserVersion)
        put("updatedAt", updatedAtMs)
        put("messages", JSONArray().apply {
            messages.forEach { message ->
                put(JSONObject().apply {
                    // Only direction, text and confidence are persisted. The message box is not
                    // saved, and readback substitutes a zero IntBox.
                    put("direction", message.direction.name)
                    put("text", message.text)
                    put("confidence", message.confidence.toDouble())
                })
            }
        })
    }

    private fun JSONObject.toRecord(): ConversationRecord {
        val jsonMessages = optJSONArray("messages") ?: JSONArray()
        val messages = List(jsonMessages.length()) { index ->
            jsonMessages.getJSONObject(index).let { item ->
                RecognizedMessage(
                    runCatching { MessageDirection.valueOf(item.getString("direction")) }.getOrDefault(MessageDirection.UNKNOWN),
                    item.optString("text"), IntBox(0, 0, 0, 0), item.optDouble("confidence", 0.0).toFloat(),
                )
            }
        }
        // userId is the only required field: a missing one throws, and readRecords then returns
        // nothing. Other fields default to the placeholder name, parser version 1 and updatedAt 0.
        return ConversationRecord(
            userId = getString("userId"),
            nickname = optString("nickname", "未识别联系人"),
            avatarHash = optString("avatarHash").takeIf(String::isNotBlank)?.toLongOrNull(),
            avatarAverageHash = optString("avatarAverageHash").takeIf(String::isNotBlank)?.toLongOrNull(),
            avatarBytes = optString("avatar").takeIf(String::isNotBlank)?.let { Base64.decode(it, Base64.NO_WRAP) },
            parserVersion = optInt("parserVersion", 1), messages = messages, updatedAtMs = optLong("updatedAt", 0L),
        )
    }

    /**
     * The id is a fixed prefix followed by the first 12 hex characters of a random UUID with its
     * dashes removed.
     */
    private fun newUserId(): String = "wx-local-${UUID.randomUUID().toString().replace("-", "").take(12)}"
    private fun isUnsupportedLegacyGroupTitle(nickname: String): Boolean {
        // Full-width parentheses are mapped to ASCII, so both forms match
        // LEGACY_GROUP_COUNT_TITLE.
        val normalized = nickname.trim().replace('（', '(').replace('）', ')')
        return normalized == "群聊" || normalized.matches(LEGACY_GROUP_COUNT_TITLE)
    }

    // Records of the occlusion-unsafe parser version whose messages look like notification
    // summaries ("[N条]...:") are treated as notification overlays.
    private fun isNotificationOverlayRecord(record: ConversationRecord): Boolean = record.parserVersion == UNSAFE_OCCLUSION_PARSER_VERSION &&
        record.messages.any { NOTIFICATION_SUMMARY_PREFIX.containsMatchIn(it.text.trim()) }

    /**
     * This is one stored conversation. userId is the stable key handed to callers, and the two
     * avatar hashes are compared by Hamming distance.
     */
    private data class ConversationRecord(
        val userId: String, val nickname: String, val avatarHash: Long?,
        val avatarAverageHash: Long?, val avatarBytes: ByteArray?, val parserVersion: Int,
        val messages: List<RecognizedMessage>, val updatedAtMs: Long,
    )

    private companion object {
        const val CURRENT_SAFE_PARSER_VERSION = 6
        const val UNSAFE_OCCLUSION_PARSER_VERSION = 5
        const val MAX_USERS = 100
        const val MAX_MESSAGES_PER_USER = 200
        const val KEY_RECORDS = "records"
        const val MIN_ANONYMOUS_OVERLAP = 2
        const val MAX_AVATAR_DISTANCE = 12
        const val MAX_AVERAGE_AVATAR_DISTANCE = 14
        const val PREFS = "communication_history_v1"
        /**
         * This matches any title ending in parenthesized digits, such as "Team(12)".
         */
        val LEGACY_GROUP_COUNT_TITLE = Regex("^.*\\(\\d+\\)$")
        val NOTIFICATION_SUMMARY_PREFIX = Regex("^\\[?\\d+条]?[^\\n]*[：:]")
    }
}
