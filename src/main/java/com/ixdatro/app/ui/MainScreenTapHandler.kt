/*
 * Installs a gesture detector on a pointer-input scope and passes only onLongPress, so ordinary
 * taps change no state.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixdatro.app.shortcut.ShortcutDiagnostics

// A long press refreshes the diagnostics report and opens the diagnostics view.
suspend fun PointerInputScope.handleMainScreenTap(
    context: Context,
    diagText: MutableState<String>,
    diagOpen: MutableState<Boolean>,
) {
    // detectTapGestures keeps handling gestures and suspends until the pointer-input coroutine is
    // cancelled.
    detectTapGestures(
        onLongPress = {
            diagText.value = ShortcutDiagnostics.report(context)
            diagOpen.value = true
        }
    )
}
