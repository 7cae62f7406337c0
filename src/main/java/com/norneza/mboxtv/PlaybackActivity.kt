/*
 * Plays one stream URL from the launching intent in a VideoView and, for live content, lets the
 * user step through a channel list. onCreate reads the extras. With IS_LIVE it takes CHANNEL_LIST
 * and CURRENT_INDEX and wires the previous and next buttons to switchChannel; otherwise it shows
 * TITLE and hides both buttons. channels and currentIndex are the state that switchChannel shares
 * with onCreate, and both paths end in play.
 */
package com.norneza.mboxtv

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.norneza.mboxtv.models.Channel

class PlaybackActivity : FragmentActivity() {

    private lateinit var playerView: VideoView
    private lateinit var titleText: TextView
    private var channels: List<Channel> = listOf()
    /**
     * Stays -1 for movies. For live content it holds whatever CURRENT_INDEX carried, and an index
     * outside the list just leaves the title empty.
     */
    private var currentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        playerView = findViewById(R.id.player_view)
        titleText = findViewById(R.id.current_title)
        val btnPrev = findViewById<Button>(R.id.btn_prev_channel)
        val btnNext = findViewById<Button>(R.id.btn_next_channel)

        if (intent.getBooleanExtra("IS_LIVE", false)) {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            channels = intent.getSerializableExtra("CHANNEL_LIST") as? ArrayList<Channel> ?: listOf()
            currentIndex = intent.getIntExtra("CURRENT_INDEX", -1)
            titleText.text = channels.getOrNull(currentIndex)?.name ?: ""
            btnPrev.setOnClickListener { switchChannel(-1) }
            btnNext.setOnClickListener { switchChannel(1) }
        } else {
            titleText.text = intent.getStringExtra("TITLE") ?: ""
            btnPrev.visibility = View.GONE
            btnNext.visibility = View.GONE
        }
        // Playback starts from STREAM_URL even for channels, not from channels[currentIndex].
        play(intent.getStringExtra("STREAM_URL") ?: "")
    }

    /** Moves through the channel list, wrapping at both ends. */
    private fun switchChannel(step: Int) {
        if (channels.isEmpty()) return
        // Adding the list size before the modulo keeps the result non-negative. With 3 channels,
        // index 0 and step -1 give (0 - 1 + 3) % 3 = 2, and index -1 with step 1 gives 0.
        currentIndex = (currentIndex + step + channels.size) % channels.size
        val channel = channels[currentIndex]
        titleText.text = channel.name ?: ""
        play(channel.url ?: "")
    }

    private fun play(url: String) {
        // An empty URL leaves the player as it was, still playing whatever it had.
        if (url.isEmpty()) return
        playerView.setVideoURI(Uri.parse(url))
        playerView.start()
    }
}
