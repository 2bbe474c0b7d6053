/*
 * Turns OCR text blocks from a chat screenshot into a ParsedChat with a peer nickname, directional
 * messages and an avatar crop box. Detected visual regions are optional input. parse drives the
 * whole path: it picks a title block, drops chrome, timestamps, system notices, attachment and
 * mini-program areas, then groups the remaining lines into bubbles. Each bubble's direction is
 * settled by a vote over its lines, and the bubble becomes one message. Messages are returned only
 * when the title looks one-to-one and no service marker sits in the top region. The object holds
 * only fixed pattern tables, so its helpers depend on nothing but their arguments.
 */
package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.ChatVisualEvidence
import com.valmetia.imemodule.communication.model.IntBox
import com.valmetia.imemodule.communication.model.MessageDirection
import com.valmetia.imemodule.communication.model.OcrTextBlock
import com.valmetia.imemodule.communication.model.ParsedChat
import com.valmetia.imemodule.communication.model.RecognizedMessage
import com.valmetia.imemodule.communication.model.VisualRegion
import com.valmetia.imemodule.communication.model.VisualRegionType

object WeChat1v1ChatParser {

    /**
     * Each pattern is anchored, so a block counts as a timestamp only when its whole trimmed text
     * is one. Examples are "12:05", a time after a half-day word, a full date with year, a
     * month-day pair, or a weekday or month-day followed by a time.
     */
    private val timePatterns = listOf(
        Regex("^\\d{1,2}[:：]\\d{2}$"),
        Regex("^(上午|下午|早上|晚上)\\d{1,2}[:：]\\d{2}$"),
        Regex("^\\d{4}[-/.年]\\d{1,2}[-/.月]\\d{1,2}日?$"),
        Regex("^\\d{1,2}[-/.]\\d{1,2}$"),
        Regex("^\\d{1,2}月\\d{1,2}日$"),
        Regex("^(周|星期)[一二三四五六日天] ?(上午|下午|早上|晚上)? ?\\d{1,2}[:：]\\d{2}$"),
        Regex("^\\d{1,2}月\\d{1,2}日 ?(上午|下午|早上|晚上)? ?\\d{1,2}[:：]\\d{2}$"),
    )
    /**
     * Relative day labels that WeChat shows alone as timestamps.
     */
    private val DATE_LABELS = setOf("昨天", "今天", "明天", "前天")
    /**
     * Stripped from both ends before time matching, because OCR can read dividers beside a
     * timestamp as these glyphs. For example, "l12:30" becomes "12:30".
     */
    private val OCR_TIME_PREFIX_NOISE = setOf('|', '丨', 'I', 'l', '·', '•', '—', '-', ' ')
    /**
     * A narrower set, used only to strip a leading glyph from bubble text in
     * cleanMessageBlockText.
     */
    private val LEADING_OCR_NOISE = setOf('|', '丨', '·', '•')
    /**
     * A title ending in a parenthesised count, such as "Team(12)", marks a group chat. Full-width
     * parentheses are converted before matching.
     */
    private val GROUP_COUNT_TITLE = Regex("^.*\\(\\d+\\)$")
    /**
     * Call status cards. They are compared against text with all spaces and newlines removed.
     */
    private val CALL_CARD_EXACT = setOf("已结束", "已取消", "已拒绝", "未接听", "已结束通话", "对方已结束", "对方已取消", "对方已拒绝", "对方未接听", "通话已结束")
    /**
     * Matched against the trimmed original text, so whitespace before the duration is allowed.
     */
    private val CALL_DURATION_CARD = Regex("^(?:语音|视频)?通话时长\\s*\\d{1,2}[:：]\\d{2}$")
    /**
     * The extension must be followed by whitespace or the end of the line, so "plan.pdf 2 MB"
     * matches but "x.pdfs" does not.
     */
    private val FILE_NAME_SUFFIX = Regex(
        "\\.(pdf|docx?|xlsx?|pptx?|zip|rar|7z|txt|csv|apk|mp3|m4a|wav|mp4|mov|jpg|jpeg|png)(?:$|\\s)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Applied after spaces are removed, so "1.5 MB" counts as a size.
     */
    private val FILE_SIZE = Regex("^\\d+(?:\\.\\d+)?(?:B|KB|MB|GB|TB)$", RegexOption.IGNORE_CASE)
    private val FILE_TYPE_TOKENS = setOf("PDF", "DOC", "DOCX", "XLS", "XLSX", "PPT", "PPTX", "ZIP", "RAR", "TXT", "APK")
    /**
     * Any of these strings, found case-insensitively in an unhinted top-region block, marks the
     * page unsupported.
     */
    private val UNSUPPORTED_SERVICE_MARKERS = setOf("OpenClaw", "PicoClaw")
    /**
     * Captures the whitespace after the comma so normalizeKnownWeChatBubbleText can keep it in
     * place.
     */
    private val FRIEND_VERIFICATION_GREETING = Regex("朋友验证请求，(\\s*)我们可以开始聊天了")
    /**
     * Screen chrome labels that can never be taken as a nickname.
     */
    private val SETTINGS_AND_TITLE_TOKENS = setOf(
        "返回",
        "微信",
        "聊天信息",
        "更多",
        "搜索",
        "设置",
        "通讯录",
        "发现",
        "正在输入",
        "对方正在输入",
    )

    /**
     * Builds a conservative WeChat 1v1 chat model.
     *
     * The parser intentionally drops low-confidence or ambiguous fragments instead
     * of guessing text and sender.
     */
    fun parse(
        imageWidth: Int,
        imageHeight: Int,
        blocks: List<OcrTextBlock>,
        visualEvidence: ChatVisualEvidence? = null,
        config: WeChat1v1LayoutConfig = WeChat1v1LayoutConfig(),
    ): ParsedChat {
        // Both dimensions are later used as divisors for ratios. A zero or negative value throws
        // IllegalArgumentException here instead.
        require(imageWidth > 0) { "imageWidth must be positive" }
        require(imageHeight > 0) { "imageHeight must be positive" }

        // The nickname is chosen from the unfiltered blocks, because isNonMessageText discards the
        // top region where the title sits.
        val nickname = selectNickname(blocks, imageWidth, imageHeight, config)

        val visualBubbles = visualEvidence?.regions
            ?.filter { it.type == VisualRegionType.SELF_BUBBLE || it.type == VisualRegionType.PEER_BUBBLE }
            .orEmpty()
        val attachments = attachmentRegions(blocks, visualEvidence)
        val miniProgramBands = miniProgramBands(blocks, visualEvidence)
        // When a mini-program band exists, friend-verification text inside a bubble is still
        // treated as system text (see isWeChatSystemText).
        val hasVisuallySeparatedLink = miniProgramBands.isNotEmpty()
        // Blocks are rejected by text rules first, then by attachment areas, then by mini-program
        // bands. Leading-noise cleanup runs only on the survivors, and sorting by top then left
        // gives groupIntoBubbles reading order.
        val filtered = blocks
            .filterNot { isNonMessageText(it, imageWidth, imageHeight, visualBubbles, visualEvidence, hasVisuallySeparatedLink, config) }
            .filterNot { block -> attachments.any { isInsideExpandedAttachmentRegion(block, it.box, imageWidth, config) } }
            .filterNot { block -> miniProgramBands.any { block.box.centerY in it } }
            .map { cleanMessageBlockText(it, visualBubbles, config) }
            .sortedWith(compareBy<OcrTextBlock> { it.box.top }.thenBy { it.box.left })

        val bubbles = groupIntoBubbles(filtered, visualEvidence, config, imageWidth, imageHeight)
        var droppedBubbleCount = 0
        val messages = bubbles.mapNotNull { bubble ->
            val directions = bubble.map { classifyDirection(it, imageWidth, config) }
            val bubbleDirection = resolveBubbleDirection(directions) ?: run {
                // Adds the number of blocks in each bubble whose direction cannot be settled, not
                // the number of such bubbles.
                droppedBubbleCount += bubble.size
                return@mapNotNull null
            }
            blocksToMessage(bubble, bubbleDirection)
        }
            .sortedWith(compareBy<RecognizedMessage> { it.box.top }.thenBy { it.box.left })

        val confidentNickname = nickname != null && isSupportedOneToOneTitle(nickname.text)
        val hasUnsupportedServicePage = isUnsupportedServicePage(blocks, imageHeight, config)
        val supported = confidentNickname && !hasUnsupportedServicePage
        // On an unsupported page the nickname and confidences are still reported, but no messages
        // are.
        val visibleMessages = if (supported) messages else emptyList()
        // The highest-confidence detected avatar wins. Without one, a crop is derived from the
        // first visible peer message, so a page with no peer message yields no crop.
        val avatarEvidence = visualEvidence?.regionsOf(VisualRegionType.PEER_AVATAR)?.maxByOrNull { it.confidence }
        val avatarCrop = avatarEvidence?.box ?: visibleMessages.firstOrNull { it.direction == MessageDirection.PEER }
            ?.let { peer -> avatarCropBox(peer, imageWidth, imageHeight, config) }
        val textCandidateCount = filtered.size
        val hintedCandidateCount = filtered.count { it.directionHint != MessageDirection.UNKNOWN }

        return ParsedChat(
            peerNickname = nickname?.text?.trim(),
            nicknameConfidence = nickname?.confidence ?: 0f,
            pageSupported = supported,
            pageOccluded = visualEvidence?.pageOccluded == true,
            messages = visibleMessages,
            recommendedAvatarCropBox = avatarCrop,
            avatarDetectionConfidence = avatarEvidence?.confidence ?: if (avatarCrop != null) 0.25f else 0f,
            hintedMessageFraction = if (textCandidateCount == 0) 0f else hintedCandidateCount.toFloat() / textCandidateCount,
            parserVersion = config.parserVersion,
            droppedUncertainCount = droppedBubbleCount,
        )
    }

    /**
     * Keeps unhinted, confident blocks centred in the top title band with plausible text. Among
     * those, the one with the smallest top wins; the result is null when none qualify.
     */
    private fun selectNickname(
        blocks: List<OcrTextBlock>,
        imageWidth: Int,
        imageHeight: Int,
        config: WeChat1v1LayoutConfig,
    ): OcrTextBlock? = blocks
        .asSequence()
        .filter { it.directionHint == MessageDirection.UNKNOWN }
        .filter { it.confidence >= config.minNicknameConfidence }
        .filter { isInTopCenter(it, imageWidth, imageHeight, config) }
        .filter { isLikelyNicknameText(it.text, config) }
        .minByOrNull { it.box.top }

    private fun isInTopCenter(
        block: OcrTextBlock,
        imageWidth: Int,
        imageHeight: Int,
        config: WeChat1v1LayoutConfig,
    ): Boolean {
        // Works in ratios of image size, so one config serves any resolution. Both ranges are
        // inclusive.
        val xRatio = block.box.centerX.toFloat() / imageWidth.toFloat()
        val yRatio = block.box.centerY.toFloat() / imageHeight.toFloat()
        return yRatio in config.statusBarBottomFraction..config.topRegionFraction &&
            xRatio in config.nicknameCenterLeftFraction..config.nicknameCenterRightFraction
    }

    private fun isLikelyNicknameText(text: String, config: WeChat1v1LayoutConfig): Boolean {
        val normalized = text.trim()
        // The length bounds are inclusive and apply to the trimmed text.
        if (normalized.length !in config.minNicknameLength..config.maxNicknameLength) return false
        if (isTimeText(normalized)) return false
        return normalized !in SETTINGS_AND_TITLE_TOKENS
    }

    private fun isSupportedOneToOneTitle(text: String): Boolean {
        // Full-width parentheses are turned into ASCII ones so that a title like "群聊（3）" matches
        // GROUP_COUNT_TITLE. The bare label 群聊 is rejected outright.
        val compact = text.trim().replace('（', '(').replace('）', ')')
        return compact != "群聊" && !GROUP_COUNT_TITLE.matches(compact)
    }

    /**
     * Returns true when the block must be dropped. The checks run from cheapest to most specific,
     * and the first match wins.
     */
    private fun isNonMessageText(
        block: OcrTextBlock,
        imageWidth: Int,
        imageHeight: Int,
        visualBubbles: List<VisualRegion>,
        visualEvidence: ChatVisualEvidence?,
        hasVisuallySeparatedLink: Boolean,
        config: WeChat1v1LayoutConfig,
    ): Boolean {
        val text = block.text.trim()
        if (text.isEmpty()) return true
        val inVisualBubble = visualBubbles.any { isCenterInside(block.box, it.box) }
        // Text whose centre lies in a detected bubble is held to minBubbleTextConfidence. All
        // other text uses minConfidence.
        if (block.confidence < if (inVisualBubble) config.minBubbleTextConfidence else config.minConfidence) return true
        // The height threshold is scaled by image width, not height.
        if (block.box.height < imageWidth * config.minMessageTextHeightFraction) return true
        val statusBarBottom = imageHeight * config.statusBarBottomFraction
        if (block.box.bottom <= statusBarBottom) return true
        // The let block returns Unit whenever it does not return early. It is therefore never
        // null, so run applies the fixed top and bottom fractions only when no content box was
        // detected. The content box test is half-open: centerY must be at least its top and below
        // its bottom.
        visualEvidence?.contentBox?.let { content ->
            if (block.box.centerY < content.top || block.box.centerY >= content.bottom) return true
        } ?: run {
            if (block.box.centerY <= imageHeight * config.topRegionFraction) return true
            if (block.box.top >= imageHeight * config.messageRegionBottomFraction) return true
        }
        // Drops blocks lying wholly within the left gutter or starting inside the right one.
        if (block.box.right <= imageWidth * config.avatarGutterLeftFraction) return true
        if (block.box.left >= imageWidth * config.avatarGutterRightFraction) return true
        // Once any bubble was detected, an unhinted block outside every bubble is treated as
        // background text.
        if (visualBubbles.isNotEmpty() && block.directionHint == MessageDirection.UNKNOWN && !inVisualBubble) return true
        if (isTimeText(text)) return true
        return isWeChatSystemText(text, inVisualBubble, hasVisuallySeparatedLink)
    }

    /**
     * For each bubble region, gathers the lines of every block whose centre falls inside it.
     * Separator glyphs become spaces and runs of whitespace collapse to one space. A bubble is an
     * attachment when two of three cues agree: a file name, a size token or a bare type token. For
     * example, lines "plan.docx" and "1.2 MB" give a name and a size, so the bubble qualifies.
     */
    private fun attachmentRegions(
        blocks: List<OcrTextBlock>,
        visualEvidence: ChatVisualEvidence?,
    ): List<VisualRegion> {
        val bubbles = visualEvidence?.regions
            ?.filter { it.type == VisualRegionType.SELF_BUBBLE || it.type == VisualRegionType.PEER_BUBBLE }
            .orEmpty()
        return bubbles.filter { bubble ->
            val inside = blocks.filter { block ->
                block.box.centerX in bubble.box.left.toFloat()..bubble.box.right.toFloat() &&
                    block.box.centerY in bubble.box.top.toFloat()..bubble.box.bottom.toFloat()
            }
            val lines = inside.flatMap { block ->
                block.text.lineSequence()
                    .map { it.trim().replace(Regex("[·•|丨]"), " ").replace(Regex("\\s+"), " ") }
                    .filter { it.isNotEmpty() }.toList()
            }
            val hasName = lines.any { FILE_NAME_SUFFIX.containsMatchIn(it) }
            val hasSize = lines.any { FILE_SIZE.matches(it.replace(" ", "")) }
            val hasType = lines.any { it.uppercase() in FILE_TYPE_TOKENS }
            (hasName && (hasSize || hasType)) || (hasSize && hasType)
        }
    }

    private fun isInsideExpandedAttachmentRegion(
        block: OcrTextBlock,
        box: IntBox,
        imageWidth: Int,
        config: WeChat1v1LayoutConfig,
    ): Boolean {
        // Only the horizontal bounds are widened, by a fraction of image width on each side; the
        // vertical bounds stay exact. For example, a 0.05 fraction on a 1080-pixel width widens
        // each side by 54 pixels. All comparisons are inclusive.
        val expansion = (imageWidth * config.attachmentRegionHorizontalExpansionFraction).toInt()
        return block.box.centerX >= box.left - expansion &&
            block.box.centerX <= box.right + expansion &&
            block.box.centerY >= box.top &&
            block.box.centerY <= box.bottom
    }


    /**
     * Contact-added notices and call cards are always system text. Friend-verification wording
     * counts as system text only outside a bubble, or inside one when the page has a mini-program
     * band.
     */
    private fun isWeChatSystemText(text: String, inVisualBubble: Boolean, hasVisuallySeparatedLink: Boolean): Boolean {
        val compact = text.replace("\n", "").replace(" ", "")
        val alwaysSystem = compact.contains("刚刚把你添加到通讯录") || compact.startsWith("你已添加了") ||
            CALL_DURATION_CARD.matches(text.trim()) || compact in CALL_CARD_EXACT
        if (alwaysSystem) return true
        return (compact.contains("朋友验证") || compact.contains("可以开始聊天了")) &&
            (!inVisualBubble || hasVisuallySeparatedLink)
    }

    private fun isUnsupportedServicePage(
        blocks: List<OcrTextBlock>,
        imageHeight: Int,
        config: WeChat1v1LayoutConfig,
    ): Boolean = blocks.any { block ->
        block.directionHint == MessageDirection.UNKNOWN &&
            block.box.centerY <= imageHeight * config.topRegionFraction &&
            UNSUPPORTED_SERVICE_MARKERS.any { marker -> block.text.contains(marker, ignoreCase = true) }
    }

    /**
     * For each block whose space-stripped text contains 小程序, builds a vertical band. It runs from
     * the lowest bubble bottom strictly above the marker's top down to the marker's bottom.
     * Without such a bubble it starts at the content box top, or at 0. For example, bubble bottoms
     * 300 and 520 with a marker spanning 600..640 give the band 520..640.
     */
    private fun miniProgramBands(blocks: List<OcrTextBlock>, visualEvidence: ChatVisualEvidence?): List<ClosedFloatingPointRange<Float>> {
        val contentTop = visualEvidence?.contentBox?.top?.toFloat() ?: 0f
        val bubbleBottoms = visualEvidence?.regions.orEmpty()
            .filter { it.type == VisualRegionType.SELF_BUBBLE || it.type == VisualRegionType.PEER_BUBBLE }
            .map { it.box.bottom.toFloat() }
        return blocks
            .filter { it.text.replace(" ", "").contains("小程序") }
            .map { marker ->
                val top = bubbleBottoms.filter { it < marker.box.top }.maxOrNull() ?: contentTop
                top..marker.box.bottom.toFloat()
            }
    }

    private fun groupIntoBubbles(
        blocks: List<OcrTextBlock>,
        visualEvidence: ChatVisualEvidence?,
        config: WeChat1v1LayoutConfig,
        imageWidth: Int,
        imageHeight: Int,
    ): List<List<OcrTextBlock>> {
        val regions = visualEvidence?.regions
            ?.filter { it.type == VisualRegionType.SELF_BUBBLE || it.type == VisualRegionType.PEER_BUBBLE }
            .orEmpty()
        // A LinkedHashMap keeps the regions in the order their first block arrived. A block whose
        // centre lies in several regions goes to the first one in the region list.
        val groupedByRegion = linkedMapOf<VisualRegion, MutableList<OcrTextBlock>>()
        val withoutRegion = mutableListOf<OcrTextBlock>()
        blocks.forEach { block ->
            val region = regions.firstOrNull { isCenterInside(block.box, it.box) }
            if (region == null) withoutRegion += block else groupedByRegion.getOrPut(region) { mutableListOf() } += block
        }
        val bubbles = groupedByRegion.values
            .map { lines -> lines.sortedWith(compareBy<OcrTextBlock> { it.box.top }.thenBy { it.box.left }).toMutableList() }
            .toMutableList()
        // Loose blocks are appended greedily to the last bubble in the list when they join its
        // last line. Region groups come first in the list, so the first loose block is tested
        // against the last region group.
        withoutRegion.sortedWith(compareBy<OcrTextBlock> { it.box.top }.thenBy { it.box.left })
            .forEach { block ->
                val previous = bubbles.lastOrNull()?.lastOrNull()
                if (previous != null && canJoinLines(previous, block, imageWidth, imageHeight, config)) {
                    bubbles.last() += block
                } else bubbles += mutableListOf(block)
            }
        // Order bubbles top to bottom by their first line.
        return bubbles.sortedBy { bubble -> bubble.first().box.top }
    }

    private fun canJoinLines(
        upper: OcrTextBlock,
        lower: OcrTextBlock,
        imageWidth: Int,
        imageHeight: Int,
        config: WeChat1v1LayoutConfig,
    ): Boolean {
        // A line never joins one on the other side of the screen, whatever the gap.
        if (isOppositeSide(upper, lower, imageWidth, config)) return false

        val verticalGap = lower.box.top - upper.box.bottom
        // Boxes that overlap vertically are kept apart.
        if (verticalGap < 0) return false

        // The smaller line height sets the limit. It is clamped to at least 1, so a zero-height
        // box still yields a non-negative gap.
        val lineHeight = minOf(upper.box.height, lower.box.height).coerceAtLeast(1)
        val gapByLineHeight = (lineHeight * config.maxLineGapLineHeightRatio).toInt()
        val gapByImageHeight = (imageHeight * config.maxLineGapFraction).toInt()
        // The tighter of the two limits applies. For example, with line heights of 40 and 44 and a
        // ratio of 0.8 the line limit is 32; on a 2400-pixel image with a 0.02 fraction the image
        // limit is 48, so any gap over 32 splits the lines.
        if (verticalGap > minOf(gapByImageHeight, gapByLineHeight)) return false

        return upper.box.horizontalOverlapFraction(lower.box) >= config.minLineOverlapFraction
    }

    private fun isOppositeSide(
        upper: OcrTextBlock,
        lower: OcrTextBlock,
        imageWidth: Int,
        config: WeChat1v1LayoutConfig,
    ): Boolean {
        // Hints are trusted only when both lines have one. Otherwise both lines are judged by
        // position.
        if (upper.directionHint != MessageDirection.UNKNOWN && lower.directionHint != MessageDirection.UNKNOWN) {
            return upper.directionHint != lower.directionHint
        }
        val upperXRatio = upper.box.centerX.toFloat() / imageWidth.toFloat()
        val lowerXRatio = lower.box.centerX.toFloat() / imageWidth.toFloat()
        val center = config.centerUncertainHalfFraction
        fun side(xRatio: Float): Int = when {
            xRatio <= 0.5f - center -> -1
            xRatio >= 0.5f + center -> 1
            else -> 0
        }
        // A line whose centre lies in the uncertain middle band never counts as opposite.
        return side(upperXRatio) != 0 && side(lowerXRatio) != 0 && side(upperXRatio) != side(lowerXRatio)
    }

    private fun classifyDirection(
        block: OcrTextBlock,
        imageWidth: Int,
        config: WeChat1v1LayoutConfig,
    ): MessageDirection {
        // An OCR-provided hint always overrides geometry.
        if (block.directionHint != MessageDirection.UNKNOWN) return block.directionHint
        val leftMargin = block.box.left.toFloat() / imageWidth.toFloat()
        val rightMargin = 1f - (block.box.right.toFloat() / imageWidth.toFloat())
        val edgeDelta = kotlin.math.abs(leftMargin - rightMargin)
        // First test: the line hugs one edge and is clearly nearer that edge. For example, on a
        // 1000-pixel width with left 120 and right 600, the margins are 0.12 and 0.4 with a delta
        // of 0.28. If 0.12 lies within the band and 0.28 meets the dominance threshold, the result
        // is PEER.
        if (minOf(leftMargin, rightMargin) <= config.peerMarginBandFraction &&
            edgeDelta >= config.minEdgeDominanceFraction
        ) {
            return if (leftMargin < rightMargin) MessageDirection.PEER else MessageDirection.SELF
        }
        // Fallback: the centre position decides, and the middle band stays UNKNOWN.
        val centerRatio = block.box.centerX.toFloat() / imageWidth.toFloat()
        val center = config.centerUncertainHalfFraction
        return when {
            centerRatio <= 0.5f - center -> MessageDirection.PEER
            centerRatio >= 0.5f + center -> MessageDirection.SELF
            else -> MessageDirection.UNKNOWN
        }
    }

    /**
     * UNKNOWN votes are ignored. A bubble takes a side when the lines agree unanimously, or when
     * at least two lines outvote a single dissenter. For example, [PEER, PEER, SELF] gives PEER,
     * while [PEER, SELF] or all UNKNOWN give null.
     */
    private fun resolveBubbleDirection(directions: List<MessageDirection>): MessageDirection? {
        val peer = directions.count { it == MessageDirection.PEER }
        val self = directions.count { it == MessageDirection.SELF }
        return when {
            peer > 0 && self == 0 -> MessageDirection.PEER
            self > 0 && peer == 0 -> MessageDirection.SELF
            peer >= 2 && self == 1 -> MessageDirection.PEER
            self >= 2 && peer == 1 -> MessageDirection.SELF
            else -> null
        }
    }

    private fun blocksToMessage(blocks: List<OcrTextBlock>, direction: MessageDirection): RecognizedMessage {
        // reduce needs a non-empty list. Every bubble from groupIntoBubbles starts with one block,
        // so this holds.
        val union = blocks.map { it.box }.reduce { acc, box -> acc.union(box) }
        val rawText = blocks.joinToString("\n") { it.text.trim() }.trim()
        // The message is only as confident as its weakest line.
        val confidence = blocks.minOf { it.confidence }
        return RecognizedMessage(
            direction = direction,
            text = normalizeKnownWeChatBubbleText(rawText),
            box = union,
            confidence = confidence,
        )
    }

    /**
     * Places a square at a fixed left fraction. Its side is capped both by the width fraction and
     * by the width remaining to the right. It is set above the first peer message by a multiple of
     * its side, then clamped so it stays inside the image vertically.
     */
    private fun avatarCropBox(
        firstPeer: RecognizedMessage,
        imageWidth: Int,
        imageHeight: Int,
        config: WeChat1v1LayoutConfig,
    ): IntBox {
        val left = (imageWidth * config.avatarLeftFraction).toInt().coerceIn(0, imageWidth - 1)
        val maxSize = (imageWidth * config.avatarWidthFraction).toInt().coerceAtLeast(1)
        val side = minOf(maxSize, imageWidth - left)
        val right = left + side
        val desiredTop = firstPeer.box.top - (side * config.avatarTopOffsetBySize).toInt()
        val top = desiredTop.coerceIn(0, (imageHeight - side).coerceAtLeast(0))
        val bottom = top + side
        return IntBox(left, top, right, bottom)
    }

    private fun isTimeText(text: String): Boolean {
        // Outer whitespace is trimmed first, then noise glyphs are removed from both ends.
        val normalized = text.trim().trim { it in OCR_TIME_PREFIX_NOISE }
        return timePatterns.any { it.matches(normalized) } || normalized in DATE_LABELS
    }

    private fun cleanMessageBlockText(
        block: OcrTextBlock,
        visualBubbles: List<VisualRegion>,
        config: WeChat1v1LayoutConfig,
    ): OcrTextBlock {
        // Only a low-confidence block whose centre lies in a bubble loses its leading glyphs.
        // Single-character text is left alone, and if stripping would leave nothing the original
        // block is kept.
        val text = block.text.trim()
        if (text.length <= 1) return block
        val firstChar = text.first()
        if (firstChar !in LEADING_OCR_NOISE) return block

        val likelyFalseAvatarPrefix = block.confidence < config.minConfidence &&
            visualBubbles.any { isCenterInside(block.box, it.box) }
        return if (likelyFalseAvatarPrefix) {
            val cleaned = cleanLeadingOcrNoise(text)
            if (cleaned.isEmpty()) block else block.copy(text = cleaned)
        } else block
    }

    private fun isWithinVisualEvidence(block: OcrTextBlock, evidence: ChatVisualEvidence?): Boolean {
        val bubbles = evidence?.regions
            ?.filter { it.type == VisualRegionType.SELF_BUBBLE || it.type == VisualRegionType.PEER_BUBBLE }
            .orEmpty()
        return bubbles.any { isCenterInside(block.box, it.box) }
    }

    /**
     * Skips the whole leading run of noise glyphs, then trims the whitespace that follows.
     */
    private fun cleanLeadingOcrNoise(text: String): String {
        var index = 0
        while (index < text.length && text[index] in LEADING_OCR_NOISE) index += 1
        return text.substring(index).trim()
    }

    private fun normalizeKnownWeChatBubbleText(text: String): String {
        // Inserts 现在 after the comma and keeps the captured whitespace before the rest of the
        // phrase.
        return FRIEND_VERIFICATION_GREETING.replace(text) { match ->
            "朋友验证请求，现在${match.groupValues[1]}我们可以开始聊天了"
        }
    }

    /**
     * Every edge is inclusive, so a centre exactly on a region's border counts as inside.
     */
    private fun isCenterInside(box: IntBox, region: IntBox): Boolean =
        box.centerX >= region.left && box.centerX <= region.right &&
            box.centerY >= region.top && box.centerY <= region.bottom
}
