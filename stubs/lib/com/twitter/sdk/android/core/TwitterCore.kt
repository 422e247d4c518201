// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: the process-wide entry point holding the SessionManager.
package com.twitter.sdk.android.core

class TwitterCore private constructor() {
    private val manager = SessionManager()

    fun getSessionManager(): SessionManager = manager

    companion object {
        private val shared = TwitterCore()

        /**
         * No Twitter.initialize call is needed first, unlike Twitter Kit, which throws without it.
         */
        @JvmStatic
        fun getInstance(): TwitterCore = shared
    }
}
