/*
 * Plays one live broadcast, picked by a slug from the launching intent, and runs its chat over a
 * WebSocket, where the viewer can post comments and send stickers bought with coins. onCreate
 * reads the slug, builds the message list, the keyboard handling and the room-list and sticker
 * sheets. Each onResume refetches the broadcast and the profile. On the first active load,
 * FetchLiveCallback makes this activity the player's listener, starts the stream and opens the
 * socket. Incoming frames are parsed on the UI thread by ChatMessageRunnable, which appends chat
 * rows, records senders and refreshes the coin balance and follow button. The flags isWsConnected
 * and isFirstSelfJoin are shared between the socket listener, reconnectChat (one-second delayed
 * ReconnectRunnable) and the onStop/onDestroy teardown.
 */
package com.elbelio.mystream.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.daasuu.cat.CountAnimationTextView
import com.elbelio.mystream.R
import com.elbelio.mystream.adapter.LivePageAdapter
import com.elbelio.mystream.adapter.MessageAdapter
import com.elbelio.mystream.adapter.RoomListAdapter
import com.elbelio.mystream.adapter.StickerAdapter
import com.elbelio.mystream.model.LiveBroadcast
import com.elbelio.mystream.model.Message
import com.elbelio.mystream.model.Sticker
import com.elbelio.mystream.model.User
import com.elbelio.mystream.service.ApiClient
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.widget.ComboSelector
import com.elbelio.mystream.widget.FollowButton
import com.elbelio.mystream.widget.ProfileImageView
import com.elbelio.mystream.widget.StickerDisplayView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.fasterxml.jackson.databind.ObjectMapper
import com.flipboard.bottomsheet.BottomSheetLayout
import com.github.florent37.viewanimator.ViewAnimator
import com.ksyun.media.player.IMediaPlayer
import com.ksyun.media.player.KSYTextureView

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as the player's prepared, error and completion listener itself; FetchLiveCallback registers
 * it on the first active load.
 */
class LiveActivity : BaseActivity(), IMediaPlayer.OnCompletionListener,
    IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

    /**
     * Given to MessageAdapter in onCreate; its size drives the scroll targets, e.g. with 10 rows
     * the newest row is index 9.
     */
    private var messages: ArrayList<Message> = arrayListOf()
    private lateinit var messageAdapter: MessageAdapter
    /**
     * True until the first self-join frame after a connect sets the coin balance; onStop and
     * socket failure set it back so the next join refreshes the balance again.
     */
    private var isFirstSelfJoin: Boolean = true

    /**
     * Null after onStop or onDestroy; the send button uses ws?.send, so a comment typed while it
     * is null is not sent.
     */
    private var ws: WebSocket? = null
    /**
     * WebSocket close codes: 1000 is normal closure, used by onStop and onDestroy; 1001, going
     * away, is used by ReconnectRunnable before it opens a replacement socket.
     */
    private val NORMAL_CLOSURE_STATUS = 1000
    private val FORCE_CLOSURE_STATUS = 1001
    /**
     * Its dispatcher's executor also runs createChat in ReconnectRunnable, off the main thread.
     */
    private var client: OkHttpClient = ApiClient.getWSClient()
    /**
     * Set by FetchLiveCallback and OnErrorCallback; reading it before the first fetch returns
     * throws, which is why onResume checks isInitialized.
     */
    private lateinit var live: LiveBroadcast
    /**
     * True from onOpen until onClosing, onFailure or onStop; onResume only reconnects while it is
     * false.
     */
    var isWsConnected: Boolean = false
    /**
     * Recomputed by the scroll listener in onCreate; decides whether a new chat row scrolls the
     * list or reveals newMessageBtn.
     */
    var isUserScrolledUp: Boolean = false
    /**
     * Inflated once by prepareRoomList; showRoomList gives its recycler a fresh adapter on each
     * open.
     */
    lateinit var roomListSheetView: View
    private lateinit var stickerAdapter: StickerAdapter
    /**
     * Must be inflated by prepareStickerPanel before FetchStickerCallback or updateCurrentCoin
     * touch it, since both read views from it.
     */
    lateinit var stickerSheetView: View

    /**
     * Empty means no broadcast was named; onCreate finishes in that case, and every API call here
     * passes it.
     */
    private var slug: String = ""

    /**
     * Inflates the room-list sheet under a light AppCompat theme, with the sheet layout used only
     * for layout params since attachToRoot is false, and puts an auto-updating blur of rootLayout
     * behind it.
     */
    private fun prepareRoomList() {
        roomListSheetView = LayoutInflater.from(
            ContextThemeWrapper(
                this@LiveActivity,
                R.style.Theme_AppCompat_Light_NoActionBar
            )
        ).inflate(R.layout.bottom_sheet_roomlist, findViewById(R.id.roomlistBottomSheetLayout), false)

        // Passed to BlurView as the drawable it clears each frame with.
        val windowBackground = window.decorView.background

        roomListSheetView.findViewById<BlurView>(R.id.blurView)
            .setupWith(findViewById<RelativeLayout>(R.id.rootLayout))
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this@LiveActivity))
            .setBlurRadius(25f)
            .setHasFixedTransformationMatrix(false)
            .setBlurAutoUpdate(true)
    }

    /**
     * Builds the sticker sheet, wires the sticker and refill buttons, links the combo selector to
     * the price label and starts the sticker fetch; it needs slug already set, so onCreate calls
     * it after reading the slug.
     */
    private fun prepareStickerPanel() {

        stickerSheetView = LayoutInflater.from(
            ContextThemeWrapper(
                this@LiveActivity,
                R.style.Theme_AppCompat_Light_NoActionBar
            )
        ).inflate(
            R.layout.bottom_sheet_sticker,
            findViewById(R.id.stickerBottomSheetLayout),
            false
        )

        val windowBackground = window.decorView.background

        stickerSheetView.findViewById<BlurView>(R.id.stickerBlurView)
            .setupWith(findViewById<RelativeLayout>(R.id.rootLayout))
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this@LiveActivity))
            .setBlurRadius(25f)
            .setHasFixedTransformationMatrix(false)
            .setBlurAutoUpdate(true)

        findViewById<ImageView>(R.id.stickerBtn).setOnClickListener {
            findViewById<BottomSheetLayout>(R.id.stickerBottomSheetLayout).showWithSheetView(
                stickerSheetView
            )
        }

        // Sticker Sheet
        stickerSheetView.findViewById<ImageView>(R.id.refillBtn).setOnClickListener {
            // On return, onResume refetches the profile, so a refilled coin balance shows up
            // through FetchProfileCallback.
            startActivity(
                Intent(
                    this@LiveActivity,
                    RefillActivity::class.java
                )
            )
        }
        // Sticker Sheet

        val comboSelector = findViewById<ComboSelector>(R.id.comboSelector)
        // The same stickerPrice view is filled by previewSticker with the chosen sticker's price.
        comboSelector.setAmountTextView(findViewById<TextView>(R.id.stickerPrice))

        // Asynchronous: the grid stays empty until FetchStickerCallback binds it.
        fetchSticker()
    }

    private fun fetchSticker() {
        ApiRequest.getLiveStickers(slug, FetchStickerCallback(this@LiveActivity))
    }

    /**
     * Parses the "data" array of the sticker answer with Jackson into Sticker objects and binds
     * them to a four-column grid; when the array is missing or empty nothing is bound.
     */
    class FetchStickerCallback(c: LiveActivity) : ApiCallback(context = c) {

        override fun onSuccess(call: Call, response: Response) {
            super.onSuccess(call, response)

            // A missing body is read as an empty string, and a null JSON result skips the binding
            // through the ?. chain.
            val json = getJson(response.body()?.string() ?: "")
            val jsonArray = json?.optJSONArray("data")

            val objectMapper = ObjectMapper()

            jsonArray?.let {
                val stickers = objectMapper.readValue(it.toString(), Array<Sticker>::class.java)
                if (stickers.isNotEmpty()) {

                    (context as LiveActivity).stickerAdapter = StickerAdapter(context, stickers.toCollection(ArrayList()))
                    context.stickerAdapter.setOnItemClickListener(object : StickerAdapter.ClickListener {
                        override fun onItemClick(position: Int, view: View) {
                            // position indexes the same array the adapter was built from, so the
                            // tapped cell maps to its sticker.
                            context.previewSticker(stickers[position])
                        }
                    })

                    // Four columns, vertical: e.g. 10 stickers fill rows of 4, 4 and 2.
                    val stickerLayoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
                    val recyclerView = context.stickerSheetView.findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.layoutManager = stickerLayoutManager
                    recyclerView.adapter = context.stickerAdapter
                    recyclerView.itemAnimator = DefaultItemAnimator()
                }
            }
        }
    }

    private fun fetchLive() {
        ApiRequest.getBroadcast(slug, FetchLiveCallback(this@LiveActivity))
    }

    private fun fetchProfile() {
        ApiRequest.getCurrentUserProfile(FetchProfileCallback(this@LiveActivity))
    }

    /**
     * Inner so it can read and set the activity's flags; OkHttp calls it off the main thread,
     * which is why frames are handed to runOnUiThread.
     */
    inner class ChatWebSocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            isWsConnected = true
        }

        override fun onMessage(webSocket: WebSocket, message: String) {
            runOnUiThread(ChatMessageRunnable(message))
        }

        /**
         * Only clears the flag; reconnecting is left to onFailure and onResume.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Timber.tag("wss").i("onClosing")
            isWsConnected = false
        }

        /**
         * Reconnects only while the broadcast is active and the activity is not destroyed, and
         * resets isFirstSelfJoin so the coin balance is refreshed on the next self-join.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Timber.tag("websocket").i(t)
            isWsConnected = false

            // live is set here, because createChat, the only place a socket is opened, already
            // read live.chatUrl.
            if (live.status == "active" && !isDestroyed) {
                isFirstSelfJoin = true
                reconnectChat()
            }
        }

        /**
         * Parses one frame into a Message. A chat row is handled first, then a commenter is
         * recorded, then at most one branch of the event chain runs.
         */
        inner class ChatMessageRunnable(var frame: String) : Runnable {
            override fun run() {
                val objectMapper = ObjectMapper()
                val message = objectMapper.readValue(frame, Message::class.java)

                // Chat rows go to the list, which follows the newest row unless the viewer has
                // scrolled up.
                if (message.type == "message") {
                    messageAdapter.addItem(message)
                    if (isUserScrolledUp) {
                        findViewById<Button>(R.id.newMessageBtn).visibility = View.VISIBLE
                    } else {
                        // Jumps to the last index, e.g. 20 rows scroll to position 19.
                        findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(messages.size - 1)
                    }
                }

                // Records anyone who posts a non-empty comment, so they appear in the room list.
                if (message.comment != null) {
                    if (message.comment.text != "") {
                        addUserToList(message.user)
                    }
                }

                // Follow and unfollow events refetch the follow list to redraw the follow button.
                if (message.type == "self-following" && message.eventType == "following") {
                    ApiRequest.getSelfFollowing(CheckSelfFollowingCallback(this@LiveActivity))

                } else if (message.type == "self-unfollowing" && message.eventType == "unfollowing") {
                    ApiRequest.getSelfFollowing(CheckSelfFollowingCallback(this@LiveActivity))

                } else if (message.type == "self-coin" && message.eventType == "coin") {
                    // refresh coin balance
                    updateCurrentCoin(message.user.coin)

                } else if (message.type == "self-sticker" && message.eventType == "sticker") {

                    // Plays the sent sticker full-screen; the frame also carries the sender's new
                    // coin balance.
                    findViewById<StickerDisplayView>(R.id.fullStickerDisplayView).setSticker(message)

                    // refresh coin balance
                    updateCurrentCoin(message.user.coin)

                } else if (message.type == "self-join" && message.eventType == "joined") {
                    // Every self-join refreshes the follow button; the coin balance is taken only
                    // from the first join after a connect, and a frame with no user skips it.
                    ApiRequest.getSelfFollowing(CheckSelfFollowingCallback(this@LiveActivity))

                    if (isFirstSelfJoin) {
                        message.user?.let { updateCurrentCoin(it.coin) }

                        isFirstSelfJoin = false
                    }

                } else if (message.user?.fullname != null && message.eventType != "self-update-profile") {

                    // Other frames with a named user carry the room counters: the online count and
                    // the total coins shown in starCount.
                    findViewById<TextView>(R.id.onlineCount).text = message.count.toString()
                    findViewById<TextView>(R.id.starCount).text = message.totalCoin.toString()

                    addUserToList(message.user)

                    // Compared with true, so a null isFollow counts as not following.
                    if (message.isFollow == true) {
                        message.user.isFollowing = 1
                    }
                }
            }

        }

    }

    /**
     * One listener object serves every socket, including those opened on reconnect.
     */
    private val webSocketListener = ChatWebSocketListener()

    /**
     * Keyed by user id; feeds the room list in showRoomList.
     */
    var currentChatUsers = HashMap<String, User>()
    /**
     * Same keys as currentChatUsers; read by getUserFromList.
     */
    private var uniqueChatUsers = HashMap<String, User>()

    /**
     * Builds the room list from a snapshot of currentChatUsers, then opens the sheet. The
     * followers list starts empty; ShowRoomListCallback fills that same list object later and
     * refreshes the rows, so follow states appear once the request returns.
     */
    fun showRoomList() {

        val rooms: ArrayList<User> = arrayListOf()
        val followers: ArrayList<String> = arrayListOf()

        // HashMap order is unspecified, so rows do not follow join order.
        for ((_, value) in currentChatUsers) {
            rooms.add(value)
        }

        val roomListAdapter = RoomListAdapter(this@LiveActivity, rooms, followers, User.currentUser.uuid)

        // Self Following
        ApiRequest.getSelfFollowing(ShowRoomListCallback(this@LiveActivity, followers, roomListAdapter, rooms))
        // Self Following

        val recyclerView = roomListSheetView.findViewById<RecyclerView>(R.id.userRecyclerView)
        recyclerView.adapter = roomListAdapter

        findViewById<BottomSheetLayout>(R.id.roomlistBottomSheetLayout).showWithSheetView(
            roomListSheetView
        )
    }

    fun checkSelfFollowing() {
        ApiRequest.getSelfFollowing(CheckSelfFollowingCallback(this@LiveActivity))
    }

    /**
     * Requires live loaded with a non-null chatUrl, since !! throws otherwise. The new socket
     * replaces ws; ReconnectRunnable closes the previous one first.
     */
    fun createChat() {
        val request = Request.Builder().url(live.chatUrl!!).build()
        ws = client.newWebSocket(request, webSocketListener)
    }

    /**
     * Created during activity construction on the main thread, so reconnects run on the main
     * looper.
     */
    private val wsHandler = Handler()

    /**
     * Waits 1000 ms before reconnecting; onDestroy removes any pending post.
     */
    fun reconnectChat() {
        try {
            wsHandler.postDelayed(ReconnectRunnable(this@LiveActivity), 1000)
        } catch (e: Exception) {
            Timber.tag("chat_reconnect").e(e)
        }

    }

    /**
     * Keeps the first User object seen for each id in both maps; later frames for the same id
     * leave the stored object unchanged.
     */
    fun addUserToList(user: User) {
        if (!currentChatUsers.containsKey(user.id)) {
            currentChatUsers[user.id] = user
        }

        if (!uniqueChatUsers.containsKey(user.id)) {
            uniqueChatUsers[user.id] = user
        }
    }

    /**
     * An unknown id gives a new default User rather than null.
     */
    fun getUserFromList(id: String): User? {

        return if (uniqueChatUsers.containsKey(id)) uniqueChatUsers[id] else User()
    }

    /**
     * Updates the shared current user and the sticker sheet's balance label together; needs
     * stickerSheetView already inflated.
     */
    fun updateCurrentCoin(coin: Int) {
        User.currentUser.coin = coin
        stickerSheetView.findViewById<TextView>(R.id.stone).text = coin.toString()
    }

    /**
     * Counts starCount from the number it shows to combo, e.g. from 120 to 150; the shown text
     * must parse as an Int, or toInt throws.
     */
    fun updateCandyCounter(combo: Int) {
        findViewById<CountAnimationTextView>(R.id.starCount)
            .setInterpolator(AccelerateInterpolator())
            .countAnimation(
                findViewById<CountAnimationTextView>(R.id.starCount).text.toString().toInt(),
                combo
            )

        // Adds a 500 ms tada shake after the count starts.
        ViewAnimator.animate(findViewById<CountAnimationTextView>(R.id.starCount))
            .duration(500)
            .tada()
            .start()
    }

    /**
     * The message list is built before the slug check; the sheets are prepared after it, because
     * the sticker fetch needs the slug.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)

        keepScreenOn()
        setStatusBarTransparent()

        // Comment list setup
        messages = arrayListOf()
        messageAdapter = MessageAdapter(this@LiveActivity, messages, false, true)
        val layoutManager = LinearLayoutManager(this@LiveActivity)
        findViewById<RecyclerView>(R.id.messageRecyclerView)?.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.messageRecyclerView)?.adapter = messageAdapter
        findViewById<RecyclerView>(R.id.messageRecyclerView)?.itemAnimator = DefaultItemAnimator()

        findViewById<RecyclerView>(R.id.messageRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Scrolled up means the last visible row is at least three from the end: with 20
                // rows, a last visible position of 17 counts as scrolled up, while 18 or 19 do
                // not. It is only rechecked when the scroll state changes.
                isUserScrolledUp = layoutManager.findLastVisibleItemPosition() <= messages.size - 3

                super.onScrollStateChanged(recyclerView, newState)
            }

            })

        findViewById<Button>(R.id.newMessageBtn)?.setOnClickListener {
            // Jumps to the newest row and hides the button until the next row arrives while
            // scrolled up.
            findViewById<RecyclerView>(R.id.messageRecyclerView).smoothScrollToPosition(messages.size - 1)
            findViewById<Button>(R.id.newMessageBtn)?.visibility = View.GONE
        }

        // pager
        findViewById<ViewPager>(R.id.livePager).adapter = LivePageAdapter()

        // get slug
        slug = if (intent.data != null) {
            // Checked with contains on the whole URI string; e.g. a path /live/abc gives segments
            // [live, abc] and slug "abc", and a missing segment gives an empty slug.
            if (intent.data.toString().contains("stream-host.example")) {
                // For links on this host the slug is the second path segment.
                intent.data.pathSegments.getOrNull(1) ?: ""
            } else {
                // For other links the whole encoded query string is taken as the slug.
                intent.data.encodedQuery ?: ""
            }

        } else if (intent.extras?.get("slug") != null) {
            // The extra must be a String, or the cast throws.
            intent.extras.get("slug") as String
        } else {
            ""
        }

        // Calling finish() inside onCreate makes Android skip onStart and onResume and go to
        // onDestroy, so no fetch runs with an empty slug.
        if (slug.isEmpty()) {
            finish()
            return
        }

        // Keyboard detection
        KeyboardVisibilityEvent.setEventListener(
            this@LiveActivity,
            object : KeyboardVisibilityEventListener {
                // An open keyboard swaps the etc and sticker buttons for the send button; closing
                // it also clears focus from the comment field.
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) {
                        findViewById<Button>(R.id.sendBtn).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.etcBtn).visibility = View.GONE
                        findViewById<ImageView>(R.id.stickerBtn).visibility = View.GONE
                    } else {
                        findViewById<EditText>(R.id.commentEditText).clearFocus()
                        findViewById<Button>(R.id.sendBtn).visibility = View.GONE
                        findViewById<ImageView>(R.id.etcBtn).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.stickerBtn).visibility = View.VISIBLE
                    }
                }
            })
        // Keyboard detection

        prepareRoomList()
        prepareStickerPanel()

        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.roomlistBtn).setOnClickListener {
            showRoomList()
        }

        // Sends {"comment": text} over the socket; empty text is ignored, and the field is cleared
        // even when ws is null.
        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            val commentEditText = findViewById<EditText>(R.id.commentEditText)
            if (commentEditText.text.isNotEmpty()) {
                ws?.send(JSONObject().put("comment", commentEditText.text.toString()).toString())
                commentEditText.setText("")
            }
        }

        // Sticker preview
        findViewById<StickerDisplayView>(R.id.fullStickerDisplayView)
            .setStickerPlayer(findViewById(R.id.stickerFullPlayer))
        // Sticker preview
    }

    /**
     * Shows the preview overlay, which hides when tapped, loads the sticker's animated image
     * through Fresco, resets the combo selector to this sticker's price and points the send button
     * at this sticker, replacing any earlier listener.
     */
    fun previewSticker(sticker: Sticker) {
        findViewById<LinearLayout>(R.id.stickerPreviewLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.stickerPreviewLayout).setOnClickListener {
            findViewById<LinearLayout>(R.id.stickerPreviewLayout).visibility = View.GONE
        }

        findViewById<SimpleDraweeView>(R.id.stickerPreviewPicture)?.also {
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(sticker.webpUpload?.file_url)
                .setAutoPlayAnimations(true)
                .build()

            it.controller = controller
        }

        findViewById<TextView>(R.id.stickerPrice)?.text = sticker.price.toString()

        // reset combo selector
        findViewById<ComboSelector>(R.id.comboSelector)?.reset()

        // Give current sticker price to combo selector
        findViewById<ComboSelector>(R.id.comboSelector)?.setCurrentStickerAmount(sticker.price)

        // Send sticker btn
        findViewById<Button>(R.id.sendStickerBtn).setOnClickListener(
            PreviewStickerClickListener(this@LiveActivity, sticker)
        )
    }

    override fun onCompletion(mp: IMediaPlayer?) {

    }

    /**
     * Resets the player and prepares the same stream URL again with the spinner showing;
     * onPrepared hides it and restarts playback. The broadcast is refetched so an ended one shows
     * the live-ended panel.
     */
    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        findViewById<KSYTextureView>(R.id.player).softReset()
        findViewById<KSYTextureView>(R.id.player).setDataSource(applicationContext, Uri.parse(live.rtmpLiveUrl))
        findViewById<KSYTextureView>(R.id.player).prepareAsync()
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        ApiRequest.getBroadcast(slug, OnErrorCallback(this@LiveActivity))

        return false
    }

    /**
     * Called from the broadcast callbacks when the status is not "active"; blurs rootLayout behind
     * the panel and lets its close button finish the activity.
     */
    fun showLiveEndedDialog() {
        // set blur
        findViewById<BlurView>(R.id.liveEndBlurView).visibility = View.VISIBLE
        val windowBackground = window.decorView.background

        findViewById<BlurView>(R.id.liveEndBlurView)
            .setupWith(findViewById<RelativeLayout>(R.id.rootLayout))
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this@LiveActivity))
            .setBlurRadius(25f)
            .setHasFixedTransformationMatrix(false)
            .setBlurAutoUpdate(true)

        findViewById<Button>(R.id.closeLiveEnd).setOnClickListener {
            finish()
        }
    }

    /**
     * The chat is closed whenever the screen stops, and onResume reconnects it, even before the
     * socket's closing callback has run. isFirstSelfJoin is reset so the balance from the next
     * self-join is shown.
     */
    override fun onStop() {
        isFirstSelfJoin = true
        ws?.close(NORMAL_CLOSURE_STATUS, "Close Live")
        ws = null
        isWsConnected = false

        super.onStop()
    }

    /**
     * Releases the player, closes the socket and drops every pending reconnect post, so no
     * ReconnectRunnable runs after destruction.
     */
    override fun onDestroy() {
        findViewById<KSYTextureView>(R.id.player).release()
        ws?.close(NORMAL_CLOSURE_STATUS, "Close Live")
        ws = null

        wsHandler.removeCallbacksAndMessages(null)

        System.gc()
        super.onDestroy()
    }

    /**
     * Back dismisses one layer at a time, in this order: comment focus, room list, sticker
     * preview, sticker sheet; only then does the activity handle back itself.
     */
    override fun onBackPressed() {
        if (findViewById<EditText>(R.id.commentEditText).isFocused) {
            findViewById<EditText>(R.id.commentEditText).clearFocus()
        } else if (findViewById<BottomSheetLayout>(R.id.roomlistBottomSheetLayout).isSheetShowing) {
            findViewById<BottomSheetLayout>(R.id.roomlistBottomSheetLayout).dismissSheet()
        } else if (findViewById<LinearLayout>(R.id.stickerPreviewLayout).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.stickerPreviewLayout).visibility = View.GONE
        } else if (findViewById<BottomSheetLayout>(R.id.stickerBottomSheetLayout).isSheetShowing) {
            findViewById<BottomSheetLayout>(R.id.stickerBottomSheetLayout).dismissSheet()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every resume refetches the broadcast and profile. On the first resume live is not yet set,
     * so FetchLiveCallback opens the chat instead of reconnectChat.
     */
    override fun onResume() {
        super.onResume()
        fetchLive()
        fetchProfile()

        if (!isWsConnected && this::live.isInitialized && live.slug != "") {
            reconnectChat()
        }
    }

    override fun onPrepared(mp: IMediaPlayer?) {
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        findViewById<KSYTextureView>(R.id.player).start()
    }

    /**
     * Runs on the main thread through wsHandler. It closes the old socket with 1001, skipped when
     * onStop has already cleared ws, then opens a new one on OkHttp's executor.
     */
    class ReconnectRunnable(c: LiveActivity): Runnable {
        private var context = c

        // Drops the current socket and opens a new one off the main thread
        override fun run() {
            context.ws?.close(context.FORCE_CLOSURE_STATUS, "Close Live")

            context.client.dispatcher().executorService().execute {
                context.createChat()
            }

        }
    }

    /**
     * Loads the broadcast into live. The first time an active one loads, this screen becomes the
     * player's listener, its stream plays and the chat connects; an ended one shows the live-ended
     * panel.
     */
    class FetchLiveCallback(c: LiveActivity) : ApiCallback(context = c) {
        override fun onSuccess(call: Call, response: Response) {
            val activity = context as LiveActivity
            // Read before live is assigned, since afterwards it would always be initialized.
            val isFirstLoad = !activity::live.isInitialized
            activity.live = activity.gson.fromJson(response.body()?.string(), LiveBroadcast::class.java)
            activity.findViewById<TextView>(R.id.displayName).text = activity.live.user.displayName
            activity.findViewById<ProfileImageView>(R.id.profilePicture).setUser(activity.live.user)

            if (activity.live.status != "active") {
                activity.showLiveEndedDialog()
            } else if (isFirstLoad) {
                val player = activity.findViewById<KSYTextureView>(R.id.player)
                player.setOnPreparedListener(activity)
                player.setOnErrorListener(activity)
                player.setOnCompletionListener(activity)
                player.setDataSource(activity.applicationContext, Uri.parse(activity.live.rtmpLiveUrl))
                player.prepareAsync()
                // Called after live is assigned, because createChat reads live.chatUrl.
                activity.createChat()
            }
        }
    }

    /**
     * Only a profile of type "user" replaces the current user and its coin balance; other types
     * leave both unchanged.
     */
    class FetchProfileCallback(c: LiveActivity) : ApiCallback(context = c) {
        override fun onSuccess(call: Call, response: Response) {
            val user = (context as LiveActivity).gson.fromJson(response.body()?.string(), User::class.java)
            if (user.type == "user") {
                User.currentUser = user
                context.updateCurrentCoin(user.coin)
            }
        }
    }

    /**
     * Shows whether the current user follows the broadcaster.
     */
    class CheckSelfFollowingCallback(c: LiveActivity) : ApiCallback(context = c) {
        override fun onSuccess(call: Call, response: Response) {
            val activity = context as LiveActivity
            val followings = followingsOf(this, response)
            val followButton = activity.findViewById<FollowButton>(R.id.followBtn)
            followButton.initWithUserId(activity.live.userUuid)
            followButton.setFollowing(followings)
            // Shows UNFOLLOW when the broadcaster's uuid is in the follow list, FOLLOW otherwise;
            // the button is hidden when the viewer is the broadcaster.
            followButton.setType(if (followings.contains(activity.live.userUuid)) FollowButton.Type.UNFOLLOW else FollowButton.Type.FOLLOW)
            followButton.visibility = if (activity.live.userUuid == User.currentUser.uuid) View.GONE else View.VISIBLE
        }
    }

    /**
     * Fills the followers list that the room-list adapter already holds, then redraws rows 0 to
     * rooms.size - 1 so their follow states update.
     */
    class ShowRoomListCallback(c: LiveActivity, private val followers: ArrayList<String>,
                               private val roomListAdapter: RoomListAdapter,
                               private val rooms: ArrayList<User>) : ApiCallback(context = c) {
        override fun onSuccess(call: Call, response: Response) {
            followers.clear()
            followers.addAll(followingsOf(this, response))
            roomListAdapter.notifyItemRangeChanged(0, rooms.size)
        }
    }

    /**
     * After a player error the broadcast is fetched again: an ended one shows the live-ended panel.
     */
    class OnErrorCallback(c: LiveActivity) : ApiCallback(context = c) {
        override fun onSuccess(call: Call, response: Response) {
            val activity = context as LiveActivity
            // Replaces live but leaves the player and socket as they are.
            activity.live = activity.gson.fromJson(response.body()?.string(), LiveBroadcast::class.java)
            if (activity.live.status != "active") {
                activity.showLiveEndedDialog()
            }
        }
    }

    /**
     * Sends the previewed sticker with the chosen combo. The chat then shows it and plays it.
     */
    class PreviewStickerClickListener(private val activity: LiveActivity, private val sticker: Sticker) : View.OnClickListener {
        override fun onClick(v: View) {
            // The amount is the combo chosen in the selector; on success only the preview closes,
            // and the sticker itself arrives as a self-sticker frame.
            val amount = activity.findViewById<ComboSelector>(R.id.comboSelector).combo
            ApiRequest.sendSticker(activity.slug, sticker.uuid, amount, object : ApiCallback(activity) {
                override fun onSuccess(call: Call, response: Response) {
                    activity.findViewById<LinearLayout>(R.id.stickerPreviewLayout).visibility = View.GONE
                }
            })
        }
    }

    companion object {
        /**
         * The uuids the current user follows, from a getSelfFollowing answer.
         */
        private fun followingsOf(callback: ApiCallback, response: Response): ArrayList<String> {
            val followings = arrayListOf<String>()
            val data = callback.getJson(response.body()?.string() ?: "")?.optJSONArray("data")
            // A missing array counts as length 0 and gives an empty list; the !! only runs when
            // data was non-null, e.g. three entries read indices 0 to 2.
            for (i in 0 until (data?.length() ?: 0)) {
                followings.add(data!!.getString(i))
            }
            return followings
        }
    }
}
