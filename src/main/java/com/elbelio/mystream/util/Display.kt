/*
 * Screen-size helpers: the window's width in pixels, and dp-to-pixel conversion by the system
 * display density.
 */
package com.elbelio.mystream.util

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager

object Display {
    fun getWidth(windowManager: WindowManager): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }
}

/**
 * Converts density-independent pixels to pixels for the current screen.
 */
fun getPx(dp: Int): Int {
    // The product is truncated, so 10 dp gives 15 px at density 1.5 and 26 px at density 2.625.
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}
