/*
 * Serializable root holding lists of groups and favorite items; schemaVersion defaults to 2 when
 * absent.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val schemaVersion: Int = 2,
    val groups: List<Group> = emptyList(),
    val items: List<FavoriteItem> = emptyList(),
)
