// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: holds the active session in memory.
package com.twitter.sdk.android.core

class SessionManager {
    /**
     * The session is kept in memory only; Twitter Kit persists sessions and returns null when
     * there is none.
     */
    private var session: TwitterSession? = null

    /** The session stored by the last successful sign-in; throws if there is none yet. */
    fun getActiveSession(): TwitterSession =
        session ?: throw IllegalStateException("No active Twitter session")

    fun setActiveSession(session: TwitterSession) {
        this.session = session
    }
}
