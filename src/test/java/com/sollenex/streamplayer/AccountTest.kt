/*
 * Drives the account screens end to end in Robolectric against the shared test server. It covers
 * sign-in, e-mail and phone registration, password reset by link and by SMS code, profile editing,
 * the profile-completion gate and password change. Each test types into real views and clicks,
 * then polls with waitUntil until the activity finishes, an error text appears, or a toast or
 * dialog shows. Outcomes are then confirmed through AuthRepository and Session, not the UI alone.
 * E-mail links are read from the server's outbox and SMS codes from the FirebaseAuth log.
 */
package com.sollenex.streamplayer

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTestBase() {

    /**
     * setup() runs the full create, start and resume lifecycle, so views are laid out and
     * clickable on return.
     */
    private fun auth() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
    private fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun signInStoresTokenAndShowsServerErrors() {
        val a = auth()
        a.findViewById<Button>(R.id.primaryButton).performClick()
        // Checked without waiting, because empty fields are rejected synchronously on click.
        assertEquals("Remplissez tous les champs", a.text(R.id.errorText))
        a.type(R.id.identifier, "demo@example.com"); a.type(R.id.password, "wrong")
        a.findViewById<Button>(R.id.primaryButton).performClick()
        // A wrong password needs the server's answer, so this result is polled.
        waitUntil("error") { a.text(R.id.errorText) == "Identifiants incorrects" }
        a.type(R.id.password, "demo1234")
        a.findViewById<Button>(R.id.primaryButton).performClick()
        waitUntil("signed in") { a.isFinishing }
        assertTrue(Session.isLoggedIn(ctx))
        assertEquals("Connecté", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerByEmailNeedsTheMailedLinkThenSignsIn() {
        val a = auth()
        a.findViewById<View>(R.id.toggleLink).performClick()
        a.type(R.id.identifier, "new@example.com"); a.type(R.id.password, "secret1"); a.type(R.id.confirmPassword, "secret2")
        a.findViewById<Button>(R.id.primaryButton).performClick()
        assertEquals("Les mots de passe ne correspondent pas", a.text(R.id.errorText))
        a.type(R.id.confirmPassword, "secret1")
        a.findViewById<Button>(R.id.primaryButton).performClick()
        waitUntil("check-mail dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Outbox entries put the link after a " : " separator. Taking the last entry for this
        // address picks the newest mail.
        val link = server.outbox.last { "new@example.com" in it }.substringAfter(" : ")
        assertTrue(URL(link).readText().contains("confirmée"))
        // Sign-in with the chosen password works once the link has been opened.
        assertTrue(runBlocking { AuthRepository(BASE_URL).login("new@example.com", "secret1") } is AuthOutcome.Token)
    }

    @Test
    fun registerOrForgotByPhoneOpensVerification() {
        val a = auth()
        a.type(R.id.identifier, "+33611111111")
        a.findViewById<View>(R.id.forgotLink).performClick()
        // started() pops the next started intent. This first call gets the reset screen, and the
        // call at the end of the test gets the registration one.
        val reset = started(a)!!
        assertEquals(PhoneVerifyActivity::class.java.name, reset.component!!.className)
        assertEquals("reset", reset.getStringExtra("mode"))
        a.findViewById<View>(R.id.toggleLink).performClick()
        a.type(R.id.password, "secret1"); a.type(R.id.confirmPassword, "secret1")
        a.findViewById<Button>(R.id.primaryButton).performClick()
        // With a phone identifier, registering finishes the sign-in screen and opens verification
        // with the phone extra.
        waitUntil("verification") { a.isFinishing }
        assertEquals("+33611111111", started(a)!!.getStringExtra("phone"))
    }

    @Test
    fun forgotByEmailSendsResetLinkThatSetsThePassword() {
        // The reset mail is searched for below, so the account is created and confirmed first.
        signInNew("forgot@example.com")
        val a = auth()
        a.type(R.id.identifier, "forgot@example.com")
        a.findViewById<View>(R.id.forgotLink).performClick()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "Si ce compte existe, un lien de réinitialisation a été envoyé." }
        val link = java.net.URL(server.outbox.last { "réinitialisation pour forgot@example.com" in it }.substringAfter(" : "))
        val form = link.readText()
        // Copies the uid and token inputs of the reset form into a body; a form with uid 7 and
        // token ab gives uid=7&token=ab. The new password is then appended.
        val fields = Regex("name=\"(uid|token)\" value=\"([^\"]*)\"").findAll(form).joinToString("&") { "${it.groupValues[1]}=${it.groupValues[2]}" }
        (link.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("$fields&password=oublie1".toByteArray()) }
            // The form posts back to its own URL. A 200 shows the server accepted the new
            // password, which the login below confirms.
            assertEquals(200, responseCode)
        }
        assertTrue(runBlocking { AuthRepository(BASE_URL).login("forgot@example.com", "oublie1") } is AuthOutcome.Token)
    }

    /**
     * The code is the last six characters of the newest FirebaseAuth log line that mentions the
     * phone. The phone is matched in its compact form, without spaces.
     */
    private fun smsCode(phone: String) = ShadowLog.getLogsForTag("FirebaseAuth").last { phone in it.msg }.msg.takeLast(6)

    private fun verify(phone: String, reset: Boolean): PhoneVerifyActivity {
        val i = Intent(ctx, PhoneVerifyActivity::class.java).putExtra("phone", phone).apply { if (reset) putExtra("mode", "reset") }
        val a = Robolectric.buildActivity(PhoneVerifyActivity::class.java, i).setup().get()
        // The code field becoming visible is the sign that a code was sent.
        waitUntil("code sent") { a.findViewById<View>(R.id.code).visibility == View.VISIBLE }
        return a
    }

    @Test
    fun phoneVerificationSignsInThenResetsPassword() {
        val phone = "+229 90 00 00 01"
        runBlocking { AuthRepository(BASE_URL).register(phone, "secret1") }
        var a = verify(phone, reset = false)
        // Picks a code sure to be wrong: 000000, unless that happens to be the real code, in which
        // case 111111.
        a.type(R.id.code, "000000".takeIf { it != smsCode("+22990000001") } ?: "111111")
        a.findViewById<Button>(R.id.verifyButton).performClick()
        waitUntil("wrong code") { a.text(R.id.errorText) == "Code de vérification invalide" }
        a.findViewById<View>(R.id.resendLink).performClick()
        // Each send logs once for this number, so the resend brings its count to two at this
        // point.
        waitUntil("resent") { ShadowLog.getLogsForTag("FirebaseAuth").count { "+22990000001" in it.msg } == 2 }
        a.type(R.id.code, smsCode("+22990000001"))
        a.findViewById<Button>(R.id.verifyButton).performClick()
        waitUntil("signed in") { a.isFinishing }
        assertTrue(Session.isLoggedIn(ctx))
        // After SMS sign-in, the phone account still accepts the password set at registration.
        assertTrue(runBlocking { AuthRepository(BASE_URL).login(phone, "secret1") } is AuthOutcome.Token)

        a = verify(phone, reset = true)
        a.type(R.id.code, smsCode("+22990000001")); a.type(R.id.newPassword, "nouveau1"); a.type(R.id.confirmNewPassword, "nouveau1")
        a.findViewById<Button>(R.id.verifyButton).performClick()
        waitUntil("reset") { a.isFinishing }
        assertEquals("Mot de passe réinitialisé", ShadowToast.getTextOfLatestToast())
        // Login with the compact number succeeds although registration used the spaced form, so
        // both spellings reach one account.
        assertTrue(runBlocking { AuthRepository(BASE_URL).login("+22990000001", "nouveau1") } is AuthOutcome.Token)

        // Firebase verifies instantly, before the new password is typed: the next submit goes on without a code.
        a = verify(phone, reset = true)
        // Reads PhoneVerifyActivity's private fields by name. Renaming callbacks or verificationId
        // makes this test throw NoSuchFieldException.
        val field = { name: String -> PhoneVerifyActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(a) }
        (field("callbacks") as com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks)
            .onVerificationCompleted(com.google.firebase.auth.PhoneAuthProvider.getCredential(field("verificationId") as String, smsCode("+22990000001")))
        // Verification is already done but both password fields are empty, so the screen asks for
        // them instead of finishing.
        waitUntil("password asked") { a.text(R.id.errorText) == "Remplissez tous les champs" }
        a.type(R.id.newPassword, "instant1"); a.type(R.id.confirmNewPassword, "instant1")
        a.findViewById<Button>(R.id.verifyButton).performClick()
        waitUntil("instant reset") { a.isFinishing }
        assertTrue(runBlocking { AuthRepository(BASE_URL).login("+22990000001", "instant1") } is AuthOutcome.Token)
    }

    @Test
    fun profileLoadsSavesAndSignsOut() {
        val token = signIn()
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The seeded account loads with username demo and the sex entry at position 2.
        waitUntil("profile") { a.text(R.id.username) == "demo" }
        assertEquals(2, a.findViewById<Spinner>(R.id.sex).selectedItemPosition)
        a.type(R.id.firstName, "Dania")
        a.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Profil enregistré" }
        // The saved first name is read back from the server, not from the view.
        assertEquals("Dania", runBlocking { AuthRepository(BASE_URL).me(token) }!!.firstName)
        a.findViewById<Button>(R.id.logoutButton).performClick()
        assertFalse(Session.isLoggedIn(ctx))
        // A token the server rejects makes the profile screen finish and clears the token from
        // Session.
        Session.setToken(ctx, "expired")
        val b = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil("back to sign in") { b.isFinishing }
        assertNull(Session.token(ctx))
    }

    @Test
    fun incompleteProfileIsGatedAndCompleted() {
        val token = signInNew("gate@example.com")
        val list = launchList()
        // A new account has an incomplete profile, so the catalog opens the completion screen.
        waitUntil("gate") { started(list)?.component?.className == CompleteProfileActivity::class.java.name }
        val a = Robolectric.buildActivity(CompleteProfileActivity::class.java).setup().get()
        a.onBackPressedDispatcher.onBackPressed()
        // Back is swallowed, and the screen stays open until the profile is complete.
        assertFalse(a.isFinishing)
        a.type(R.id.username, "gate")
        a.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Pseudo, genre et date de naissance sont obligatoires", a.text(R.id.errorText))
        a.findViewById<Spinner>(R.id.sex).setSelection(3)
        a.findViewById<View>(R.id.birthDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1995, 5, 20) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // DatePickerDialog months start at zero, so the month 5 set above is stored as 06 in the
        // birth date.
        waitUntil("date") { a.text(R.id.birthDate).isNotEmpty() }
        a.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil("completed") { a.isFinishing }
        val me = runBlocking { AuthRepository(BASE_URL).me(token) }!!
        assertEquals("1995-06-20", me.birthDate)
        assertTrue(me.profileComplete)
    }

    @Test
    fun passwordChangeKeepsTheSessionWithANewToken() {
        val old = signIn()
        val a = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Remplissez les deux mots de passe", a.text(R.id.errorText))
        a.type(R.id.currentPassword, "demo1234"); a.type(R.id.newPassword, "demo5678"); a.type(R.id.confirmNewPassword, "demo567")
        a.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Les mots de passe ne correspondent pas", a.text(R.id.errorText))
        a.type(R.id.confirmNewPassword, "demo5678")
        a.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil("changed") { a.isFinishing }
        assertNotNull(Session.token(ctx))
        assertTrue(Session.token(ctx) != old)
        // Restores the seeded account's password, because every test shares the server and
        // signIn() depends on that password.
        runBlocking { AuthRepository(BASE_URL).changePassword(Session.token(ctx)!!, "demo5678", "demo1234") }
    }
}
