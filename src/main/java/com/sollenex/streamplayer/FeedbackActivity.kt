package com.sollenex.streamplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityFeedbackBinding
import kotlinx.coroutines.launch

/**
 * Formulario de contacto: el usuario elige un tipo (soporte, sugerencia u
 * opinión), escribe su mensaje y un contacto opcional, y se envía mediante el
 * API de soporte. Funciona con o sin sesión; si está conectado se abre además
 * el ticket creado.
 */
class FeedbackActivity : AppCompatActivity() {

    private lateinit var b: ActivityFeedbackBinding
    /**
     * Created lazily on first submit; the session token is supplied as a lambda rather than a
     * fixed value.
     */
    private val repo by lazy { SupportRepository(BASE_URL, clientId(this)) { Session.token(this) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.sendButton.setOnClickListener { submit() }
    }

    private fun submit() {
        val msg = b.message.text.toString().trim()
        // The message is trimmed first, so whitespace-only text counts as empty and nothing is
        // sent.
        if (msg.isBlank()) { showError(getString(R.string.fb_empty)); return }
        // Any other id, including no selection (-1), maps to "avis".
        val type = when (b.typeGroup.checkedRadioButtonId) {
            R.id.typeSupport    -> "support"
            R.id.typeSuggestion -> "suggestion"
            else                -> "avis"
        }
        // A blank contact is sent as null, never as an empty string.
        val contact = b.contact.text.toString().trim().ifBlank { null }

        b.errorText.visibility = View.GONE
        b.progressBar.visibility = View.VISIBLE
        // Disabled while the request runs so repeated taps can't send duplicates; re-enabled on
        // both outcomes.
        b.sendButton.isEnabled = false
        // lifecycleScope cancels this coroutine if the activity is destroyed, so the views are not
        // touched afterwards.
        lifecycleScope.launch {
            val r = repo.create(type, msg, contact)
            b.progressBar.visibility = View.GONE
            b.sendButton.isEnabled = true
            r.onSuccess { ticketId ->
                Toast.makeText(this@FeedbackActivity, R.string.fb_sent, Toast.LENGTH_SHORT).show()
                // Si hay sesión, le llevamos directo al ticket para que pueda
                // seguir la conversación.
                if (ticketId.isNotBlank() && Session.isLoggedIn(this@FeedbackActivity)) {
                    startActivity(
                        Intent(this@FeedbackActivity, TicketActivity::class.java)
                            .putExtra(TicketActivity.EXTRA_TICKET_ID, ticketId)
                    )
                }
                // Runs on every success, whether or not the ticket was opened.
                finish()
            }
            // The exception message is preferred; the generic string covers a null message. The
            // form stays open for a retry.
            r.onFailure { showError(it.message ?: getString(R.string.fb_error)) }
        }
    }

    private fun showError(msg: String) {
        b.errorText.text = msg
        b.errorText.visibility = View.VISIBLE
    }
}
