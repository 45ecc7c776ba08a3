package com.ixdatro.core.model

/** 内置系统分组的固定 id */
object GroupIds {
    /**
     * Fixed strings; changing one stops matching data holding the old value.
     */
    const val INBOX = "g_inbox"   // 收集箱
    const val RECENT = "g_recent" // 最近
    const val ALL = "g_all"       // 全部

}
