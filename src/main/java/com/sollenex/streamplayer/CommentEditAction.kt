/*
 * Sends a comment edit and, on success, replaces the cached entry with the server's version before
 * re-rendering.
 */
package com.sollenex.streamplayer

internal suspend fun commentEditAction(
    activity: StreamDetailActivity,
    comment: Comment,
    token: String,
    text: String,
) {
    val updated = activity.socialRepo.editComment(comment.id, token, text)
    if (updated == null) {
        activity.toastError()
        return
    }
    val idx = activity.comments.indexOfFirst { it.id == comment.id }
    // A comment no longer in the cache is skipped, but the list still re-renders.
    if (idx >= 0) activity.comments[idx] = updated
    activity.renderComments(token)
}
