package com.elbelio.widget

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elbelio.mystream.model.StickerDisplay

class StickerDisplayViewAdapter : RecyclerView.Adapter<StickerDisplayViewAdapter.ViewHolder>() {
    /**
     * Both fields must be set before the RecyclerView first asks for a count or a holder, or
     * reading them throws UninitializedPropertyAccessException.
     */
    private lateinit var stickers: ArrayList<StickerDisplay>
    private lateinit var tapView: View


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Full-size sticker item layout
        val view: View = layoutInflater.inflate(2131492972, parent, false)
        // Every holder gets the same tapView instance.
        return ViewHolder(view, tapView)
    }

    override fun getItemCount(): Int {
        return stickers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    class ViewHolder(view: View, tapView: View) : RecyclerView.ViewHolder(view) {

    }
}
