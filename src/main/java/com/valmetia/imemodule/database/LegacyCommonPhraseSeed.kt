/*
 * Builds a parameterized SQL delete that removes phrase rows whose content matches any of these
 * fixed texts.
 */
package com.valmetia.imemodule.database

internal object LegacyCommonPhraseSeed {
    val contents = listOf(
        "我的电话是__，常联系。",
        "抱歉，我现在不方便接电话，稍后联系。",
        "我正在开会，有急事请发短信。",
        "我很快就到，请稍微等一会儿。",
        "麻烦放驿站，谢谢。",
    )

    /**
     * One placeholder per entry, so five entries give "in (?, ?, ?, ?, ?)".
     */
    val deleteSql = contents.joinToString(
        prefix = "delete from phrase where content in (",
        postfix = ")",
    ) { "?" }

    /**
     * The getter builds a new array on each access, in the same order as the placeholders.
     */
    val deleteArgs: Array<Any> get() = contents.toTypedArray<Any>()
}
