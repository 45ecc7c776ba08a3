/*
 * Defines an immutable, kotlinx-serializable record for a saved item, holding its platform,
 * content identifiers, URLs, pin flag, timestamps, group and sort order.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent and fall back to null, false, 0 or
 * GroupIds.INBOX, while all other fields must be present.
 */
@Serializable
data class FavoriteItem(
    val id: String,
    val platformId: String,
    val platformName: String,
    val kind: String,
    val contentId: String,
    val title: String,
    val shareUrl: String,
    val canonicalUrl: String,
    val deeplink: String? = null,
    val pinned: Boolean = false,
    val createdAt: Long,
    val lastOpenedAt: Long? = null,
    val groupId: String = GroupIds.INBOX,
    val order: Int = 0,
    val deletedAt: Long? = null
)
