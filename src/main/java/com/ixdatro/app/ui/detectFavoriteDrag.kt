package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixdatro.app.repo.LinkRepository
import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.Library

/**
 * Drag reordering runs only while sorting is on and the group is real; otherwise it returns
 * without installing a detector. A drag starts only after a long press, and each phase uses its
 * own handler.
 */
private suspend fun PointerInputScope.detectFavoriteDrag(isRealGroup: Boolean, sorting: MutableState<Boolean>, item: FavoriteItem, index: Int, dragId: MutableState<String?>, dragFrom: MutableState<Int?>, dragOffset: MutableState<Float>, pitchPx: Float, visibleItems: List<FavoriteItem>, repo: LinkRepository, selected: MutableState<String?>, context: Context, lib: MutableState<Library?>) { if (!sorting.value || !isRealGroup) return; detectDragGesturesAfterLongPress(onDragStart = DragStartHandler(item, index, dragId, dragFrom, dragOffset), onDragEnd = DragEndHandler(pitchPx, visibleItems, repo, dragOffset, dragFrom, selected, context, lib, dragId), onDragCancel = DragCancelHandler(dragId, dragOffset), onDrag = DragChangeHandler(dragOffset)) }
