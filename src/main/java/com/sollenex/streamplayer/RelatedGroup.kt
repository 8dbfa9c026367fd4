/*
 * Named, labelled group of related items.
 */
package com.sollenex.streamplayer

data class RelatedGroup(
    val key: String,
    val label: String,
    val items: List<RelatedItem>,
)
