// Stand-in for the unserved KSY video player (com.ksyun.media.player), a device-level media
// engine that can't be had: the player type and its listener interfaces.
package com.ksyun.media.player

interface IMediaPlayer {

    interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer?)
    }

    interface OnErrorListener {
        fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean
    }

    interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer?)
    }
}
