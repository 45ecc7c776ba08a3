/*
 * Serializable record pairing a regex string with a kind and an idGroup number, which defaults to
 * 1.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalPattern(val regex: String, val kind: String, val idGroup: Int = 1)
