/*
 * Draws a square ARGB bitmap for use as a shortcut icon. The drawing has a rounded background in
 * the given colour, a translucent white highlight over the upper part, and at most two characters
 * of bold white text centred on top.
 */
package com.ixdatro.app.shortcut

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * 把「背景 hex」+「图标文字」渲染成一张 Bitmap，用作快捷方式图标。
 * 只用 Canvas 直接画圆角矩形 + 白字。
 */
object ShortcutIcons {

    fun render(colorHex: String, iconText: String, size: Int = 192): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // An unparseable hex string falls back to a fixed dark colour.
        val bgColor = runCatching { Color.parseColor(colorHex) }
            .getOrDefault(Color.parseColor("#1F2A44"))

        // 圆角矩形背景（四周留 6% 边距）。
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }
        // At the default size of 192, the margin is 11.52 px, so the rectangle spans 11.52 to
        // 180.48 and the corner radius is 46.08.
        val rect = RectF(size * 0.06f, size * 0.06f, size - size * 0.06f, size - size * 0.06f)
        val radius = size * 0.24f
        canvas.drawRoundRect(rect, radius, radius, bgPaint)

        // 顶部一道浅色高光。
        val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(38, 255, 255, 255) }
        // The highlight shares the background's left, top, right and radius but stops at 55% of
        // the height, so its lower corners are rounded too.
        canvas.drawRoundRect(
            RectF(size * 0.06f, size * 0.06f, size - size * 0.06f, size * 0.55f),
            radius, radius, highlight,
        )

        // take(2) counts UTF-16 chars, so a single surrogate-pair character fills both slots.
        val text = iconText.take(2)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // At 192 px, two characters get a text size of 80.64 and one character gets 103.68.
            textSize = (if (text.length > 1) 0.42f else 0.54f) * size
        }
        val metrics = paint.fontMetrics
        // Ascent is negative and descent is positive, so subtracting their average places the
        // glyph box's vertical centre at size/2.
        val y = size / 2f - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, size / 2f, y, paint)
        return bitmap
    }
}
