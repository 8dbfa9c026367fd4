/*
 * Stand-in for Firebase Authentication's phone sign-in (a sign-in service: not rebuilt, and not
 * served by any registry). No SMS is sent: PhoneAuthProvider.verifyPhoneNumber makes a random
 * 6-digit code and writes it to Logcat (tag "FirebaseAuth"). Signing in with the right code makes
 * a user whose id token is "stub-phone:<number>", which the backend stand-in accepts.
 */
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    /**
     * Held only in memory here, so it is null again after every process start, whereas the real
     * FirebaseAuth keeps the signed-in user across app restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    /**
     * The code is ignored here, while the real FirebaseAuth uses it as the language of the
     * verification SMS.
     */
    fun setLanguageCode(code: String) {}

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.pending[credential.verificationId]
        if (phone == null || credential.smsCode != PhoneAuthProvider.codes[credential.verificationId]) {
            return Task<AuthResult>().complete(null, FirebaseException("Code de vérification invalide"))
        }
        val user = FirebaseUser(phone)
        currentUser = user
        return Task<AuthResult>().complete(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser)

class GetTokenResult(val token: String?)

class FirebaseUser(val phoneNumber: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Task<GetTokenResult>().complete(GetTokenResult("stub-phone:$phoneNumber"))
}

class PhoneAuthCredential(val verificationId: String, val smsCode: String)

class PhoneAuthOptions private constructor(
    val phoneNumber: String,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder {
        private var phone = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(number: String) = apply { phone = number }
        /**
         * Timeout, activity and resend token are all ignored here; the real builder uses the
         * timeout for automatic SMS retrieval.
         */
        fun setTimeout(timeout: Long, unit: java.util.concurrent.TimeUnit) = this
        fun setActivity(activity: android.app.Activity) = this
        fun setCallbacks(c: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { callbacks = c }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this
        fun build() = PhoneAuthOptions(phone, callbacks!!)
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    internal val pending = HashMap<String, String>()
    internal val codes = HashMap<String, String>()

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val number = options.phoneNumber.filter { it.isDigit() || it == '+' }
        Task<Unit>().complete(Unit).addOnCompleteListener {
            if (!number.startsWith("+") || number.length < 8) {
                options.callbacks.onVerificationFailed(FirebaseException("Numéro de téléphone invalide"))
                return@addOnCompleteListener
            }
            val id = java.util.UUID.randomUUID().toString()
            val code = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
            pending[id] = number
            codes[id] = code
            Log.i("FirebaseAuth", "code SMS pour $number : $code")
            options.callbacks.onCodeSent(id, ForceResendingToken())
        }
    }

    @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
}
