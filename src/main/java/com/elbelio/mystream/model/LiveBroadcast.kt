/*
 * One broadcast from the featured feed, or a spacer entry when isSpace is true; Gson maps the
 * snake_case keys through SerializedName.
 */
package com.elbelio.mystream.model

import com.google.gson.annotations.SerializedName

/**
 * HomeFragment adds LiveBroadcast(true) after the fetched items as a spacer that spans a full grid
 * row.
 */
class LiveBroadcast(
        val isSpace: Boolean
) {
    val slug = ""
    val code = ""
    val status: String? = null

    @SerializedName("chat_url")
    val chatUrl: String? = null

    @SerializedName("preview_upload_url")
    val previewUploadUrl: String? = null

    @SerializedName("rtmp_live_url")
    val rtmpLiveUrl: String? = null

    val title: String? = null
    val message: String? = null
    val type: String? = null

    @SerializedName("user_uuid")
    val userUuid = ""
    val user = User()
}
