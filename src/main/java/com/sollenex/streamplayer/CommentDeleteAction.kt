/*
 * Deletes a comment on the server and, only on success, drops every cached entry with that id and
 * re-renders.
 */
package com.sollenex.streamplayer

internal suspend fun commentDeleteAction(activity: StreamDetailActivity, comment: Comment, token: String) {
    val ok = activity.socialRepo.deleteComment(comment.id, token)
    if (ok) {
        activity.comments.removeAll { it.id == comment.id }
        activity.renderComments(token)
    } else {
        activity.toastError()
    }
}
