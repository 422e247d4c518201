/*
 * Makes smooth scrolling to an adapter position run at a fixed pace set by MILLISECONDS_PER_INCH,
 * through a LinearSmoothScroller that asks this manager for the scroll direction.
 */
package com.elbelio.mystream.widget

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics

class SpeedyLinearLayoutManager : LinearLayoutManager {

    companion object {
        /**
         * Time in milliseconds to scroll one inch. Being a mutable companion value, it applies to
         * every instance from the next scroll on.
         */
        internal var MILLISECONDS_PER_INCH = 80000f
    }

    /**
     * Only the attribute-set constructor exists, so instances need an AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Delegates to the manager, whose vector follows its orientation and
                // reverse-layout setting.
                return this@SpeedyLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Per-pixel time scales with density: at 480 dpi, 80000 / 480 is about 166.7 ms
                // per pixel.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
            }
        }
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
