/*
 * Keeps the sign-in token and the user uuid in one private preferences file, fetched again on each
 * call, so the values outlive the process; App reads the stored token at start and hands it to
 * ApiRequest.init.
 */
package com.elbelio.mystream.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in session, kept in the "session" preferences so it outlives the process.
 */
object Session {
    private const val PREFS = "session"
    private const val KEY_TOKEN = "token"
    private const val KEY_UUID = "uuid"

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun setToken(context: Context, token: String?) {
        // apply writes to disk in the background, but a getToken right after already sees the new
        // value in memory.
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun getUuid(context: Context): String? = prefs(context).getString(KEY_UUID, null)

    fun setUuid(context: Context, uuid: String) {
        prefs(context).edit().putString(KEY_UUID, uuid).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * An empty stored token counts as signed out, the same as no token at all.
     */
    fun isAuthed(context: Context): Boolean = !getToken(context).isNullOrEmpty()
}
