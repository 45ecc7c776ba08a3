/*
 * Reads the action from the intent URI's host and the item id from its last path segment, then
 * deletes the item, shows a rename sheet or forwards to JumpActivity. Every change goes through
 * the LinkRepository store and is followed by WidgetUpdater.refreshAll so widgets show it. Every
 * branch ends in finish(); the rename branch waits until the sheet is confirmed or cancelled.
 */
package com.ixdatro.app.widget

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixdatro.app.repo.LinkRepository
import com.ixdatro.app.shortcut.ShortcutIcons
import com.ixdatro.app.shortcut.ShortcutPinner
import com.ixdatro.app.ui.JumpActivity
import com.ixdatro.app.ui.IxdaTroTheme
import com.ixdatro.app.ui.applyNoTransition
import com.ixdatro.core.model.FavoriteItem

/**
 * 透明跳板，处理桌面微件上的动作，URI 的 host 为动作、最后一段为条目 id：
 *  - unfav/{id}  → 移入回收站并刷新微件
 *  - rename/{id} → 弹 RenameSheet，确认即保存并刷新微件
 *  - jump/{id}   → 转交 JumpActivity
 *
 * applyNoTransition：在 onCreate 里最先调用，去掉切换动画。
 */
class WidgetActionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyNoTransition()

        val uri = intent?.data
        val host = uri?.host
        val id = uri?.lastPathSegment
        // A null URI or a null or blank id ends the activity before the repository is opened, so
        // no branch ever sees an empty id.
        if (uri == null || id.isNullOrBlank()) { finish(); return }

        val repo = LinkRepository.get(this)
        when (host) {
            "unfav" -> {
                // 只在条目仍存在时删除并提示，然后 finish。
                val item = repo.store.library().items.firstOrNull { it.id == id }
                // If the item is already gone, nothing is deleted, no toast appears and the
                // activity simply finishes.
                if (item != null) {
                    repo.store.deleteItem(item.id)
                    WidgetUpdater.refreshAll(this)
                    Toast.makeText(this, "已移入回收站，1 天后自动删除", Toast.LENGTH_SHORT).show()
                }
                finish()
            }
            "rename" -> {
                val item = repo.store.library().items.firstOrNull { it.id == id }
                if (item == null) { finish(); return }
                // The activity stays open while the sheet is shown and closes only through the
                // onConfirm or onCancel callback.
                setContent {
                    IxdaTroTheme {
                        RenameSheet(
                            initial = item.title,
                            onConfirm = { newName ->
                                save(repo, item, newName)
                                finish()
                            },
                            onCancel = { finish() },
                        )
                    }
                }
            }
            "jump" -> {
                // 微件整行点击：以 VIEW action 转交 JumpActivity。
                val jump = Intent(this, JumpActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    // The forwarded URI is rebuilt from the id alone, so any extra path segments
                    // in the widget URI are dropped.
                    data = Uri.parse("ixdatro://jump/$id")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(jump)
                finish()
            }
            else -> finish()
        }
    }

    internal fun save(repo: LinkRepository, item: FavoriteItem, newName: String) {
        // Input is trimmed first, so "  abc " is saved as "abc" and a whitespace-only name returns
        // with nothing saved and no toast.
        val name = newName.trim()
        if (name.isEmpty()) return
        repo.store.updateItem(item.id) { it.copy(title = name) }
        WidgetUpdater.refreshAll(this)
        // 若该条目已固定为桌面快捷方式，同步改显示名；失败时忽略。
        if (item.pinned) {
            // runCatching swallows any shortcut failure, so the rename stays saved and the toast
            // still shows.
            runCatching {
                val icon = ShortcutIcons.render(repo.platformColor(item.platformId), repo.platformIconText(item.platformId))
                // A copy carrying the new title is passed because item still holds the old title.
                ShortcutPinner.updateLabel(this, item.copy(title = name), name, icon)
            }
        }
        Toast.makeText(this, "已改名", Toast.LENGTH_SHORT).show()
    }
}
