/*
 * Shows the signed-in user's orders as tappable cards, plus a button that opens NewOrderActivity.
 * onResume reads the session token and closes the screen if there is none; otherwise load fetches
 * orders through ShopRepository in lifecycleScope and passes them to render. render builds every
 * card in code from ShopOrder fields, and a tap opens OrderDetailActivity with that order's id.
 * Push.reportOpened runs on both the first intent and any later one.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityShopBinding
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** "I miei ordini" + "+ Nuovo ordine". Tap su una card → OrderDetailActivity. */
class ShopActivity : AppCompatActivity() {

    private lateinit var b: ActivityShopBinding
    /**
     * Built on first use, inside load, so it is never created when the screen finishes for lack of
     * a token.
     */
    private val repo by lazy { ShopRepository(BASE_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityShopBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.newOrderButton.setOnClickListener { startActivity(Intent(this, NewOrderActivity::class.java)) }
        Push.reportOpened(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one, not the launch
        // intent.
        setIntent(intent)
        Push.reportOpened(this, intent)
    }

    override fun onResume() {
        super.onResume()
        val token = Session.token(this)
        // Checked on every resume, so a session that ends while another screen is on top closes
        // this one when the user returns.
        if (token == null) { finish(); return }
        load(token)
    }

    private fun load(token: String) {
        b.progressBar.visibility = View.VISIBLE
        // Hidden while loading so a stale no-orders message from the previous render does not show
        // under the spinner.
        b.emptyText.visibility = View.GONE
        lifecycleScope.launch {
            val orders = repo.myOrders(token)
            // Hidden before the null check, so the spinner clears on both failure and success.
            b.progressBar.visibility = View.GONE
            // A null result from myOrders is a failed load: it is reported, not shown as no orders.
            if (orders == null) {
                Toast.makeText(this@ShopActivity, R.string.shop_error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            render(orders)
        }
    }

    private fun render(orders: List<ShopOrder>) {
        // render runs after every resume, so old cards are removed first; without this, each
        // return would append duplicates.
        b.ordersContainer.removeAllViews()
        b.emptyText.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
        // Converts dp to pixels: at density 2.0, 14dp of padding becomes 28px.
        val dp = resources.displayMetrics.density

        for (o in orders) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_list_item)
                setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * dp).toInt() }
                isClickable = true
                setOnClickListener {
                    startActivity(Intent(this@ShopActivity, OrderDetailActivity::class.java)
                        .putExtra(OrderDetailActivity.EXTRA_ORDER_ID, o.id))
                }
            }
            row.addView(TextView(this).apply {
                text = o.title
                setTextColor(ContextCompat.getColor(context, R.color.text))
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            })
            // Riga stato + importo
            val rowLine = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            rowLine.addView(TextView(this).apply {
                // A blank label falls back to the raw status code, so the line is never empty when
                // status has text.
                text = o.statusLabel.ifBlank { o.status }
                setTextColor(ContextCompat.getColor(context, R.color.primary))
                textSize = 13f
                // Zero width with weight 1 fills the free space and pushes the amount to the right
                // end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // A null amount adds no view, and the status line then takes the full width.
            o.amount?.let { amount ->
                rowLine.addView(TextView(this).apply {
                    text = "$amount ${o.currency}"
                    setTextColor(ContextCompat.getColor(context, R.color.text))
                    textSize = 13f
                    gravity = Gravity.END
                })
            }
            row.addView(rowLine)
            // Tipologia + data
            val datePart = o.createdAtMillis?.let { " · " + DateFormat.getDateInstance(DateFormat.SHORT).format(Date(it)) } ?: ""
            row.addView(TextView(this).apply {
                text = o.typeName + datePart
                setTextColor(ContextCompat.getColor(context, R.color.muted))
                textSize = 12f
            })
            b.ordersContainer.addView(row)
        }
    }
}
