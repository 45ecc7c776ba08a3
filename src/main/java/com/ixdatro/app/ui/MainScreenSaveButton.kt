/*
 * Renders the dialog's confirm button. With a group id under edit it renames that group. Otherwise
 * it creates a group from the typed name and, if the dialog was opened for a save or a move, puts
 * the pending link or item into it. Afterwards it closes the dialog, clears both requests and
 * reloads libState.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdatro.app.repo.LinkRepository
import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.Library
import com.ixdatro.core.model.ParsedLink

internal class MainScreenSaveButton(
    private val repo: LinkRepository,
    private val context: Context,
    private val groupNameInputState: MutableState<String>,
    private val editingGroupIdState: MutableState<String?>,
    private val createGroupForSaveState: MutableState<Boolean>,
    private val pendingSaveState: MutableState<ParsedLink?>,
    private val inputState: MutableState<String>,
    private val createGroupForMoveState: MutableState<FavoriteItem?>,
    private val moveTargetState: MutableState<FavoriteItem?>,
    private val groupDialogOpenState: MutableState<Boolean>,
    private val libState: MutableState<Library>
) {

    @Composable
    operator fun invoke() {
        // Enabled only when the name has a non-whitespace character, so a blank name never reaches
        // addGroup or renameGroup.
        TextButton(
            onClick = {
                val editingGroupId = editingGroupIdState.value
                if (editingGroupId != null) {
                    // In rename mode any pending save or move is not carried out; it is only
                    // cleared afterwards.
                    repo.store.renameGroup(editingGroupId, groupNameInputState.value)
                } else {
                    val group = repo.store.addGroup(groupNameInputState.value)
                    if (createGroupForSaveState.value) {
                        val pendingSave = pendingSaveState.value
                        if (pendingSave != null) {
                            repo.save(pendingSave, group.id)
                            inputState.value = ""
                            toast(context, "已收藏到「${group.name}」")
                        }
                        // The pending link is dropped even when it was null. The input text is
                        // emptied only after a real save.
                        pendingSaveState.value = null
                    }
                    val createGroupForMove = createGroupForMoveState.value
                    // The move check does not depend on the save flag, so if both are set the new
                    // group receives the link and the item.
                    if (createGroupForMove != null) {
                        repo.store.moveItem(createGroupForMove.id, group.id)
                        moveTargetState.value = null
                    }
                }
                groupDialogOpenState.value = false
                createGroupForSaveState.value = false
                createGroupForMoveState.value = null
                reload(repo, context, libState)
            },
            enabled = groupNameInputState.value.isNotBlank(),
            content = { Text("确定") }
        )
    }
}
