// Stand-in for the unserved Twitter Kit SDK (com.twitter.sdk.android.core), a sign-in service
// that is not rebuilt here: the value handed to Callback.success.
package com.twitter.sdk.android.core

/**
 * This holds data only; Twitter Kit's Result also carries the HTTP response.
 */
class Result<T>(val data: T)
