/*
 * Shows one order and lets the user pay for it or open its delivery link. onCreate reads the order
 * id from the intent and closes the screen if there is no id or no session token. Every onResume
 * calls load, which fetches the order in lifecycleScope and hands it to render. render rebuilds
 * the label/value rows through kv and shows or hides the pay and download buttons. pay sends a
 * payment request for the same orderId and shows the returned message.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityOrderDetailBinding
import kotlinx.coroutines.launch

/** Order detail: status, amount and — once ready — the download link. */
class OrderDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ORDER_ID = "order_id"
    }

    private lateinit var b: ActivityOrderDetailBinding
    private val repo by lazy { ShopRepository(BASE_URL) }
    private var orderId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityOrderDetailBinding.inflate(layoutInflater)
        setContentView(b.root)
        // A missing extra becomes an empty string, so the blank check below covers both an absent
        // and an empty id.
        orderId = intent.getStringExtra(EXTRA_ORDER_ID) ?: ""
        // Without an id or a token there is nothing to fetch, so the screen closes before onResume
        // can call load.
        if (orderId.isBlank() || Session.token(this) == null) { finish(); return }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means a status changed elsewhere, such as after paying,
        // appears when the user comes back.
        load()
    }

    private fun load() {
        // The token may have been cleared since onCreate; if so, no request is made and the
        // spinner stays hidden.
        val token = Session.token(this) ?: return
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val o = repo.order(token, orderId)
            // The spinner is hidden before the null check so that it also goes away on failure.
            b.progressBar.visibility = View.GONE
            // A null order means the fetch failed, and any rows from an earlier render stay on
            // screen.
            if (o == null) {
                Toast.makeText(this@OrderDetailActivity, R.string.shop_error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            render(o)
        }
    }

    private fun render(o: ShopOrder) {
        b.orderTitle.text = o.title
        // Clearing first stops repeated loads from stacking duplicate rows.
        b.detailContainer.removeAllViews()
        kv(getString(R.string.shop_type), o.typeName)
        // Falls back to the raw status code when the label is blank.
        kv(getString(R.string.shop_status), o.statusLabel.ifBlank { o.status })
        // For example, amount 12.5 with currency "EUR" displays as "12.5 EUR".
        if (o.amount != null) kv(getString(R.string.shop_amount), "${o.amount} ${o.currency}")
        if (o.description.isNotBlank()) kv(getString(R.string.shop_field_desc), o.description)

        // Payment: shown for a quoted order with an amount that isn't paid yet.
        if (o.status == "quoted" && o.amount != null && !o.paid) {
            b.payButton.visibility = View.VISIBLE
            b.payButton.text = getString(R.string.shop_pay, "${o.amount} ${o.currency}")
            b.payButton.setOnClickListener { pay() }
        } else {
            b.payButton.visibility = View.GONE
        }

        // Delivery: only for an available order with a delivered URL.
        val url = o.deliveredUrl
        if (o.status == "available" && !url.isNullOrBlank()) {
            b.downloadButton.visibility = View.VISIBLE
            b.downloadButton.setOnClickListener {
                // If no app can open the URL, runCatching catches the failure and the error toast
                // is shown instead of a crash.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    .onFailure { Toast.makeText(this, R.string.shop_error, Toast.LENGTH_SHORT).show() }
            }
        } else {
            b.downloadButton.visibility = View.GONE
        }
    }

    private fun pay() {
        val token = Session.token(this) ?: return
        // The button is disabled while the request runs to block double taps, and it is re-enabled
        // whatever the outcome.
        b.payButton.isEnabled = false
        lifecycleScope.launch {
            // Only the second value of the result is used, and a fallback string replaces it when
            // it is blank.
            val (_, message) = repo.pay(token, orderId, "paypal")
            b.payButton.isEnabled = true
            Toast.makeText(
                this@OrderDetailActivity,
                message.ifBlank { getString(R.string.shop_pay_soon) },
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun kv(label: String, value: String) {
        // Converts 10 dp to pixels; at density 2.0 this gives 20 px of top padding above each
        // label.
        val pad = (resources.displayMetrics.density * 10).toInt()
        b.detailContainer.addView(TextView(this).apply {
            text = label
            setTextColor(ContextCompat.getColor(this@OrderDetailActivity, R.color.muted))
            textSize = 12f
            setPadding(0, pad, 0, 0)
        })
        b.detailContainer.addView(TextView(this).apply {
            text = value
            setTextColor(ContextCompat.getColor(this@OrderDetailActivity, R.color.text))
            textSize = 15f
        })
    }
}
