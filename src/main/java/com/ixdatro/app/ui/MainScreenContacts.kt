/*
 * Renders a vertically scrollable column of contact rows followed by a small version line. Each
 * row pairs a label and value with a click lambda that uses the stored Context, so no action runs
 * until that row is tapped.
 */
package com.ixdatro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The Context is held for as long as this object lives and is captured by every row's click lambda
 * and by versionLabel.
 */
class MainScreenContacts(private val context: Context) {

    @Composable
    operator fun invoke() {
        // rememberScrollState keeps the scroll offset across recompositions, so rows past the
        // screen's height stay reachable.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            ContactRow(label = "邮箱", value = "contact@mail.example", onClick = { sendMail(context, "contact@mail.example") })

            // This row makes two calls in order: copyToClipboard first, then toast.
            ContactRow(label = "QQ 群", value = "123456789", onClick = {
                copyToClipboard(context, "QQ群", "123456789")
                toast(context, "群号已复制")
            })

            ContactRow(label = "温故收藏", value = "collection.studio.example", onClick = { openUrl(context, "https://collection.studio.example") })

            ContactRow(label = "熵减笔记", value = "note.studio.example", onClick = { openUrl(context, "https://note.studio.example") })

            ContactRow(label = "Studio", value = "studio.example", onClick = { openUrl(context, "https://studio.example") })

            Spacer(Modifier.height(10.dp))
            Text(
                text = versionLabel(context),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Start,
            )
        }
    }
}
