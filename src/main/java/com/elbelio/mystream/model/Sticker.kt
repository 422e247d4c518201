/*
 * A sticker with its price and upload files; the webp and preview uploads come from snake_case
 * keys.
 */
package com.elbelio.mystream.model

import com.google.gson.annotations.SerializedName

class Sticker {
    val uuid = ""
    val price = 0
    private val kind = ""
    val upload: PreviewUpload? = null

    @SerializedName("webp_upload")
    val webpUpload: PreviewUpload? = null

    @SerializedName("preview_upload")
    val previewUpload: PreviewUpload? = null
}
