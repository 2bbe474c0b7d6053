/*
 * Lists the fuzzy-pinyin pairs a user can toggle, each tying a preference key and a label to
 * regex-style fuzz rule strings. The companion object splits the entries by position into initial,
 * final and whole-syllable groups.
 */
package com.valmetia.inputmethod.fuzzy

/**
 * Fuzzy-pinyin equivalences, each expanded into Rime `fuzz` rules covering
 * both directions of the pair.
 */
enum class FuzzyPinyinPair(
    val preferenceKey: String,
    val displayLabel: String,
    internal val rimeRules: List<String>,
) {
    /**
     * The reverse rule requires a non-h letter after the initial, so "zhang" does not match it,
     * while "zan" captures "a" and becomes "zhan" through $1.
     */
    Z_ZH(
        "fuzzy_pinyin_z_zh", "z = zh",
        listOf("fuzz/^zh/z/", "fuzz/^z([^h])/zh$1/")
    ),
    C_CH(
        "fuzzy_pinyin_c_ch", "c = ch",
        listOf("fuzz/^ch/c/", "fuzz/^c([^h])/ch$1/")
    ),
    S_SH(
        "fuzzy_pinyin_s_sh", "s = sh",
        listOf("fuzz/^sh/s/", "fuzz/^s([^h])/sh$1/")
    ),
    /**
     * These rules are anchored with ^, so only the initial changes; for example, "gan" becomes
     * "kan".
     */
    G_K("fuzzy_pinyin_g_k", "g = k", listOf("fuzz/^g/k/", "fuzz/^k/g/")),
    H_F("fuzzy_pinyin_h_f", "h = f", listOf("fuzz/^h/f/", "fuzz/^f/h/")),
    N_L("fuzzy_pinyin_n_l", "n = l", listOf("fuzz/^n/l/", "fuzz/^l/n/")),
    R_L("fuzzy_pinyin_r_l", "r = l", listOf("fuzz/^r/l/", "fuzz/^l/r/")),
    /**
     * Final rules are anchored with $, so only the ending changes; for example, "fan" becomes
     * "fang".
     */
    AN_ANG("fuzzy_pinyin_an_ang", "an = ang", listOf("fuzz/an$/ang/", "fuzz/ang$/an/")),
    EN_ENG("fuzzy_pinyin_en_eng", "en = eng", listOf("fuzz/en$/eng/", "fuzz/eng$/en/")),
    IN_ING("fuzzy_pinyin_in_ing", "in = ing", listOf("fuzz/in$/ing/", "fuzz/ing$/in/")),
    AN_AI("fuzzy_pinyin_an_ai", "an = ai", listOf("fuzz/an$/ai/", "fuzz/ai$/an/")),
    ENG_ONG("fuzzy_pinyin_eng_ong", "eng = ong", listOf("fuzz/eng$/ong/", "fuzz/ong$/eng/")),
    IAN_IANG("fuzzy_pinyin_ian_iang", "ian = iang", listOf("fuzz/ian$/iang/", "fuzz/iang$/ian/")),
    ON_ONG("fuzzy_pinyin_on_ong", "on = ong", listOf("fuzz/on$/ong/", "fuzz/ong$/on/")),
    UAN_UANG("fuzzy_pinyin_uan_uang", "uan = uang", listOf("fuzz/uan$/uang/", "fuzz/uang$/uan/")),
    UN_ONG("fuzzy_pinyin_un_ong", "un = ong", listOf("fuzz/un$/ong/", "fuzz/ong$/un/")),
    UN_IONG("fuzzy_pinyin_un_iong", "un = iong", listOf("fuzz/un$/iong/", "fuzz/iong$/un/")),
    /**
     * Both ends are anchored, so the rule matches only the whole syllable "hui" or "fei".
     */
    HUI_FEI("fuzzy_pinyin_hui_fei", "hui = fei", listOf("fuzz/^hui$/fei/", "fuzz/^fei$/hui/")),
    HUANG_WANG("fuzzy_pinyin_huang_wang", "huang = wang", listOf("fuzz/^huang$/wang/", "fuzz/^wang$/huang/")),
    ;

    companion object {
        /**
         * The split depends on declaration order, because subList ends are exclusive. Indices 0 to
         * 6 hold Z_ZH through R_L, 7 to 16 hold AN_ANG through UN_IONG, and 17 to 18 hold HUI_FEI
         * and HUANG_WANG. Adding or reordering entries shifts these groups.
         */
        val groups: List<List<FuzzyPinyinPair>> = listOf(
            entries.subList(0, 7),
            entries.subList(7, 17),
            entries.subList(17, 19),
        )
    }
}
