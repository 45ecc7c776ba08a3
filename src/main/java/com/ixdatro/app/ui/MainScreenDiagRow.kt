/*
 * Shows two buttons that change caller-owned state: one replaces diagText with a new
 * ShortcutDiagnostics.report, and the other sets diagOpen to false.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdatro.app.shortcut.ShortcutDiagnostics

class MainScreenDiagRow(
    private val context: Context,
    private val diagText: MutableState<String>,
    private val diagOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row {
            // The report is rebuilt on every tap, and writing the MutableState recomposes whatever
            // reads diagText.
            TextButton(onClick = { diagText.value = ShortcutDiagnostics.report(context) }) { Text("刷新") }
            TextButton(onClick = { diagOpen.value = false }) { Text("关闭") }
        }
    }
}
