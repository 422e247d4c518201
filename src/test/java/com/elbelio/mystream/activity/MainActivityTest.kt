/*
 * Checks the home grid against the test backend: which broadcast cards show and how they span the
 * grid, that a tap opens LiveActivity with that card's slug, that a refresh swaps the list only on
 * the main thread, and that a notification slug starts LiveActivity unless it is the text "null".
 */
package com.elbelio.mystream.activity

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.fragment.HomeFragment
import com.elbelio.mystream.service.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BackendTest() {

    /**
     * Only cards have a title view, so mapNotNull skips the spacer; childCount covers only rows
     * that are laid out.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString()
    }

    @Test
    fun homeShowsFeaturedBroadcastsAndOpensTappedOne() {
        signIn("fb-home")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.liveBroadcastRecyclerview)
        // The four items are three cards and the trailing spacer.
        settle { list.adapter!!.itemCount == 4 && list.childCount > 0 }

        // Active broadcasts first, then a trailing spacer; the first card and the spacer fill a row.
        assertEquals(listOf("Evening guitar session", "Late night games", "Sunday cooking"), titles(list))
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // On a two-span grid, 2, 1, 1, 2 puts the first card alone, the next two side by side and
        // the spacer alone.
        assertEquals(listOf(2, 1, 1, 2), (0..3).map { spans.getSpanSize(it) })

        // Position 1 is the second card, the late-night-games broadcast.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.videoThumbnail).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LiveActivity::class.java.name, next.component?.className)
        assertEquals("late-night-games", next.getStringExtra("slug"))

        // A swipe reloads the list from the server; the grid's list changes only on the main thread.
        backend.setStatus("evening-guitar", "ended")
        (activity.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment).onRefresh()
        // This waits on OkHttp's threads without running the main looper, so the answer has
        // arrived but its main-thread post hasn't run yet.
        while (ApiClient.getClient().dispatcher().runningCallsCount() > 0) Thread.sleep(20)
        val adapter = list.adapter!!
        // A fresh holder bound at position 0 reads the adapter's current list, which still starts
        // with the old first card.
        val firstCard = adapter.createViewHolder(list, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }
        assertEquals("Evening guitar session", firstCard.itemView.findViewById<TextView>(R.id.title).text)
        // Once the looper runs, the ended broadcast is no longer first.
        settle { titles(list).firstOrNull() == "Late night games" }
    }

    @Test
    fun notificationSlugOpensThatBroadcastOnly() {
        signIn("fb-home")
        val fromNotification = Intent().putExtra("slug", "evening-guitar")
        val activity = Robolectric.buildActivity(MainActivity::class.java, fromNotification).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LiveActivity::class.java.name, next.component?.className)
        assertEquals("evening-guitar", next.getStringExtra("slug"))

        // The splash copies a missing slug as the text "null".
        val plain = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("slug", "null")).setup().get()
        // A "null" slug starts nothing.
        assertNull(shadowOf(plain).nextStartedActivity)
    }
}
