/*
 * The server's response, not a local toggle, decides the new liked state and count; a null
 * response only shows an error and leaves the cache and views unchanged.
 */
package com.sollenex.streamplayer

import android.widget.ImageView
import android.widget.TextView

/** Likes a comment and updates the cached entry and its like views in place. */
internal suspend fun commentLikeAction(
    activity: StreamDetailActivity,
    comment: Comment,
    token: String,
    likeIcon: ImageView,
    likeCountText: TextView,
) {
    val result = activity.socialRepo.likeComment(comment.id, token)
    if (result == null) {
        activity.toastError()
        return
    }
    val idx = activity.comments.indexOfFirst { it.id == comment.id }
    if (idx >= 0) {
        activity.comments[idx] = activity.comments[idx].copy(
            likeCount = result.likeCount,
            liked = result.liked,
        )
    }
    // The views are rebound even when the comment is no longer in the cached list.
    activity.bindLike(likeIcon, likeCountText, result.liked, result.likeCount)
}
