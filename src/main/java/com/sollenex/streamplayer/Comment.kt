/*
 * Immutable comment record; likes, liked state and parent reply link default to zero, false and
 * none.
 */
package com.sollenex.streamplayer

data class Comment(
    val id: String,
    val authorName: String,
    val text: String,
    val createdAtMillis: Long?,
    val edited: Boolean,
    val mine: Boolean,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val parentId: String? = null
)
