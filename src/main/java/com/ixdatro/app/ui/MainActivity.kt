/*
 * Builds the main screen for collecting links: a pasted share link is previewed by the repository
 * and saved into a group, and a scrollable list shows the items of the chosen group, the all-items
 * view or the recent view. All screen state lives in Compose state inside MainScreen. The library
 * snapshot in libState changes only through reload, which rereads the store and refreshes every
 * home-screen widget, so each edit writes the store first and then calls reload. Each dialog is
 * shown while its nullable or boolean state is set and closed by clearing it. Link preview, backup
 * reading and writing, and the delayed widget hint run on the composition's coroutine scope. The
 * small top-level helpers that start intents or use the clipboard swallow their own failures.
 */
package com.ixdatro.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdatro.app.backup.BackupCodec
import com.ixdatro.app.permission.ShortcutPermissionHelper
import com.ixdatro.app.repo.LinkRepository
import com.ixdatro.app.widget.RenameSheet
import com.ixdatro.app.widget.WidgetUpdater
import com.ixdatro.core.library.LibraryOps
import com.ixdatro.core.model.FavoriteItem
import com.ixdatro.core.model.Group
import com.ixdatro.core.model.GroupIds
import com.ixdatro.core.model.Library
import com.ixdatro.core.model.ParsedLink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 启动页：主界面。 */
class MainActivity : ComponentActivity() {
    /**
     * Hands the repository for this activity's context to the composable tree. Everything else
     * happens inside MainScreen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IxdaTroTheme { MainScreen(LinkRepository.get(this)) } }
    }
}

/**
 * Holds all UI state for the main screen and wires menus, the list and the dialogs to the
 * repository. Some states are kept as MutableState objects instead of delegated vars because they
 * are passed by reference to helpers such as reload, pinSingle and the drag handlers. Those
 * helpers can write them, and the delegated reads below then see the new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(repository: LinkRepository) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Seeded from the store so the first frame already shows data. After that it is replaced only
    // by reload, never edited in place.
    val libState = remember { mutableStateOf(repository.store.library()) }
    val library by libState
    // rememberSaveable keeps the chosen group across activity recreation, while the other states
    // here reset to their defaults.
    val selectedState = rememberSaveable { mutableStateOf(GroupIds.ALL) }
    var selectedGroupId by selectedState
    var input by remember { mutableStateOf("") }

    var busy by remember { mutableStateOf(false) }
    var groupsExpanded by remember { mutableStateOf(false) }
    var showGroupNameDialog by remember { mutableStateOf(false) }
    // Null means the name dialog creates a group. A group id means it renames that group.
    var editingGroupId by remember { mutableStateOf<String?>(null) }
    var groupName by remember { mutableStateOf("") }
    // Marks that the name dialog was opened from the save-link picker, so confirming also saves
    // pickingLink into the new group.
    var newGroupForParsed by remember { mutableStateOf(false) }
    // Set when the name dialog was opened from the move picker, so confirming also moves this item
    // into the new group.
    var newGroupForItem by remember { mutableStateOf<FavoriteItem?>(null) }
    var pickingLink by remember { mutableStateOf<ParsedLink?>(null) }
    var movingItem by remember { mutableStateOf<FavoriteItem?>(null) }
    var deletingGroup by remember { mutableStateOf<Group?>(null) }
    var renamingItem by remember { mutableStateOf<FavoriteItem?>(null) }
    val showPinFailedState = remember { mutableStateOf(false) }
    var showPinFailed by showPinFailedState
    val pinFailedItemState = remember { mutableStateOf<FavoriteItem?>(null) }
    val pinFailedItem by pinFailedItemState
    // Item whose pin failed and whose user went to the permission settings. The ON_RESUME observer
    // retries it once on return.
    var pendingPinItem by remember { mutableStateOf<FavoriteItem?>(null) }
    var showWidgetHint by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }
    var trashBrowserOpen by remember { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }
    var pendingLibrary by remember { mutableStateOf<Library?>(null) }
    var feedbackText by remember { mutableStateOf("") }
    // Id of the row being dragged. It is read to offset only that row.
    val draggingIdState = remember { mutableStateOf<String?>(null) }
    val draggingId by draggingIdState
    val dragStartIndexState = remember { mutableStateOf(0) }
    // Vertical drag distance in pixels, applied to the dragged row through Modifier.offset.
    val dragOffsetState = remember { mutableStateOf(0f) }
    val dragOffset by dragOffsetState
    val diagTextState = remember { mutableStateOf("") }
    val diagText by diagTextState
    val diagOpenState = remember { mutableStateOf(false) }
    var diagOpen by diagOpenState

    // Derived again on every recomposition from the current snapshot, so a reload updates the
    // group list, the rows and the title together.
    val groups = LibraryOps.sortedGroups(library)
    val items = LibraryOps.itemsOf(library, selectedGroupId)
    // The all-items and recent views are computed lists, not real groups. There, saving must go
    // through the group picker, and drag reordering and the manage menu are off.
    val isEditableGroup = selectedGroupId != GroupIds.ALL &&
        selectedGroupId != GroupIds.RECENT
    // Null when the selected id matches no group. The manage menu is then hidden and the title
    // falls back to an empty string.
    val selectedGroup = groups.find { it.id == selectedGroupId }
    val title = when (selectedGroupId) {
        GroupIds.ALL -> "全部"
        GroupIds.RECENT -> "最近"
        else -> selectedGroup?.name.orEmpty()
    }
    val scrollState = rememberScrollState()
    // 一行加行距的像素高度，拖动排序时按它换算目标位置
    val rowStepPx = with(density) { (RowHeight + RowGap).toPx() }

    // Local shorthand so callbacks below need not pass the repository, context and state each
    // time.
    fun reload() = reload(repository, context, libState)

    // Previews the text and saves the result straight into groupId. It is used only when an
    // editable group is selected.
    fun parseAndSave(text: String, groupId: String) {
        // The busy flag stops a second tap from starting a parallel preview while one is running.
        if (text.isEmpty() || busy) return
        busy = true
        scope.launch {
            // requireNotNull turns a null preview into a failure, so an unrecognised link and a
            // thrown exception both end in the same toast.
            runCatching { requireNotNull(repository.preview(text)) }
                .onSuccess { link ->
                    repository.save(link, groupId)
                    // Clears the field only after a successful save, so a failed link stays in the
                    // field to be edited.
                    input = ""
                    reload()
                    toast(context, "已收藏")
                }
                .onFailure { toast(context, "没能识别这个链接") }
            // Reset after both the success and the failure branch.
            busy = false
        }
    }

    // Previews the text but saves nothing. A successful preview only sets pickingLink, which opens
    // the group picker, and the actual save happens in that dialog or in the new-group dialog.
    fun parseThenPickGroup(text: String) {
        if (text.isEmpty() || busy) return
        busy = true
        scope.launch {
            runCatching { requireNotNull(repository.preview(text)) }
                .onSuccess { pickingLink = it }
                .onFailure { toast(context, "没能识别这个链接") }
            busy = false
        }
    }

    fun pinSingle(item: FavoriteItem) =
        pinSingle(scope, context, repository, libState, pinFailedItemState, showPinFailedState, item)

    // Asks the launcher to pin a widget for groupId, which may also be the all-items or recent id.
    // If the request cannot be made, a toast explains how to add the widget manually and no hint
    // appears.
    fun pinGroupWidget(groupId: String) {
        // Taken before the pin call so that the pin call's own time counts toward the hint delay.
        val requestedAt = System.currentTimeMillis()
        if (!WidgetUpdater.pin(context, groupId)) {
            toast(context, "当前桌面不支持一键添加，请长按桌面 → 小组件 → 温故")
            return
        }
        scope.launch {
            // Shows the hint about 1.5 s after the request. If the pin call took 400 ms, the delay
            // is 1100 ms. If 1.5 s have already passed, the value is zero or negative and delay
            // returns at once.
            delay(1_500L - (System.currentTimeMillis() - requestedAt))
            showWidgetHint = true
        }
    }

    // Saves a trimmed title, then refreshes the list and widgets before branching on the item's
    // pinned flag.
    fun rename(item: FavoriteItem, newTitle: String) {
        val trimmed = newTitle.trim()
        // A blank title changes nothing. The sheet's onConfirm still clears renamingItem, so the
        // sheet closes anyway.
        if (trimmed.isEmpty()) return
        repository.store.updateItem(item.id) { it.copy(title = trimmed) }
        reload()
        // Unpinned items only get a toast. Pinned items get the extra mainScreenRename work on the
        // scope, using the already trimmed title.
        if (!item.pinned) {
            toast(context, "已改名")
            return
        }
        scope.launch { mainScreenRename(item, trimmed, repository, context) }
    }

    // Runs after the system file creator returns. The uri is null when the user backs out, and
    // then nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // Any exception from the export becomes the failure toast instead of reaching the
                // coroutine.
                val ok = runCatching { repository.exportTo(context, uri) }.isSuccess
                toast(context, if (ok) "已导出备份" else "导出失败")
            }
        }
    }
    // Reads the chosen file and decodes it, but writes nothing to the store. Success only sets
    // pendingLibrary, and the overwrite-or-merge dialog below does the writing.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                runCatching {
                    // openInputStream may return null. requireNotNull turns that into the same
                    // failure toast as an unreadable or undecodable file.
                    val json = requireNotNull(context.contentResolver.openInputStream(uri))
                        .bufferedReader()
                        .use { it.readText() }
                    // A null decode result, meaning not a backup, is also treated as a failure.
                    requireNotNull(BackupCodec.decode(json))
                }
                    .onSuccess { pendingLibrary = it }
                    .onFailure { toast(context, "无法读取这个备份文件") }
            }
        }
    }

    // Runs once when the screen first composes. Besides rereading the store, it refreshes every
    // widget.
    LaunchedEffect(Unit) {
        reload()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed only on the lifecycle owner, so the observer is added once. pendingPinItem is a
    // delegated state, so the lambda reads its current value on each resume, not the value when it
    // was created.
    DisposableEffect(lifecycleOwner) {
        // 从设置页回来后，重试之前没能添加到桌面的收藏
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The pending item is cleared before the retry, so one trip to settings causes at
                // most one retry. A new failure must go through the dialog again to set it.
                pendingPinItem?.let {
                    pendingPinItem = null
                    pinSingle(it)
                }
            }
        }
        // Removed in onDispose, so a recomposition with a new owner does not leave an old observer
        // behind.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            var menuOpen by remember { mutableStateOf(false) }
            TopAppBar(
                title = {
                    Text("温故", modifier = Modifier.pointerInput(Unit) { handleMainScreenTap(context, diagTextState, diagOpenState) })
                },
                actions = {
                    Box {
                        TextButton(onClick = { menuOpen = true }) { Text("更多") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("导入备份") },
                                onClick = {
                                    menuOpen = false
                                    importLauncher.launch(arrayOf("application/json"))
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("导出备份") },
                                onClick = {
                                    menuOpen = false
                                    exportLauncher.launch(backupFileName())
                                },
                            )
                            // Reloads before opening so the trash list is built from fresh store
                            // data.
                            DropdownMenuItem(
                                text = { Text("回收站") },
                                onClick = {
                                    menuOpen = false
                                    reload()
                                    trashBrowserOpen = true
                                },
                            )
                            // Clears any earlier draft each time the feedback dialog is opened
                            // from the menu.
                            DropdownMenuItem(
                                text = { Text("意见反馈") },
                                onClick = {
                                    menuOpen = false
                                    feedbackText = ""
                                    showFeedback = true
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("关于") },
                                onClick = {
                                    menuOpen = false
                                    aboutOpen = true
                                },
                            )
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("粘贴分享链接") },
                    singleLine = true,
                )
                // Replaces the field only when the clipboard holds text. An empty clipboard leaves
                // the current input as it is.
                TextButton(onClick = { clipboard.getText()?.text?.let { input = it } }) { Text("粘贴") }
            }
            Row {
                // In an editable group the item is saved straight into it. In the all-items or
                // recent view, the same button falls back to the group picker.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (isEditableGroup) parseAndSave(input, selectedGroupId) else parseThenPickGroup(input)
                    },
                ) {
                    Text(if (busy) "识别中…" else "收藏")
                }
                // Always goes through the picker, even when an editable group is selected.
                TextButton(enabled = !busy, onClick = { parseThenPickGroup(input) }) { Text("收藏到…") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "$title ▾",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier
                            .clickable { groupsExpanded = true }
                            .padding(vertical = 8.dp),
                    )
                    // Lists the two computed views first, then the real groups in sortedGroups
                    // order, then the entry for creating a group.
                    DropdownMenu(expanded = groupsExpanded, onDismissRequest = { groupsExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text("全部") },
                            onClick = {
                                groupsExpanded = false
                                selectedGroupId = GroupIds.ALL
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("最近") },
                            onClick = {
                                groupsExpanded = false
                                selectedGroupId = GroupIds.RECENT
                            },
                        )
                        groups.forEach { group ->
                            DropdownMenuItem(
                                text = { Text(group.name) },
                                onClick = {
                                    groupsExpanded = false
                                    selectedGroupId = group.id
                                },
                            )
                        }
                        // Resets the name dialog to create mode with an empty name. The
                        // parsed-link and move flags keep their values, so when both are clear the
                        // new group is created with nothing added to it.
                        DropdownMenuItem(
                            text = { Text("＋ 新建分组") },
                            onClick = {
                                groupsExpanded = false
                                editingGroupId = null
                                groupName = ""
                                showGroupNameDialog = true
                            },
                        )
                    }
                }
                // Pins a widget for whatever is selected, including the all-items and recent
                // views.
                TextButton(onClick = { pinGroupWidget(selectedGroupId) }) { Text("添加到桌面") }
                if (isEditableGroup && selectedGroup != null) {
                    // Rename reuses the shared name dialog in edit mode, prefilled with the
                    // current name. Delete only opens the confirmation dialog.
                    GroupMenu(
                        name = selectedGroup.name,
                        onRename = {
                            editingGroupId = selectedGroup.id
                            groupName = selectedGroup.name
                            showGroupNameDialog = true
                        },
                        onDelete = { deletingGroup = selectedGroup },
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                // key(item.id) ties each row's remembered menu state and its gesture handling to
                // the item, not its position, so both follow the item when the order changes.
                items.forEachIndexed { index, item ->
                    key(item.id) {
                        val dragging = draggingId == item.id
                        var menuOpen by remember { mutableStateOf(false) }
                        // Only the row whose id matches draggingId is shifted by the drag
                        // distance. The others stay in place until the drag ends and the list
                        // reloads.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(RowHeight)
                                .offset { IntOffset(0, if (dragging) dragOffset.roundToInt() else 0) }
                                .then(
                                    if (isEditableGroup) {
                                        // 长按拖动调整分组内顺序
                                        Modifier.pointerInput(item.id, index, items.size) {
                                            // Long press starts the drag and a plain tap still
                                            // reaches the clickable below. The end handler gets
                                            // rowStepPx, the visible items, the repository and the
                                            // shared states.
                                            detectDragGesturesAfterLongPress(
                                                onDragStart = DragStartHandler(item, index, draggingIdState, dragStartIndexState, dragOffsetState),
                                                onDragEnd = DragEndHandler(rowStepPx, items, repository, dragOffsetState, dragStartIndexState, selectedState, context, libState, draggingIdState),
                                                onDragCancel = DragCancelHandler(draggingIdState, dragOffsetState),
                                                onDrag = DragChangeHandler(dragOffsetState),
                                            )
                                        }
                                    } else {
                                        // Outside editable groups the rows get no drag handling at
                                        // all.
                                        Modifier
                                    },
                                )
                                .clickable { openItem(context, item) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.title,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Box {
                                TextButton(onClick = { menuOpen = true }) { Text("⋯") }
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    DropdownMenuItem(
                                        text = { Text("重命名") },
                                        onClick = {
                                            menuOpen = false
                                            renamingItem = item
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("移动到分组") },
                                        onClick = {
                                            menuOpen = false
                                            movingItem = item
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("添加到桌面") },
                                        onClick = {
                                            menuOpen = false
                                            pinSingle(item)
                                        },
                                    )
                                    // Copies the share link when there is one, otherwise the
                                    // canonical link, with the title as the clip label.
                                    DropdownMenuItem(
                                        text = { Text("复制链接") },
                                        onClick = {
                                            menuOpen = false
                                            copyToClipboard(context, item.title, item.shareUrl ?: item.canonicalUrl)
                                        },
                                    )
                                    // Deletes without confirmation. Anything that LibraryOps.trash
                                    // lists afterwards can be restored from the trash dialog.
                                    DropdownMenuItem(
                                        text = { Text("删除") },
                                        onClick = {
                                            menuOpen = false
                                            repository.store.deleteItem(item.id)
                                            reload()
                                        },
                                    )
                                }
                            }
                        }
                        // The gap after each row is the second part of rowStepPx, so one step
                        // equals one row plus this gap.
                        Spacer(modifier = Modifier.height(RowGap))
                    }
                }
            }
        }
    }

    // Shared dialog for creating or renaming a group. It is opened from the group menu, the manage
    // menu and both pickers.
    if (showGroupNameDialog) {
        AlertDialog(
            onDismissRequest = {
                showGroupNameDialog = false
                newGroupForParsed = false
                newGroupForItem = null
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = groupName.trim()
                    if (name.isNotEmpty()) {
                        // A non-null id means rename, and the parsed-link and move flags are
                        // ignored.
                        val groupId = editingGroupId
                        if (groupId != null) {
                            repository.store.renameGroup(groupId, name)
                        } else {
                            // The new group is created first, so its id can be used right away to
                            // save the picked link or move the item.
                            val group = repository.store.addGroup(name)
                            val link = pickingLink
                            val item = newGroupForItem
                            // Saving the picked link also clears pickingLink, which closes the
                            // picker under this dialog. The toast uses the stored group's name.
                            if (newGroupForParsed && link != null) {
                                repository.save(link, group.id)
                                pickingLink = null
                                input = ""
                                toast(context, "已收藏到「${group.name}」")
                            } else if (item != null) {
                                repository.store.moveItem(item.id, group.id)
                                movingItem = null
                            }
                        }
                        // The flags are reset on confirm and on both dismiss paths, so the next
                        // opening does not inherit a pending save or move. A blank name skips all
                        // of this and leaves the dialog open.
                        showGroupNameDialog = false
                        newGroupForParsed = false
                        newGroupForItem = null
                        reload()
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showGroupNameDialog = false
                    newGroupForParsed = false
                    newGroupForItem = null
                }) { Text("取消") }
            },
            title = { Text(if (editingGroupId == null) "新建分组" else "重命名分组") },
            text = {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    singleLine = true,
                )
            },
        )
    }

    // Shown while a previewed link waits for a group. Because currentGroupId is null, every group
    // can be picked. Cancelling the new-group dialog returns here, since pickingLink is still set.
    pickingLink?.let { link ->
        GroupPickerDialog(
            title = "收藏到分组",
            subtitle = link.title.take(24),
            groups = groups,
            currentGroupId = null,
            onPick = { group ->
                repository.save(link, group.id)
                pickingLink = null
                input = ""
                reload()
                toast(context, "已收藏到「" + group.name + "」")
            },
            onNewGroup = {
                newGroupForParsed = true
                editingGroupId = null
                groupName = ""
                showGroupNameDialog = true
            },
            onDismiss = { pickingLink = null },
        )
    }

    // Move picker for one item. Its current group is labelled and cannot be clicked, so moving an
    // item to the group it is already in is not offered.
    movingItem?.let { item ->
        GroupPickerDialog(
            title = "移动到分组",
            subtitle = item.title.take(24),
            groups = groups,
            currentGroupId = item.groupId,
            onPick = { group ->
                repository.store.moveItem(item.id, group.id)
                movingItem = null
                reload()
            },
            onNewGroup = {
                newGroupForItem = item
                editingGroupId = null
                groupName = ""
                showGroupNameDialog = true
            },
            onDismiss = { movingItem = null },
        )
    }

    // The sheet starts with the current title. Both confirm and cancel clear renamingItem to close
    // it.
    renamingItem?.let { item ->
        RenameSheet(
            initial = item.title,
            onConfirm = {
                rename(item, it)
                renamingItem = null
            },
            onCancel = { renamingItem = null },
        )
    }

    // Confirmation before a group is removed from the store.
    deletingGroup?.let { group ->
        AlertDialog(
            onDismissRequest = { deletingGroup = null },
            confirmButton = {
                TextButton(onClick = {
                    repository.store.deleteGroup(group.id)
                    if (selectedGroupId == group.id) selectedGroupId = GroupIds.ALL
                    deletingGroup = null
                    reload()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingGroup = null }) { Text("取消") } },
            title = { Text("删除分组「${group.name}」？") },
            text = { Text("分组里的收藏会移到「未分组」。") },
        )
    }

    // Shown by pinGroupWidget after its delay. The confirm button takes the user to the home
    // screen to look for the launcher's prompt.
    if (showWidgetHint) {
        AlertDialog(
            onDismissRequest = { showWidgetHint = false },
            confirmButton = {
                TextButton(onClick = {
                    showWidgetHint = false
                    openHomeScreen(context)
                }) { Text("回到桌面") }
            },
            dismissButton = { TextButton(onClick = { showWidgetHint = false }) { Text("知道了") } },
            title = { Text("已请求添加小组件") },
            text = { Text("如果没有看到确认窗口，请回到桌面查看。") },
        )
    }

    // Shown when the pinSingle helper sets showPinFailedState. pinFailedItem is the item it could
    // not pin.
    if (showPinFailed) {
        AlertDialog(
            onDismissRequest = { showPinFailed = false },
            confirmButton = {
                TextButton(onClick = {
                    pendingPinItem = pinFailedItem
                    showPinFailed = false
                    ShortcutPermissionHelper.openShortcutPermissionSettings(context)
                }) { Text("去开启") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPinFailed = false
                    pinFailedItem?.let { pinSingle(it) }
                }) { Text("重试") }
            },
            title = { Text("没能添加到桌面") },
            text = { Text("请在应用设置里允许创建桌面快捷方式后再试。") },
        )
    }

    // Lists what LibraryOps.trash returns from the current snapshot. After a restore, reload
    // rebuilds the list while the dialog stays open.
    if (trashBrowserOpen) {
        val trash = LibraryOps.trash(library)
        AlertDialog(
            onDismissRequest = { trashBrowserOpen = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { trashBrowserOpen = false }) { Text("关闭") } },
            title = { Text("回收站") },
            text = {
                if (trash.isEmpty()) {
                    Text("回收站是空的")
                } else {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        trash.forEach { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        text = remainingTrashText(item.deletedAt),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                TextButton(onClick = {
                                    repository.store.restoreItem(item.id)
                                    reload()
                                }) { Text("恢复") }
                            }
                        }
                    }
                }
            },
        )
    }

    // An imported backup waits here until the user picks overwrite or merge. Dismissing the dialog
    // drops it and writes nothing.
    pendingLibrary?.let { imported ->
        AlertDialog(
            onDismissRequest = { pendingLibrary = null },
            confirmButton = {
                TextButton(onClick = {
                    repository.store.replaceLibrary(imported)
                    pendingLibrary = null
                    reload()
                    toast(context, "已导入")
                }) { Text("覆盖") }
            },
            dismissButton = {
                TextButton(onClick = {
                    repository.store.mergeLibrary(imported)
                    pendingLibrary = null
                    reload()
                    toast(context, "已导入")
                }) { Text("合并") }
            },
            title = { Text("导入备份") },
            text = { Text("备份里有 ${imported.groups.size} 个分组、${imported.items.size} 条收藏。") },
        )
    }

    if (aboutOpen) {
        AlertDialog(
            onDismissRequest = { aboutOpen = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { aboutOpen = false }) { Text("关闭") } },
            title = { Text("关于温故") },
            text = { MainScreenContacts(context)() },
        )
    }

    // Shown from diagOpenState, which the title's tap handler receives. Both buttons are
    // composables built by helpers that share the same states.
    if (diagOpen) {
        AlertDialog(
            onDismissRequest = { diagOpen = false },
            confirmButton = { MainScreenDiagRow(context, diagTextState, diagOpenState)() },
            dismissButton = { MainScreenDiagCopyButton(context, diagTextState)() },
            title = { Text("诊断") },
            text = { Text(diagText, modifier = Modifier.verticalScroll(rememberScrollState())) },
        )
    }

    // Both buttons copy the draft with a version line before it. Copy keeps the dialog open, while
    // the mail button also starts a mail app and closes the dialog.
    if (showFeedback) {
        AlertDialog(
            onDismissRequest = { showFeedback = false },
            confirmButton = {
                TextButton(onClick = {
                    copyToClipboard(context, "温故反馈", "温故 ${versionName(context)}\n$feedbackText")
                    toast(context, "已复制到剪贴板")
                }) { Text("复制") }
            },
            dismissButton = {
                TextButton(onClick = {
                    copyToClipboard(context, "温故反馈", "温故 ${versionName(context)}\n$feedbackText")
                    sendMail(context, "support@ixdatro.example")
                    showFeedback = false
                }) { Text("发邮件") }
            },
            title = { Text("意见反馈") },
            text = {
                OutlinedTextField(
                    value = feedbackText,
                    onValueChange = { feedbackText = it },
                    minLines = 4,
                )
            },
        )
    }
}

/**
 * The only shown way the library snapshot changes after the first frame. Every widget is refreshed
 * too, so home-screen widgets follow each edit made on this screen.
 */
internal fun reload(repo: LinkRepository, context: Context, lib: MutableState<Library>) {
    lib.value = repo.store.library()
    WidgetUpdater.refreshAll(context)
}

// 依次尝试 deeplink、规范链接、分享链接，能打开一个就停
fun openItem(context: Context, item: FavoriteItem) {
    // listOfNotNull drops a missing deeplink or share link, and takeUnless drops a blank canonical
    // link. If all three are gone, the loop never runs and only the toast appears.
    val urls = listOfNotNull(
        item.deeplink,
        item.canonicalUrl.takeUnless { it.isBlank() },
        item.shareUrl,
    )
    for (url in urls) {
        // FLAG_ACTIVITY_NEW_TASK lets the call work even when the context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { context.startActivity(intent) }.isSuccess) return
    }
    // Reached only when no candidate could be opened.
    toast(context, "没有能打开这个链接的应用")
}

@Composable
internal fun ContactRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(76.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun GroupPickerDialog(
    title: String,
    subtitle: String,
    groups: List<Group>,
    currentGroupId: String?,
    onPick: (Group) -> Unit,
    onNewGroup: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    groups.forEach { group ->
                        val current = group.id == currentGroupId
                        Text(
                            text = if (current) "${group.name}（当前）" else group.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !current) { onPick(group) }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
                TextButton(onClick = onNewGroup) { Text("＋ 新建分组") }
            }
        },
    )
}

@Composable
private fun GroupMenu(name: String, onRename: () -> Unit, onDelete: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) { Text("管理") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("重命名") },
                onClick = {
                    expanded = false
                    onRename()
                },
            )
            DropdownMenuItem(
                text = { Text("删除「$name」") },
                onClick = {
                    expanded = false
                    onDelete()
                },
            )
        }
    }
}

/**
 * Suggested name for the export file: 8 date digits, a dash, 4 time digits. Locale.CHINA fixes the
 * locale so the digits do not depend on the device language, while the time zone is still the
 * device default.
 */
internal fun backupFileName(): String {
    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(Date())
    return "ixdatro-backup-$stamp.json"
}

/**
 * Any failure, or a missing versionName, gives an empty string, so the feedback text then starts
 * with the app name and no version.
 */
internal fun versionName(context: Context): String = try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
} catch (_: Throwable) {
    ""
}

/**
 * Builds "v<versionName>（<code>）". From API 28 it reads longVersionCode, and on older systems it
 * reads the deprecated int versionCode. Any failure gives an empty string.
 */
internal fun versionLabel(context: Context): String = try {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
    "v${info.versionName.orEmpty()}（$code）"
} catch (_: Throwable) {
    ""
}

/**
 * Opens the link in whatever app handles it. If no app does, the call does nothing and shows no
 * message.
 */
internal fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) {
    }
}

/**
 * ACTION_SENDTO with a mailto uri is matched only by apps that handle mailto links. If there is
 * none, nothing happens and no message is shown.
 */
internal fun sendMail(context: Context, address: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) {
    }
}

/**
 * Any failure to get the clipboard or set the clip is ignored. Callers still show their own
 * confirmation toast.
 */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    try {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    } catch (_: Throwable) {
    }
}

/** 回到系统桌面。忽略结果：即便设备没有桌面应用也不炸，只是不动。 */
private fun openHomeScreen(context: Context) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) {
    }
}

/**
 * Short toasts are used for every status message on this screen.
 */
internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Turns the time an item was deleted into a countdown label for the trash list. A null time gives
 * an empty label.
 */
fun remainingTrashText(deletedAt: Long?): String {
    if (deletedAt == null) return ""
    // 回收站保留 24 小时
    val remaining = LibraryOps.TRASH_TTL_MS - (System.currentTimeMillis() - deletedAt)
    // Zero or less means the retention time has already passed.
    if (remaining <= 0) return "即将删除"
    // Integer division rounds down. For example, 90 minutes left gives "1 小时后删除", 59 minutes and
    // 50 seconds gives "59 分钟后删除", and 30 seconds gives "1 分钟内删除".
    val minutes = remaining / 60000
    return when {
        minutes >= 60 -> "${minutes / 60} 小时后删除"
        minutes >= 1 -> "$minutes 分钟后删除"
        else -> "1 分钟内删除"
    }
}
