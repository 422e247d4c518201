/*
 * Renders chat messages in a RecyclerView using one row layout whose parts are shown, hidden and
 * recolored according to each message's style string. Every bind first resets the shared parts of
 * the row; then a null style yields a bare spacer row, while "default", "system", "sticker" and
 * "white_bg" each switch on their own mix of avatar, name, body, background and sticker thumbnail.
 * Sticker messages carry their details as JSON in meta, decoded with Gson. New messages arrive
 * through addItem, and rows are kept from recycling while attached to the window.
 */
package com.elbelio.mystream.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.elbelio.mystream.R
import com.elbelio.mystream.model.ChatSticker
import com.elbelio.mystream.model.Message
import com.elbelio.mystream.util.getPx
import com.elbelio.mystream.util.GlideApp
import com.elbelio.mystream.widget.ProfileImageView
import com.google.gson.Gson

/**
 * isShrink selects the compact sticker layout during binding.
 */
class MessageAdapter(private val activity: Activity,
                     private val messages: ArrayList<Message>,
                     private val isShrink: Boolean,
                     private val bindFullDialog: Boolean) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    private val mContext: Context
    private val gson: Gson

    /**
     * Glide loads and color lookups go through the application context, while string resources are
     * read from the activity.
     */
    init {
        this.mContext = activity.applicationContext
        this.gson = Gson()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(v)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]

        holder.userName.text = message.user?.displayName
        // Holders are reused, so these parts are reset on every bind before the style branch
        // decides what to show; the load of 0 into the thumbnail is issued first, so a winner or
        // sticker load later in the same bind comes after it.
        holder.message.visibility = View.GONE
        holder.space.visibility = View.GONE
        // The guardian flag is copied onto the user before the user is handed to the avatar view.
        message.user?.setGuardian(message.isGuardian)
        holder.profilePicture.setUser(message.user, message.style, true)
        holder.combo.text = ""
        GlideApp.with(mContext).load(0).dontAnimate().into(holder.stickerThumbnail)

        if (message.isSpecial) {
            GlideApp.with(mContext).load(R.drawable.winner).dontAnimate().into(holder.stickerThumbnail)
        }

        // A message with no style shows no background, avatar or name, only the space, and its
        // body stays hidden from the reset above. A style string that matches none of the branches
        // below gets only the reset steps.
        if (message.style == null) {
            holder.chatWrapper.setBackgroundResource(0)
            holder.profilePicture.visibility = View.GONE
            holder.userName.visibility = View.GONE
            holder.space.visibility = View.VISIBLE
        } else {
            when (message.style) {
                "default" -> {
                    holder.profilePicture.visibility = View.VISIBLE
                    holder.message.visibility = View.VISIBLE
                    holder.message.text = message.body
                    holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.message.setShadowLayer(2f, -1f, 1f, 5)
                    holder.userName.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.userName.setShadowLayer(2f, -1f, 1f, 5)
                    holder.userName.visibility = View.VISIBLE
                    holder.chatWrapper.setBackgroundResource(R.drawable.rounded_white_background)
                }
                "system" -> {
                    holder.profilePicture.visibility = View.VISIBLE
                    holder.userName.visibility = View.VISIBLE
                    // System messages replace the sender's display name set at the top of the bind
                    // with a fixed label.
                    holder.userName.text = "Mystream"
                    holder.message.visibility = View.VISIBLE
                    holder.message.text = message.body
                    holder.space.visibility = View.GONE
                    holder.userName.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.chatWrapper.setBackgroundResource(R.drawable.rounded_white_background)
                }
                "sticker" -> {
                    // meta holds the sticker as JSON, decoded into ChatSticker for its send count
                    // and preview image.
                    val sticker = gson.fromJson(message.meta, ChatSticker::class.java)

                    holder.profilePicture.visibility = View.VISIBLE
                    holder.message.visibility = View.VISIBLE
                    holder.message.text = activity.resources.getString(R.string.send_sticker)
                    holder.userName.visibility = View.VISIBLE
                    holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.tiffanyBlue))
                    holder.userName.setTextColor(ContextCompat.getColor(mContext, R.color.tiffanyBlue))
                    holder.chatWrapper.setBackgroundResource(R.drawable.rounded_tiffany_blue_background)

                    // A combo label appears only for repeated sends, e.g. sendAmount 3 gives "x3
                    // "; a single send leaves the text cleared by the reset.
                    if (sticker.sendAmount > 1) {
                        holder.combo.text = "x" + sticker.sendAmount + " "
                    }

                    // Any exception from starting the preview load is swallowed, so the rest of
                    // the bind still runs.
                    try {
                        GlideApp.with(mContext).load(sticker.previewSticker).dontAnimate().into(holder.stickerThumbnail)
                    } catch (e: Exception) {
                    }

                    // The compact layout shrinks the thumbnail to getPx(30) square, drops its left
                    // margin, shortens the name and sets the combo text to 14sp.
                    if (isShrink) {
                        holder.stickerThumbnail.layoutParams.width = getPx(30)
                        holder.stickerThumbnail.layoutParams.height = getPx(30)

                        var layoutParams = holder.stickerThumbnail.layoutParams
                        (layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 0
                        // Shorten long user names in the compact layout
                        val userNameText = holder.userName.text
                        // Names over eight characters keep their first eight plus an ellipsis,
                        // e.g. "StreamerOne" (11 characters) becomes "Streamer...".
                        if (userNameText.length > 8) {
                            holder.userName.text = userNameText.subSequence(0, 8).toString() + "..."
                        }
                        holder.combo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    }
                }
                "white_bg" -> {
                    holder.profilePicture.visibility = View.VISIBLE
                    holder.message.visibility = View.VISIBLE
                    holder.message.text = message.body
                    holder.userName.visibility = View.VISIBLE
                    holder.userName.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.chatWrapper.setBackgroundResource(R.drawable.rounded_white_background)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class MessageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val userName: TextView = v.findViewById(R.id.username_textview)
        val message: TextView = v.findViewById(R.id.message_textview)
        val space: Space = v.findViewById(R.id.space)
        val profilePicture: ProfileImageView = v.findViewById(R.id.profile_picture)
        val stickerThumbnail: ImageView = v.findViewById(R.id.sticker_thumbnail)
        val chatWrapper: LinearLayout = v.findViewById(R.id.chat_wrapper)
        val combo: TextView = v.findViewById(R.id.combo)
    }

    override fun onViewAttachedToWindow(holder: MessageViewHolder) {
        // While a row is on screen it is marked non-recyclable, and the flag is cleared once it
        // detaches, so only rows that have left the window can be recycled.
        holder.setIsRecyclable(false)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: MessageViewHolder) {
        holder.setIsRecyclable(true)
        super.onViewDetachedFromWindow(holder)
    }

    fun addItem(message: Message) {
        // Appends to the end and notifies only that index; with five messages, the new one lands
        // at position 5.
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    override fun getItemViewType(position: Int): Int {
        // All rows share the single item_message layout, so a constant view type is enough.
        return 1
    }
}
