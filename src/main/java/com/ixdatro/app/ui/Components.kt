/*
 * Shared Compose pieces for a list of favorite items, plus two helpers that turn a hex string into
 * a color and a timestamp into short text. FavoriteRow uses both helpers for its colored icon tile
 * and its subtitle. The row keeps only one piece of state of its own, whether its overflow menu is
 * open. Every user action goes out through the callbacks the caller passes in. In sorting mode the
 * row shows a drag handle driven by the caller's modifier, and tapping the card no longer opens
 * the item.
 */
package com.ixdatro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdatro.app.R
import com.ixdatro.core.model.FavoriteItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FavoriteRow fixes its card to exactly this height, so every row in a list has the same size.
 */
val RowHeight = 58.dp

// 列表中相邻行的间距。
val RowGap = 8.dp

// 解析失败时回退为灰色。
fun colorOf(hex: String) =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }
        .getOrDefault(Color(0xFF6B7280))

/**
 * Pill-shaped toggle: selecting it swaps the background to primary and the text to onPrimary, and
 * the click area is the whole pill after clipping.
 */
@Composable
fun GroupChip(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surface
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = if (selected) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            // Null hides the count entirely, while zero still shows "0".
            if (count != null) {
                Spacer(Modifier.width(5.dp))
                Text(
                    count.toString(),
                    fontSize = 11.sp,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f)
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                )
            }
        }
    }
}

/**
 * Uses the device's default time zone and leaves out the year, so the same day in different years
 * prints the same, for example "03-05 21:30".
 */
fun timeText(millis: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(millis))

@Composable
fun FavoriteRow(
    item: FavoriteItem,
    colorHex: String,
    iconText: String,
    sorting: Boolean,
    dragHandle: Modifier,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onQuickPin: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    // Open flag for this row's overflow menu, remembered across recompositions and closed at
    // first.
    val menu = remember { mutableStateOf(false) }
    val rowShape = RoundedCornerShape(14.dp)
    val cardColors =
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val cardElevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    // Clicking is disabled while sorting, so a drag that starts on the card does not also open the
    // item.
    Card(
        modifier = Modifier.fillMaxWidth().height(RowHeight).clickable(enabled = !sorting) { onOpen() },
        shape = rowShape,
        colors = cardColors,
        elevation = cardElevation,
    ) {
        // Start padding shrinks from 10dp to 4dp in sorting mode to make room for the 34dp drag
        // handle.
        Row(
            modifier = Modifier.fillMaxSize().padding(start = if (sorting) 4.dp else 10.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (sorting) {
                // The caller's dragHandle modifier comes first and is then sized, so the caller's
                // modifier decides how dragging works.
                Box(
                    modifier = dragHandle.size(34.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("≡", fontSize = 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // A malformed colorHex does not crash here, because colorOf falls back to its default
            // gray.
            Box(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(colorOf(colorHex)),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first character is shown, and an empty iconText leaves the tile blank.
                Text(iconText.take(1), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column all leftover width, so long titles are cut with an
            // ellipsis instead of pushing the buttons out of the row.
            Column(Modifier.weight(1f)) {
                // A blank title (empty or whitespace only) is replaced with a fixed placeholder
                // label.
                Text(item.title.ifBlank { "未命名" }, style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The pinned suffix is added after the platform name and time, so an item from
                // platform "Web" reads "Web · 03-05 21:30" with the marker appended at the end.
                Text(
                    "${item.platformName} · ${timeText(item.createdAt)}" + if (item.pinned) " · 已加桌" else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            // This shortcut calls onQuickPin directly, which is a different callback from the
            // menu's onPin entry.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).clickable(onClick = onQuickPin),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_add_desktop), contentDescription = "添加到桌面",
                    modifier = Modifier.size(19.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
            // Wrapping the button and the menu in one Box anchors the dropdown to the button's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { menu.value = true }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("⋯") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // Each entry closes the menu before calling its callback, so the menu is
                    // already dismissed when that callback runs.
                    DropdownMenuItem(text = { Text("打开") }, onClick = { menu.value = false; onOpen() })
                    DropdownMenuItem(text = { Text("重命名") }, onClick = { menu.value = false; onRename() })
                    DropdownMenuItem(text = { Text("添加到桌面") }, onClick = { menu.value = false; onPin() })
                    DropdownMenuItem(text = { Text("移动收藏夹") }, onClick = { menu.value = false; onMove() })
                    // Delete is the only entry drawn in the theme's error color.
                    DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                        onClick = { menu.value = false; onDelete() })
                }
            }
        }
    }
}
