package com.elbelio.mystream

import android.app.Application
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import timber.log.Timber

/**
 * Initialises what the screens need before any of them starts: the image pipeline, the Facebook
 * SDK, and the API layer with its base URL and the stored token.
 */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        Fresco.initialize(this)
        FacebookSdk.sdkInitialize(applicationContext)
        // The base URL and token must be in place before any screen sends a request. ApiClient
        // reads the token anew on each request, so setting it here is enough.
        ApiRequest.baseUrl = getString(R.string.api_base_url)
        ApiRequest.init(Session.getToken(this))
    }
}
