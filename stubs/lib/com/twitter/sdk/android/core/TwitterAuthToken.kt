// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: the OAuth token and secret of a signed-in user.
package com.twitter.sdk.android.core

class TwitterAuthToken(val token: String, val secret: String)
