/*
 * Looks up the local price of one in-app product through Google Play Billing and hands it on.
 * refreshAccountabilityPrice builds a new BillingClient on each call and connects it. It then
 * queries product details for the SKU held in AppContext settings. On a match it stores the
 * formatted price in settings and passes it to the registered Listener. Call setListener before
 * refreshing if the price should be reported; otherwise it is only stored. Every step after the
 * connect runs in asynchronous callbacks, so the result arrives after refreshAccountabilityPrice
 * has returned.
 */
package com.fenvalix.ddc.service

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.fenvalix.common.logging.Logger
import com.fenvalix.ddc.context.AppContext

class BillingService(val context: Context) {

    /**
     * Assigned by refreshAccountabilityPrice, which must run before anything else reads this
     * field; the callbacks below read the field rather than a local copy.
     */
    private lateinit var billingClient: BillingClient

    private var listener: Listener? = null

    /**
     * Returns this so calls can be chained, e.g.
     * BillingService(ctx).setListener(l).refreshAccountabilityPrice().
     */
    fun setListener(listener: Listener): BillingService {
        this.listener = listener
        return this
    }

    fun refreshAccountabilityPrice() {
        val settings = AppContext.settings()
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        // The purchase listener only logs order ids; purchases may be null, and then nothing is
        // logged.
        billingClient = BillingClient.newBuilder(context)
            .setListener { billingResult, purchases ->
                if (purchases != null) {
                    for (purchase in purchases) {
                        Logger.logInfo("BUY purchased " + purchase.orderId )
                    }
                }
            }
            .enablePendingPurchases(pendingPurchasesParams)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.logInfo("BUY Connecting " + billingResult.responseCode)

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.logInfo("BUY Connecting RESULT_OK")
                    // The SKU is read when setup finishes, not when the refresh was started.
                    val currentInappSku = settings.currentInappSku
                    // With no SKU there is nothing to query, so the connection is closed at once.
                    if (currentInappSku.isNullOrEmpty()) {
                        Logger.logWarning("BUY currentInappSku is null or empty")
                        billingClient.endConnection()
                        return
                    }

                    val productList = listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("inapp")
                            .setProductId(currentInappSku)
                            .build()
                    )
                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()
                    Logger.logInfo("BUY Query async")
                    billingClient.queryProductDetailsAsync(params) { result, queryProductDetailsResult ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            val productDetailsList = queryProductDetailsResult.productDetailsList
                            for (productDetails in productDetailsList) {
                                Logger.logInfo("BUY " + productDetails.productId + " " + productDetails.name + " " + productDetails.title + " =? " + currentInappSku)
                                // Only an entry with the same id and a one-time offer can supply a
                                // formatted price; any other entry is logged and skipped.
                                if (productDetails.productId == currentInappSku && productDetails.oneTimePurchaseOfferDetails != null) {
                                    val price = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                                    Logger.logInfo("BUY price " + price)
                                    if (price != null) {
                                        // The price is saved before the listener is told, so a
                                        // listener that reads settings already sees the new value.
                                        settings.setLocalInappPrice(price)
                                        listener?.onPriceUpdate(price)
                                    }
                                    billingClient.endConnection()
                                }
                            }
                        } else {
                            Logger.logWarning("BUY queryProductDetailsAsync failed: " + result.responseCode)
                            billingClient.endConnection()
                        }
                    }
                } else {
                    billingClient.endConnection()
                }
            }

            // Only logged; no reconnect is attempted here.
            override fun onBillingServiceDisconnected() {
                Logger.logInfo("BUY Disconnect ")
            }
        })
    }

    interface Listener {
        fun onPriceUpdate(price: String)
    }
}
