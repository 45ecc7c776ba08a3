package com.ixdatro.app.shortcut

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixdatro.app.ui.JumpActivity
import com.ixdatro.core.model.FavoriteItem
import kotlinx.coroutines.delay

object ShortcutPinner {

    /**
     * The error text is filled in only on the final "none" result, from the first exception
     * caught.
     */
    data class Result(val requested: Boolean, val via: String, val message: String, val error: String? = null)

    /**
     * Item id 42 gives "fav-42".
     */
    fun shortcutId(item: FavoriteItem): String = "fav-${item.id}"

    fun isSupported(context: Context): Boolean =
        runCatching { ShortcutManagerCompat.isRequestPinShortcutSupported(context) }.getOrDefault(false)

    fun shortcutIntent(context: Context, item: FavoriteItem): Intent =
        Intent(context, JumpActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("ixdatro://jump/${item.id}")
            // CLEAR_TOP closes activities stacked above an existing JumpActivity in the task
            // instead of adding another copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

    fun buildInfo(context: Context, item: FavoriteItem, title: String, icon: Bitmap): ShortcutInfoCompat =
        ShortcutInfoCompat.Builder(context, shortcutId(item))
            .setShortLabel(shortLabel(title))
            .setLongLabel(title.take(40))
            .setIcon(IconCompat.createWithBitmap(icon))
            .setIntent(shortcutIntent(context, item))
            .build()

    fun pinnedIds(context: Context): Set<String> =
        runCatching {
            // Only pinned shortcuts are listed, so a shortcut that exists only as a dynamic one
            // counts as not pinned, and any failure yields an empty set.
            ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)
                .map { it.id }.toSet()
        }.getOrDefault(emptySet())

    fun isPinned(context: Context, item: FavoriteItem): Boolean =
        pinnedIds(context).contains(shortcutId(item))

    /** Waits [waitMs], then checks the system's pinned-shortcut list for this item. */
    suspend fun verify(context: Context, item: FavoriteItem, waitMs: Long = 1200): Boolean {
        // A true pin request only means the dialog was shown, so the wait gives the user time to
        // confirm before the list is read.
        delay(waitMs)
        return isPinned(context, item)
    }

    fun pin(context: Context, item: FavoriteItem, icon: Bitmap): Result {
        val info = buildInfo(context, item, item.title, icon)
        var error: String? = null

        if (isSupported(context)) {
            // If the call returns false without throwing, error stays null.
            val ok = runCatching { ShortcutManagerCompat.requestPinShortcut(context, info, null) }
                .onFailure { error = describe(it) }
                .getOrDefault(false)
            if (ok) return Result(true, "pin", "已请求添加，请在系统弹窗里点「添加」", null)
        }

        // Fallback 1: dynamic route then pin again.
        val dynamicOk = runCatching {
            ShortcutManagerCompat.pushDynamicShortcut(context, info)
            // The dynamic shortcut stays pushed even when this second pin request fails.
            if (isSupported(context)) ShortcutManagerCompat.requestPinShortcut(context, info, null) else false
        }.onFailure { if (error == null) error = describe(it) }.getOrDefault(false)
        if (dynamicOk) return Result(true, "dynamic+pin", "已请求添加（动态快捷方式），请在系统弹窗确认", null)

        // Fallback 2: legacy install broadcast.
        if (legacyInstall(context, item, icon)) {
            return Result(true, "broadcast", "已按兼容方式请求添加，请回桌面查看", null)
        }
        return Result(false, "none", "系统没有接受加桌请求", error)
    }

    @Suppress("DEPRECATION")
    private fun legacyInstall(context: Context, item: FavoriteItem, icon: Bitmap): Boolean = runCatching {
        val add = Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
            putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent(context, item))
            putExtra(Intent.EXTRA_SHORTCUT_NAME, shortLabel(item.title))
            putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
            putExtra("duplicate", false)
        }
        context.sendBroadcast(add)
        true
    }.getOrDefault(false)

    fun updateLabel(context: Context, item: FavoriteItem, title: String, icon: Bitmap): Boolean =
        runCatching {
            ShortcutManagerCompat.updateShortcuts(context, listOf(buildInfo(context, item, title, icon)))
            // This reports true whenever the update call does not throw.
            true
        }.getOrDefault(false)

    fun shortLabel(title: String): String {
        // For " Weekly groceries " the trimmed text has 15 characters, so the label becomes
        // "Weekly gro", and a blank title falls back to the default label.
        val t = title.trim().ifBlank { "收藏" }
        return if (t.length > 10) t.take(10) else t
    }

    /**
     * A SecurityException with no message becomes "SecurityException: no message".
     */
    private fun describe(e: Throwable): String = "${e::class.java.simpleName}: ${e.message ?: "no message"}"
}
