/*
 * Pairs a sticker with an amount and keeps these pairs in a shared companion list, from which a
 * match can be taken out by sticker uuid and amount.
 */
package com.elbelio.mystream.model

class StickerTransaction(val sticker: Sticker? = null, val amount: Int = 0) {

    companion object {
        private val stickerTransactions = ArrayList<StickerTransaction>()

        /**
         * Removes and returns the first entry that matches both values, or null. The return leaves
         * forEach right after remove.
         */
        fun getAndRemove(stickerUuid: String, amount: Int): StickerTransaction? {
            stickerTransactions.forEach {
                if (it.sticker?.uuid == stickerUuid && it.amount == amount) {
                    stickerTransactions.remove(it)
                    return it
                }
            }
            return null
        }
    }
}
