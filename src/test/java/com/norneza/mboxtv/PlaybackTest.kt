/*
 * Opens playback the way a user does, by clicking a card on the home screen, and then launches
 * PlaybackActivity with the intent that the click started. It checks the extras that intent
 * carries, the title and video URI shown, stepping between channels, and that movies hide the
 * channel buttons.
 */
package com.norneza.mboxtv

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.norneza.mboxtv.models.Channel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : AppTest() {

    /** Opens the home screen and clicks the card titled [title]; returns the playback it asks for. */
    private fun click(title: String): PlaybackActivity {
        activate(System.currentTimeMillis() + HOUR)
        content.getReference().updateChildren(mapOf(
            "live_tv_channels/1" to mapOf("name" to "One", "url" to "http://tv/1"),
            "live_tv_channels/2" to mapOf("name" to "Two", "url" to "http://tv/2"),
            "live_tv_channels/3" to mapOf("name" to "Three", "url" to "http://tv/3"),
            "movies_series_db/1" to mapOf("title" to "Film", "url" to "http://vod/film")))
        val home = launch(MainActivity::class.java)
        // card_title sits two levels below the clickable card, so parent.parent reaches the card.
        val card = views(home.window.decorView, R.id.card_title).first { (it as TextView).text == title }.parent.parent as View
        card.performClick()
        val intent = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, intent.component!!.className)
        // The click only records the start. Launching with the same intent runs onCreate on those
        // extras.
        return launch(PlaybackActivity::class.java, intent)
    }

    private fun shows(player: PlaybackActivity, title: String, url: String) {
        assertEquals(title, player.findViewById<TextView>(R.id.current_title).text.toString())
        assertEquals(url, shadowOf(player.findViewById<VideoView>(R.id.player_view)).videoURIString)
    }

    @Test
    fun channelPlaysAndMovesThroughTheList() {
        val player = click("Two")
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        assertEquals(listOf("One", "Two", "Three"), (player.intent.getSerializableExtra("CHANNEL_LIST") as List<Channel>).map { it.name })
        assertEquals(1, player.intent.getIntExtra("CURRENT_INDEX", -1))
        shows(player, "Two", "http://tv/2")
        // Next moves from Two (index 1) to Three (index 2). The two Previous clicks then go from 2
        // to 1 to 0, which is One.
        player.findViewById<Button>(R.id.btn_next_channel).performClick()
        shows(player, "Three", "http://tv/3")
        player.findViewById<Button>(R.id.btn_prev_channel).performClick()
        player.findViewById<Button>(R.id.btn_prev_channel).performClick()
        shows(player, "One", "http://tv/1")
    }

    @Test
    fun moviePlaysWithItsTitleAndNoChannelButtons() {
        val player = click("Film")
        // Reading with a default of true shows that IS_LIVE was set to false explicitly.
        assertEquals(false, player.intent.getBooleanExtra("IS_LIVE", true))
        shows(player, "Film", "http://vod/film")
        assertEquals(listOf(View.GONE, View.GONE),
            listOf(R.id.btn_prev_channel, R.id.btn_next_channel).map { player.findViewById<View>(it).visibility })
    }
}
