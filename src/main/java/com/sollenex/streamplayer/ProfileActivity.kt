/*
 * Shows the signed-in user's profile, lets them edit it and lets them sign out. onCreate needs a
 * stored session token, or it opens the sign-in screen; otherwise it wires the buttons and calls
 * load. load fetches the account and fills the form. load also keeps the read-only phone for save,
 * and birthIso is shared by load, pickBirthDate and save as a yyyy-MM-dd string.
 */
package com.sollenex.streamplayer

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityProfileBinding
import java.util.Calendar
import kotlinx.coroutines.launch

/** Profil : lecture, modification et déconnexion. */
class ProfileActivity : AppCompatActivity() {
    private lateinit var b: ActivityProfileBinding
    private val auth by lazy { AuthRepository(BASE_URL) }
    private var birthIso: String? = null        // yyyy-MM-dd (null = pas encore choisi)
    private var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProfileBinding.inflate(layoutInflater); setContentView(b.root)
        val token = Session.token(this)
        // Returning here keeps the listeners from being wired and load from running without a
        // token.
        if (token == null) { goToAuth(); return }

        b.birthDate.setOnClickListener { pickBirthDate() }
        b.saveButton.setOnClickListener { save(token) }
        b.logoutButton.setOnClickListener {
            // Logout clears the stored token and closes this screen without opening the sign-in
            // screen.
            Session.setToken(this, null)
            Toast.makeText(this, R.string.profile_logged_out, Toast.LENGTH_SHORT).show()
            finish()
        }
        load(token)
    }

    private fun load(token: String) {
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val me = auth.me(token)
            b.progressBar.visibility = View.GONE
            // A null profile is treated as an invalid session, so the token is cleared before
            // going to sign in.
            if (me == null) { Session.setToken(this@ProfileActivity, null); goToAuth(); return@launch }

            // Champs non modifiables (affichés en lecture seule).
            phone = me.phone
            b.contactInfo.text = listOfNotNull(me.email, me.phone).joinToString(" · ") +
                "  (" + me.status + ")"
            // Champs modifiables.
            b.username.setText(me.username ?: "")
            b.firstName.setText(me.firstName ?: "")
            b.lastName.setText(me.lastName ?: "")
            // indexOf gives -1 for a null or unknown sex, and coerceAtLeast(0) then selects the
            // first entry.
            b.sex.setSelection(DeviceProfile.SEX_KEYS.indexOf(me.sex).coerceAtLeast(0))
            birthIso = me.birthDate
            me.birthDate?.let { runCatching { val c = Calendar.getInstance()
                // Parses by fixed positions, so "1990-07-15" gives year 1990, month index 6 and
                // day 15; runCatching drops malformed strings and leaves the field empty.
                c.set(it.substring(0,4).toInt(), it.substring(5,7).toInt()-1, it.substring(8,10).toInt())
                b.birthDate.setText(DateFormat.getDateFormat(this@ProfileActivity).format(c.time)) } }
        }
    }

    private fun pickBirthDate() {
        val cal = Calendar.getInstance()
        // cal starts at today, and a stored date moves it so the picker opens on that date.
        birthIso?.runCatching { cal.set(substring(0,4).toInt(), substring(5,7).toInt()-1, substring(8,10).toInt()) }
        DatePickerDialog(this, { _, y, m, d ->
            birthIso = "%04d-%02d-%02d".format(y, m + 1, d)
            cal.set(y, m, d)
            b.birthDate.setText(DateFormat.getDateFormat(this).format(cal.time))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.maxDate = System.currentTimeMillis()
        }.show()
    }

    private fun save(token: String) {
        val username = b.username.text.toString().trim()
        // An empty username is rejected before any request is sent.
        if (username.isEmpty()) { b.errorText.text = getString(R.string.profile_username_required); b.errorText.visibility = View.VISIBLE; return }
        b.errorText.visibility = View.GONE; b.progressBar.visibility = View.VISIBLE; b.saveButton.isEnabled = false
        lifecycleScope.launch {
            val fields = mutableMapOf<String, String?>(
                "username" to username,
                "firstName" to b.firstName.text.toString().trim(),
                "lastName" to b.lastName.text.toString().trim(),
                "sex" to DeviceProfile.SEX_KEYS.getOrNull(b.sex.selectedItemPosition),
                "birthDate" to birthIso,
            )
            // Added after the form values, so any auto field with the same key overwrites them.
            fields.putAll(DeviceProfile.autoFields(this@ProfileActivity, phone))
            val out = auth.updateProfile(token, fields)
            b.progressBar.visibility = View.GONE; b.saveButton.isEnabled = true
            when (out) {
                AuthOutcome.Ok -> Toast.makeText(this@ProfileActivity, R.string.profile_saved, Toast.LENGTH_SHORT).show()
                is AuthOutcome.Error -> { b.errorText.text = out.message; b.errorText.visibility = View.VISIBLE }
                else -> Unit
            }
        }
    }

    /**
     * finish removes this screen, so Back does not return to it.
     */
    private fun goToAuth() { startActivity(Intent(this, AuthActivity::class.java)); finish() }
}
