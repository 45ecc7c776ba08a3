/*
 * Works on an immutable grouped favorites Library: each function returns a copied Library, or the
 * same instance when nothing changes. itemsOf drops soft-deleted items and expands the all and
 * recent view ids into display lists. reorder and moveItem build on that list to rewrite order
 * values, and nextOrder gives append positions. Trash handling keys on deletedAt through
 * moveToTrash, restore and purgeExpired. merge, replace and migrateFromV1 all finish in normalize,
 * which rebuilds group and item numbering.
 */
package com.ixdatro.core.library

import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.Group
import com.ixdatro.core.model.GroupIds
import com.ixdatro.core.model.Library

/**
 * 分组库的纯函数操作层。
 *
 * 设计原则：
 *  - 不可变：每个方法返回新的 Library，不修改入参。
 *  - 无框架依赖。
 *  - 单一职责：排序、移动、合并、迁移 各自独立。
 *
 * 排序契约：
 *  - group.order 总是 0..n-1 连续且唯一（通过 [normalize] 维护）。
 *  - item.order 经 [normalize] 后按组聚集、全局连续递增，因而组内唯一且有序。
 *  - 视图组（all/recent）不存储 order 字段，按视图规则生成。
 */
object LibraryOps {

    // ---------- 排序与视图 ----------

    /**
     * 软删除生命周期：进入回收站后保留时长（毫秒），24 小时。
     */
    const val TRASH_TTL_MS: Long = 24L * 60 * 60 * 1000

    /** 组按 order（次序 createdAt ）排序，返回新列表。 */
    fun sortedGroups(lib: Library): List<Group> =
        lib.groups.sortedWith(compareBy({ it.order }, { it.createdAt }))

    /**
     * 取某组展示用的条目列表（视图组按规则展开；软删除条目一律不在其中）。
     *  - all    → 全库按组 order 排序，组内按组内 order
     *  - recent → 全库条目按 createdAt 降序
     *  - 普通组 → 仅该组条目按 order 升序
     */
    fun itemsOf(lib: Library, groupId: String): List<FavoriteItem> {
        // 普通视图一律排除回收站；回收站视图由 [trash] 单独承担
        val alive = alive(lib)
        return when (groupId) {
            GroupIds.ALL -> {
                // 普通组按 order 展开在前，未分组（孤儿组）追在末尾，避免条目被「全部」漏掉
                val known = lib.groups.map { it.id }.toSet()
                // Groups are walked in sortedGroups order, so the "all" list follows group order
                // first and item order inside each group.
                val grouped = sortedGroups(lib).flatMap { g ->
                    alive.filter { it.groupId == g.id }.sortedWith(itemOrderCmp)
                }
                // An item whose groupId matches no group is appended here rather than lost. For
                // example, an item left in a deleted group still shows at the end of "all".
                val orphan = alive.filter { it.groupId !in known }.sortedWith(itemOrderCmp)
                grouped + orphan
            }
            // The recent view ignores groups and order entirely, so its list indices mean nothing
            // to reorder, which refuses this id.
            GroupIds.RECENT -> alive.sortedByDescending { it.createdAt }
            else -> alive.filter { it.groupId == groupId }.sortedWith(itemOrderCmp)
        }
    }

    /** 全库仍存活（非回收站）的条目。 */
    fun alive(lib: Library): List<FavoriteItem> = lib.items.filter { it.deletedAt == null }

    /** 回收站：已软删除的条目，按 deletedAt 降序（最新删除的在最上面）。 */
    fun trash(lib: Library): List<FavoriteItem> =
        lib.items.filter { it.deletedAt != null }.sortedByDescending { it.deletedAt }

    /** 移入回收站：写入 deletedAt，不物理删除、不改分组。 */
    fun moveToTrash(lib: Library, itemId: String, now: Long = System.currentTimeMillis()): Library =
        lib.copy(items = lib.items.map { if (it.id == itemId) it.copy(deletedAt = now) else it })

    /**
     * 从回收站恢复：清除 deletedAt，并按原分组恢复（**不改原分组**——条目回到删除时所在
     * 的分组末尾）。
     */
    fun restore(lib: Library, itemId: String): Library {
        // An unknown id is a no-op returning the same instance.
        val item = lib.items.firstOrNull { it.id == itemId } ?: return lib
        val targetGroup = item.groupId
        // The end position is computed among the group's live items only, so a trashed item
        // returns after everything currently visible.
        val order = nextOrder(lib.copy(items = alive(lib)), targetGroup)
        return lib.copy(items = lib.items.map {
            if (it.id == itemId) it.copy(order = order, deletedAt = null) else it
        })
    }

    /**
     * 清理过期回收站条目：deletedAt 距 now 已达 [TRASH_TTL_MS] 的条目物理删除；
     * 没有条目被删除时返回原库。
     */
    fun purgeExpired(lib: Library, now: Long = System.currentTimeMillis()): Library {
        // The boundary is inclusive. An item deleted exactly 86,400,000 ms before now is purged,
        // and one deleted 1 ms later is kept.
        val kept = lib.items.filterNot { it.deletedAt != null && now - it.deletedAt!! >= TRASH_TTL_MS }
        // Callers can compare by identity to tell whether anything was purged.
        return if (kept.size == lib.items.size) lib else lib.copy(items = kept)
    }

    /**
     * Returns the first group with this id, or null. deleteGroup relies on null to do nothing.
     */
    fun groupOf(lib: Library, groupId: String): Group? =
        lib.groups.firstOrNull { it.id == groupId }

    // ---------- 单条操作 ----------

    /** 把条目放到指定组末尾。 */
    fun withNewItem(lib: Library, item: FavoriteItem, groupId: String = GroupIds.INBOX): Library {
        // The caller's groupId and order on the item are overwritten. Only the new group's live
        // maximum matters.
        val order = nextOrder(lib, groupId)
        return lib.copy(items = lib.items + item.copy(groupId = groupId, order = order))
    }

    /** 取下一个可用 order（该组存活条目的最大 order + 1，空组为 0）。 */
    fun nextOrder(lib: Library, groupId: String): Int =
        (lib.items.filter { it.groupId == groupId && it.deletedAt == null }.maxOfOrNull { it.order } ?: -1) + 1

    /**
     * 拖动到同组指定位置；视图组（all / recent）无稳定顺序，拖动不生效，返回原库。
     * 局部把 order 重置为连续。
     */
    fun reorder(lib: Library, groupId: String, from: Int, to: Int): Library {
        if (groupId == GroupIds.ALL || groupId == GroupIds.RECENT) return lib
        // from and to are indices into the displayed list of live items, not raw order values.
        val list = itemsOf(lib, groupId).toMutableList()
        if (from !in list.indices || to !in list.indices || from == to) return lib
        val moved = list.removeAt(from)
        list.add(to, moved)
        // The whole group is renumbered from zero. For example, [A,B,C] with from=0 and to=2
        // becomes [B,C,A] with orders 0,1,2.
        val updated = list.mapIndexed { i, item -> item.copy(groupId = groupId, order = i) }
        val byId = lib.items.associateBy { it.id }.toMutableMap().also {
            updated.forEach { u -> it[u.id] = u }
        }
        // Mapping over lib.items keeps each item's storage position and only swaps in updated
        // copies.
        return lib.copy(items = lib.items.map { byId[it.id] ?: it })
    }

    /**
     * 把条目从原组移到目标组，并插入到目标组的指定位置。
     * 原组内的剩余条目按新 order 重排（避免产生空洞）。
     */
    fun moveItem(lib: Library, itemId: String, targetGroupId: String, index: Int = Int.MAX_VALUE): Library {
        val item = lib.items.firstOrNull { it.id == itemId } ?: return lib
        val fromGroup = item.groupId

        // 取目标组现有条目（不含自身），按 order 排序
        val targetList = itemsOf(lib, targetGroupId).filter { it.id != itemId }.toMutableList()
        // Int.MAX_VALUE means append. Other indices are clamped, so -3 inserts first and 10 into a
        // three-item group appends at 3.
        val clampedIdx = if (index == Int.MAX_VALUE) targetList.size
            else index.coerceIn(0, targetList.size)
        targetList.add(clampedIdx, item.copy(groupId = targetGroupId))

        val byId = lib.items.associateBy { it.id }.toMutableMap()
        // 目标组连续化
        targetList.forEachIndexed { i, x -> byId[x.id] = x.copy(groupId = targetGroupId, order = i) }
        // 原组再扫描一次以填补空洞（含自身已离开，不参与）
        if (fromGroup != targetGroupId) {
            // The source group is read from the original lib, so the renumbering skips the moved
            // item and closes its gap. When source and target are the same group, the target pass
            // already covers everything.
            val fromList = itemsOf(lib, fromGroup).filter { it.id != itemId }
            fromList.forEachIndexed { i, x -> byId[x.id] = x.copy(order = i) }
        }
        return lib.copy(items = lib.items.map { byId[it.id] ?: it })
    }

    // ---------- 分组级操作 ----------

    /** 拖动 / 点击调整分组顺序；统一连续化。 */
    fun reorderGroups(lib: Library, from: Int, to: Int): Library {
        val list = sortedGroups(lib).toMutableList()
        if (from !in list.indices || to !in list.indices || from == to) return lib
        val moved = list.removeAt(from)
        list.add(to, moved)
        // Group orders always come out as 0..n-1 here, even if the input had gaps or ties.
        return lib.copy(groups = list.mapIndexed { i, g -> g.copy(order = i) })
    }

    /**
     * 删除普通组；其下条目自动归 g_inbox（追加到末尾）。
     * 系统组不可删，直接返回原库。
     */
    fun deleteGroup(lib: Library, groupId: String): Library {
        val g = groupOf(lib, groupId) ?: return lib
        // Only the type string "system" blocks deletion.
        if (g.type == "system") return lib
        // Trashed items of the group are moved too, so restoring them later lands them in the
        // inbox.
        val affected = lib.items.filter { it.groupId == groupId }
        var o = nextOrder(lib, GroupIds.INBOX)
        // o increments once per affected item in storage order. If the inbox's live maximum is 4,
        // the moved items get 5, 6 and so on.
        val byId = affected.associate { it.id to it.copy(groupId = GroupIds.INBOX, order = o++) }
        return lib.copy(
            groups = lib.groups.filter { it.id != groupId },
            items = lib.items.map { byId[it.id] ?: it },
        )
    }

    // ---------- 数据迁移与合并 ----------

    /**
     * 确保必要不变量：
     *  - 包含 g_inbox（不存在则补）
     *  - 所有 item.groupId 都指向存在的组 → 否则归到 g_inbox
     *  - 条目全局按组聚集，order 按聚集后的顺序连续化
     * 用于：合并、迁移、替换之后。
     */
    fun normalize(lib: Library): Library {
        var groups = lib.groups
        // 保证 g_inbox 存在
        if (groups.none { it.id == GroupIds.INBOX }) {
            // Order -1 sorts the added inbox ahead of every existing group, so after renumbering
            // it becomes 0.
            groups = groups + Group(
                id = GroupIds.INBOX,
                name = "未分组",
                type = "system",
                order = -1,
                createdAt = 0L,
            )
        }
        // 组 order 连续化（按当前顺序重排）
        groups = groups.sortedWith(compareBy({ it.order }, { it.createdAt }))
            .mapIndexed { i, g -> g.copy(order = i) }

        // 条目归位孤儿
        val groupIds = groups.map { it.id }.toSet()
        // 按组聚集、组内按 order 排序，再重写全局 order
        val rebuilt = groups.flatMap { g ->
            lib.items.filter { it.groupId == g.id }
                .sortedWith(itemOrderCmp)
        }.mapIndexed { i, item -> item.copy(order = i) }
        // Items whose groupId names no group are moved to g_inbox and numbered on after all
        // renumbered items.
        val leftover = lib.items
            .filter { it.groupId !in groupIds }
            .mapIndexed { i, item -> item.copy(groupId = GroupIds.INBOX, order = rebuilt.size + i) }
        // Item order is global across groups, not per group. Two groups with two items each yield
        // 0,1 and 2,3.
        return lib.copy(schemaVersion = 2, groups = groups, items = rebuilt + leftover)
    }

    /** 把旧的扁平 favorites 列表迁移到单一 g_inbox 组，再 normalize。 */
    fun migrateFromV1(items: List<FavoriteItem>): Library {
        // Input list position becomes the initial order before normalize renumbers.
        val flat = items.mapIndexed { i, item -> item.copy(groupId = GroupIds.INBOX, order = i) }
        return normalize(Library(items = flat))
    }

    /**
     * 合并（按 id 去重并集）。本地优先：
     *  - 组：仅当 id 不在 local 时补入 incoming，order 与本地末尾衔接。
     *  - 条目：仅当 id 不在 local 时补入 incoming，清除其 deletedAt，并把孤儿归到 g_inbox。
     */
    fun merge(local: Library, incoming: Library): Library {
        // 组：远端独有 id 接在本地末尾之后，避免 order 撞车
        val localIds = local.groups.map { it.id }.toSet()
        // With no local groups, base falls back to 1, not 0. normalize later closes that gap.
        val maxOrder = local.groups.maxOfOrNull { it.order } ?: 0
        // If local orders are 0..2, incoming-only groups get 3, 4 and so on, in incoming order.
        val base = maxOrder + 1
        val newGroups = incoming.groups
            .filter { it.id !in localIds }
            .mapIndexed { i, g -> g.copy(order = base + i) }
        val mergedGroups = local.groups + newGroups

        // 条目：远端独有 id 直接合入；groupId 校验
        val survivors = mergedGroups.map { it.id }.toSet() + GroupIds.INBOX
        val localItemIds = local.items.map { it.id }.toSet()
        val newItems = incoming.items
            .filter { it.id !in localItemIds }
            .map {
                // Incoming items arrive un-trashed, while local items keep their own deletedAt.
                it.copy(
                    groupId = if (it.groupId in survivors) it.groupId else GroupIds.INBOX,
                    deletedAt = null,
                )
            }
        val merged = local.copy(groups = mergedGroups, items = local.items + newItems)
        return normalize(merged)
    }

    /** 远端整替本地（FULL 同步）：清除所有条目的 deletedAt，仍跑一遍 normalize 兜底一致性。 */
    fun replace(incoming: Library): Library {
        // Every item becomes live again, so the local trash is emptied by replacement.
        return normalize(incoming.copy(items = incoming.items.map { it.copy(deletedAt = null) }))
    }

    // ---------- 内部 ----------

    private val itemOrderCmp: Comparator<FavoriteItem> =
        compareBy({ it.order }, { it.createdAt })
}
