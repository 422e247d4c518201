package com.elbelio.mystream.widget

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Picks how many of one sticker are sent at once. Each tap raises the combo, and the total price
 * (sticker price × combo) is written into the amount text view.
 */
class ComboSelector : LinearLayout {
    /**
     * Starts at 1 and has no upper limit. Only reset lowers it.
     */
    var combo = 1
        private set
    private var stickerAmount = 0
    private var amountTextView: TextView? = null
    private val comboButton = AppCompatButton(context)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        addView(comboButton)
        comboButton.setOnClickListener {
            combo++
            update()
        }
        update()
    }

    fun setAmountTextView(textView: TextView) {
        amountTextView = textView
    }

    fun setCurrentStickerAmount(amount: Int) {
        stickerAmount = amount
        update()
    }

    fun reset() {
        combo = 1
        update()
    }

    private fun update() {
        comboButton.text = "x$combo"
        // A price of 5 at combo 3 shows 15. A view given to setAmountTextView is written at the
        // next update.
        amountTextView?.text = (stickerAmount * combo).toString()
    }
}
