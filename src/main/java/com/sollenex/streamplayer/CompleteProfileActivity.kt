/*
 * Collects a username, sex and birth date and sends them, together with device-derived fields, as
 * a profile update for the stored session token. onCreate needs a token, blocks back navigation
 * and loads the current profile. That load remembers the phone, prefills the username and closes
 * the screen if the profile is already complete. pickBirthDate writes the chosen date into
 * birthIso. save checks it with the other inputs and disables the button while the request runs.
 */
package com.sollenex.streamplayer

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityCompleteProfileBinding
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Screen where the user chooses a username, sex and date of birth to complete the profile.
 * Closes itself when the profile is already complete.
 */
class CompleteProfileActivity : AppCompatActivity() {

    private lateinit var b: ActivityCompleteProfileBinding
    private val auth by lazy { AuthRepository(BASE_URL) }
    /**
     * Chosen birth date as "yyyy-MM-dd". It stays null until the picker returns, and save refuses
     * to send while it is null.
     */
    private var birthIso: String? = null
    /**
     * Phone number from the profile load, passed on to DeviceProfile.autoFields when saving.
     */
    private var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCompleteProfileBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Without a token nothing can be loaded or saved, so the screen closes at once.
        val token = Session.token(this) ?: run { finish(); return }

        // Back does not skip this screen; it sends the task to the background instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        b.birthDate.setOnClickListener { pickBirthDate() }
        b.saveButton.setOnClickListener { save(token) }

        lifecycleScope.launch {
            val me = auth.me(token)
            phone = me?.phone
            // Already complete → nothing to do here.
            if (me?.profileComplete == true) { finish(); return@launch }
            me?.username?.let { b.username.setText(it) }
        }
    }

    private fun pickBirthDate() {
        val cal = Calendar.getInstance()
        birthIso?.let {
            // Reopening starts the picker at the earlier choice, e.g. "1990-07-15" sets year 1990,
            // month index 6, day 15. A malformed string is ignored and today is kept.
            runCatching { cal.set(it.substring(0, 4).toInt(), it.substring(5, 7).toInt() - 1, it.substring(8, 10).toInt()) }
        }
        DatePickerDialog(this, { _, y, m, d ->
            birthIso = "%04d-%02d-%02d".format(y, m + 1, d)
            cal.set(y, m, d)
            b.birthDate.setText(DateFormat.getDateFormat(this).format(cal.time))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
            // Dates later than now cannot be picked.
            datePicker.maxDate = System.currentTimeMillis()
        }.show()
    }

    private fun save(token: String) {
        val username = b.username.text.toString().trim()
        // A selected position outside SEX_KEYS gives null, which counts as a missing field.
        val sexKey = DeviceProfile.SEX_KEYS.getOrNull(b.sex.selectedItemPosition)
        if (username.isEmpty() || sexKey == null || birthIso == null) {
            b.errorText.setText(R.string.complete_profile_required); b.errorText.visibility = View.VISIBLE
            return
        }
        b.errorText.visibility = View.GONE
        b.progressBar.visibility = View.VISIBLE
        b.saveButton.isEnabled = false
        lifecycleScope.launch {
            val fields = mutableMapOf<String, String?>(
                "username" to username,
                "sex" to sexKey,
                "birthDate" to birthIso
            )
            // Fields collected automatically from the device and the known phone number.
            fields += DeviceProfile.autoFields(this@CompleteProfileActivity, phone)
            val res = auth.updateProfile(token, fields)
            // The form is made usable again before the outcome is handled, so an error lets the
            // user retry.
            b.progressBar.visibility = View.GONE
            b.saveButton.isEnabled = true
            when (res) {
                is AuthOutcome.Ok -> { Toast.makeText(this@CompleteProfileActivity, R.string.profile_saved, Toast.LENGTH_SHORT).show(); finish() }
                is AuthOutcome.Error -> { b.errorText.setText(res.message); b.errorText.visibility = View.VISIBLE }
                else -> Unit
            }
        }
    }
}
