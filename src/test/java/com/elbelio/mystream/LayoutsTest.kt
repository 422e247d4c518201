/*
 * Inflates every layout file under the main layout folder with the app theme, so any layout that
 * cannot inflate fails the test, then checks that one fixed layout number still inflates to a
 * SimpleDraweeView.
 */
package com.elbelio.mystream

import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflatesAndTheStickerItemKeepsItsNumber() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        // The folder path is relative to the directory the tests run from; listFiles gives null
        // when it isn't found, and !! then fails the test.
        for (file in File("src/main/res/layout").listFiles()!!) {
            // With attachToRoot false, parent only supplies layout params, so the views from one
            // file don't pile up in it.
            inflater.inflate(context.resources.getIdentifier(file.nameWithoutExtension, "layout", context.packageName), parent, false)
        }
        // StickerDisplayViewAdapter inflates the full-size sticker item by this number.
        assertTrue(inflater.inflate(2131492972, parent, false) is SimpleDraweeView)
    }
}
