/*
 * Models a serializable rule set made of per-platform rules, an optional fallback rule and version
 * metadata.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class RuleSet(
    val schemaVersion: Int = 1,
    val rulesVersion: String = "",
    val updatedAt: String = "",
    val fallback: PlatformRule? = null,
    val platforms: List<PlatformRule> = emptyList(),
    /**
     * 资源名黑名单。
     */
    val titleIgnore: List<String> = emptyList()
)
