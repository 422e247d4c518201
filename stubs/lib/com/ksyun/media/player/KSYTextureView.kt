// Stand-in for the unserved KSY video player (com.ksyun.media.player), a device-level media
// engine that can't be had: a black view that keeps the player state and calls the listeners,
// without decoding or showing any video.
package com.ksyun.media.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class KSYTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), IMediaPlayer {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var preparedListener: IMediaPlayer.OnPreparedListener? = null
    private var errorListener: IMediaPlayer.OnErrorListener? = null
    /**
     * onCompletion is never called here, since no stream ever plays to its end.
     */
    private var completionListener: IMediaPlayer.OnCompletionListener? = null
    private var source: Uri? = null
    private var playing = false

    /** The stream set with setDataSource, or null after softReset/release. */
    val dataSource: Uri?
        get() = source

    /** True after start() with a data source, until softReset/release. */
    val isPlaying: Boolean
        get() = playing

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        preparedListener = listener
    }

    fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        errorListener = listener
    }

    fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        completionListener = listener
    }

    fun setDataSource(@Suppress("UNUSED_PARAMETER") context: Context, uri: Uri) {
        source = uri
    }

    /** Posts onPrepared on the main looper when a data source is set, otherwise onError(this, 1, 0). */
    fun prepareAsync() {
        val hasSource = source != null
        mainHandler.post {
            if (hasSource) {
                preparedListener?.onPrepared(this@KSYTextureView)
            } else {
                errorListener?.onError(this@KSYTextureView, 1, 0)
            }
        }
    }

    fun start() {
        playing = source != null
    }

    /** Stops playback, drops pending callbacks and clears the data source. */
    fun softReset() {
        mainHandler.removeCallbacksAndMessages(null)
        playing = false
        source = null
    }

    /** Like softReset, and forgets the listeners. */
    fun release() {
        softReset()
        preparedListener = null
        errorListener = null
        completionListener = null
    }
}
