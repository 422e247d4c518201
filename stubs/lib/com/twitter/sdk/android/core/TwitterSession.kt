// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: a signed-in user's session.
package com.twitter.sdk.android.core

/**
 * There is no user id or name here, unlike Twitter Kit's session.
 */
class TwitterSession(private val token: TwitterAuthToken) {
    fun getAuthToken(): TwitterAuthToken = token
}
