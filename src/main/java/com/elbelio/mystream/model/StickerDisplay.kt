/*
 * Data for showing one sticker, where only the webp URL is public.
 */
package com.elbelio.mystream.model

class StickerDisplay(
        private val user: User?,
        private val kind: String,
        val stickerWebpUrl: String?,
        private val sendAmount: Int
)
