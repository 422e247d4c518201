/*
 * Drives the coin refill screen under Robolectric against the test backend and a StandInBilling
 * instance. Each test opens the screen through open, then either taps a pack and answers the
 * billing library's purchase request through callOnActivityResult, or calls onProductPurchased
 * directly. Assertions read the dialog shown, the balance text, and the coins held by backend and
 * User.currentUser. buy needs the order tap, answer, idle: the loading dialog must be up after the
 * tap and gone once the answer is handled.
 */
package com.elbelio.mystream.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper.getMainLooper
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.TransactionDetails
import com.elbelio.mystream.BackendTest
import com.elbelio.mystream.R
import com.elbelio.mystream.backend.StandInBilling
import com.elbelio.mystream.model.User
import kotlinx.android.synthetic.main.activity_refill.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class RefillActivityTest : BackendTest() {

    /** Signs in a new user (100 coins), opens the screen, waits for the balance and for billing to be initialised. */
    private fun open(billing: StandInBilling): RefillActivity {
        billing.register(RuntimeEnvironment.getApplication())
        signIn("refill-user")
        val activity = Robolectric.buildActivity(RefillActivity::class.java).setup().get()
        // The listener check stands for billing being initialised, as the doc comment above says;
        // a tap before it would find no listener to call.
        settle { activity.currentCoinTextView.text == "100" && activity.purchaseCoinGridView.onItemClickListener != null }
        return activity
    }

    private fun tapPack(activity: RefillActivity, position: Int) {
        val grid = activity.purchaseCoinGridView
        // The row view comes from the adapter rather than the grid's children, which need not
        // exist without a layout pass; idling afterwards runs whatever the click posted.
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, 0)
        shadowOf(getMainLooper()).idle()
    }

    /** Taps a pack, then the buy screen answers the library's request; returns the dialog shown. */
    private fun buy(activity: RefillActivity, position: Int, resultCode: Int, data: Intent): AlertDialog {
        tapPack(activity, position)
        assertTrue(activity.loadingDialog.isShowing)
        // The request code is read from the last IntentSender the activity launched, so the result
        // reaches the billing library's pending request rather than a guessed code.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, resultCode, data)
        shadowOf(getMainLooper()).idle()
        assertFalse(activity.loadingDialog.isShowing)
        // This is the latest dialog overall, which is why the cancelled/unsigned test uses
        // assertNotSame to prove a second dialog was shown.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun title(dialog: AlertDialog) = shadowOf(dialog).title.toString()

    /**
     * Only productId and purchaseToken vary per call; orderId and purchaseState are fixed.
     */
    private fun purchaseJson(productId: String, token: String) = JSONObject().put("productId", productId)
            .put("purchaseToken", token).put("orderId", "GPA.1").put("purchaseState", 0).toString()

    @Test
    fun showsBalanceAndNinePacksAndBackCloses() {
        val activity = open(StandInBilling())
        assertEquals("100", activity.currentCoinTextView.text.toString())
        // Nine packs, as many as the product ids in StandInBackend's productCoins table.
        assertEquals(9, activity.purchaseCoinGridView.adapter.count)
        activity.backBtn.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storeWithoutInAppBillingShowsPurchaseUnavailable() {
        val activity = open(StandInBilling().apply { inAppSupported = false })
        tapPack(activity, 0)
        assertEquals(activity.getString(R.string.text_purchase_unavailable_title), title(ShadowAlertDialog.getLatestAlertDialog()))
    }

    @Test
    fun unpaidOrUnsignedPurchaseCreditsNothingButVerifiedOneCountsUp() {
        val activity = open(StandInBilling())
        val errorTitle = activity.getString(R.string.iap_error_title)
        // RESULT_CANCELED with RESPONSE_CODE 1 is the billing answer for a purchase the user
        // cancelled.
        val cancelled = buy(activity, 1, Activity.RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", 1))
        assertEquals(errorTitle, title(cancelled))
        // A paid answer whose signature the store key can't verify is refused as well.
        val unsigned = buy(activity, 1, Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson("stone_99", "unsigned-99")).putExtra("INAPP_DATA_SIGNATURE", "sig"))
        assertNotSame(cancelled, unsigned)
        assertEquals(errorTitle, title(unsigned))
        // Neither refused answer reached topup, so the balance is still the 100 given at sign-in.
        assertEquals(100, backend.coinOf(User.currentUser.uuid))

        // A purchase past the signature check is credited on the server and counted up on screen.
        activity.onProductPurchased("stone_179", TransactionDetails(PurchaseInfo(purchaseJson("stone_179", "paid-179"), "sig")))
        // The count-up runs on the main looper, so each settle round advances 2 s of looper time
        // before reading the text.
        settle {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
            activity.currentCoinTextView.text == "640"
        }
        // In StandInBackend, stone_179 is worth 502 + 38 = 540 coins, so 100 + 540 = 640, both on
        // the server and in the cached user.
        assertEquals(640, backend.coinOf(User.currentUser.uuid))
        assertEquals(640, User.currentUser.coin)
    }

    @Test
    fun ownedPurchaseIsRestoredThroughTopupAndConsumed() {
        val billing = StandInBilling().apply { own("stone_99", "owned-99") }
        val activity = open(billing)
        // With an owned stone_99 purchase, opening the screen alone tops up 278 + 12 = 290 coins;
        // no pack is tapped.
        settle { backend.coinOf(User.currentUser.uuid) == 100 + 290 }
        // An empty inapp purchase list means the restored purchase was consumed after the top-up.
        settle { billing.getPurchases(3, activity.packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!.isEmpty() }
    }
}
