/*
 * Pages between two views that already exist inside the pager, found by id rather than inflated:
 * position 0 is the live page, position 1 the blank page, and getCount fixes the count at two.
 */
package com.elbelio.mystream.adapter

import android.support.v4.view.PagerAdapter
import android.view.View

import com.elbelio.mystream.R

class LivePageAdapter : PagerAdapter() {
    override fun instantiateItem(collection: View, position: Int): Any {
        val resId: Int = when (position) {
            0 -> R.id.livePage
            1 -> R.id.blankPage
            else -> 0
        }

        return collection.findViewById(resId)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj as View
    }

    override fun getCount(): Int {
        return 2
    }
}
