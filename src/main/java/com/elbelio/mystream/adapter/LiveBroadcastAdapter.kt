/*
 * Binds a list of live broadcasts into a RecyclerView, where entries flagged isSpace become empty
 * spacer rows and every other entry becomes a card with a thumbnail, title, streamer name and
 * avatar. getItemViewType and onBindViewHolder both branch on the same isSpace flag, which keeps
 * the LiveViewHolder cast in binding valid. The first position is drawn as a large full-width card
 * and later positions as half-width cards, and tapping a thumbnail opens LiveActivity with the
 * broadcast's slug.
 */
package com.elbelio.mystream.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.elbelio.mystream.R
import com.elbelio.mystream.activity.LiveActivity
import com.elbelio.mystream.model.LiveBroadcast
import com.elbelio.mystream.util.getPx
import com.elbelio.mystream.util.GlideApp
import com.elbelio.mystream.widget.ProfileImageView

/**
 * screenWidth is the pixel width that every thumbnail height is computed from; lives is read by
 * position on each call, so its size and order must match what the RecyclerView was last notified
 * about.
 */
class LiveBroadcastAdapter(private val mContext: Context, private val lives: ArrayList<LiveBroadcast>, private val screenWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any type
     * other than ITEM_LIVE inflates the spacer layout.
     */
    private val ITEM_LIVE = 1
    private val ITEM_SPACE = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_LIVE) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_live_broadcast, parent, false)
            LiveViewHolder(view)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_space, parent, false)
            SpaceViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val live = lives[position]
        // Spacer entries skip this whole block, so a SpaceViewHolder gets no binding at all.
        if (!live.isSpace) {
            val liveHolder = holder as LiveViewHolder
            // Uses the uploaded preview image unless it is an empty string, then falls back to the
            // streamer's profile picture, which is null when user is null.
            val imageUrl = if (live.previewUploadUrl != "") live.previewUploadUrl else live.user?.profilePictureUrl
            liveHolder.title.text = live.title
            liveHolder.displayName.text = live.user?.displayName
            liveHolder.profilePicture.setUser(live.user, false)
            liveHolder.profilePicture.getProfilePicture().setBorderWidth(3.0F)

            // The position-0 card spans the full width at about 16:9, e.g. a 1080 px screen gives
            // 1080 / 1.77777778 = 607.5, truncated to 607 px; title and name share one params
            // object whose wider left margin clears the bigger avatar.
            if (position == 0) {
                liveHolder.videoThumbnail.layoutParams.height = (screenWidth / 1.77777778).toInt()
                liveHolder.cardView.radius = getPx(12).toFloat()
                liveHolder.profilePicture.layoutParams.height = getPx(45)
                liveHolder.profilePicture.layoutParams.width = getPx(45)
                var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(getPx(60), 0, 0, 0)
                liveHolder.title.layoutParams = layoutParams
                liveHolder.displayName.layoutParams = layoutParams
            } else {
                // Other cards use half the width: 1080 / 2 = 540, and 540 / 1.77777778 = 303.75,
                // giving 303 px. Both branches set the same fields, so a reused holder takes this
                // position's sizes.
                liveHolder.videoThumbnail.layoutParams.height = ((screenWidth / 2) / 1.77777778).toInt()
                liveHolder.cardView.radius = getPx(6).toFloat()
                liveHolder.profilePicture.layoutParams.height = getPx(40)
                liveHolder.profilePicture.layoutParams.width = getPx(40)
                var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(getPx(55), 0, 0, 0)
                liveHolder.title.layoutParams = layoutParams
                liveHolder.displayName.layoutParams = layoutParams
            }

            GlideApp.with(mContext)
                    .load(imageUrl)
                    .centerCrop()
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(liveHolder.videoThumbnail)

            liveHolder.videoThumbnail.setOnClickListener {
                val intent = Intent(mContext, LiveActivity::class.java)
                // The new-task flag lets startActivity run from mContext even when it is not an
                // Activity context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("slug", live.slug)
                mContext.startActivity(intent)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (lives[position].isSpace) {
            ITEM_SPACE
        } else {
            ITEM_LIVE
        }
    }

    override fun getItemCount(): Int {
        return lives.size
    }

    class LiveViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val cardView: CardView = view.findViewById(R.id.cardView)
        internal val videoThumbnail: ImageView = view.findViewById(R.id.videoThumbnail)
        internal val profilePicture: ProfileImageView = view.findViewById(R.id.profilePicture)
        internal val title: TextView = view.findViewById(R.id.title)
        internal val displayName: TextView = view.findViewById(R.id.displayName)
    }

    class SpaceViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
