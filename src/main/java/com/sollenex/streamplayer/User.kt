package com.sollenex.streamplayer

/** Authenticated account. */
data class User(
    val id: String,
    val email: String?,
    val phone: String?,
    val status: String,
    val emailVerified: Boolean,
    val phoneVerified: Boolean,
    /** Profile fields. */
    val username: String?,
    val firstName: String?,
    val lastName: String?,
    val country: String?,
    val sex: String?,
    val birthDate: String?,
    val roles: List<String>,
) {
    /** The three required fields are filled in. */
    val profileComplete: Boolean
        get() = !username.isNullOrBlank() && !sex.isNullOrBlank()
                && !birthDate.isNullOrBlank()
}
