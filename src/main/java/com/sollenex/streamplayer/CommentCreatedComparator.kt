/*
 * Orders comments oldest first; a null creation time counts as zero.
 */
package com.sollenex.streamplayer

internal class CommentCreatedComparator : Comparator<Comment> {
    override fun compare(a: Comment, b: Comment) =
        compareValues(a.createdAtMillis ?: 0L, b.createdAtMillis ?: 0L)
}
