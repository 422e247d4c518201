/*
 * A user as parsed by Gson. It implements Serializable and has a process-wide currentUser in its
 * companion. Several fields accept two JSON key names, and the private isGuardian flag can only be
 * changed through setGuardian.
 */
package com.elbelio.mystream.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class User : Serializable {
    companion object {
        /**
         * Starts as a blank User and can be replaced from anywhere.
         */
        var currentUser = User()
        private val followings = ArrayList<User>()
    }

    val type = ""
    val message = ""

    val code = ""

    val id = ""

    @SerializedName("uuid")
    val uuid = ""
    val role = ""

    @SerializedName("vibie_id")
    val vibieId = ""

    @SerializedName("profile_picture_url")
    val profilePictureUrl = ""

    /**
     * Gson reads display_name, or name when that key is used instead.
     */
    @SerializedName(value = "display_name", alternate = ["name"])
    val displayName = ""

    val bio = ""

    @SerializedName("follower_count")
    val followerCount = 0

    @SerializedName("following_count")
    val followingCount = 0

    var coin = 0
    val fullname: String? = null
    var isFollowing = 0
    private var isGuardian = false
    private val frame = ""

    /**
     * Filled from candy or, failing that, candy_count.
     */
    @SerializedName(value = "candy", alternate = ["candy_count"])
    val candy = 0

    /**
     * The only way to change the private isGuardian flag.
     */
    fun setGuardian(guardian: Boolean) {
        isGuardian = guardian
    }
}
