// Stand-in for the unserved CountAnimationTextView library (com.daasuu.cat): a TextView that
// counts its shown number from one value to another with a ValueAnimator.
package com.daasuu.cat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CountAnimationTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    private var countInterpolator: TimeInterpolator? = null
    private var countAnimator: ValueAnimator? = null

    fun setInterpolator(interpolator: TimeInterpolator): CountAnimationTextView {
        countInterpolator = interpolator
        return this
    }

    /** Counts the shown number from start to end over about a second; always ends on end. */
    fun countAnimation(start: Int, end: Int) {
        countAnimator?.cancel()
        text = start.toString()
        val animator = ValueAnimator.ofInt(start, end)
        animator.duration = 1000L
        countInterpolator?.let { animator.interpolator = it }
        animator.addUpdateListener { text = (it.animatedValue as Int).toString() }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                text = end.toString()
            }
        })
        countAnimator = animator
        animator.start()
    }
}
