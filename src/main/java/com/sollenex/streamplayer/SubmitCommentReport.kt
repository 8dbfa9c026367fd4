/*
 * Reports a comment with the chosen reason and shows a toast with the result.
 */
package com.sollenex.streamplayer

import android.widget.Toast

internal suspend fun StreamDetailActivity.submitCommentReport(
    comment: Comment, token: String, reasons: Array<String>, which: Int,
) {
    // which must be a valid index into reasons, or this throws before any request is sent.
    val ok = socialRepo.reportComment(comment.id, token, reasons[which])
    Toast.makeText(this, if (ok) R.string.social_reported else R.string.social_error, Toast.LENGTH_SHORT).show()
}
