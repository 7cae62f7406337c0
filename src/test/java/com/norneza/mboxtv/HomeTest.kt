/*
 * Tests the home screen's rows and loading states for an active device. One test seeds channels
 * and a movie, expects a LIVE CHANNELS row followed by a MOVIES & SERIES row, and checks that a
 * later write rebuilds them. The other leaves content empty and times when the spinner gives way
 * to the error text.
 */
package com.norneza.mboxtv

import android.view.View
import android.widget.TextView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.VerticalGridView
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {

    /**
     * Reads the ListRow behind each visible child of the grid, from top to bottom.
     */
    private fun rows(home: MainActivity) = home.findViewById<VerticalGridView>(R.id.home_grid_view).let { grid ->
        (0 until grid.childCount).map { (grid.getChildViewHolder(grid.getChildAt(it)) as ItemBridgeAdapter.ViewHolder).item as ListRow }
    }

    private fun visibility(home: MainActivity, id: Int) = home.findViewById<View>(id).visibility

    @Test
    fun showsChannelAndMovieRowsAndRebuildsOnChange() {
        activate(System.currentTimeMillis() + 48 * HOUR)
        content.getReference().updateChildren(mapOf(
            "live_tv_channels/b" to mapOf("name" to "Two"), "live_tv_channels/a" to mapOf("name" to "One"),
            "movies_series_db/m" to mapOf("title" to "Film")))
        val home = launch(MainActivity::class.java)
        assertEquals(listOf("LIVE CHANNELS", "MOVIES & SERIES"), rows(home).map { it.headerItem.name })
        assertEquals(listOf("One", "Two"), (rows(home)[0].adapter as ArrayObjectAdapter).unmodifiableList<Any>()
            .map { (it as com.norneza.mboxtv.models.Channel).name })
        assertEquals(View.GONE, visibility(home, R.id.home_progress_bar))

        // A new channel, with no reload, must raise the channel row from 2 to 3 items while the
        // movie row stays at 1.
        content.getReference("live_tv_channels/c").updateChildren(mapOf("name" to "Three"))
        idle()
        assertEquals(listOf(3, 1), rows(home).map { it.adapter.size() })
    }

    @Test
    fun emptyContentShowsErrorAfterEightSeconds() {
        activate(System.currentTimeMillis() + 48 * HOUR)
        val home = launch(MainActivity::class.java)
        // At 7.9 s the spinner still shows. After another 0.2 s, past 8 s, the error text must
        // have replaced it.
        idle(7_900)
        assertEquals(View.VISIBLE, visibility(home, R.id.home_progress_bar))
        assertEquals(View.GONE, visibility(home, R.id.home_error_text))
        idle(200)
        assertEquals(View.GONE, visibility(home, R.id.home_progress_bar))
        assertEquals(View.VISIBLE, visibility(home, R.id.home_error_text))
        assertEquals("No content could be loaded.", home.findViewById<TextView>(R.id.home_error_text).text)
    }
}
