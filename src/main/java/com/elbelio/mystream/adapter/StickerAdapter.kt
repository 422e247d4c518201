/*
 * Binds stickers into item_sticker rows, showing each sticker's price as text and loading its
 * image with GlideApp. The image URL comes from the preview upload when that URL is non-empty, and
 * from the full upload otherwise. A tap on the image is passed, with the row position, to the
 * listener set through setOnItemClickListener, if one is set.
 */
package com.elbelio.mystream.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elbelio.mystream.R
import com.elbelio.mystream.model.Sticker
import com.elbelio.mystream.util.GlideApp

class StickerAdapter(private val mContext: Context, private val stickers: ArrayList<Sticker>) : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sticker = stickers[position]
        holder.amount.text = sticker.price.toString()
        // Any exception thrown while starting the Glide load is caught and ignored, so the click
        // listener below is still attached.
        try {
            // Fall back to the full upload when the preview has no URL
            if (sticker.previewUpload?.file_url.isNullOrEmpty()) {
                // A null previewUpload also ends up here, because the safe call yields null. If
                // upload is null as well, Glide is given a null model.
                GlideApp.with(mContext)
                    .load(sticker.upload?.file_url)
                    .dontAnimate()
                    .into(holder.stickerPicture)
            } else {
                GlideApp.with(mContext)
                    .load(sticker.previewUpload?.file_url)
                    .dontAnimate()
                    .into(holder.stickerPicture)
            }
        } catch (ignore: Exception) {
        }

        holder.stickerPicture.setOnClickListener {
            if (clickListener != null) {
                // The lambda captures the position from this bind call, and that is the value
                // onItemClick receives.
                clickListener!!.onItemClick(position, it)
            }
        }
    }

    override fun getItemCount(): Int {
        return stickers.size
    }

    fun setOnItemClickListener(listener: ClickListener) {
        this.clickListener = listener
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val stickerPicture = view.findViewById<ImageView>(R.id.stickerPicture)!!
        internal val amount = view.findViewById<TextView>(R.id.amount)!!
    }

    interface ClickListener {
        fun onItemClick(position: Int, view: View)
    }

}
