package com.ixdatro.app.ui

import androidx.compose.runtime.MutableState

import com.ixdatro.app.widget.WidgetPinBus

import kotlinx.coroutines.delay

/**
 * Wait up to 12s for the widget configure screen to open after [startedAt],
 * and open the space help sheet as a fallback if it doesn't.
 */
internal suspend fun mainScreenPinGroupWidget(
    startedAt: Long,
    spaceHelpOpen: MutableState<Boolean>,
) {
    val deadline = 12_000L
    var waited = 0L
    while (waited < deadline) {
        delay(1_000)
        waited += 1_000
        // Only a configure screen opened after startedAt counts. Checks run once per second, so
        // success may be seen up to 1s late.
        if (WidgetPinBus.lastConfigureOpenedAt > startedAt) return
    }
    spaceHelpOpen.value = true
}
