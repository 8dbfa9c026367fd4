/*
 * Holds one search hit; lang and meta default to empty values.
 */
package com.sollenex.streamplayer

data class SearchResult(
    val title: String,
    val image: String,
    val description: String,
    val url: String,
    val source: String,
    val lang: String = "",
    val meta: List<MetaItem> = emptyList()
)
