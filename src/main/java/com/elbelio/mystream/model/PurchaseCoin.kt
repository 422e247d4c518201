/*
 * A fixed value holder for one coin purchase option and its amounts.
 */
package com.elbelio.mystream.model

class PurchaseCoin(
        val productId: String,
        val coinThumbnail: Int,
        val coinReceiveAmount: Int,
        val extraCoin: Int,
        val payAmount: Int
)
