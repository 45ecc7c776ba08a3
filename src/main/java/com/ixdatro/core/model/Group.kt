/*
 * Serializable group record; omitted type defaults to "manual", while order and createdAt default
 * to zero.
 */
package com.ixdatro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String,
    val name: String,
    val type: String = "manual",
    val order: Int = 0,
    val createdAt: Long = 0L,
)
