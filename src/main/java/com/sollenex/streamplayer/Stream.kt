package com.sollenex.streamplayer

import java.io.Serializable

/** A stream item. */
data class Stream(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val streamType: String = "live",
    val url: String?,
    val startsAtMillis: Long?,
    val createdAtMillis: Long? = null,
    val pollSeconds: Long?,
    val photos: List<String>,
    val categoryIds: List<String> = emptyList(),
    val access: String = "public",
    val locked: Boolean = false,
    val likeCount: Int = 0,
    val favorited: Boolean = false,
    val downloadable: Boolean = false,
    val external: Boolean = false,
    val sourceLang: String = "",
    val meta: List<MetaItem> = emptyList(),
) : Serializable {
    // Live only when the status says so and there is a non-blank url to play.
    val live: Boolean get() = status == "live" && !url.isNullOrBlank()
}
