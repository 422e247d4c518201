/*
 * An auth reply with a code and a token that may be null.
 */
package com.elbelio.mystream.model

class UserAuth {
    val code = ""
    val token: String? = null
}
