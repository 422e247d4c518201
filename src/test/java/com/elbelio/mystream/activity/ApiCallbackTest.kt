/*
 * Checks, against the test backend, that ApiCallback turns a server error and a dropped connection
 * into toasts without calling onSuccess, while a good answer reaches onSuccess with a readable
 * body.
 */
package com.elbelio.mystream.activity

import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.service.ApiRequest
import okhttp3.Call
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class ApiCallbackTest : BackendTest() {

    @Test
    fun errorAnswerAndNetworkFailureAreToldNotHandedOn() {
        val context = RuntimeEnvironment.getApplication()
        val bodies = arrayListOf<String>()
        val callback = object : ApiCallback(context) {
            override fun onSuccess(call: Call, response: Response) {
                bodies.add(response.body()!!.string())
            }
        }

        // This failed answer yields no message, so onError falls back to the unknown-error text.
        backend.failNext(500)
        ApiRequest.getFeaturedBroadcast(callback)
        settle { ShadowToast.getTextOfLatestToast() == context.getString(R.string.unknown_error_text) }

        ApiRequest.getFeaturedBroadcast(callback)
        settle { bodies.size == 1 }
        // The body can still be read here because onResponse buffered it on OkHttp's thread; the
        // featured list holds three items.
        assertEquals(3, getJsonItems(callback, bodies[0]))

        // With the server gone the call ends in onFailure, which posts the network-error text.
        backend.shutdown()
        ApiRequest.getFeaturedBroadcast(callback)
        settle { ShadowToast.getTextOfLatestToast() == context.getString(R.string.network_error) }
        // Neither error reached onSuccess; only the one good answer did.
        assertEquals(1, bodies.size)
    }

    private fun getJsonItems(callback: ApiCallback, body: String) = callback.getJson(body)!!.getJSONArray("items").length()
}
