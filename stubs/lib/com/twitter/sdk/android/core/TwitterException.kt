// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: the error handed to Callback.failure.
package com.twitter.sdk.android.core

class TwitterException(message: String) : RuntimeException(message)
