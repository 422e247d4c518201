// Stand-in for the unserved Flipboard bottomsheet library (com.flipboard.bottomsheet): a
// FrameLayout that shows one sheet view pinned to its bottom edge, without drag or animation.
package com.flipboard.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class BottomSheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var sheetView: View? = null

    val isSheetShowing: Boolean
        get() = sheetView != null

    /** Adds view as a child at the bottom and shows it; the same view may be shown again. */
    fun showWithSheetView(view: View) {
        if (sheetView != null && sheetView !== view) dismissSheet()
        (view.parent as? ViewGroup)?.removeView(view)
        val params = FrameLayout.LayoutParams(
            view.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        params.gravity = Gravity.BOTTOM
        addView(view, params)
        view.visibility = View.VISIBLE
        sheetView = view
    }

    /** Removes the shown sheet, if any. */
    fun dismissSheet() {
        sheetView?.let { removeView(it) }
        sheetView = null
    }
}
