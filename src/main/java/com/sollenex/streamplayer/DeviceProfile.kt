package com.sollenex.streamplayer

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

/**
 * Profil anonyme de l'appareil :
 * - [isTestDevice] : true si l'app tourne dans un émulateur (AVD,
 *   Genymotion...).
 * - [autoFields] : déduit le pays, la langue et le fuseau horaire de
 *   l'appareil.
 */
object DeviceProfile {

    /**
     * True sur émulateur Android. Détection basée sur les signatures
     * d'AVD / Genymotion (FINGERPRINT, HARDWARE, PRODUCT, MODEL,
     * MANUFACTURER, BRAND, DEVICE).
     */
    val isTestDevice: Boolean by lazy {
        (Build.FINGERPRINT.startsWith("generic")) ||
        (Build.FINGERPRINT.contains("vbox")) ||
        (Build.FINGERPRINT.contains("emulator")) ||
        (Build.HARDWARE.contains("goldfish")) ||
        (Build.HARDWARE.contains("ranchu")) ||
        (Build.PRODUCT.contains("sdk")) ||
        (Build.PRODUCT.contains("emulator")) ||
        (Build.MODEL.contains("Emulator")) ||
        (Build.MODEL.contains("Android SDK built for")) ||
        (Build.MANUFACTURER.contains("Genymotion")) ||
        (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }

    /** Les valeurs possibles du champ "genre". */
    val SEX_KEYS = listOf(null, "male", "female", "other", "undisclosed")

    /**
     * Déduit pays (ISO 3166-1 alpha-2), langue et fuseau horaire d'après le
     * numéro saisi et ce qu'expose Android.
     */
    fun autoFields(ctx: Context, phone: String? = null): Map<String, String?> = mapOf(
        "country" to detectCountry(ctx, phone),
        "language" to Locale.getDefault().language.takeIf { it.isNotBlank() },
        "timezone" to TimeZone.getDefault().id,
    )

    /**
     * Préfixes téléphoniques internationaux (indicatif, sans le "+" → ISO 2).
     * [countryFromPhone] essaie 3 chiffres en priorité, puis 2, puis 1.
     */
    private val CALLING_CODES = mapOf(
        // Afrique de l'Ouest & centrale
        "229" to "BJ", "228" to "TG", "233" to "GH", "234" to "NG", "225" to "CI",
        "226" to "BF", "227" to "NE", "223" to "ML", "221" to "SN", "224" to "GN",
        "220" to "GM", "245" to "GW", "231" to "LR", "232" to "SL", "238" to "CV",
        "237" to "CM", "235" to "TD", "236" to "CF", "241" to "GA", "242" to "CG",
        "243" to "CD", "240" to "GQ", "239" to "ST", "244" to "AO",
        // Afrique de l'Est & australe & Nord
        "250" to "RW", "257" to "BI", "254" to "KE", "255" to "TZ", "256" to "UG",
        "251" to "ET", "211" to "SS", "249" to "SD", "212" to "MA", "213" to "DZ",
        "216" to "TN", "218" to "LY", "222" to "MR", "230" to "MU", "261" to "MG",
        "263" to "ZW", "260" to "ZM", "265" to "MW", "258" to "MZ", "267" to "BW",
        "264" to "NA", "268" to "SZ", "266" to "LS", "252" to "SO", "253" to "DJ",
        "291" to "ER", "20" to "EG", "27" to "ZA",
        // Europe
        "33" to "FR", "32" to "BE", "41" to "CH", "39" to "IT", "49" to "DE",
        "34" to "ES", "351" to "PT", "44" to "GB", "31" to "NL", "353" to "IE",
        // Amériques, Asie, Moyen-Orient
        "1" to "US", "55" to "BR", "91" to "IN", "86" to "CN", "81" to "JP",
        "7" to "RU", "90" to "TR", "971" to "AE", "966" to "SA",
    )

    /**
     * Déduit le PAYS depuis l'indicatif international du numéro saisi, puis
     * bascule sur la SIM, le réseau, puis la locale de l'OS ; null si rien
     * d'exploitable.
     */
    fun detectCountry(ctx: Context, phone: String? = null): String? {
        // The calling code of the entered number wins over the SIM, the network and the locale.
        countryFromPhone(phone)?.let { return it }

        // If the service is absent, the cast gives null, and the SIM and network steps are skipped
        // in favour of the locale.
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // Android returns lowercase codes such as "fr", which becomes "FR". Empty or
        // non-two-letter values fall through to the next source.
        tm?.simCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 }?.let { return it }

        tm?.networkCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 }?.let { return it }

        // The locale country is empty for a language-only locale such as "fr", and in that case
        // the result is null.
        return Locale.getDefault().country.takeIf { it.length == 2 }
    }

    /** Déduit l'ISO 2 du numéro saisi via l'indicatif (le plus long d'abord). */
    private fun countryFromPhone(phone: String?): String? {
        // Spaces, dashes and brackets are stripped, so "+33 (6) 12-34" becomes "+3361234".
        val digits = phone?.filter { it.isDigit() || it == '+' } ?: return null
        // A number in national format, such as "0612...", has no calling code and leaves detection
        // to the SIM.
        if (!digits.startsWith("+")) return null
        val d = digits.drop(1)
        // Three digits are tried first, then two, then one. For example, "+1 555..." tries "155",
        // then "15", then "1", which maps to US, while "+2348..." stops at "234", which maps to
        // NG.
        for (len in 3 downTo 1) {
            // A prefix is tried only when enough digits exist, so "+1" looks up only "1".
            if (d.length >= len) CALLING_CODES[d.take(len)]?.let { return it }
        }
        return null
    }
}
