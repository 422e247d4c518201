// Stand-in for the unserved ViewAnimator library (com.github.florent37.viewanimator): a small
// builder that plays a "tada" (scale up with a wobble) on one view.
package com.github.florent37.viewanimator

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

class ViewAnimator private constructor(private val view: View) {

    private var durationMs = 1000L
    private var tada = false

    fun duration(duration: Long): ViewAnimator {
        durationMs = duration
        return this
    }

    fun tada(): ViewAnimator {
        tada = true
        return this
    }

    /** Plays the chosen effect; the view ends at its normal scale and rotation. */
    fun start() {
        if (!tada) return
        ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1.1f, 1.1f, 1.1f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1.1f, 1.1f, 1.1f, 1f),
            PropertyValuesHolder.ofFloat(View.ROTATION, 0f, -3f, 3f, -3f, 3f, 0f)
        ).setDuration(durationMs).start()
    }

    companion object {
        @JvmStatic
        fun animate(view: View): ViewAnimator = ViewAnimator(view)
    }
}
