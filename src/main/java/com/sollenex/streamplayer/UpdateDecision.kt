package com.sollenex.streamplayer

/** What a published build means for the running one. */
enum class UpdateDecision { NONE, OPTIONAL, FORCED }

/**
 * NONE when the published versionCode is not newer; FORCED when it is mandatory or the running
 * build is below the oldest supported one; otherwise OPTIONAL.
 */
fun updateDecision(update: AppUpdate, currentVersionCode: Int): UpdateDecision = when {
    update.versionCode <= currentVersionCode -> UpdateDecision.NONE
    update.mandatory || currentVersionCode < update.minSupportedVersionCode -> UpdateDecision.FORCED
    else -> UpdateDecision.OPTIONAL
}
