/*
 * Drives LiveActivity through Robolectric against the test backend: playback of an active
 * broadcast, the end panel, the slug taken from a link or an extra, the order in which back closes
 * panels, and the chat socket. Each test signs in first, so requests and the socket carry a token.
 * settle runs the main looper while the network answers, and later moves the looper's clock on for
 * delayed posts.
 */
package com.elbelio.mystream.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.service.ApiClient
import com.flipboard.bottomsheet.BottomSheetLayout
import com.ksyun.media.player.KSYTextureView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiveActivityTest : BackendTest() {

    /**
     * setup runs create, start and resume, so the views are laid out before a test reads them.
     */
    private fun open(intent: Intent): LiveActivity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()

    private fun watch(slug: String) = open(Intent().putExtra("slug", slug))

    private fun LiveActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun LiveActivity.player() = findViewById<KSYTextureView>(R.id.player)

    private fun LiveActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The balance sits in the sticker sheet's own view, not in the activity's layout, so it is
     * looked up there.
     */
    private fun LiveActivity.balance() = stickerSheetView.findViewById<TextView>(R.id.stone).text.toString()

    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * findViewHolderForAdapterPosition gives null for a row that isn't laid out, and !! then fails
     * the test.
     */
    private fun RecyclerView.rowText(position: Int) = findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<TextView>(R.id.message_textview).text.toString()

    @Test
    fun playsActiveBroadcast() {
        signIn("viewer")
        val activity = watch("evening-guitar")
        // The balance is set by the chat socket's self-join, separately from playback, so both are
        // awaited.
        settle { activity.player().isPlaying && activity.balance() == "100" }
        assertEquals("rtmp://127.0.0.1/live/evening-guitar", activity.player().dataSource.toString())
        assertFalse(activity.shows(R.id.loading))
        assertEquals("Mali Sunset", activity.text(R.id.displayName))
        activity.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun endedBroadcastShowsPanel() {
        signIn("viewer")
        val ended = watch("sunday-cooking")
        // An ended broadcast shows the end panel, and the player is not left playing.
        settle { ended.shows(R.id.liveEndBlurView) }
        assertFalse(ended.player().isPlaying)
        ended.findViewById<View>(R.id.closeLiveEnd).performClick()
        assertTrue(ended.isFinishing)

        // The stream fails after the broadcast has ended: the player restarts and the panel shows.
        val active = watch("evening-guitar")
        settle { active.player().isPlaying }
        // Marking the broadcast ended and then resetting and re-preparing the player acts as a
        // stream failure; the panel must show while playback restarts on the same source.
        backend.setStatus("evening-guitar", "ended")
        active.player().softReset()
        active.player().prepareAsync()
        settle { active.shows(R.id.liveEndBlurView) && active.player().isPlaying }
        assertEquals("rtmp://127.0.0.1/live/evening-guitar", active.player().dataSource.toString())
    }

    @Test
    fun slugFromLinkOrExtra() {
        signIn("viewer")
        // Here the slug is the path segment after live; in the custom-scheme link below it is the
        // query.
        val hostLink = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://stream-host.example/live/late-night-games")))
        settle { hostLink.text(R.id.displayName) == "Krit Plays" }
        val otherLink = open(Intent(Intent.ACTION_VIEW, Uri.parse("mystream://open?sunday-cooking")))
        settle { otherLink.text(R.id.displayName) == "Nok Kitchen" }
        // Without a slug the screen closes in onCreate, after which Android only destroys it.
        for (link in listOf(null, "https://stream-host.example/live", "mystream://open")) {
            val intent = Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(it) })
            // Only create is run; isFinishing is already true when it returns.
            assertTrue(Robolectric.buildActivity(LiveActivity::class.java, intent).create().get().isFinishing)
        }
    }

    @Test
    fun backClosesPanelsInOrder() {
        signIn("viewer")
        val activity = watch("evening-guitar")
        activity.findViewById<View>(R.id.stickerBtn).performClick()
        val grid = activity.stickerSheetView.findViewById<RecyclerView>(R.id.recyclerView)
        settle { grid.childCount > 0 }
        grid.getChildAt(0).findViewById<View>(R.id.stickerPicture).performClick()
        activity.findViewById<View>(R.id.roomlistBtn).performClick()
        val comment = activity.findViewById<View>(R.id.commentEditText)
        comment.requestFocus()
        // The four panels in the order back closes them: comment focus, room list sheet, sticker
        // preview, sticker sheet.
        val open = {
            listOf(comment.isFocused, activity.findViewById<BottomSheetLayout>(R.id.roomlistBottomSheetLayout).isSheetShowing,
                    activity.shows(R.id.stickerPreviewLayout),
                    activity.findViewById<BottomSheetLayout>(R.id.stickerBottomSheetLayout).isSheetShowing)
        }
        for (closed in 0..4) {
            // With closed at 2 the expected list is false, false, true, true; at 4 all are closed,
            // and the fifth back finishes the activity.
            assertEquals((0 until 4).map { it >= closed }, open())
            assertFalse(activity.isFinishing)
            activity.onBackPressed()
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chatSendsCountsAndReconnects() {
        // The other viewer signs in first, so the app is left holding the viewer's token.
        val otherToken = signIn("other")
        signIn("viewer")
        val activity = watch("evening-guitar")
        settle { activity.isWsConnected }
        val list = activity.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val send = { text: String ->
            activity.findViewById<TextView>(R.id.commentEditText).text = text
            activity.findViewById<View>(R.id.sendBtn).performClick()
        }
        send("hello")
        // Both counts are awaited so the row is laid out before rowText reads it.
        settle { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("hello", list.rowText(0))
        // Sending clears the comment box.
        assertEquals("", activity.text(R.id.commentEditText))

        val other = otherViewer(otherToken)
        // A second socket on the same broadcast raises the online count to 2.
        settle { activity.text(R.id.onlineCount) == "2" }
        assertEquals("120", activity.text(R.id.starCount))
        // Code 1000 is a normal WebSocket closure.
        other.close(1000, null)

        // The connection drops: a second later a new socket opens, whose self-join sets the balance.
        activity.stickerSheetView.findViewById<TextView>(R.id.stone).text = ""
        // The socket client shares its dispatcher with the REST client, so this also cancels any
        // REST call in flight.
        ApiClient.getWSClient().dispatcher().cancelAll()
        settle { !activity.isWsConnected }
        // The reconnect is posted one second after the drop, so the clock is moved on by that
        // much.
        later(Duration.ofSeconds(1))
        settle { activity.isWsConnected && activity.balance() == "100" }
        send("again")
        settle { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun newMessageButtonWhenScrolledUp() {
        val otherToken = signIn("other")
        signIn("viewer")
        val activity = watch("evening-guitar")
        settle { activity.isWsConnected }
        val other = otherViewer(otherToken)
        val list = activity.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val lastVisible = { (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() }
        // Fifteen comments, c0 to c14; the list follows them down to position 14.
        for (i in 0 until 15) other.send(JSONObject().put("comment", "c$i").toString())
        settle { lastVisible() == 14 }
        assertEquals("c14", list.rowText(14))

        list.smoothScrollToPosition(0)
        // The smooth scroll animates, so three seconds pass for it to finish.
        later(Duration.ofSeconds(3))
        other.send(JSONObject().put("comment", "late").toString())
        // A message that arrives while the list is scrolled up shows the button instead of moving
        // the list.
        settle { activity.shows(R.id.newMessageBtn) }
        assertTrue(lastVisible() < 14)

        activity.findViewById<View>(R.id.newMessageBtn).performClick()
        later(Duration.ofSeconds(3))
        assertFalse(activity.shows(R.id.newMessageBtn))
        // There are now 16 rows, c0 to c14 plus the late one, so the last position after the jump
        // is 15.
        assertEquals(15, lastVisible())
        other.close(1000, null)
    }
}
