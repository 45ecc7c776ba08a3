package com.ixdatro.core.parse

/** 标题/文字清洗:去掉分享口令、噪音套话、短链,提取可读标题。 */
object TextTools {

    /**
     * Matches an http(s) link up to whitespace, quotes, angle brackets or common closing
     * punctuation, so a link glued to share text stops there.
     */
    private val URL_REGEX = Regex("""https?://[^\s<>"'，。；、）】\)\]]+""")
    private val URL_TRAILING = charArrayOf('.', ',', ';', ':', ')', ']', '}',
        '，', '。', '；', '、', '）', '】', '！', '？')
    private val TITLE_TRIM = charArrayOf('.', ',', ';', ':', ')', ']', '}',
        '，', '。', '；', '、', '）', '·', '-', '～', '~', ' ')
    private const val TITLE_CUT = 48

    private val NOISE = listOf(
        "复制此链接", "复制打开抖音", "看看", "打开Dou音搜索", "直接观看视频",
        "复制本条信息", "打开【小红书】App查看精彩内容", "打开小红书查看", "点击链接直接打开",
        "复制后打开", "长按复制", "打开APP", "打开App", "分享自", "快来看吧", "😆",
        "【哔哩哔哩】"
    )

    // 「【XXX的作品|视频|笔记|图文|文章】」作者标签,不含标题信息
    private val AUTHOR_BRACKET = Regex("【[^】]{0,40}的(作品|视频|笔记|图文|文章)】")

    // 分享链/标题前缀的排序号:「1 哔哩哔哩」「2.1 标题」
    private val LEADING_COUNTER = Regex("""^\s*\d+(\.\d+)?\s+""")

    fun findUrls(text: String): List<String> =
        URL_REGEX.findAll(text).map { it.value.trimEnd(*URL_TRAILING) }
            .filter { it.length > 8 }.toList()

    fun firstUrl(text: String): String? = findUrls(text).firstOrNull()

    /** 把 URL 从文本里移除,剩下的就是分享文案(标题所在處) */
    fun stripUrls(text: String): String = URL_REGEX.replace(text, " ")

    /** URL 的域名(小写、去端口),无协议返回 null */
    fun hostOf(url: String): String? {
        val m = Regex("""^[a-zA-Z][a-zA-Z0-9+.\-]*://([^/?#]+)""").find(url) ?: return null
        return m.groupValues[1].substringAfterLast('@').substringBefore(':').lowercase()
    }

    fun isHttp(url: String): Boolean =
        url.startsWith("http://", true) || url.startsWith("https://", true)

    /**
     * 从分享文本里抽出"像标题"的部分。先清洗括号型异常标签(【××的作品】),
     * 再按规则链提取,首个像样的命中即返回;规则都没命中时走兜底清洗。
     */
    fun extractTitle(
        rawText: String,
        patterns: List<String> = emptyList(),
        ignores: Set<String> = emptySet()
    ): String? {
        // Only capture group 1 counts; a pattern without one yields "" and is skipped.
        val text = stripUrls(rawText).replace(AUTHOR_BRACKET, " ")
        for (pattern in patterns) {
            // A pattern that fails to compile is skipped rather than failing the extraction.
            val m = runCatching { Regex(pattern).find(text) }.getOrNull() ?: continue
            val g = m.groupValues.getOrNull(1)?.trim() ?: ""
            // ignores is checked before and after polish, since polishing can turn a capture into
            // an ignored word.
            if (g.length >= 2 && g !in ignores) {
                val cleaned = polish(g)
                if (cleaned.isNotEmpty() && cleaned !in ignores) return cleaned
            }
        }
        // Uses rawText because cleanShareText removes URLs and author tags itself.
        val cleanedFallback = cleanShareText(rawText).takeIf { it.length >= 2 && it !in ignores }
        return cleanedFallback?.let { polish(it) }
    }

    /**
     * 给无标题来源(抖音/小红书/快手/无名分享)兜底一个看得的标题。
     * 去掉 URL、平台固定话术、分享排序号,剩下多半就是真实标题。
     */
    fun cleanShareText(rawText: String): String {
        var s = stripUrls(rawText).replace(AUTHOR_BRACKET, " ")
        for (n in NOISE) {
            // Each phrase goes together with the punctuation or whitespace right after it.
            s = s.replace(Regex(Regex.escape(n) + "[，。！？；：、,.!?:;\\s]*"), " ")
        }
        // Runs after noise removal, so a counter exposed by removing a leading phrase is also
        // stripped.
        s = s.replace(LEADING_COUNTER, "")
        s = s.replace(Regex("""^[\s，。；、：,.;:·|｜\-]+"""), "")
        s = s.replace(Regex("""[\s，。；、：,.;:·|｜\-]+$"""), "")
        return polish(s)
    }

    /** 网页标题常带站点后缀:`视频名_哔哩哔哩_bilibili`、`视频名 - 抖音`。去掉再清洗。 */
    fun polishWebTitle(title: String): String {
        var t = title.trim()
        for (suffix in listOf(
            "_哔哩哔哩_bilibili", "-哔哩哔哩", "_哔哩哔哩",
            " - 小红书", "_小红书",
            " - 抖音", "- 抖音"
        )) {
            if (t.endsWith(suffix)) t = t.removeSuffix(suffix).trim()
        }
        return polish(t)
    }

    /** 压成单行、剥外层括号、去首尾标点、截到合理长度 */
    fun polish(text: String): String {
        var t = text.replace(Regex("""\s+"""), " ").trim()
        // One layer per bracket kind, in list order; length over 2 leaves a bare pair like "【】".
        for ((l, r) in listOf('【' to '】', '「' to '」', '《' to '》', '（' to '）', '“' to '”')) {
            if (t.length > 2 && t.first() == l && t.last() == r)
                t = t.substring(1, t.length - 1).trim()
        }
        t = t.trim(*TITLE_TRIM).trim('#', '@', '｜', '|', '：', ' ')
        // 平台名尾缀(带或不带分隔符),剥离后至少保留 2 个字符
        for (suffix in listOf("-哔哩哔哩", "哔哩哔哩", "-抖音", "抖音")) {
            // The length check keeps a title that is only a platform name from being emptied.
            if (t.endsWith(suffix) && t.length - suffix.length >= 2) t = t.removeSuffix(suffix).trim()
        }
        // A 60-character title becomes its first 48 characters, trimmed, plus "…", so the result
        // can be 49 long.
        if (t.length > TITLE_CUT) t = t.take(TITLE_CUT).trim() + "…"
        return t
    }
}
