/*
 * Lets a signed-in user change their password. The current, new and confirm fields are checked
 * locally, then the current and new values are sent with the stored session token to
 * AuthRepository inside a coroutine. A returned token replaces the stored one before the screen
 * closes. A plain success just closes the screen, and failures stay on screen with the form
 * enabled again. Each password field gets PasswordPeek masking.
 */
package com.sollenex.streamplayer

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityPasswordBinding
import kotlinx.coroutines.launch

class PasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPasswordBinding
    private val auth by lazy { AuthRepository(BASE_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        PasswordPeek.attach(binding.currentPassword)
        PasswordPeek.attach(binding.newPassword)
        PasswordPeek.attach(binding.confirmNewPassword)

        binding.saveButton.setOnClickListener { submit() }
    }

    private fun submit() {
        // Without a stored token there is no session, so the screen closes and nothing is sent.
        val token = Session.token(this) ?: run { finish(); return }
        val current = binding.currentPassword.text.toString()
        val new = binding.newPassword.text.toString()
        if (current.isBlank() || new.isBlank()) {
            showError(getString(R.string.pwd_fill)); return
        }
        // An empty confirm field with a filled new password is reported as a mismatch.
        if (new != binding.confirmNewPassword.text.toString()) {
            showError(getString(R.string.auth_password_mismatch)); return
        }

        binding.errorText.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        // Disabling save blocks a second concurrent request, and every outcome re-enables it
        // before branching.
        binding.saveButton.isEnabled = false
        lifecycleScope.launch {
            val outcome = auth.changePassword(token, current, new)
            binding.progressBar.visibility = View.GONE
            binding.saveButton.isEnabled = true
            // Any outcome other than Token, Ok or Error falls back to a generic message.
            when (outcome) {
                is AuthOutcome.Token -> {       // changing the password keeps you signed in
                    Session.setToken(this@PasswordActivity, outcome.token)
                    Toast.makeText(this@PasswordActivity, R.string.pwd_changed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                is AuthOutcome.Ok -> { Toast.makeText(this@PasswordActivity, R.string.pwd_changed, Toast.LENGTH_SHORT).show(); finish() }
                is AuthOutcome.Error -> showError(outcome.message)
                else -> showError(getString(R.string.social_error))
            }
        }
    }

    /**
     * The error stays visible until the next submit that passes validation hides it.
     */
    private fun showError(msg: String) { binding.errorText.text = msg; binding.errorText.visibility = View.VISIBLE }
}
