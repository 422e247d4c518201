package com.elbelio.mystream.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Fields marked Transient are skipped by Gson and are set only in code.
 */
class Message {
    @Transient
    var user: User? = null

    @Transient
    val isGuardian = false

    @SerializedName("is_special")
    val isSpecial = false

    val body: String? = null
    val meta: JsonElement? = null
    val style: String? = null
}
