/*
 * Builds a multi-line plain-text report of the device, the system build, the home launcher and
 * this app's shortcut and widget capabilities, meant to be copied as one block. report writes the
 * lines in a fixed order and calls one private helper per probe. Each helper wraps its platform
 * query in runCatching, so a failing query yields a fallback value (-1, 0, false, "unknown", an
 * empty string or an empty list) instead of aborting the whole report. The helpers share no state,
 * and "---" lines separate the device, shortcut and widget sections.
 */
package com.ixdatro.app.shortcut

import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.ShortcutManagerCompat
import com.ixdatro.app.widget.WidgetUpdater

/**
 * 一键体检：收集设备、系统与「桌面快捷方式 / 桌面卡片」相关能力，生成一段可直接整段复制的文本。
 */
object ShortcutDiagnostics {

    fun report(context: Context): String = buildString {
        appendLine("机型: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("系统: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("构建: ${Build.DISPLAY}")
        // The vendor line is written only when at least one of the probed system properties is
        // non-blank.
        emuiVersion().takeIf { it.isNotBlank() }?.let { appendLine("EMUI/鸿蒙: $it") }
        appendLine("桌面 Launcher: ${homeLauncher(context)}")
        appendLine("应用包名: ${context.packageName}")
        appendLine("---")
        appendLine("requestPinShortcut 支持: ${ShortcutPinner.isSupported(context)}")
        appendLine("「创建桌面快捷方式」探测: ${appOpsProbe(context)}")
        // The value -1 marks a failed query, so it can be told apart from a real limit.
        val maxShortcuts = runCatching {
            ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)
        }.getOrDefault(-1)
        appendLine("快捷方式上限(单个 Activity): $maxShortcuts")
        appendLine("已注册动态快捷方式: ${dynamicCount(context)}")
        appendLine("桌面上的(已 pinned): ${pinnedSummary(context)}")
        appendLine("---")
        val pinSupportedApi = runCatching {
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        }.getOrDefault(false)
        appendLine("requestPinAppWidget 支持: $pinSupportedApi")
        appendLine("桌面卡片数量: ${WidgetUpdater.allWidgetIds(context).size}")
    }

    /** 本 app 注册的动态快捷方式数；查询失败时为 0。 */
    private fun dynamicCount(context: Context): Int =
        runCatching { ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC).size }.getOrDefault(0)

    /** 已固定到桌面的快捷方式数量及其短标签。 */
    private fun pinnedSummary(context: Context): String {
        val pinned = runCatching {
            ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)
        }.getOrDefault(emptyList())
        // A failed query also gives an empty list here, so a failure reads the same as "0 个".
        if (pinned.isEmpty()) return "0 个"
        // joinToString's default separator is ", ", and a shortcut with a null short label shows
        // as "?".
        val list = pinned.joinToString { it.shortLabel?.toString() ?: "?" }
        return "${pinned.size} 个（$list）"
    }

    /**
     * 探测「创建桌面快捷方式」对本 app 的授权状态。
     *
     * 依次用几个候选 op key 查询 AppOpsManager；查不到的忽略，全部查不到时返回"无法探测"。
     */
    private fun appOpsProbe(context: Context): String {
        val manager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return "n/a"
        // 候选：标准常量 + 华为自定义前缀；查不到属正常。
        val candidateOps = listOf(
            "android:create_shortcut",
            "CREATE_SHORTCUT",
            "com.huawei.android.launcher:create_shortcut",
        )
        // Any op key whose check throws is dropped by getOrNull, so only keys that were queried
        // successfully appear in the result, joined by "; ".
        val rows = candidateOps.mapNotNull { op ->
            runCatching {
                // On API 29 and above the unsafeCheckOpNoThrow variant is used, and on older
                // releases checkOpNoThrow.
                val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    manager.unsafeCheckOpNoThrow(op, android.os.Process.myUid(), context.packageName)
                } else {
                    manager.checkOpNoThrow(op, android.os.Process.myUid(), context.packageName)
                }
                "$op=${modeName(mode)}"
            }.getOrNull()
        }
        return rows.joinToString("; ").ifBlank { "无法探测（属正常）" }
    }

    /**
     * Codes without a mapping keep their raw number, so a mode of 4 is shown as "未知(4)".
     */
    private fun modeName(mode: Int): String = when (mode) {
        AppOpsManager.MODE_ALLOWED -> "允许"
        AppOpsManager.MODE_IGNORED -> "忽略/拒绝"
        AppOpsManager.MODE_ERRORED -> "报错"
        AppOpsManager.MODE_DEFAULT -> "默认"
        else -> "未知($mode)"
    }

    private fun homeLauncher(context: Context): String = runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Both a null resolve result and any exception give "unknown".
        val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        resolved?.activityInfo?.packageName ?: "unknown"
    }.getOrDefault("unknown")

    private fun emuiVersion(): String = runCatching {
        // SystemProperties is reached by reflection. If the class or its method is missing, the
        // helper returns "", and report then leaves the vendor line out.
        val cls = Class.forName("android.os.SystemProperties")
        val get = cls.getMethod("get", String::class.java)
        listOf("ro.build.version.emui", "ro.build.version.harmony", "hw_sc.build.platform.version")
            .mapNotNull { (get.invoke(null, it) as? String)?.takeIf { v -> v.isNotBlank() } }
            .joinToString(" / ")
    }.getOrDefault("")
}
