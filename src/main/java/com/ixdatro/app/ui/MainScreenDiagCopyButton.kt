/*
 * Shows a button whose click passes the current diagnostics text to copyToClipboard and then calls
 * toast.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MainScreenDiagCopyButton(
    private val context: Context,
    private val diagText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // diagText.value is read inside the click lambda, so each click copies whatever text is
        // current at that moment.
        TextButton(onClick = {
            copyToClipboard(context, "温故诊断", diagText.value)
            toast(context, "已复制")
        }) { Text("复制") }
    }
}
