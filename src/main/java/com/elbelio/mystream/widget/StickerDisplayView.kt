/*
 * Plays incoming stickers one at a time in a separate player view while listing them in this
 * non-touchable RecyclerView. addSticker appends to a queue and calls startPopWorker.
 * startPopWorker moves the head of the queue into the adapter's stickers list, plays it in
 * stickerPlayer through a Fresco controller, and schedules the oldest listed item to be removed
 * 500 ms later. The sticker's turn ends when its animation has repeated, when its image is static,
 * or when loading fails. endStickerTurn then clears isPlayingAnimation and calls startPopWorker
 * again, so the queue drains in arrival order.
 */
package com.elbelio.mystream.widget

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.elbelio.mystream.activity.BaseActivity
import com.elbelio.mystream.model.ChatSticker
import com.elbelio.mystream.model.Message
import com.elbelio.mystream.model.StickerDisplay
import com.elbelio.widget.StickerDisplayViewAdapter
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.fresco.animation.drawable.AnimationListener
import com.facebook.imagepipeline.image.ImageInfo
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class StickerDisplayView : RecyclerView {

    /**
     * True from the start of playback until endStickerTurn; while it is set, startPopWorker starts
     * nothing, so only one sticker plays at a time.
     */
    internal var isPlayingAnimation = false
    /**
     * Items are appended at the end and removed from index 0, and adapter notifications use those
     * same positions.
     */
    internal val stickers: ArrayList<StickerDisplay> = ArrayList()
    internal var stickerPlayer: SimpleDraweeView? = null
    private val FADE_DELAY = 500
    private val FADE_DELAY_MORE = 4000
    internal var stickerDisplayViewAdapter: StickerDisplayViewAdapter? = null
    /**
     * Stickers waiting to play, taken in first-in, first-out order.
     */
    private val stickerQueues = ArrayList<StickerDisplay>()
    private val stackHandler = Handler()
    /**
     * While true, startPopWorker leaves queued stickers waiting.
     */
    private var paused = false
    /**
     * Counts repeats of the current animation and is reset to 0 when the sticker finishes.
     */
    var frameRound: Int = 0

    fun setStickerPlayer(player: SimpleDraweeView?) {
        stickerPlayer = player
    }

    private fun init() {
        // Disabling nested scrolling keeps this list out of its parents' nested-scroll handling.
        isNestedScrollingEnabled = false
    }


    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Consuming no touch event means the user cannot drag the list, and events pass back to
        // the parent.
        return false
    }

    /**
     * Queues the sticker of a self-sticker chat event, whose meta carries the sticker's urls.
     */
    fun setSticker(message: Message) {
        val sticker = Gson().fromJson(message.meta, ChatSticker::class.java)
        addSticker(StickerDisplay(message.user, "sticker", sticker.webpSticker, sticker.sendAmount))
    }

    fun addSticker(sticker: StickerDisplay) {
        Timber.tag("sticker").i("add")

        stickerQueues.add(sticker)

        // If a sticker is already playing, this call returns at once, and the new item waits until
        // endStickerTurn calls startPopWorker again.
        startPopWorker()
    }


    internal fun startPopWorker() {
        if (stickerQueues.size < 1) {
            isPlayingAnimation = false
        }

        // If three stickers arrive during one playback, all three wait here and start one per
        // finished turn.
        if (stickerQueues.size > 0 && !paused && !isPlayingAnimation) {
            Timber.tag("sticker").i("pop")

            val display = stickerQueues[0]
            // Moved from the queue to the end of the shown list.
            stickers.add(stickerQueues[0])

            stickerQueues.removeAt(0)
            // The new index is the last one, matching the append.
            stickerDisplayViewAdapter?.notifyItemInserted(stickers.size - 1)
            playStickerAnimation(display)
            // After 500 ms the oldest shown sticker is dropped on the UI thread and the one-shot
            // timer ends its thread. This assumes the view's context is a BaseActivity, or the
            // cast throws on the timer thread.
            val fadeTimer = Timer()
            fadeTimer.schedule(object : TimerTask() {
                override fun run() {
                    // Cancelling inside run lets the timer's thread end after this single task.
                    fadeTimer.cancel()
                    (context as BaseActivity).runOnUiThread {
                        // Exceptions are swallowed, such as from an empty list, or a null adapter
                        // after the item has already been removed.
                        try {
                            stickers.removeAt(0)
                            stickerDisplayViewAdapter!!.notifyItemRemoved(0)

                        } catch (e: Exception) {
                        }

                    }

                }
            }, FADE_DELAY.toLong())

        }

    }

    private fun playStickerAnimation(display: StickerDisplay) {
        Timber.tag("sticker").i("play")
        isPlayingAnimation = true
        stickerPlayer?.visibility = View.VISIBLE
        // A new controller is built for each sticker, replacing the previous one on the same
        // player.
        stickerPlayer?.controller = Fresco.newDraweeControllerBuilder()
                .setUri(display.stickerWebpUrl)
                .setAutoPlayAnimations(true)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                        if (animatable != null) {
                            // The cast assumes Fresco returns its AnimatedDrawable2 for animated
                            // images.
                            val drawable = animatable as AnimatedDrawable2
                            drawable.setAnimationListener(object : AnimationListener {
                                override fun onAnimationStart(drawable: AnimatedDrawable2) {
                                }

                                override fun onAnimationStop(drawable: AnimatedDrawable2) {
                                }

                                override fun onAnimationFrame(drawable: AnimatedDrawable2, frameNumber: Int) {
                                }

                                override fun onAnimationReset(drawable: AnimatedDrawable2) {
                                }

                                override fun onAnimationRepeat(animatedDrawable: AnimatedDrawable2) {
                                    // Stop after the animation has repeated once and move on to the next queued sticker
                                    if (frameRound >= 1) {
                                        drawable.stop()

                                        // The first repeat raises the count to 1 and the second
                                        // stops playback, so two full loops play.
                                        frameRound = 0

                                        endStickerTurn()
                                    } else {
                                        frameRound++
                                    }
                                }
                            })
                        } else {
                            // A static picture does not play: the next sticker goes on.
                            endStickerTurn()
                        }

                    }

                    // A picture that fails to load ends its turn too, so the queue goes on.
                    override fun onFailure(id: String, throwable: Throwable) {
                        endStickerTurn()
                    }
                })
                .build()
    }

    /**
     * Hides the player and lets the next queued sticker play.
     */
    private fun endStickerTurn() {
        stickerPlayer?.visibility = View.GONE
        // Cleared before calling startPopWorker, which starts nothing while the flag is set.
        isPlayingAnimation = false
        startPopWorker()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        init()
    }
}
