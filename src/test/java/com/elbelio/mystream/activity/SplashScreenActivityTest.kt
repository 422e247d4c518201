/*
 * Covers where the splash screen sends the user: to sign-in without a token, to home when the
 * profile call succeeds, and to a dialog when the profile is banned, unreachable or the token is
 * refused. Each test builds the activity and waits with settle for it to finish or for a dialog to
 * show. It then checks the next started activity; a null on a further read proves no second screen
 * was started.
 */
package com.elbelio.mystream.activity

import android.content.Intent
import com.elbelio.mystream.BackendTest
import com.afollestad.materialdialogs.MaterialDialog
import com.elbelio.mystream.model.User
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

class SplashScreenActivityTest : BackendTest() {

    @Test
    fun withoutTokenOpensSignIn() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, next.component?.className)
        // A second read gives null, so exactly one activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun signedInUserOpensHomeOnceWithNotificationExtras() {
        signIn("fb-splash")
        val launch = Intent().putExtra("slug", "evening-guitar").putExtra("type", "live")
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        settle { activity.isFinishing }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("evening-guitar", next.getStringExtra("slug"))
        // The launch intent had no preview_upload_url, yet the forwarded extra is the text "null"
        // rather than being absent.
        assertEquals("null", next.getStringExtra("preview_upload_url"))
        assertEquals(User.currentUser.uuid, Session.getUuid(activity))
        assertEquals("user", User.currentUser.type)
        // The sleep lets delayed work come due, and settle { true } gives it a turn before the
        // check that no second screen was started.
        Thread.sleep(300)
        settle { true }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bannedUserSeesServerMessageAndScreenCloses() {
        val token = signIn("fb-banned")
        // After ban, StandInBackend's me answers user_temporary_banned with this message.
        backend.ban(call(token, "me").getString("uuid"), "Banned for 3 days.")
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Banned for 3 days.", dialog.contentView?.text.toString())
        // Dismissing the dialog is what ends the screen, and no other screen follows.
        dialog.dismiss()
        settle { activity.isFinishing }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun networkFailureIsToldAndRetriedOnDismiss() {
        signIn("fb-offline")
        val online = ApiRequest.baseUrl
        // ServerSocket(0) takes a free port and use closes it at once, leaving an address where
        // nothing listens, so the profile call fails to connect.
        ApiRequest.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/"
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Network error.", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text.toString())

        // The real URL is restored before dismissing, so the retry started by the dismissal
        // reaches the backend and leads home.
        ApiRequest.baseUrl = online
        ShadowDialog.getLatestDialog().dismiss()
        settle { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun expiredSessionIsClearedAndSignInOpens() {
        // StandInBackend never issued this token, so its me answers invalid_token; the screen
        // shows a dialog before anything else.
        Session.setToken(RuntimeEnvironment.getApplication(), "stale-token")
        ApiRequest.init("stale-token")
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(shadowOf(activity).nextStartedActivity)

        ShadowDialog.getLatestDialog().dismiss()
        settle { activity.isFinishing }
        assertEquals(SignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The stale token is also gone from Session.
        assertFalse(Session.isAuthed(activity))
    }
}
