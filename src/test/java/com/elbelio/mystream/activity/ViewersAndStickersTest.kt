/*
 * Runs the live screen against StandInBackend's REST API and chat socket. openLive waits for the
 * socket to connect. After each action, quiet runs the main looper until no /api/ call is in
 * flight, so answers and socket frames are handled before assertions. One test checks the room
 * sheet's follow buttons against the backend's followings. The other walks the sticker sheet, the
 * combo selector and sending, then checks the coins charged, the chat row and the server's
 * refusal.
 */
package com.elbelio.mystream.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.model.User
import com.elbelio.mystream.service.ApiClient
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.widget.ComboSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ViewersAndStickersTest : BackendTest() {
    private val broadcaster = "b1a7e8c2-0001-4000-8000-000000000001"

    private fun openLive(): LiveActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LiveActivity::class.java).putExtra("slug", "evening-guitar")
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        settle { activity.isWsConnected }
        // Startup REST calls are answered before any test acts on the screen.
        quiet()
        return activity
    }

    /**
     * Only paths under /api/ count, so sticker picture requests under /stickers/ don't hold quiet
     * up.
     */
    private fun restIdle() = ApiClient.getClient().dispatcher().runningCalls().none { it.request().url().encodedPath().startsWith("/api/") }

    /** Runs the main looper (frames and layout included) until no REST call is running and their answers are handled. */
    private fun quiet() = settle {
        // idle is sampled before the 50 ms looper run and checked again after it, so a handler
        // that starts a new call during the run keeps settle going.
        val idle = restIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        idle && restIdle()
    }

    /** A finger's tap at the view's centre, dispatched through the activity's window. */
    private fun LiveActivity.tap(view: View) {
        // Window coordinates match what the activity's dispatchTouchEvent receives; the tap is
        // hit-tested, so an overlay in front takes it, which the sticker test relies on.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP share one event time, so the pair reads as a tap, not a long press.
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun followings(token: String) = call(token, "me/followings").getJSONArray("data").toString()

    /**
     * first throws when no laid-out row shows that name, so the sheet must be quiet before a
     * lookup.
     */
    private fun row(list: RecyclerView, text: String): View =
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.displayName).text == text }

    @Test
    fun roomSheetListsChatUsersWithFollowButtons() {
        val otherToken = signIn("other-viewer")
        val other = call(otherToken, "me")
        val otherUuid = other.getString("uuid")
        val token = signIn("viewer")
        // Both follows are made before the screen opens, so it starts in the Following state.
        call(token, "users/$otherUuid/follow", "POST")
        call(token, "users/$broadcaster/follow", "POST")
        val activity = openLive()
        val broadcasterBtn = activity.findViewById<TextView>(R.id.followBtn)
        settle { broadcasterBtn.text == "Following" }

        // a followed user joins, and the viewer comments
        otherViewer(otherToken)
        activity.findViewById<EditText>(R.id.commentEditText).setText("hi")
        activity.findViewById<View>(R.id.sendBtn).performClick()
        settle { activity.currentChatUsers.size == 2 }

        activity.findViewById<View>(R.id.roomlistBtn).performClick()
        quiet()
        val list = activity.roomListSheetView.findViewById<RecyclerView>(R.id.userRecyclerView)
        // The viewer's own row hides its follow button.
        assertEquals(View.GONE, row(list, User.currentUser.displayName).findViewById<View>(R.id.followBtn).visibility)
        val button = row(list, other.getString("display_name")).findViewById<TextView>(R.id.followBtn)
        assertEquals("Following", button.text)
        // The colour is kept to prove that unfollowing changes the background, not only the text.
        val followingColor = (button.background as ColorDrawable).color
        button.performClick()
        quiet()
        assertEquals("Follow", button.text)
        assertNotEquals(followingColor, (button.background as ColorDrawable).color)
        // followings asks the backend directly, so this checks server state rather than the
        // button.
        assertFalse(followings(token).contains(otherUuid))
        button.performClick()
        quiet()
        assertEquals("Following", button.text)
        assertTrue(followings(token).contains(otherUuid))

        // the socket's self-unfollowing refresh may be handled before the answer: the button still ends on Follow
        broadcasterBtn.performClick()
        quiet()
        // StandInBackend sends the caller's chat a self-unfollowing frame during the DELETE
        // itself, so both the frame and the answer are handled by the time quiet returns.
        assertEquals("Follow", broadcasterBtn.text)
        assertFalse(followings(token).contains(broadcaster))
    }

    @Test
    fun stickerSentWithComboIsChargedShownAndPlayed() {
        signIn("sticker-fan")
        val uuid = call(ApiRequest.token!!, "me").getString("uuid")
        val activity = openLive()
        activity.tap(activity.findViewById(R.id.stickerBtn))
        quiet()
        val sheet = activity.stickerSheetView
        // 100 is the balance StandInBackend gives every new account.
        assertEquals("100", sheet.findViewById<TextView>(R.id.stone).text)
        val grid = sheet.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, grid.adapter!!.itemCount)
        fun picture(i: Int) = grid.getChildAt(i).findViewById<ImageView>(R.id.stickerPicture)
        // Picture loads are not /api/ calls, so quiet doesn't wait for them; this settle does.
        settle { (0..2).all { picture(it).drawable != null } }
        fun tapSticker(i: Int) = activity.tap(picture(i))
        val price = activity.findViewById<TextView>(R.id.stickerPrice)
        // The first combo child doubles the amount, as the 50 to 100 and 10 to 20 steps below
        // expect.
        val combo = activity.findViewById<ComboSelector>(R.id.comboSelector).getChildAt(0)
        val send = activity.findViewById<View>(R.id.sendStickerBtn)

        tapSticker(1)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.stickerPreviewLayout).visibility)
        // Sticker 1 costs 50 at amount 1; after the combo tap, 50 x 2 = 100.
        assertEquals("50", price.text)
        activity.tap(combo)
        assertEquals("100", price.text)
        // the preview lies over the sheet: a tap beside its controls closes it, the next one reaches the grid
        tapSticker(0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.stickerPreviewLayout).visibility)
        tapSticker(0)
        assertEquals("10", price.text)
        activity.tap(combo)
        assertEquals("20", price.text)
        activity.tap(send)
        settle { activity.findViewById<View>(R.id.stickerFullPlayer).visibility == View.VISIBLE }
        quiet()
        // Sticker 0 costs 10 at amount 2, so sendSticker charges 10 x 2 = 20, and 100 - 20 = 80.
        assertEquals(80, backend.coinOf(uuid))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.stickerPreviewLayout).visibility)
        assertEquals("80", sheet.findViewById<TextView>(R.id.stone).text)
        val chat = activity.findViewById<RecyclerView>(R.id.messageRecyclerView)
        // The row shows the send_amount from the sticker frame's meta, with a trailing space.
        assertEquals("x2 ", chat.getChildAt(chat.childCount - 1).findViewById<TextView>(R.id.combo).text)

        // 100 coins needed, 80 left: refused, the server's message shown, nothing taken
        tapSticker(2)
        activity.tap(send)
        quiet()
        // The toast is the message field of StandInBackend's 402 insufficient_coin answer.
        assertEquals("Not enough coins: 100 needed, 80 left.", ShadowToast.getTextOfLatestToast())
        assertEquals(80, backend.coinOf(uuid))

        // The sheet's refill button leads to RefillActivity.
        sheet.findViewById<View>(R.id.refillBtn).performClick()
        assertEquals(RefillActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
