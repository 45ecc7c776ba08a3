/*
 * Turns shared text, and optionally a resolved landing URL and page title, into a ParsedLink using
 * the platforms of a RuleSet. Each platform's canonical regexes are compiled once at construction.
 * parse first tries canonical matching on the landing URL and then on the shared URL. If neither
 * matches, it tries short-link hosts, then share hints, then a default platform. It then fills the
 * platform's deeplink and web URL templates and picks a title after filtering out generic and junk
 * text.
 */
package com.ixdatro.core.rules

import com.ixdatro.core.model.ParsedLink
import com.ixdatro.core.model.PlatformRule
import com.ixdatro.core.model.RuleSet
import com.ixdatro.core.parse.TextTools

class LinkRuleEngine(val rules: RuleSet) {
    data class Match(val platform: PlatformRule, val kind: String, val contentId: String)

    /**
     * Used when the rule set has no fallback of its own: a generic web platform.
     */
    val fallback: PlatformRule
        get() = rules.fallback
            ?: PlatformRule("web", "网页", "#4A6FA5", "链")

    private class Compiled(val kind: String, val regex: Regex, val idGroup: Int)

    /**
     * Patterns whose regex fails to compile are dropped silently, so a platform may end up with an
     * empty list.
     */
    private val compiled: Map<String, List<Compiled>> = rules.platforms.associate { p ->
        p.id to p.canonicalPatterns.mapNotNull { pattern ->
            runCatching { Compiled(pattern.kind, Regex(pattern.regex), pattern.idGroup) }.getOrNull()
        }
    }

    fun platformById(id: String): PlatformRule? = rules.platforms.firstOrNull { it.id == id }

    /** 按短链 host 表或任一 canonical 正则命中平台，未命中返回 null。 */
    fun platformForUrl(url: String?): PlatformRule? {
        if (url.isNullOrBlank()) return null
        val host = TextTools.hostOf(url)
        if (host != null) {
            // Matches the host exactly or as a subdomain: entry "short.tv" accepts "m.short.tv"
            // but not "notshort.tv", because of the leading dot.
            rules.platforms.firstOrNull { p -> p.shortLinkHosts.any { host == it || host.endsWith(".$it") } }
                ?.let { return it }
        }
        // With no short-link host hit, the first platform in rule order with any regex found
        // anywhere in the URL wins.
        return rules.platforms.firstOrNull { p -> compiled[p.id].orEmpty().any { it.regex.containsMatchIn(url) } }
    }

    fun platformForText(text: String): PlatformRule? {
        platformForUrl(TextTools.firstUrl(text))?.let { return it }
        val lower = text.lowercase()
        // Share hints are case-insensitive substring checks on the whole text, used only when no
        // URL identifies a platform.
        return rules.platforms.firstOrNull { p -> p.shareHints.any { h -> lower.contains(h.lowercase()) } }
    }

    fun needsResolve(url: String): Boolean {
        // A URL without a parsable host never needs resolving.
        val host = TextTools.hostOf(url) ?: return false
        return rules.platforms.any { p -> p.shortLinkHosts.any { host == it || host.endsWith(".$it") } }
    }

    /** 在 url 上逐平台匹配 canonical 模式，命中即返回 (平台, kind, id)。 */
    fun matchCanonical(url: String): Match? {
        rules.platforms.forEach { p ->
            compiled[p.id].orEmpty().forEach { c ->
                val m = c.regex.find(url) ?: return@forEach
                // An idGroup beyond the match's groups, or a blank group, skips only this pattern,
                // and later patterns of the same platform are still tried.
                val id = m.groupValues.getOrNull(c.idGroup)?.takeIf { it.isNotBlank() } ?: return@forEach
                return Match(p, c.kind, id)
            }
        }
        return null
    }

    fun buildDeeplink(platformId: String, kind: String, contentId: String, url: String): String? {
        val p = platformById(platformId) ?: return null
        val tpl = p.deeplinks[kind] ?: return null
        return tpl.replace("{id}", contentId).replace("{url}", url)
    }

    fun buildWebUrl(platformId: String, kind: String, contentId: String, url: String): String {
        // Unlike buildDeeplink, this never returns null and falls back to the input URL.
        val p = platformById(platformId) ?: return url
        val tpl = p.webUrls[kind] ?: return url
        return tpl.replace("{id}", contentId).replace("{url}", url)
    }

    fun parse(rawText: String, resolvedUrl: String? = null, webTitle: String? = null): ParsedLink? {
        // Returns null when the text holds no URL and no http resolvedUrl is given.
        val found = TextTools.firstUrl(rawText)
            ?: if (resolvedUrl != null && TextTools.isHttp(resolvedUrl)) resolvedUrl else null
            ?: return null
        // 候选顺序：最终落地页 > rawText 首个 URL。短链（v.douyin.com 等）原始形态命不中 canonical，落地页才是真正要识别的。
        val u = if (resolvedUrl != null && TextTools.isHttp(resolvedUrl)) resolvedUrl else found
        val m = matchCanonical(u) ?: matchCanonical(found)
        val platform = m?.platform
            ?: platformForUrl(u)
            ?: platformForUrl(found)
            ?: platformForText(rawText)
            ?: fallback
        // Without a canonical match the link is a generic "page" whose id is the whole chosen URL.
        val kind = m?.kind ?: "page"
        val contentId = m?.contentId ?: u
        val deep = buildDeeplink(platform.id, kind, contentId, u)
        val web = buildWebUrl(platform.id, kind, contentId, u)
        val platformNames = setOf("小红书", "抖音", "哔哩哔哩", "B站")
        val genericWords = rules.titleIgnore
        fun isGeneric(x: String) = genericWords.any { x.contains(it, ignoreCase = true) }
        fun isJunk(x: String) = JUNK_MARKERS.any { x.contains(it) }
        fun usable(x: String?): String? =
            x?.takeIf { it.length >= 2 && it !in platformNames && !isGeneric(it) && !isJunk(it) }
        val textTitle = usable(TextTools.extractTitle(rawText, platform.titlePatterns, platformNames))
        val pageTitle = usable(webTitle?.let { TextTools.polishWebTitle(it) })
        // Title prefers the share text, then the page title, then the platform name. needsResolve
        // is set only when no resolvedUrl was passed and the shared URL is on a short-link host.
        return ParsedLink(
            platformId = platform.id,
            platformName = platform.name,
            kind = kind,
            contentId = contentId,
            title = textTitle ?: pageTitle ?: platform.name,
            shareUrl = found,
            canonicalUrl = web,
            deeplink = deep,
            needsResolve = resolvedUrl == null && needsResolve(found)
        )
    }

    /**
     * Markers are matched case-sensitively as substrings.
     */
    private companion object {
        // 分享文案里掺杂的平台指令串，含有它们的标题不可用
        val JUNK_MARKERS = listOf("发布了一篇", "快来看", "复制打开", "复制此链接", "打开抖音", "打开Dou音", "点击链接")
    }
}
