/*
 * Logs in or registers with the entered identifier and password through AuthRepository, inside
 * lifecycleScope. The registerMode flag picks which of the two calls submit makes and which fields
 * updateMode shows. A token is stored with Session and closes the screen. A registered or pending
 * account goes to route, which opens PhoneVerifyActivity for the "phone" method and otherwise
 * shows an email-check dialog. Password reset sends identifiers without '@' to PhoneVerifyActivity
 * in reset mode and emails the rest.
 */
package com.sollenex.streamplayer

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityAuthBinding
import kotlinx.coroutines.launch

/** Login + register, then phone verification when the account needs it. */
class AuthActivity : AppCompatActivity() {
    private lateinit var b: ActivityAuthBinding
    private val auth by lazy { AuthRepository(BASE_URL) }
    /**
     * False means login mode. It is flipped by toggleLink and set back to false when the
     * email-check dialog is confirmed.
     */
    private var registerMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)
        PasswordPeek.attach(b.password)
        PasswordPeek.attach(b.confirmPassword)

        b.primaryButton.setOnClickListener { submit() }
        b.toggleLink.setOnClickListener { registerMode = !registerMode; updateMode() }
        b.forgotLink.setOnClickListener { forgot() }
        // Called once so the first layout matches login mode before the user toggles anything.
        updateMode()
    }

    private fun updateMode() {
        b.errorText.visibility = View.GONE
        val reg = registerMode
        val title = if (reg) R.string.auth_register else R.string.auth_login
        b.authTitle.setText(title)
        b.primaryButton.setText(title)
        b.toggleLink.setText(if (reg) R.string.auth_to_login else R.string.auth_to_register)
        b.forgotLink.visibility = if (reg) View.GONE else View.VISIBLE
        b.confirmPassword.visibility = if (reg) View.VISIBLE else View.GONE
    }

    private fun submit() {
        val id = b.identifier.text.toString().trim()
        val pass = b.password.text.toString()
        // Only the identifier is trimmed, so a password of spaces counts as filled. An empty field
        // stops here, before any request is made.
        if (id.isEmpty() || pass.isEmpty()) { showError(getString(R.string.auth_fill)); return }
        // The confirmation is checked only when registering, because confirmPassword is hidden in
        // login mode.
        if (registerMode && pass != b.confirmPassword.text.toString()) {
            showError(getString(R.string.auth_password_mismatch)); return
        }

        setLoading(true)
        lifecycleScope.launch {
            val outcome = if (registerMode) auth.register(id, pass) else auth.login(id, pass)
            // Loading is switched off before the outcome is handled, so the button is enabled
            // again on success, pending or error alike.
            setLoading(false)
            when (outcome) {
                is AuthOutcome.Token -> {
                    Session.setToken(this@AuthActivity, outcome.token)
                    toast(getString(R.string.auth_connected)); finish()
                }
                is AuthOutcome.Registered -> route(outcome.uid, outcome.method)
                is AuthOutcome.Pending -> route(outcome.uid, outcome.method)
                is AuthOutcome.Error -> showError(outcome.message)
                // An Ok outcome leaves the screen as it is, with no message.
                AuthOutcome.Ok -> {}
            }
        }
    }

    private fun route(uid: String, method: String) {
        // Only the exact string "phone" leads to verification, passing the trimmed identifier as
        // the phone number; this branch also finishes the activity. Any other method shows the
        // email dialog and keeps the screen open.
        if (method == "phone") startActivity(
            Intent(this, PhoneVerifyActivity::class.java).putExtra(PhoneVerifyActivity.EXTRA_PHONE, b.identifier.text.toString().trim()),
        ).also { finish() }
        else AlertDialog.Builder(this)
            .setTitle(R.string.auth_check_email_title)
            .setMessage(R.string.auth_check_email_msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> registerMode = false; updateMode() }
            .show()
    }

    private fun forgot() {
        val id = b.identifier.text.toString().trim()
        if (id.isEmpty()) { showError(getString(R.string.auth_fill)); return }
        if (!id.contains("@")) { // no '@': treated as a phone number, reset goes through PhoneVerifyActivity.
            startActivity(Intent(this, PhoneVerifyActivity::class.java).putExtra(PhoneVerifyActivity.EXTRA_PHONE, id).putExtra(PhoneVerifyActivity.EXTRA_MODE, PhoneVerifyActivity.MODE_RESET))
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            // The result of forgot is not checked, so the "sent" toast appears whenever the call
            // returns.
            auth.forgot(id); setLoading(false); toast(getString(R.string.auth_forgot_sent))
        }
    }

    /**
     * toggleLink is not disabled here, so the mode can still change while a request runs.
     */
    private fun setLoading(loading: Boolean) {
        b.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        b.primaryButton.isEnabled = !loading
        b.forgotLink.isEnabled = !loading
    }

    private fun showError(msg: String) { b.errorText.text = msg; b.errorText.visibility = View.VISIBLE }
    private fun toast(msg: String) {
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
    }
}
