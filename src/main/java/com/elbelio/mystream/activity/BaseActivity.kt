package com.elbelio.mystream.activity

import android.app.Dialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson

/**
 * Shared window settings and helpers for every screen of the app.
 */
open class BaseActivity : AppCompatActivity() {

    val gson = Gson()

    fun setStatusBarTransparent() {
        // Lays the content out behind the status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The transparent colour set next only takes effect while the window draws the system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    fun setFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * A spinner dialog with the given text that the user can't dismiss.
     */
    fun createLoadingDialog(text: String): Dialog {
        // progress(true, 0) makes the spinner indeterminate. The caller has to dismiss it.
        return MaterialDialog.Builder(this).content(text).progress(true, 0).cancelable(false).build()
    }
}
