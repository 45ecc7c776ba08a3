/*
 * Process-wide singleton that ties the link rule engine to favorite storage. On first access it
 * loads rules from a bundled asset and opens a JSON store in the app's files directory. preview
 * pulls the first URL out of shared text and parses it. When the engine asks for it, the URL is
 * first expanded over the network and a page title is fetched. save turns a parsed link into a new
 * favorite in a group, and exportTo writes the whole library through the backup encoder.
 */
package com.ixdatro.app.repo

import android.content.Context
import android.net.Uri
import com.ixdatro.app.backup.BackupCodec
import com.ixdatro.app.data.FavoriteStore
import com.ixdatro.app.net.LinkResolver
import com.ixdatro.app.ui.versionName
import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.GroupIds
import com.ixdatro.core.model.ParsedLink
import com.ixdatro.core.model.RuleSet
import com.ixdatro.core.parse.TextTools
import com.ixdatro.core.rules.LinkRuleEngine
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

class LinkRepository private constructor(context: Context) {

    private val appContext = context.applicationContext
    val engine: LinkRuleEngine = loadEngine(appContext)
    val store: FavoriteStore = FavoriteStore(File(appContext.filesDir, "favorites.json"))

    /** 协程中调用：必要时联网展开短链并获取标题后再解析。 */
    suspend fun preview(rawText: String): ParsedLink? {
        val url = TextTools.firstUrl(rawText) ?: return null
        return if (engine.needsResolve(url)) {
            val resolved = LinkResolver.resolve(url)
            // If resolve yields null, the title fetch is skipped and parse receives null for both.
            val title = resolved?.let { LinkResolver.fetchTitle(it) }
            engine.parse(rawText, resolved, title)
        } else {
            engine.parse(rawText)
        }
    }

    fun save(parsed: ParsedLink, groupId: String = GroupIds.INBOX): FavoriteItem {
        // Each call creates a fresh random id and timestamp, so saving the same parsed link twice
        // yields two distinct items here.
        val item = FavoriteItem(
            id = UUID.randomUUID().toString(),
            platformId = parsed.platformId,
            platformName = parsed.platformName,
            kind = parsed.kind,
            contentId = parsed.contentId,
            title = parsed.title,
            shareUrl = parsed.shareUrl,
            canonicalUrl = parsed.canonicalUrl,
            deeplink = parsed.deeplink,
            createdAt = System.currentTimeMillis(),
            groupId = groupId,
        )
        store.addItem(item, groupId)
        return item
    }

    /** 把整库备份写进用户选定的文档（墓碑不进备份）。 */
    fun exportTo(context: Context, uri: Uri) {
        val text = BackupCodec.encode(store.library(), versionName(context), engine.rules.rulesVersion, System.currentTimeMillis())
        // Mode "wt" truncates any existing document content, and requireNotNull throws
        // IllegalArgumentException if the provider returns no stream.
        requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).bufferedWriter().use { it.write(text) }
    }

    /**
     * Unknown platform ids fall back to a neutral gray.
     */
    fun platformColor(platformId: String): String = engine.platformById(platformId)?.color ?: "#6B7280"

    fun platformIconText(platformId: String): String = engine.platformById(platformId)?.iconText ?: "链"

    companion object {
        @Volatile private var instance: LinkRepository? = null
        /**
         * Double-checked locking: the volatile field lets the fast path skip synchronization once
         * set, and the repository keeps only the application context, so passing an Activity does
         * not retain it.
         */
        fun get(context: Context): LinkRepository = instance ?: synchronized(this) {
            instance ?: LinkRepository(context).also { instance = it }
        }

        // 读取或解析规则文件失败时使用空规则集
        private fun loadEngine(context: Context): LinkRuleEngine {
            return try {
                val text = context.assets.open("link-rules.json").bufferedReader().use { it.readText() }
                // ignoreUnknownKeys lets the asset contain keys that RuleSet does not declare
                // without failing decoding.
                val json = Json { ignoreUnknownKeys = true }
                LinkRuleEngine(json.decodeFromString<RuleSet>(text))
            } catch (t: Throwable) {
                LinkRuleEngine(RuleSet(platforms = emptyList()))
            }
        }
    }
}
