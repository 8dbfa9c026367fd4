/*
 * Translates the stream's non-blank title and description from sourceLang into userLang, writes
 * each result into its view, then hides the translate button.
 */
package com.sollenex.streamplayer

import android.view.View

internal suspend fun translateAction(activity: StreamDetailActivity, userLang: String?) {
    val repo = SearchRepository(BASE_URL, clientId(activity))
    // userLang must be non-null whenever there is text to translate.
    if (activity.stream.title.isNotBlank()) {
        activity.binding.title.text = repo.translate(activity.stream.title, activity.stream.sourceLang, userLang!!)
    }
    if (activity.stream.description.isNotBlank()) {
        activity.binding.description.text = repo.translate(activity.stream.description, activity.stream.sourceLang, userLang!!)
    }
    activity.binding.translateButton.visibility = View.GONE
}
