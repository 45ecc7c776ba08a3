/*
 * Holds one platform's matching and linking data as an immutable serializable value with no
 * behavior of its own.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoded entries may omit every other field and get the
 * defaults instead, such as empty collections or false.
 */
@Serializable
data class PlatformRule(
    val id: String,
    val name: String,
    val color: String = "#6B7280",
    val iconText: String = "链",
    val packages: List<String> = emptyList(),
    val shareHints: List<String> = emptyList(),
    val shortLinkHosts: List<String> = emptyList(),
    val canonicalPatterns: List<CanonicalPattern> = emptyList(),
    val deeplinks: Map<String, String> = emptyMap(),
    val webUrls: Map<String, String> = emptyMap(),
    val titlePatterns: List<String> = emptyList(),
    val coldStartRefire: Boolean = false,
)
