/*
 * Holds the field limits and ID format that custom expert records must meet, used by the file
 * store and by input checks.
 */
package com.valmetia.imemodule.expert

object CustomExpertPolicy {
    const val MAX_NAME = 20
    const val MAX_DESCRIPTION = 100
    const val MAX_PERSONA = 8_000
    const val SOURCE = "custom"
    const val CATEGORY = "自定义"

    private val idPattern = Regex(
        "custom_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
    )

    /**
     * The whole string must match: "custom_" followed by a lowercase UUID.
     */
    fun isCustomId(id: String) = idPattern.matches(id)

    /**
     * Counts code points, so an emoji stored as a surrogate pair counts once: "😀a" has length 3
     * but count 2.
     */
    fun characterCount(value: String) = value.codePointCount(0, value.length)

    /**
     * Returns the first failing check in this order, or null; lengths are measured after trimming.
     */
    fun validationError(name: String, description: String, persona: String): String? = when {
        name.isBlank() -> "请填写助手名称"
        characterCount(name.trim()) > MAX_NAME -> "助手名称最多 $MAX_NAME 字"
        description.isBlank() -> "请填写助手简介"
        characterCount(description.trim()) > MAX_DESCRIPTION -> "助手简介最多 $MAX_DESCRIPTION 字"
        persona.isBlank() -> "请填写助手人设"
        characterCount(persona.trim()) > MAX_PERSONA -> "助手人设最多 $MAX_PERSONA 字"
        else -> null
    }

    fun validate(record: CustomExpertRecord) {
        require(record.schemaVersion == 1 && isCustomId(record.id)) { "自定义助手数据无效" }
        val expectedAvatar = record.id + ".jpg"
        // The avatar may be absent, or only the record's ID plus ".jpg".
        require(record.avatarFileName == null || record.avatarFileName == expectedAvatar) {
            "头像路径无效"
        }
        validationError(record.name, record.description, record.personaPrompt)?.let {
            throw IllegalArgumentException(it)
        }
    }
}
