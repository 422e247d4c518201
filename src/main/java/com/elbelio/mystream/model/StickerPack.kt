/*
 * Keeps one process-wide list of sticker categories in the companion object.
 */
package com.elbelio.mystream.model

class StickerPack {
    companion object {
        val stickerCategories = ArrayList<StickerCategory>()
    }
}
