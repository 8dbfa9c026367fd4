/*
 * Posts text to the current stream with parentId, appends the returned comment and re-renders;
 * failure only shows an error.
 */
package com.sollenex.streamplayer

internal suspend fun commentReplyAction(activity: StreamDetailActivity, token: String, text: String, parentId: String?) {
    val posted = activity.socialRepo.postComment(activity.stream.id, token, text, parentId)
    if (posted == null) { activity.toastError(); return }
    activity.comments.add(posted)
    activity.renderComments(token)
}
