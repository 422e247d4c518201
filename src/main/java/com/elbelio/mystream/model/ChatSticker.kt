/*
 * Sticker data for chat, read by Gson from snake_case keys, with sendAmount starting at 1.
 */
package com.elbelio.mystream.model

import com.google.gson.annotations.SerializedName

class ChatSticker {
    @SerializedName("preview_sticker")
    val previewSticker = ""

    @SerializedName("webp_sticker")
    val webpSticker = ""

    @SerializedName("send_amount")
    val sendAmount = 1
}
