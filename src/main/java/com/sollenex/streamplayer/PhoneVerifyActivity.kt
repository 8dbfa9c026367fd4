/*
 * Verifies a phone number by SMS through Firebase Auth, then hands the resulting Firebase id token
 * to AuthRepository, either for a session token or to reset the password. onCreate reads the
 * extras and starts sendCode. The callbacks store the verification id and resend token, or sign in
 * straight away on automatic verification. submitCode turns the typed code into a credential,
 * signIn turns that credential into an id token, and exchange checks the reset fields before
 * calling the backend. verifiedIdToken carries an already verified token across submits when those
 * fields are rejected.
 */
package com.sollenex.streamplayer

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.sollenex.streamplayer.databinding.ActivityPhoneVerifyBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Verification du numero par SMS, via le Firebase Auth SDK. Deux modes, meme ecran :
 *  - inscription : PhoneAuthProvider -> OTP -> idToken Firebase -> firebasePhone.
 *  - reinitialisation : OTP -> idToken Firebase -> resetPhone avec le nouveau mot de passe
 *    saisi sur l'ecran.
 */
class PhoneVerifyActivity : AppCompatActivity() {

    companion object {
        /**
         * Only an EXTRA_MODE value equal to MODE_RESET selects reset mode; a missing or different
         * value means sign-up.
         */
        const val EXTRA_PHONE = "phone"
        const val EXTRA_MODE = "mode"
        const val MODE_RESET = "reset"
    }

    private lateinit var b: ActivityPhoneVerifyBinding
    private val auth by lazy { AuthRepository(BASE_URL) }
    private val fb by lazy { FirebaseAuth.getInstance() }

    private var phone: String = ""
    private var resetMode = false
    private var verificationId: String? = null
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /** Kept when the reset password was refused, so a later submit goes on without a code. */
    private var verifiedIdToken: String? = null

    /**
     * The same callbacks object is passed to every verifyPhoneNumber call, so a resend reports
     * through these same handlers.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Automatic verification skips code entry entirely. In reset mode, the password fields are
        // checked at this moment; if they are still empty, the next submit reuses the id token.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Verification terminee sans saisie manuelle du code.
            signIn(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            b.progressBar.visibility = View.GONE
            showError(e.localizedMessage ?: getString(R.string.otp_failed))
        }

        // Each new code overwrites the id and token, so submitCode always builds its credential
        // from the most recent SMS. The verify button only becomes usable from here on.
        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            verificationId = id
            resendToken = token
            b.progressBar.visibility = View.GONE
            b.hint.setText(R.string.otp_sent)
            b.code.visibility = View.VISIBLE
            b.resendLink.visibility = View.VISIBLE
            b.verifyButton.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPhoneVerifyBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A missing phone extra becomes an empty string, which sendCode rejects with an error
        // instead of calling Firebase.
        phone = intent.getStringExtra(EXTRA_PHONE).orEmpty()
        resetMode = intent.getStringExtra(EXTRA_MODE) == MODE_RESET
        if (resetMode) {
            b.title.setText(R.string.otp_reset_title)
            b.newPassword.visibility = View.VISIBLE
            b.confirmNewPassword.visibility = View.VISIBLE
            PasswordPeek.attach(b.newPassword)
            PasswordPeek.attach(b.confirmNewPassword)
        }

        // Asks Firebase to send the SMS text in French.
        fb.setLanguageCode("fr")
        b.verifyButton.setOnClickListener { submitCode() }
        b.resendLink.setOnClickListener { sendCode(resend = true) }

        sendCode(resend = false)
    }

    private fun sendCode(resend: Boolean) {
        if (phone.isEmpty()) { showError(getString(R.string.otp_failed)); return }
        b.hint.setText(R.string.otp_sending)
        b.progressBar.visibility = View.VISIBLE
        b.errorText.visibility = View.GONE
        val options = PhoneAuthOptions.newBuilder(fb)
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
        // A resend before any onCodeSent has no stored token, so it goes out as an ordinary
        // request.
        if (resend) {
            resendToken?.let { options.setForceResendingToken(it) }
        }
        PhoneAuthProvider.verifyPhoneNumber(options.build())
    }

    private fun submitCode() {
        // The return inside let leaves submitCode, so once a verified token is kept, the code
        // field is no longer read.
        verifiedIdToken?.let { exchange(it); return }
        // Otherwise submitting does nothing until onCodeSent has supplied a verification id. An
        // empty code is also ignored.
        val id = verificationId ?: return
        val code = b.code.text.toString().trim()
        if (code.isEmpty()) return
        signIn(PhoneAuthProvider.getCredential(id, code))
    }

    private fun signIn(credential: PhoneAuthCredential) {
        b.progressBar.visibility = View.VISIBLE
        b.verifyButton.isEnabled = false
        b.errorText.visibility = View.GONE
        fb.signInWithCredential(credential).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                b.progressBar.visibility = View.GONE
                b.verifyButton.isEnabled = true
                showError(task.exception?.localizedMessage ?: getString(R.string.otp_failed))
                return@addOnCompleteListener
            }
            val user = fb.currentUser ?: return@addOnCompleteListener
            // With false, a cached id token is reused unless it has expired.
            user.getIdToken(false).addOnCompleteListener { t ->
                // Le resultat d'une tache echouee n'est pas lisible.
                val idToken = if (t.isSuccessful) t.result?.token else null
                if (t.isSuccessful && idToken != null) {
                    exchange(idToken)
                } else {
                    b.progressBar.visibility = View.GONE
                    b.verifyButton.isEnabled = true
                    showError(getString(R.string.otp_failed))
                }
            }
        }
    }

    /** Echange l'idToken Firebase contre un jeton de session (inscription) ou reinitialise le mot de passe. */
    private fun exchange(idToken: String) {
        // Blank password is checked before mismatch. In both cases the verified token is kept, so
        // the user can correct the fields and resubmit without a new SMS.
        if (resetMode) {
            if (b.newPassword.text.toString().isBlank()) {
                b.progressBar.visibility = View.GONE
                b.verifyButton.isEnabled = true
                showError(getString(R.string.auth_fill))
                verifiedIdToken = idToken
                return
            }
        }
        // For example, new password "abc" and confirmation "abd" show the mismatch error and keep
        // the token. The next tap then goes straight back into exchange.
        if (resetMode && b.newPassword.text.toString() != b.confirmNewPassword.text.toString()) {
            b.progressBar.visibility = View.GONE
            b.verifyButton.isEnabled = true
            showError(getString(R.string.auth_password_mismatch))
            verifiedIdToken = idToken
            return
        }
        // The backend call runs in the activity's lifecycle scope and is cancelled if the activity
        // is destroyed.
        lifecycleScope.launch {
            val outcome = if (!resetMode) {
                auth.firebasePhone(idToken)
            } else {
                auth.resetPhone(idToken, b.newPassword.text.toString())
            }
            // Whatever the outcome, the Firebase session is dropped, so Firebase serves here only
            // to produce the id token.
            fb.signOut()
            b.progressBar.visibility = View.GONE
            b.verifyButton.isEnabled = true
            // A Token result stores the session and closes. Ok means the reset succeeded. An Error
            // shows its message and re-enables the button, leaving verifiedIdToken as it was.
            when (outcome) {
                is AuthOutcome.Token -> {
                    Session.setToken(this@PhoneVerifyActivity, outcome.token)
                    toast(getString(R.string.auth_connected))
                    finish()
                }
                AuthOutcome.Ok -> {
                    toast(getString(R.string.otp_reset_done))
                    finish()
                }
                is AuthOutcome.Error -> showError(outcome.message)
                else -> Unit
            }
        }
    }

    /**
     * Shared by every failure path. The error text stays visible until sendCode or signIn hides
     * it.
     */
    private fun showError(msg: String) {
        b.errorText.text = msg
        b.errorText.visibility = View.VISIBLE
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
