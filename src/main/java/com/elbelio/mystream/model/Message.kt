/*
 * A chat message parsed by Gson. Fields marked Transient are skipped when reading and writing
 * JSON, so user and isGuardian keep their defaults after parsing.
 */
package com.elbelio.mystream.model

import com.google.gson.annotations.SerializedName

class Message {
    @Transient
    var user: User = User()

    @Transient
    val isGuardian = false

    @SerializedName("is_special")
    val isSpecial = false

    val body: String? = null
    val meta: String? = null
    val style: String? = null

    val type: String? = null
    val eventType: String? = null
    val comment: Comment? = null
    val count = 0
    val totalCoin = 0
    var isFollow: Boolean? = null

    /**
     * The comment object nested in a message, of which only text is kept.
     */
    class Comment {
        val text: String? = null
    }
}
