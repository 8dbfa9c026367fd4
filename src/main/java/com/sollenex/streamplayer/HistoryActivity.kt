/*
 * Shows the locally stored playback history as a vertical list of cards, each with a title and a
 * short date and time. onCreate wires the clear button to empty WatchHistory and then redraw, and
 * calls render once. render rebuilds every card from the current list each time it runs.
 */
package com.sollenex.streamplayer

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.sollenex.streamplayer.databinding.ActivityHistoryBinding
import java.text.DateFormat
import java.util.Date

/** Lista local de lo reproducido: tarjetas con título + cuándo. Vaciable. */
class HistoryActivity : AppCompatActivity() {

    private lateinit var b: ActivityHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Clearing must be followed by render, because the list is only drawn on demand and would
        // otherwise keep showing the old cards.
        b.clearButton.setOnClickListener { WatchHistory.clear(this); render() }
        render()
    }

    private fun render() {
        val items = WatchHistory.list(this)
        // Removing existing views first keeps each redraw from adding a second copy of every card.
        b.container.removeAllViews()
        b.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        b.clearButton.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE

        // Converts dp to pixels: at density 2.0, 14 dp gives 28 px, and toInt drops any fraction.
        val pad = (14 * resources.displayMetrics.density).toInt()
        val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        for (it in items) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_list_item)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            card.addView(TextView(this).apply {
                // Entries with a blank title fall back to a generic string, so no card has an
                // empty heading.
                text = it.title.ifBlank { getString(R.string.streams_title) }
                setTextColor(ContextCompat.getColor(this@HistoryActivity, R.color.text))
                textSize = 16f
                gravity = Gravity.START
            })
            card.addView(TextView(this).apply {
                // Date reads the timestamp as milliseconds since the epoch.
                text = fmt.format(Date(it.timestamp))
                setTextColor(ContextCompat.getColor(this@HistoryActivity, R.color.muted))
                textSize = 13f
            })
            b.container.addView(card)
        }
    }
}
