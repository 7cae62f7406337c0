/*
 * Binds Channel and Movie items into one shared card layout, with a live badge shown only for
 * channels. On focus a card scales up, shows its border and, when hosted in MainActivity, asks it
 * to change the background. Losing focus reverses the scale and hides the border. Clicks hand the
 * bound item to onAction, and unbinding clears the image so recycled cards do not show stale
 * posters.
 */
package com.norneza.mboxtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.norneza.mboxtv.models.Channel
import com.norneza.mboxtv.models.Movie

class CardPresenter(private val onAction: (Any) -> Unit) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        // D-pad navigation needs focusable cards, and the focus listener set in onBindViewHolder
        // only fires if the card can take focus.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // A null item leaves the recycled view exactly as its previous bind set it.
        item ?: return
        val cardView = viewHolder.view
        val context = cardView.context

        // If any of these three views is missing, binding stops before listeners are attached;
        // only the live badge is optional.
        val cardImage = cardView.findViewById<ImageView>(R.id.card_image) ?: return
        val cardTitle = cardView.findViewById<TextView>(R.id.card_title) ?: return
        val cardContent = cardView.findViewById<TextView>(R.id.card_content) ?: return
        val liveBadge = cardView.findViewById<TextView>(R.id.live_badge)

        val imageUrl: String
        when (item) {
            is Channel -> {
                cardTitle.text = item.name ?: "Unknown Channel"
                cardContent.text = item.category ?: "Live TV"
                liveBadge?.visibility = View.VISIBLE
                imageUrl = item.thumbnail ?: item.logo ?: ""
                Glide.with(context).load(imageUrl).into(cardImage)
            }
            is Movie -> {
                cardTitle.text = item.title ?: "Unknown Movie"
                // With year "2020" and quality null this shows "2020 • "; without a year it shows
                // the category, or "Movies".
                cardContent.text = if (!item.year.isNullOrEmpty()) {
                    "${item.year} • ${item.quality ?: ""}"
                } else {
                    item.category ?: "Movies"
                }
                liveBadge?.visibility = View.GONE
                imageUrl = item.poster ?: item.thumbnail ?: ""
                Glide.with(context).load(imageUrl).into(cardImage)
            }
        }

        cardView.setOnFocusChangeListener { _, hasFocus ->
            val cardBorder = cardView.findViewById<View>(R.id.card_border)
            if (hasFocus) {
                cardView.animate().scaleX(1.15f).scaleY(1.15f).translationZ(15f).setDuration(300).start()
                cardBorder?.visibility = View.VISIBLE
                
                // Unlike imageUrl, this stays null when both fields are null, and the check below
                // then skips the background update.
                val backdropUrl = when (item) {
                    is Channel -> item.thumbnail ?: item.logo
                    is Movie -> item.poster ?: item.thumbnail
                    else -> ""
                }
                if (backdropUrl != null && context is MainActivity) {
                    context.updateBackground(backdropUrl)
                }
            } else {
                cardView.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(300).start()
                cardBorder?.visibility = View.GONE
            }
        }

        cardView.setOnClickListener { onAction(item) }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.findViewById<ImageView>(R.id.card_image)?.setImageDrawable(null)
    }
}
