/*
 * Draws the favorites row at a given index, lifting, enlarging and offsetting it while its id is
 * the shared drag id. It wires the row's drag handle and menu callbacks to separate action objects
 * built from the states this class holds. The drag id, start index and offset states are handed to
 * DragPointerInput together with the library and selection states, while this class only reads the
 * id and offset to place the row. The pin, rename, move and delete actions receive the dialog,
 * rename, move and library states they work with.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

import com.ixdatro.app.repo.LinkRepository
import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.Library

import kotlinx.coroutines.CoroutineScope

internal class MainScreenItemContent(
    private val items: List<FavoriteItem>,
    private val dragIdState: MutableState<String?>,
    private val dragOffsetState: MutableState<Float>,
    private val repo: LinkRepository,
    private val isRealGroup: Boolean,
    private val pitchPx: Float,
    private val visibleItems: List<FavoriteItem>,
    private val selectedState: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sortingState: MutableState<Boolean>,
    private val dragFromState: MutableState<Int>,
    private val libState: MutableState<Library>,
    private val pinHelpItemState: MutableState<FavoriteItem?>,
    private val pinHelpOpenState: MutableState<Boolean>,
    private val renameTargetState: MutableState<FavoriteItem?>,
    private val renameInputState: MutableState<String>,
    private val moveTargetState: MutableState<FavoriteItem?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index is applied to items, not visibleItems, so it must lie within items or the
        // lookup throws.
        val item = items[index]
        // A null drag id matches no row, so no row is lifted outside a drag.
        val isDrag = dragIdState.value == item.id
        // zIndex 1 draws the dragged row above its neighbours so it stays visible while passing
        // over them.
        Box(
            modifier = Modifier
                .zIndex(if (isDrag) 1f else 0f)
                .graphicsLayer {
                    // The offset is read inside the graphicsLayer block, so drag movement changes
                    // only the layer transform. Rows not being dragged keep zero translation and
                    // scale 1, while the dragged one is 3% larger, so a 100px row appears about
                    // 103px tall.
                    if (isDrag) {
                        translationY = dragOffsetState.value
                        scaleX = 1.03f
                        scaleY = 1.03f
                    }
                }
        ) {
            // Colour and icon text are looked up again by platform id each time this row
            // recomposes.
            val colorHex = repo.platformColor(item.platformId)
            val iconText = repo.platformIconText(item.platformId)
            // Rows are in sorting mode only while sorting inside a real group.
            val sorting = sortingState.value && isRealGroup
            FavoriteRow(
                item,
                colorHex,
                iconText,
                sorting,
                dragHandle = Modifier.pointerInput(
                    item.id,
                    sortingState.value,
                    isRealGroup,
                    block = remember(isRealGroup, item, index, pitchPx, visibleItems, repo, selectedState, context) {
                        // pointerInput restarts its gesture handler when the item id, the sorting
                        // flag or isRealGroup changes. The handler object itself is remembered on
                        // the values it captures, so a new item, index, pitch or visible list also
                        // yields a fresh one.
                        DragPointerInput(isRealGroup, sortingState, item, index, dragIdState, dragFromState, dragOffsetState, pitchPx, visibleItems, repo, selectedState, context, libState)
                    }
                ),
                onOpen = remember(context, item) { OpenItemAction(item, context) },
                onPin = remember(scope, repo, context, item) {
                    // Each callback is remembered on the values it captures, so recomposing with
                    // the same item, scope, repo and context reuses the same action object instead
                    // of allocating a new one.
                    PinSingleAction(item, scope, context, repo, libState, pinHelpItemState, pinHelpOpenState)
                },
                onQuickPin = remember(scope, repo, context, item) {
                    PinSingleConfirmAction(item, scope, context, repo, libState, pinHelpItemState, pinHelpOpenState)
                },
                onRename = remember(item) { RenameItemAction(item, renameTargetState, renameInputState) },
                onMove = remember(item) { SetMoveTargetAction(item, moveTargetState) },
                onDelete = remember(repo, item, context) { DeleteItemAction(repo, item, context, libState) }
            )
        }
    }
}
