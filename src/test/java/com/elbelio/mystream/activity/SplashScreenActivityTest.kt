package com.elbelio.mystream.activity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @Test
    fun withoutTokenOpensSignIn() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, next.component?.className)
    }
}
