package com.sollenex.streamplayer

/** Social snapshot of a stream (likes/favorites/comments). */
data class SocialState(
    val likeCount: Int,
    val liked: Boolean,
    val favorited: Boolean,
    val comments: List<Comment>,
)
