/*
 * Feeds a RecyclerView from a list of StickerDisplay items: the row count follows the list size,
 * and each row is inflated from the sticker item layout and wrapped in a ViewHolder that also gets
 * the tap view passed in at construction.
 */
package com.elbelio.widget

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elbelio.mystream.R
import com.elbelio.mystream.model.StickerDisplay

/**
 * The shown stickers and the tap view are handed in when the adapter is made.
 */
class StickerDisplayViewAdapter(private val stickers: ArrayList<StickerDisplay>,
                                private val tapView: View) : RecyclerView.Adapter<StickerDisplayViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row its parent's layout params
        // while leaving the attaching to RecyclerView.
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Full-size sticker item layout
        val view: View = layoutInflater.inflate(R.layout.item_sticker_display, parent, false)
        // All holders share the adapter's single tap view.
        return ViewHolder(view, tapView)
    }

    /**
     * The size is read on every call, so changes made to the same list change the count.
     */
    override fun getItemCount(): Int {
        return stickers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    class ViewHolder(view: View, tapView: View) : RecyclerView.ViewHolder(view) {

    }
}
