package com.elbelio.mystream.service

import com.elbelio.mystream.model.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The backend's REST calls. All of them are asynchronous: the answer arrives in the given
 * okhttp3.Callback on an OkHttp worker thread. The token set by init goes on every request
 * through ApiClient.
 */
object ApiRequest {
    /** Where the API lives; App sets it from R.string.api_base_url. */
    var baseUrl: String = "http://localhost:8080/api/"
    /**
     * Null or empty sends requests without Authorization.
     */
    var token: String? = null

    private val JSON: MediaType = MediaType.get("application/json; charset=utf-8")
    private val gson = Gson()

    fun init(token: String?) {
        this.token = token
    }

    /** Asks for the profile of the token's owner and, when it is a user, makes it the current user. */
    fun validateToken() {
        // Network failures and unparsable answers are ignored, and the current user stays as it
        // was.
        getCurrentUserProfile(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // A missing body ends here. An error answer's body is parsed too, and its result
                // is kept only when its type is "user".
                val body = response.body()?.string() ?: return
                try {
                    val user = gson.fromJson(body, User::class.java)
                    if (user != null && user.type == "user") User.currentUser = user
                } catch (e: Exception) {
                }
            }
        })
    }

    fun authFacebook(token: String, deviceId: String, pushToken: String, callback: Callback) {
        val body = JsonObject().apply {
            addProperty("token", token)
            addProperty("device_id", deviceId)
            addProperty("push_token", pushToken)
        }
        send("POST", callback, body, "auth", "facebook")
    }

    fun authTwitter(token: String, secret: String, deviceId: String, pushToken: String, callback: Callback) {
        val body = JsonObject().apply {
            addProperty("token", token)
            addProperty("secret", secret)
            addProperty("device_id", deviceId)
            addProperty("push_token", pushToken)
        }
        send("POST", callback, body, "auth", "twitter")
    }

    fun getCurrentUserProfile(callback: Callback) = send("GET", callback, null, "me")

    fun getFeaturedBroadcast(callback: Callback) = send("GET", callback, null, "broadcasts", "featured")

    fun getBroadcast(slug: String, callback: Callback) = send("GET", callback, null, "broadcasts", slug)

    fun getLiveStickers(slug: String, callback: Callback) =
            send("GET", callback, null, "broadcasts", slug, "stickers")

    fun getSelfFollowing(callback: Callback) = send("GET", callback, null, "me", "followings")

    /**
     * OkHttp requires a body for POST, hence the empty JSON object. DELETE goes without one.
     */
    fun follow(uuid: String, callback: Callback) = send("POST", callback, JsonObject(), "users", uuid, "follow")

    fun unfollow(uuid: String, callback: Callback) = send("DELETE", callback, null, "users", uuid, "follow")

    fun sendSticker(slug: String, stickerUuid: String, amount: Int, callback: Callback) {
        val body = JsonObject().apply {
            addProperty("sticker_uuid", stickerUuid)
            addProperty("amount", amount)
        }
        send("POST", callback, body, "broadcasts", slug, "stickers")
    }

    fun topup(productId: String, purchaseToken: String, callback: Callback) {
        val body = JsonObject().apply {
            addProperty("product_id", productId)
            addProperty("token", purchaseToken)
        }
        send("POST", callback, body, "topup")
    }

    /** Each path segment is encoded on its own, so a slug or uuid can't change the path. */
    private fun send(method: String, callback: Callback, body: JsonObject?, vararg segments: String) {
        // HttpUrl.get throws IllegalArgumentException when baseUrl is not an http or https URL.
        val url = HttpUrl.get(baseUrl).newBuilder()
        // With baseUrl ".../api/" and segments "broadcasts", "featured", the URL becomes
        // ".../api/broadcasts/featured".
        for (segment in segments) url.addPathSegment(segment)
        val request = Request.Builder()
                .url(url.build())
                .header("Accept", "application/json")
                .method(method, body?.let { RequestBody.create(JSON, it.toString()) })
                .build()
        // The callback runs on an OkHttp worker thread, not the main thread.
        ApiClient.getClient().newCall(request).enqueue(callback)
    }
}
