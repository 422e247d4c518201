/*
 * A category of sticker groups, where only groups is visible outside.
 */
package com.elbelio.mystream.model

class StickerCategory {
    private val title = ""
    private val description = ""

    val groups = ArrayList<StickerGroup>()
}
