/*
 * Checks the sign-in screen under Robolectric. A provider login is simulated by taking the
 * activity the screen started for result and feeding it a result. settle then waits until the
 * screen finishes or a toast appears. Success is read from Session, ApiRequest.token and the next
 * started activity; failures must leave the screen open and Session unauthenticated.
 */
package com.elbelio.mystream.activity

import android.app.Activity
import android.content.Intent
import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.facebook.login.FacebookLoginResult
import com.facebook.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInActivityTest : BackendTest() {

    private fun signInScreen() = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

    /** Taps the Facebook row and answers the SDK's login activity with a token. */
    private fun loginFacebook(activity: SignInActivity, providerToken: String) {
        // Logging out clears any token the SDK holds, so a second call in one test, as in the
        // failure test, again starts from no token.
        LoginManager.getInstance().logOut()
        activity.findViewById<android.view.View>(R.id.loginFacebook).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The result must be built from the started intent, since FacebookLoginResult reads the
        // SDK's login request out of it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, FacebookLoginResult.tokenResult(started.intent, providerToken))
    }

    @Test
    fun facebookSignInSavesTokenAndOpensHome() {
        val activity = signInScreen()
        loginFacebook(activity, "fb-user-token")
        settle { activity.isFinishing }

        val token = Session.getToken(activity)
        assertTrue(token!!.isNotEmpty())
        // The token saved in Session and the one ApiRequest sends must be the same.
        assertEquals(token, ApiRequest.token)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun twitterSignInSavesTokenAndOpensHome() {
        val activity = signInScreen()
        activity.findViewById<android.view.View>(R.id.loginTwitter).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The Twitter result is a plain intent with tk and ts extras; unlike the Facebook path,
        // there is no SDK request to copy.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("tk", "tw-token").putExtra("ts", "tw-secret"))
        settle { activity.isFinishing }

        assertTrue(Session.isAuthed(activity))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun serverErrorAndNetworkFailureKeepTheScreen() {
        val activity = signInScreen()
        // failNext turns only the next REST answer into a 500, so this auth call fails once and
        // the backend still serves later calls.
        backend.failNext(500)
        loginFacebook(activity, "fb-user-token")
        settle { ShadowToast.getTextOfLatestToast() == "Server Error." }

        // After shutdown nothing listens, so the second login fails at the network level: the
        // toast is Login Failed rather than Server Error.
        backend.shutdown()
        loginFacebook(activity, "fb-user-token")
        settle { ShadowToast.getTextOfLatestToast()?.startsWith("Login Failed.") == true }

        assertFalse(activity.isFinishing)
        assertFalse(Session.isAuthed(activity))
    }

    @Test
    fun cancelledLoginShowsErrorToast() {
        val activity = signInScreen()
        activity.findViewById<android.view.View>(R.id.loginFacebook).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result that carries no data at all.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)

        assertEquals(activity.getString(R.string.unknown_error_text), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
