/*
 * Immutable value type holding seven fields; data class supplies equality and copy.
 */
package com.talvorio.edk.billing

data class PaymentOriginalJsonData(
    val url: String,
    val id: Long,
    val number: Long,
    val title: String,
    val state: String,
    val created_at: String,
    val body: String
)
