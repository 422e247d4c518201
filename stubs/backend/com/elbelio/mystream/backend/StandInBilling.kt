// Stands in for the Play Store's in-app billing service (IInAppBillingService, API v3), which a test JVM doesn't have.
package com.elbelio.mystream.backend

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf

/**
 * Answers unpaid: nothing can be bought here (a buy screen that comes back RESULT_CANCELED ends
 * the purchase). Items owned already are only those a test adds with own().
 */
class StandInBilling : IInAppBillingService.Stub() {
    private class Owned(val productId: String, val purchaseToken: String, val orderId: String)

    private val owned = ArrayList<Owned>()
    private var context: Context? = null

    /** Makes bindService and queryIntentServices for the store's billing intent reach this object. */
    fun register(app: Application) {
        context = app
        val intent = Intent(BIND_ACTION).setPackage(STORE_PACKAGE)
        val component = ComponentName(STORE_PACKAGE, SERVICE_NAME)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, this)
        // Installs the store package with its billing service, so the bind intent resolves.
        val packageManager = shadowOf(app.packageManager)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(BIND_ACTION))
    }

    /** A purchase the store reports as owned (paid, not yet consumed). */
    fun own(productId: String, purchaseToken: String) {
        synchronized(owned) { owned.add(Owned(productId, purchaseToken, "GPA.0000-0000-0000-${owned.size + 1}")) }
    }

    /** A test's own call may say that this store version has no in-app billing. */
    var inAppSupported = true

    /**
     * Only "inapp" gets OK here, and apiVersion is ignored; the real service also answers OK for
     * "subs" where subscriptions are supported.
     */
    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
            if (type == "inapp" && inAppSupported) OK else UNAVAILABLE

    /**
     * Always an empty DETAILS_LIST, whatever SKUs are asked for, unlike the real service, which
     * returns a JSON entry per known SKU.
     */
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle =
            answer(OK).apply { putStringArrayList("DETAILS_LIST", ArrayList()) }

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                              developerPayload: String?): Bundle {
        val app = requireNotNull(context) { "register(app) first" }
        val buy = PendingIntent.getActivity(app, 0, Intent("com.android.vending.BUY"), PendingIntent.FLAG_IMMUTABLE)
        return answer(OK).apply { putParcelable("BUY_INTENT", buy) }
    }

    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
        val items = ArrayList<String>()
        val data = ArrayList<String>()
        val signatures = ArrayList<String>()
        if (type == "inapp") synchronized(owned) {
            for (o in owned) {
                items.add(o.productId)
                data.add(JsonObject().apply {
                    addProperty("productId", o.productId)
                    addProperty("purchaseToken", o.purchaseToken)
                    addProperty("purchaseState", 0)
                    addProperty("orderId", o.orderId)
                    addProperty("packageName", packageName ?: context?.packageName)
                }.toString())
                // Each signature is an empty string here, where the real service signs each
                // purchase's data.
                signatures.add("")
            }
        }
        return answer(OK).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items)
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", data)
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures)
            putString("INAPP_CONTINUATION_TOKEN", null)
        }
    }

    /**
     * Returns OK even for a token not owned, where the real service answers ITEM_NOT_OWNED (8).
     */
    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int {
        synchronized(owned) { owned.removeAll { it.purchaseToken == purchaseToken } }
        return OK
    }

    override fun stub(apiVersion: Int, packageName: String?, type: String?): Int = UNAVAILABLE

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?,
                                           newSku: String?, type: String?, developerPayload: String?): Bundle =
            answer(UNAVAILABLE)

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                                         developerPayload: String?, extraParams: Bundle?): Bundle = answer(UNAVAILABLE)

    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?,
                                    extraParams: Bundle?): Bundle = answer(UNAVAILABLE)

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?,
                                               extraParams: Bundle?): Int = UNAVAILABLE

    private fun answer(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    companion object {
        private const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        private const val STORE_PACKAGE = "com.android.vending"
        private const val SERVICE_NAME = "InAppBillingService"
        private const val OK = 0
        private const val UNAVAILABLE = 3
    }
}
