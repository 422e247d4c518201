package com.elbelio.mystream

import android.os.Looper
import com.elbelio.mystream.backend.StandInBackend
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
        val token = JSONObject(OkHttpClient().newCall(request).execute().body()!!.string()).getString("token")
        Session.setToken(RuntimeEnvironment.getApplication(), token)
        ApiRequest.init(token)
        return token
    }

    /** Runs the main looper until the condition holds, while the network answers. */
    fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not reached")
    }
}
