package com.sollenex.streamplayer

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StreamListActivityTest : AppTestBase() {

    @Test
    fun catalogFromServerShowsBadgesAndViewerCount() {
        val a = Robolectric.buildActivity(StreamListActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("catalog") { (list.adapter?.itemCount ?: 0) == 4 }
        waitUntil("layout") { list.childCount == 4 || run { list.measure(0, 0); list.layout(0, 0, 1080, 4000); false } }
        val text = screenText(a)
        assertTrue(text.toString(), text.contains("Match en direct"))
        assertTrue(text.toString(), text.contains("EN DIRECT"))
        assertTrue(text.contains("HORS LIGNE"))
        assertTrue(text.contains("🔒 Film premium"))
        waitUntil("viewer count") { a.findViewById<View>(R.id.viewerCount).visibility == View.VISIBLE }
        assertTrue(screenText(a).contains("1 connecté(s)"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.connectionBanner).visibility)
    }
}
