/*
 * Renders a button that closes the group dialog and clears both pending group-creation requests,
 * the save flag and the item awaiting a move, without changing the library.
 */
package com.ixdatro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdatro.core.model.FavoriteItem

internal class MainScreenCancelButton(
    private val groupDialogOpenState: MutableState<Boolean>,
    private val createGroupForSaveState: MutableState<Boolean>,
    private val createGroupForMoveState: MutableState<FavoriteItem?>
) {

    @Composable
    operator fun invoke() {
        // All three states reset together, so reopening the dialog never inherits an old save or
        // move request.
        TextButton(
            onClick = {
                groupDialogOpenState.value = false
                createGroupForSaveState.value = false
                createGroupForMoveState.value = null
            },
            content = { Text("取消") }
        )
    }
}
