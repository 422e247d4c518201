package com.elbelio.mystream

import android.os.Looper
import com.elbelio.mystream.backend.StandInBackend
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test against a fresh stand-in backend, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    lateinit var backend: StandInBackend

    @Before
    fun startBackend() {
        backend = StandInBackend()
        // start gives the base URL. ApiRequest is an object, so each test must set it again before
        // any request.
        ApiRequest.baseUrl = backend.start()
    }

    @After
    fun stopBackend() {
        backend.shutdown()
    }

    /** Signs in through the backend with a provider token and stores the session, as sign-in does. */
    fun signIn(providerToken: String): String {
        val body = RequestBody.create(MediaType.get("application/json"), JSONObject().put("token", providerToken).toString())
        val request = Request.Builder().url(ApiRequest.baseUrl + "auth/facebook").post(body).build()
        // A plain client without the app's interceptor. The session token is read from the
        // answer's "token" field.
        val token = JSONObject(OkHttpClient().newCall(request).execute().body()!!.string()).getString("token")
        // Set in both places, because App read the stored token only at startup.
        Session.setToken(RuntimeEnvironment.getApplication(), token)
        ApiRequest.init(token)
        return token
    }

    /** A REST call made as the holder of token, outside the app. */
    fun call(token: String, path: String, method: String = "GET"): JSONObject = JSONObject(OkHttpClient().newCall(Request.Builder()
            .url(ApiRequest.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, if (method == "POST") RequestBody.create(null, "{}") else null).build()).execute().body()!!.string())

    /** Another signed-in viewer's own chat socket on evening-guitar. */
    fun otherViewer(token: String): WebSocket = OkHttpClient().newWebSocket(Request.Builder()
            .url(ApiRequest.baseUrl.replace("http", "ws").replace("api/", "chat/evening-guitar"))
            .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {})

    /** Runs the main looper until the condition holds, while the network answers. */
    fun settle(condition: () -> Boolean) {
        // Polls for up to five seconds. Each pass runs the posted main-thread tasks, such as
        // ApiCallback's hand-off.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not reached")
    }
}
