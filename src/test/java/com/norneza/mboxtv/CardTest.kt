/*
 * Checks the cards that the home screen builds for channels and movies. It tests which text each
 * card shows when fields are present or missing, when the live badge appears, and how a card
 * reacts to focus, to the background and to unbinding. Cards are found by walking the decor view,
 * so list order follows layout order. The first test expects both channel cards before the movie
 * cards, in key order.
 */
package com.norneza.mboxtv

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import androidx.leanback.app.BackgroundManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class CardTest : AppTest() {

    /**
     * Returns the text of every matching TextView under the window, in layout order.
     */
    private fun texts(home: MainActivity, id: Int) = views(home.window.decorView, id).map { (it as TextView).text.toString() }

    @Test
    fun cardsShowTheirFieldsOrFallbacks() {
        // An expiry one hour ahead keeps the home screen open rather than handing off to
        // activation.
        activate(System.currentTimeMillis() + HOUR)
        content.getReference().updateChildren(mapOf(
            "live_tv_channels/1" to mapOf("name" to "News", "category" to "Info", "logo" to "l.png"),
            "live_tv_channels/2" to mapOf("url" to "u"),
            "movies_series_db/1" to mapOf("title" to "Film", "year" to "2020", "quality" to "HD", "category" to "Drama"),
            "movies_series_db/2" to mapOf("year" to "2021", "category" to "Drama"),
            "movies_series_db/3" to mapOf("category" to "Drama"),
            "movies_series_db/4" to mapOf("url" to "u")))
        val home = launch(MainActivity::class.java)
        // Missing names and titles must fall back to Unknown Channel and Unknown Movie.
        assertEquals(listOf("News", "Unknown Channel", "Film", "Unknown Movie", "Unknown Movie", "Unknown Movie"),
            texts(home, R.id.card_title))
        // A movie with a year shows "year • quality" even when quality is missing; without a year
        // it shows its category, and with neither it shows Movies. A channel shows its category,
        // or Live TV.
        assertEquals(listOf("Info", "Live TV", "2020 • HD", "2021 • ", "Drama", "Movies"), texts(home, R.id.card_content))
        // Only the two channel cards may show the live badge.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE),
            views(home.window.decorView, R.id.live_badge).map { it.visibility })
    }

    @Test
    fun focusZoomsFramesAndSetsBackgroundAndUnbindClearsImage() {
        val thumbnail = File.createTempFile("thumbnail", ".png")
        // An 8×8 PNG on disk gives the thumbnail path a real image to decode, while the logo path
        // points at no file.
        thumbnail.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activate(System.currentTimeMillis() + HOUR)
        content.getReference("live_tv_channels/1")
            .updateChildren(mapOf("name" to "News", "thumbnail" to thumbnail.path, "logo" to "/missing.png"))
        val home = launch(MainActivity::class.java)
        val background = BackgroundManager.getInstance(home)
        // The one card_border belongs to the one channel card, and its parent is the card whose
        // focus listener is called.
        val card = views(home.window.decorView, R.id.card_border).single().parent as FrameLayout
        card.onFocusChangeListener.onFocusChange(card, true)
        // 400 ms lets the zoom finish before scaleX is read.
        idle(400)
        assertEquals(listOf(1.15f, View.VISIBLE), listOf(card.scaleX, card.findViewById<View>(R.id.card_border).visibility))
        // Glide decodes on its own threads.
        for (i in 1..50) if (background.drawable is ColorDrawable) Thread.sleep(100).also { idle() }
        assertTrue(background.drawable !is ColorDrawable)
        card.onFocusChangeListener.onFocusChange(card, false)
        idle(400)
        assertEquals(listOf(1.0f, View.GONE), listOf(card.scaleX, card.findViewById<View>(R.id.card_border).visibility))

        val image = card.findViewById<ImageView>(R.id.card_image)
        image.setImageDrawable(ColorDrawable())
        // A new presenter with an empty click lambda is enough to unbind, and the image must end
        // up with no drawable.
        CardPresenter {}.onUnbindViewHolder(androidx.leanback.widget.Presenter.ViewHolder(card))
        assertNull(image.drawable)
    }
}
