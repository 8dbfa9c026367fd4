/*
 * Builds a form for creating a shop order whose fields depend on the chosen order type. onCreate
 * closes the screen when there is no session token, then loadTypes fetches the types and fills the
 * type spinner. Each selection calls onTypeSelected, which rebuilds the field views and refills
 * fieldInputs with one value getter per field key. submit later reads those getters, checks the
 * title and required fields, and sends everything through createOrder.
 */
package com.sollenex.streamplayer

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityNewOrderBinding
import kotlinx.coroutines.launch

/** Crea una nuova richiesta: il form dinamico è generato dai campi del tipo scelto. */
class NewOrderActivity : AppCompatActivity() {

    private lateinit var b: ActivityNewOrderBinding
    /**
     * Lazy, so the repository is first built when loadTypes runs its fetch.
     */
    private val repo by lazy { ShopRepository(BASE_URL) }
    /**
     * Same order as the spinner entries, so a spinner position indexes this list directly in
     * onItemSelected and submit.
     */
    private var types: List<ShopType> = emptyList()
    /** Raccoglie il valore di ogni campo del form (chiave → getter). */
    private val fieldInputs = mutableMapOf<String, () -> String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityNewOrderBinding.inflate(layoutInflater)
        setContentView(b.root)
        // With no token the activity ends before any listener is wired or any request is made.
        if (Session.token(this) == null) {
            finish()
            return
        }
        b.submitButton.setOnClickListener { submit() }
        loadTypes()
    }

    private fun loadTypes() {
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            types = repo.types()
            b.progressBar.visibility = View.GONE
            // Closing on an empty list also keeps types[0] below from being read out of range.
            if (types.isEmpty()) {
                Toast.makeText(this@NewOrderActivity, R.string.shop_no_types, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            b.typeSpinner.adapter = ArrayAdapter(
                this@NewOrderActivity, android.R.layout.simple_spinner_item, types.map { it.name }
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            b.typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) =
                    onTypeSelected(types[pos])
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            // Builds the first type's form right away instead of waiting on the spinner callback;
            // a second call for the same type just rebuilds it, because onTypeSelected clears
            // everything first.
            onTypeSelected(types[0])
        }
    }

    /** Onboarding del tipo selezionato (descrizione + prezzo) e form dinamico
     *  generato dai suoi campi. */
    private fun onTypeSelected(t: ShopType) {
        // A price appears only for mode "fixed" with a non-null basePrice, e.g. 10 and EUR give
        // "10 EUR" in the fixed-price string; every other case uses the quote string.
        val price = if (t.pricingMode == "fixed" && t.basePrice != null)
            getString(R.string.shop_price_fixed, "${t.basePrice} ${t.currency}")
        else getString(R.string.shop_price_quote)
        // Blank parts are dropped, so an empty description leaves only the price line.
        b.typeDesc.text = listOf(t.description, price).filter { it.isNotBlank() }.joinToString("\n")
        b.typeDesc.visibility = if (b.typeDesc.text.isBlank()) View.GONE else View.VISIBLE

        // Old views and getters are removed so fields of the previous type are neither shown nor
        // submitted.
        b.fieldsContainer.removeAllViews()
        fieldInputs.clear()
        // Converts dp to pixels, e.g. at density 2.0 the 14dp top padding is 28 px.
        val dp = resources.displayMetrics.density
        for (field in t.fields) {
            b.fieldsContainer.addView(TextView(this).apply {
                text = field.label + if (field.required) " *" else ""
                setTextColor(ContextCompat.getColor(this@NewOrderActivity, R.color.muted))
                textSize = 13f
                setPadding(0, (14 * dp).toInt(), 0, (2 * dp).toInt())
            })
            // A select field with no options falls through to a plain text input.
            if (field.type == "select" && field.options.isNotEmpty()) {
                val spinner = Spinner(this).apply {
                    adapter = ArrayAdapter(this@NewOrderActivity,
                        android.R.layout.simple_spinner_item, field.options)
                        .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                }
                b.fieldsContainer.addView(spinner)
                // The getter reads the selection at submit time, not at build time.
                fieldInputs[field.key] = { spinner.selectedItem?.toString().orEmpty() }
            } else {
                val input = EditText(this).apply {
                    setBackgroundResource(R.drawable.bg_search_field)
                    val pad = (12 * dp).toInt()
                    setPadding(pad, pad, pad, pad)
                    setTextColor(ContextCompat.getColor(this@NewOrderActivity, R.color.white))
                    setHintTextColor(ContextCompat.getColor(this@NewOrderActivity, R.color.muted))
                    // Only "number" and "year" get a numeric keyboard; every other type is free
                    // text.
                    inputType = if (field.type == "number" || field.type == "year")
                        InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                    maxLines = 1
                }
                b.fieldsContainer.addView(input)
                fieldInputs[field.key] = { input.text.toString().trim() }
            }
        }
    }

    private fun submit() {
        val token = Session.token(this) ?: return
        val type = types.getOrNull(b.typeSpinner.selectedItemPosition) ?: return
        val title = b.titleInput.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.shop_title_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Blank answers are dropped, e.g. {a="x", b=""} becomes {a="x"}, so a blank required field
        // shows up as missing.
        val data = fieldInputs.mapValues { it.value() }.filterValues { it.isNotBlank() }
        // Only the first missing required field, in the type's field order, is reported.
        val missing = type.fields.firstOrNull { it.required && data[it.key].isNullOrBlank() }
        if (missing != null) {
            Toast.makeText(this, getString(R.string.shop_field_required, missing.label), Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled while the request runs and is re-enabled on both success and
        // failure.
        b.submitButton.isEnabled = false
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = repo.createOrder(token, type.id, title, b.descInput.text.toString().trim(), data)
            b.progressBar.visibility = View.GONE
            b.submitButton.isEnabled = true
            // A non-null order counts as success; otherwise the server's error text is shown, or a
            // generic message if there is none.
            if (result.order != null) {
                Toast.makeText(this@NewOrderActivity, R.string.shop_order_created, Toast.LENGTH_LONG).show()
                finish()
            } else {
                Toast.makeText(this@NewOrderActivity, result.error ?: getString(R.string.shop_error), Toast.LENGTH_LONG).show()
            }
        }
    }
}
