/*
 * Models each authentication result as one sealed type, so a `when` over it can cover every case
 * exhaustively.
 */
package com.sollenex.streamplayer

sealed class AuthOutcome {
    object Ok : AuthOutcome()
    data class Registered(val uid: String, val method: String) : AuthOutcome()
    data class Pending(val uid: String, val method: String) : AuthOutcome()
    data class Token(val token: String) : AuthOutcome()
    data class Error(val message: String) : AuthOutcome()
}
