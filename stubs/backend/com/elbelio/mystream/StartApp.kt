// The start command's runner: runs the app against the stand-in backend and billing (no device, no real backend here).
package com.elbelio.mystream

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elbelio.mystream.activity.SplashScreenActivity
import com.elbelio.mystream.backend.StandInBackend
import com.elbelio.mystream.backend.StandInBilling
import com.elbelio.mystream.service.ApiClient
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/**
 * `mvn -q test -Dtest=StartApp [-Dstart.signedIn=true]`: opens the splash screen, follows the
 * screens it starts, prints the screen reached with its visible texts, and saves
 * target/start-screen.png. The screen is 1080x1920 px (360x640 dp at xxhdpi).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartApp {
    @Test
    fun start() {
        val backend = StandInBackend()
        val api = backend.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            StandInBilling().register(app)
            ApiRequest.baseUrl = api
            println("Backend: $api")
            if (System.getProperty("start.signedIn") == "true") signIn(app, api)
            var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            for (hop in 1..10) {
                settle()
                val next = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
                        .lastOrNull { it.component != null } ?: break
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(screen, next).setup().get()
            }
            report(activity)
        } finally {
            backend.shutdown()
        }
    }

    /** Signs in through the backend as a Facebook user, as SignInActivity would. */
    private fun signIn(app: Application, api: String) {
        val body = RequestBody.create(MediaType.get("application/json"),
                """{"token":"start-facebook-user","device_id":"start","push_token":""}""")
        OkHttpClient().newCall(Request.Builder().url(api + "auth/facebook").post(body).build()).execute().use {
            val token = JsonParser.parseString(it.body()!!.string()).asJsonObject.get("token").asString
            Session.setToken(app, token)
            ApiRequest.init(token)
        }
        println("Signed in: yes")
    }

    /** Runs the main looper in step with real time until the network has been quiet for 0.5 s (at most 5 s). */
    private fun settle() {
        val dispatcher = ApiClient.getClient().dispatcher()
        var quiet = 0
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            quiet = if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) quiet + 1 else 0
            if (quiet == 5) return
            Thread.sleep(100)
        }
    }

    private fun report(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing && unwrap(dialog.context) === activity) {
            println("Dialog:")
            printTexts(dialog.window!!.decorView)
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved: ${file.path}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("  [Field] ${view.text.ifBlank { view.hint ?: "" }}")
            view is Button && view.text.isNotBlank() -> println("  [Button] ${view.text}")
            view is TextView && view.text.isNotBlank() -> println("  ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun unwrap(context: Context): Context =
            if (context is ContextWrapper && context !is Activity) unwrap(context.baseContext) else context
}
