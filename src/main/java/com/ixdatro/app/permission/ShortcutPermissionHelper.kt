/*
 * Opens a vendor system-manager screen where the user can grant this app shortcut permission. It
 * tries a fixed list of explicit activity components in order and falls back to this app's details
 * page in system settings. Each launch is wrapped so that any exception from startActivity just
 * moves on to the next entry, and the first launch that returns normally ends the search with
 * true.
 */
package com.ixdatro.app.permission

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 应用内直达厂商特定的快捷方式权限设置页。
 *
 * 跳转到不存在的页面会抛 ActivityNotFoundException，统一回退到应用详情页。
 */
object ShortcutPermissionHelper {

    private data class Entry(
        val pkg: String,
        val cls: String,
        /** 为 true 时附带 extra_pkgname（本应用包名） */
        val extraPkg: Boolean = false,
    )

    // 按顺序尝试：华为、荣耀、小米。
    private val entries = listOf(
        Entry("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"),
        Entry("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.permissionapp.PermissionAppActivity"),
        Entry("com.hihonor.systemmanager", "com.hihonor.permissionmanager.ui.MainActivity"),
        Entry("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity", extraPkg = true),
    )

    /** 依次尝试各厂商页面，能打开就停；全部失败时回退到应用详情页。 */
    fun openShortcutPermissionSettings(context: Context): Boolean {
        for (e in entries) {
            val intent = Intent().apply {
                component = ComponentName(e.pkg, e.cls)
                // NEW_TASK is required because the caller may pass a non-Activity context, such as
                // the application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Only the last entry sets extraPkg, so only that component receives this app's
                // package name.
                if (e.extraPkg) putExtra("extra_pkgname", context.packageName)
            }
            val ok = runCatching {
                context.startActivity(intent)
                true
            }.getOrElse { false }
            if (ok) return true
        }
        return openAppDetails(context)
    }

    /**
     * Returns false only when even the generic settings page cannot be started.
     */
    fun openAppDetails(context: Context): Boolean = runCatching {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    }.getOrElse { false }
}
