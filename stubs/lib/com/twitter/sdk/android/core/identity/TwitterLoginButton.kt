// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core.identity), a sign-in
// service that is not rebuilt here: a button that asks for a login screen through the intent
// action "com.twitter.sdk.android.LOGIN" and reads its result ("tk" token, "ts" secret).
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.AttributeSet
import android.widget.Button
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession

class TwitterLoginButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs) {

    private var loginCallback: Callback<TwitterSession>? = null

    init {
        if (text.isNullOrEmpty()) text = "Twitter"
        setOnClickListener { startLogin() }
    }

    fun setCallback(callback: Callback<TwitterSession>) {
        loginCallback = callback
    }

    /**
     * Stores the session and reports success for an OK result carrying "tk" and "ts"; otherwise
     * failure. (android-all's View has a hidden onActivityResult with this signature, hence override.)
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val token = data?.getStringExtra("tk")
        val secret = data?.getStringExtra("ts")
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            val session = TwitterSession(TwitterAuthToken(token, secret))
            TwitterCore.getInstance().getSessionManager().setActiveSession(session)
            loginCallback?.success(Result(session))
        } else {
            loginCallback?.failure(TwitterException("Authorization failed"))
        }
    }

    /**
     * With no callback set, a click that fails does nothing here; Twitter Kit's button throws
     * instead.
     */
    private fun startLogin() {
        val activity = findActivity()
        if (activity == null) {
            loginCallback?.failure(TwitterException("Authorization failed"))
            return
        }
        try {
            activity.startActivityForResult(Intent(LOGIN_ACTION), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            loginCallback?.failure(TwitterException("Authorization failed"))
        }
    }

    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    companion object {
        const val REQUEST_CODE = 140
        const val LOGIN_ACTION = "com.twitter.sdk.android.LOGIN"
    }
}
