/*
 * Supplies coin-purchase offers to a list-style AdapterView, filling each row with the coin
 * amount, price, an optional bonus and a thumbnail loaded through Fresco from an app resource id.
 * Rows come from convertView when one is passed in and are inflated otherwise.
 */
package com.elbelio.mystream.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.elbelio.mystream.R
import com.elbelio.mystream.model.PurchaseCoin
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class PurchaseCoinAdapter(private val context: Context, private val purchaseCoins: ArrayList<PurchaseCoin>) : BaseAdapter() {

    override fun getCount(): Int {
        return purchaseCoins.size
    }

    override fun getItem(position: Int): Any {
        return purchaseCoins[position]
    }

    override fun getItemId(position: Int): Long {
        // Every item reports id 0.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (v == null) {
            // Inflate a new item view
            v = inflater.inflate(R.layout.purchase_coin_item, parent, false)
        }

        val currentItem = purchaseCoins[position]

        //// Get coin amount text view
        val coinAmount: TextView? = v?.findViewById(R.id.coinAmount)
        // Numbers are converted to strings first, because setText with an Int would treat the
        // value as a string resource id.
        coinAmount?.setText(currentItem.coinReceiveAmount.toString())

        //// Get price text view
        val price: TextView? = v?.findViewById(R.id.price)
        price?.setText(currentItem.payAmount.toString())

        // Build the thumbnail resource URI
        var thumbnail = ""
        // A non-zero resource id becomes a res:/ URI for Fresco; with id 0 the string stays empty.
        if(currentItem.coinThumbnail != 0) {
            thumbnail = "res:/" + currentItem.coinThumbnail
        }

        // Get extra coins view
        if(currentItem.extraCoin != 0) {
            val extraCoinAmount: TextView? = v?.findViewById(R.id.extraCoinAmount)
            extraCoinAmount?.setText("+"+ currentItem.extraCoin)
        }

        ///// Get image view
        val imageView: SimpleDraweeView? = v?.findViewById(R.id.thumbnail)

        if (imageView != null) {
            // Each bind builds a new controller that points the drawee at the URI and starts
            // animated images on their own.
            imageView.controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(thumbnail))
                .setAutoPlayAnimations(true)
                .build()
        }

        return v
    }
}
