/*
 * Sells coin packs through Google Play in-app billing and credits them through the app's own
 * server. onCreate builds a fixed catalog for the grid and starts the BillingProcessor. When
 * onBillingInitialized fires, initIAP arms the grid taps and binds the billing service. Once that
 * service connects, restorePurchase replays purchases already owned. A tap runs purchase,
 * onProductPurchased and then refill, which sends the token to the server and animates the balance
 * held in User.currentUser. loadingDialog is shared by these paths as a busy flag.
 */
package com.elbelio.mystream.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.animation.AccelerateInterpolator
import android.widget.GridView
import com.android.vending.billing.IInAppBillingService
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.elbelio.mystream.R
import com.elbelio.mystream.adapter.PurchaseCoinAdapter
import com.elbelio.mystream.model.PurchaseCoin
import com.elbelio.mystream.model.User
import com.elbelio.mystream.service.ApiRequest
import com.facebook.appevents.AppEventsLogger
import java.io.IOException
import java.util.Currency
import kotlinx.android.synthetic.main.activity_refill.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

class RefillActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate and released in onDestroy; onActivityResult dereferences it with !!, so
     * it must exist before any result arrives.
     */
    var billingProcessor: BillingProcessor? = null
    private lateinit var purchaseCoinAdapter : PurchaseCoinAdapter
    /**
     * Grid position indexes this list directly, and refill finds pack amounts here by productId.
     */
    private val purchaseCoins = ArrayList<PurchaseCoin>()
    private lateinit var purchase: PurchaseCoin
    /**
     * Assigned only when the bound service connects; restorePurchase is called only from that
     * callback.
     */
    private lateinit var mService: IInAppBillingService
    /**
     * Assigned in initIAP, which runs only after billing initializes, hence the isInitialized
     * check in onDestroy.
     */
    private lateinit var mServiceConn: ServiceConnection
    /**
     * While showing, it blocks further grid taps; a successful non-restore refill or
     * onBillingError dismisses it.
     */
    lateinit var loadingDialog : Dialog
    lateinit var logger : AppEventsLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setStatusBarTransparent()

        // Results come back through this activity's IBillingHandler methods, so purchases are only
        // wired up after onBillingInitialized.
        billingProcessor = BillingProcessor.newBillingProcessor(this,getString(R.string.play_store_key),this)

        billingProcessor?.initialize()

        logger = AppEventsLogger.newLogger(this)

        // Each productId must match the store item and the server's product; refill looks up the
        // pay and coin amounts by this id.
        purchaseCoins.add(PurchaseCoin("stone_35",R.drawable.stone_35,98,0,35))
        purchaseCoins.add(PurchaseCoin("stone_99",R.drawable.stone_99,278,12,99))
        purchaseCoins.add(PurchaseCoin("stone_179",R.drawable.stone_179,502,38,179))
        purchaseCoins.add(PurchaseCoin("stone_349",R.drawable.stone_349,978,87,349))
        purchaseCoins.add(PurchaseCoin("stone_699",R.drawable.stone_699,1958,197,699))
        purchaseCoins.add(PurchaseCoin("stone_1050",R.drawable.stone_1050,2940,385,1050))
        purchaseCoins.add(PurchaseCoin("stone_2500",R.drawable.stone_2500,7000,1050,2500))
        purchaseCoins.add(PurchaseCoin("stone_4900",R.drawable.stone_4900,13720,2470,4900))
        purchaseCoins.add(PurchaseCoin("stone_8700",R.drawable.stone_8700,24360,4875,8700))

        purchaseCoinAdapter = PurchaseCoinAdapter(this, purchaseCoins)
        val purchaseCoinGridView = findViewById<GridView>(R.id.purchaseCoinGridView)
        purchaseCoinGridView.adapter = purchaseCoinAdapter

        loadingDialog = createLoadingDialog(getString(R.string.dialog_loading_text))

        // Fetches the balance independently of billing, so it can arrive before or after a
        // purchase.
        loadProfileData()

        backBtn.setOnClickListener{
            finish()
        }
    }

    private fun initIAP() {
        billingProcessor?.loadOwnedPurchasesFromGoogle()
        val purchaseCoinGridView = findViewById<GridView>(R.id.purchaseCoinGridView)

        purchaseCoinGridView.setOnItemClickListener { _, _, position, _ ->
            if (!loadingDialog.isShowing()) {
                purchase = purchaseCoins.get(position)
                val isIapReady = BillingProcessor.isIabServiceAvailable(this)
                val isPurchaseSupport = billingProcessor?.isOneTimePurchaseSupported
                // isPurchaseSupport is a nullable Boolean, so a null processor counts as
                // unsupported and shows the alert.
                if (isIapReady && isPurchaseSupport == true) {
                    loadingDialog.show()
                    billingProcessor?.purchase(this, purchase.productId)
                } else {
                    val title = getString(R.string.text_purchase_unavailable_title)
                    val message = getString(R.string.text_purchase_unavailable_text)
                    showAlertDialog(title, message)
                }
            }
        }

        // The raw service connection is used only to list owned purchases; errors during restore
        // are logged and swallowed.
        mServiceConn = object: ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {}
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IInAppBillingService.Stub.asInterface(service)
                try {
                    restorePurchase()
                }catch (e: Exception) {
                    Timber.tag("iap").i("err"+e.message)
                }
            }
        }

        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        // Binding needs an explicit package, because Android 5.0 and later reject implicit service
        // intents in bindService.
        serviceIntent.`package` = "com.android.vending"
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)
    }

    private fun loadProfileData() {
        ApiRequest.getCurrentUserProfile(object : Callback {
            // Runs on an OkHttp worker thread, so the text view is written inside runOnUiThread.
            // Profiles whose type is not "user" leave both the shared user and the label
            // untouched.
            override fun onResponse(call: Call, response: Response) {
                val jsonResponse = response.body()?.string()
                val user = gson.fromJson(jsonResponse, User::class.java)
                if (user.type == "user") {
                    User.currentUser = user
                    runOnUiThread {
                        currentCoinTextView.text = User.currentUser.coin.toString()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    private fun restorePurchase() {
        // Uses billing API version 3 for "inapp" items, with a null continuation token. A
        // RESPONSE_CODE other than 0, the success code, does nothing.
        val ownedItems = mService.getPurchases(3, packageName, "inapp", null)
        val response = ownedItems.getInt("RESPONSE_CODE")
        if (response == 0) {
            val ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
            if (ownedSkus != null) {
                // Each entry is a purchase JSON string. It is refilled with isRestore set, so the
                // server is credited but the dialog and balance on screen are not touched.
                for(token in ownedSkus) {
                    Timber.tag("iap").i("old token")
                    val json = JSONObject(token)
                    val productId = json.optString("productId")
                    val purchaseToken = json.optString("purchaseToken")
                    refill(productId, purchaseToken, true)
                }
            }
            Timber.tag("iap").i("old token: no more")
        }
    }

    private fun refill(productId: String, token: String, isRestore: Boolean = false) {

        // optString yields "" for missing keys, and this guard skips the server call in that case.
        if (productId.isNotEmpty() && token.isNotEmpty()) {
            ApiRequest.topup(productId,token, object: okhttp3.Callback{
                override fun onFailure(call: Call, e: IOException) {
                    Timber.tag("iap").i("failed");
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val jsonResponse = response.body()?.string()
                        val responseObj = JSONObject(jsonResponse)
                        billingProcessor?.consumePurchase(productId)
                        // The status checked is the one in the JSON body, not the HTTP status
                        // code.
                        val status = responseObj.getInt("status")
                        if (status == 200) {
                            billingProcessor?.consumePurchase(productId)
                            val productData = getProductFromProductId(productId)
                            if (productData != null) {
                                // Logs the pack's payAmount as a THB purchase for every credited
                                // refill, restored or not.
                                logger.logPurchase(productData.payAmount.toBigDecimal(), Currency.getInstance("THB"))
                                if (!isRestore) {
                                    runOnUiThread {
                                        loadingDialog.dismiss()
                                        // The displayed total adds both base and extra coins. For
                                        // example, coin 100 with coinReceiveAmount 50 and
                                        // extraCoin 5 gives 155.
                                        val newCoin = User.currentUser.coin + productData.coinReceiveAmount + productData.extraCoin

                                        val startValue = User.currentUser.coin
                                        val endValue = newCoin
                                        // The animation starts from the old value, so
                                        // User.currentUser.coin is updated only after it is set
                                        // up.
                                        currentCoinTextView
                                                .setInterpolator(AccelerateInterpolator())
                                                .countAnimation(startValue,endValue)

                                        User.currentUser.coin = newCoin
                                    }
                                }
                            } else {
                                // Prices are not found
                                throw NullPointerException()
                            }
                        }
                    }catch (e: Exception) {
                        Timber.tag("iap").i(e.message)
                    }
                }
            })
        }
    }

    /**
     * Linear search over the nine packs; returns null when no productId matches.
     */
    fun getProductFromProductId(productId: String): PurchaseCoin? {
        for (purchaseCoinData in purchaseCoins) {
            if (purchaseCoinData.productId == productId) return purchaseCoinData
        }
        return null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBillingInitialized() {
        Timber.tag("iap").i("ready")
        initIAP()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // The !! throws if the library passes null details.
        val token = details!!.purchaseInfo.purchaseData.purchaseToken
        refill(productId,token)
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // Dismissing here clears the busy flag, so the user can tap again after a failed flow.
        loadingDialog.dismiss()
        val title = resources.getString(R.string.iap_error_title)
        val message = resources.getString(R.string.iap_error_message)
        showAlertDialog(title, message,DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
    }

    override fun onDestroy() {
        billingProcessor?.release()
        if (this::mServiceConn.isInitialized) unbindService(mServiceConn)
        super.onDestroy()
    }

    /**
     * Title and message are set only when non-null. OK and cancel both route to okCallback, and
     * cancel passes 0 as which.
     */
    private fun showAlertDialog(title: CharSequence?, message: CharSequence?, okCallback: DialogInterface.OnClickListener? = null) {
        val builder = AlertDialog.Builder(this)
        if (title !=  null) builder.setTitle(title)
        if (message != null) builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("OK", okCallback)
        builder.setOnCancelListener { dialogInterface -> okCallback?.onClick(dialogInterface, 0) }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult returns true when the result belonged to the billing purchase flow;
        // any other result goes to the superclass.
        if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }
}
