package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken

/**
 * Answers the Facebook SDK's login activity as a signed-in Facebook account would: the result
 * carries an access token, with the asked permissions, for the request the SDK started the
 * activity with.
 */
object FacebookLoginResult {
    fun tokenResult(started: Intent, providerToken: String): Intent {
        // Both !! fail at once if the started intent lacks the SDK's login request.
        val request = started.getBundleExtra(LoginFragment.REQUEST_KEY)!!
                .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        val token = AccessToken(providerToken, request.applicationId, "10001", request.permissions, null, null, null, null, null)
        return Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
    }
}
