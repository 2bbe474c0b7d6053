package com.valmetia.inputmethod.util

/**
 * Pinyin syllables and the nine-key pad: keys 2-9 carry the letters abc def ghi jkl mno pqrs tuv
 * wxyz, which the t9_pinyin schema receives as A D G J M P T W.
 */
object T9PinYinUtils {
    private const val PAD_LETTERS = "ADGJMPTW"
    private val KEY_GROUPS = listOf("abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz")

    private val SYLLABLES: Set<String> = (
        "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu ca cai " +
        "can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua " +
        "chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de " +
        "dei den deng di dia dian diao die ding diu dong dou du duan dui dun duo e ei en eng er " +
        "fa fan fang fei fen feng fo fou fu ga gai gan gang gao ge gei gen geng gong gou gu gua " +
        "guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou hu hua huai " +
        "huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka " +
        "kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan " +
        "lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan lue lun " +
        "luo lv ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu na " +
        "nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan " +
        "nue nuo nv o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu qi " +
        "qia qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri " +
        "rong rou ru ruan rui run ruo sa sai san sang sao se sen seng sha shai shan shang shao " +
        "she shei shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su " +
        "suan sui sun suo ta tai tan tang tao te tei teng ti tian tiao tie ting tong tou tu tuan " +
        "tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong " +
        "xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun za zai " +
        "zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong zhou " +
        "zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo"
        ).split(' ').toSet()

    fun validPinyinSyllables(): Set<String> = SYLLABLES

    /** The pad letter (A D G J M P T W) of digit key 2-9, or null for any other digit. */
    fun padLetter(digit: Int): Char? = PAD_LETTERS.getOrNull(digit - 2)

    /** The digit 2-9 of a pad letter; any other character stays as it is. */
    fun padDigit(character: Char): Char =
        PAD_LETTERS.indexOf(character).let { if (it >= 0) '2' + it else character }

    /** The pad letters that spell [pinyin], e.g. "ni" gives "MG". */
    fun padKeys(pinyin: String): String = pinyin.map { letter ->
        KEY_GROUPS.indexOfFirst { letter in it }.let { PAD_LETTERS.getOrNull(it) ?: letter }
    }.joinToString("")

    /**
     * Syllables whose pad keys begin [keys], longest first: "MGGAM" (64426) gives ni, mi, ... and
     * the one-letter heads m, n, o.
     */
    fun prefixSyllables(keys: String): List<String> {
        if (keys.isEmpty()) return emptyList()
        val syllables = SYLLABLES.filter { keys.startsWith(padKeys(it)) }
            .sortedWith(compareByDescending<String> { it.length }.thenBy { it })
        val heads = KEY_GROUPS.getOrNull(PAD_LETTERS.indexOf(keys[0]))?.map { it.toString() }.orEmpty()
        return (syllables + heads).distinct()
    }
}
