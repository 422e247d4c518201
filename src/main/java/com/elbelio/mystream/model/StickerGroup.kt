/*
 * A set of stickers, where only items is visible outside.
 */
package com.elbelio.mystream.model

class StickerGroup {
    private val title = ""
    private val description = ""
    val items = ArrayList<Sticker>()
}
