/*
 * Immutable record of one parsed link; as a data class, its equality and copy cover all nine
 * fields.
 */
package com.ixdatro.core.model

data class ParsedLink(
    val platformId: String,
    val platformName: String,
    val kind: String,
    val contentId: String,
    val title: String,
    val shareUrl: String,
    val canonicalUrl: String,
    val deeplink: String?,
    val needsResolve: Boolean,
)
