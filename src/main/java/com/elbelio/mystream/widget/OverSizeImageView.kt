package com.elbelio.mystream.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An image view that takes the size it is given with setSize, even when that is larger than its
 * parent, so a profile frame can spill outside the picture.
 */
class OverSizeImageView : AppCompatImageView {
    private var sizeWidth = 0
    private var sizeHeight = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setSize(width: Int, height: Int) {
        sizeWidth = width
        sizeHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sizes must be positive. Until then it measures as a plain image view. Once set, the
        // parent's measure specs are ignored.
        if (sizeWidth > 0 && sizeHeight > 0) {
            setMeasuredDimension(sizeWidth, sizeHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
