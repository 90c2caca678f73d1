package com.melvovio.app.views

import android.widget.ArrayAdapter
import android.widget.TextView
import com.melvovio.app.TCApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoopdSwipeAdapterViewTest {

    private val events = ArrayList<String>()

    /** A stack over [items] whose listener records the callbacks and removes item 0 as the screens do. */
    private fun stack(vararg items: String): LoopdSwipeAdapterView {
        val context = TCApplication.context
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, arrayListOf(*items))
        val view = LoopdSwipeAdapterView(context)
        view.adapter = adapter
        view.setFlingListener(object : LoopdSwipeAdapterView.FlingListener {
            override fun onCardRemoved() {
                events.add("removed")
                adapter.remove(adapter.getItem(0))
            }
            override fun onCardLeft(data: Any) { events.add("left $data") }
            override fun onCardRight(data: Any) { events.add("right $data") }
            override fun onScroll(scrollProgressPercent: Float) {}
            override fun onPositionChanged(i: Int) {}
        })
        return view
    }

    private fun top(view: LoopdSwipeAdapterView) = (view.selectedView as TextView?)?.text?.toString()

    @Test
    fun topCardIsItemZeroAndLeavesBeforeItIsRemoved() {
        val view = stack("a", "b", "c", "d")
        assertEquals(3, view.childCount)
        assertEquals("a", top(view))

        view.topCardListener.swipeLeft()
        view.topCardListener.swipeRight()
        view.topCardListener.swipeTopCard()

        assertEquals(listOf("left a", "removed", "right b", "removed", "removed"), events)
        assertEquals("d", top(view))
        view.topCardListener.swipeLeft()
        assertNull(top(view))
        view.topCardListener.swipeRight()
        assertEquals(listOf("left d", "removed"), events.drop(5))
    }
}
