/*
 * Shows the screen through which a running challenge can be ended early: by buying a consumable
 * in-app product, by entering a mentor quit code, or by a hidden code that appears after repeated
 * taps. One BillingClient, built in onCreate, serves every purchase path, and
 * ensureBillingConnected connects it on demand before each query or flow. A successful purchase is
 * consumed on an IO coroutine, and then finishDetox stops ChallengeService and clears the pending
 * flag. A pending purchase instead shows a card that polls refreshPurchase every delay
 * milliseconds and counts down on its button each second. While the activity is started,
 * collapseRunnable keeps collapsing the status bar when hideStatus is set.
 */
package com.fenvalix.ddc.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.fenvalix.common.error.ErrorReporter
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.ColorUtil
import com.fenvalix.ddc.R
import com.fenvalix.ddc.context.AppContext
import com.fenvalix.ddc.context.Settings
import com.fenvalix.ddc.service.ChallengeService
import com.fenvalix.ddc.view.HashUtil
import com.fenvalix.ddc.view.ToolbarUtil
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stop Activity.
 */
class StopActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Status bar service object fetched by its string name in onCreate. It stays null if the
     * lookup fails, and collapseStatusBar then does nothing.
     */
    private var statusBarManager: Any? = null

    /**
     * Reflected collapsePanels method of statusBarManager. It is null when the lookup fails, which
     * disables collapsing.
     */
    private var collapseStatusBarMethod: Method? = null

    /**
     * Copied once from Settings.isHideStatus in onCreate. It decides whether onStart, onNewIntent
     * and onStop post or remove collapseRunnable.
     */
    private var hideStatus = false
    /**
     * Main-thread handler created in onCreate. It is still null if onCreate finished early in
     * multi-window mode, so every ?. call on it then does nothing.
     */
    private var handler: Handler? = null

    /**
     * Poll period in milliseconds for a pending purchase. It is used both to requeue
     * refreshPurchaseRunnable and to compute nextRefresh.
     */
    val delay = 30500L

    /**
     * Wall-clock time in milliseconds of the next expected refresh, or -1 when none is scheduled.
     * refreshPurchaseTimeRunnable reads it to draw the countdown.
     */
    var nextRefresh: Long = -1 // Instant

    /**
     * Assigned in onCreate after the early exits. Code that runs after an early finish must not
     * touch it, because an unassigned lateinit throws on access.
     */
    lateinit var billingClient: BillingClient

    /**
     * Runs onReady at once if the client is connected; otherwise it starts a connection and runs
     * onReady only when setup reports OK. Any other setup result, or a disconnect reported later,
     * invokes onError if one was given. Callers that pass no onError silently drop the request in
     * those cases.
     */
    private fun ensureBillingConnected(onReady: () -> Unit, onError: (() -> Unit)? = null) {
        if (billingClient.isReady) {
            onReady()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Logger.logInfo("BUY Connecting ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onReady()
                    } else {
                        onError?.invoke()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Logger.logInfo("BUY Disconnect")
                    onError?.invoke()
                }
            })
        }
    }

    /**
     * Consumes only purchases in the PURCHASED state, so the same one-time product can be bought
     * again for a later challenge; pending ones are skipped. It suspends until the library
     * answers, but the result is only logged and never retried here.
     */
    private suspend fun consume(purchase: Purchase) {
        Logger.logInfo("BUY Consuming ${purchase.purchaseToken} ${purchase.isAcknowledged} ")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val t = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            val result = billingClient.consumePurchase(t)
            Logger.logInfo("BUY Consuming result ${result.billingResult}")
        }
    }

    /**
     * Recovers when the store reports the product as already owned. It queries owned one-time
     * purchases and looks for the current SKU: a PURCHASED match is consumed and then ends the
     * challenge, while a PENDING match with no purchased one shows the pending card and persists
     * the flag. A failed query is only logged.
     */
    private fun handleAlreadyOwned() {
        Logger.logInfo("BUY handleAlreadyOwned")
        ensureBillingConnected(onReady = {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Logger.logWarning("BUY Query failed on already owned: $billingResult")
                    return@queryPurchasesAsync
                }
                val instance = AppContext.settings()
                var purchased = false
                var pending = false
                // Only purchases containing this SKU decide the outcome. Purchases of other
                // products are ignored here but are still consumed by consumeAll below.
                val sku = instance.currentInappSku
                purchases.forEach { p ->
                    if (p.products.contains(sku)) {
                        when (p.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                purchased = true
                                // Each purchased match gets its own coroutine: consume runs on IO,
                                // then finishDetox and finish run back on the main scope.
                                launch {
                                    // Consume on IO thread
                                    withContext(Dispatchers.IO) {
                                        consume(p)
                                    }
                                    finishDetox()
                                    finish()
                                }
                            }
                            Purchase.PurchaseState.PENDING -> pending = true
                            else -> {}
                        }
                    }
                }
                // If purchased, consume all remaining purchases
                if (purchased) {
                    // After a match, consumeAll with its default timestamp of 0 consumes every
                    // owned purchase, so no leftover purchase of any product stays owned.
                    launch {
                        withContext(Dispatchers.IO) {
                            consumeAll()
                        }
                    }
                } else {
                    // Pending is acted on only when nothing was purchased, so a purchased match
                    // takes precedence over a pending one.
                    if (pending) {
                        Toast.makeText(this, R.string.purchase_pending, Toast.LENGTH_LONG).show()
                        showPendingCard()
                        AppContext.settings().setPurchasePending()
                    }
                }
            }
        })
    }

    /**
     * Queries owned one-time purchases and consumes each one made before beforeTimestamp, or all
     * of them when it is 0. The work happens in callbacks and launched coroutines, so this returns
     * once the query has been started, not after the consumes finish.
     */
    private suspend fun consumeAll(beforeTimestamp: Long = 0L) {
        Logger.logInfo("BUY Consuming all")
        ensureBillingConnected(onReady = {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Logger.logWarning("BUY Consume failed: ${billingResult}")
                    return@queryPurchasesAsync
                }
                purchases.forEach {
                    it.products.forEach { p -> Logger.logWarning("BUY Purchase $p ${it.purchaseTime} ${it.purchaseState} ") }
                }
                // Example: with beforeTimestamp 1000, a purchase at time 999 is consumed and one
                // at time 1000 is kept.
                purchases.filter { beforeTimestamp == 0L || it.purchaseTime < beforeTimestamp }.forEach {
                    it.products.forEach { p -> Logger.logInfo("Consuming: $p time ${it.purchaseTime} state ${it.purchaseState}") }
                    launch { withContext(Dispatchers.IO) { consume(it) } }
                }
            }
        })
    }

    /**
     * The toolbar up arrow closes the screen; the item is still passed to the superclass, whose
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Because start() uses SINGLE_TOP, a relaunch while this screen is on top arrives here instead
     * of onCreate. The service is hidden again and collapsing is reposted.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ChallengeService.hide(applicationContext)
        if (hideStatus) handler?.post(collapseRunnable)
    }

    /**
     * Order matters here: AppContext must be initialised before any settings lookup, and the
     * layout must be set before findViewById. The screen refuses to run in multi-window mode or
     * when no challenge is running, and it finishes before billing or any listener is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContext.initAll(applicationContext)
        setContentView(R.layout.activity_stop)
        if (isInMultiWindowMode) {
            Logger.logInfo("StopActivity: isMultiWindow")
            finish()
            return
        }
        window.navigationBarColor = ColorUtil.getColor(this, R.color.t2)
        window.statusBarColor = ColorUtil.getColor(this, R.color.t5)
        handler = Handler()
        ToolbarUtil.apply(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (!ChallengeService.isRunning()) { finish(); return }

        val toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.ctoolbar)
        toolbarLayout.title = getString(R.string.stop_title)

        val challenge = AppContext.settings().currentChallenge

        // The alternative text is shown only when a challenge exists and still has emergency uses
        // left.
        if (challenge != null && AppContext.settings().getEmergencyUseLeft(challenge) > 0) {
            findViewById<TextView>(R.id.stop_text).text = getString(R.string.stop_text_has_allowence)
        }

        // Enabling pending purchases for one-time products lets the listener below receive PENDING
        // purchases, which drive the pending card.
        val pendingPurchases = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()
        // Purchase updates from launchBillingFlow arrive in this listener. PURCHASED items are
        // consumed in the background, and the challenge ends without waiting for the consumption
        // to finish. PENDING items show the card and set the persisted flag, and
        // ITEM_ALREADY_OWNED defers to handleAlreadyOwned. Any other response code is only logged.
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                Logger.logInfo("BUY Purchase update ${billingResult.responseCode} ")
                var consumed = false
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.logInfo("BUY Purchased! ")
                    purchases?.forEach { p ->
                        p.products.forEach { product -> Logger.logInfo("BUY consume $product time ${p.purchaseTime} state ${p.purchaseState}") }
                        if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            launch { withContext(Dispatchers.IO) { consume(p) } }
                            consumed = true
                        } else if (p.purchaseState == Purchase.PurchaseState.PENDING) {
                            Toast.makeText(this, R.string.purchase_pending, Toast.LENGTH_LONG).show()
                            showPendingCard()
                            AppContext.settings().setPurchasePending()
                        }
                    }
                    // Finishing happens once, after the loop, even when several purchases were
                    // consumed.
                    if (consumed) {
                        finishDetox()
                        finish()
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Logger.logInfo("BUY Already owned checking state")
                    handleAlreadyOwned()
                }
            }
            .enablePendingPurchases(pendingPurchases)
            .build()

        findViewById<View>(R.id.menu_report_bug).setOnClickListener {
            val reporter = ErrorReporter.getInstance()
            val dialog = reporter.provideOnDemandDialog(this)
            dialog.show()
        }

        // Tapping stop connects billing if needed and then, in a coroutine, looks up product
        // details for the current SKU on IO and launches the purchase flow on the main thread. A
        // missing product is mapped to ITEM_UNAVAILABLE so it shares the error handling below. If
        // the connection fails, a no-billing toast is shown instead.
        findViewById<View>(R.id.stop).setOnClickListener {it ->
            ensureBillingConnected(onReady = {
                launch {
                    val sku = AppContext.settings().currentInappSku
                    val productList = listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                    val queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
                    val productDetailsResult = withContext(Dispatchers.IO) { billingClient.queryProductDetails(queryParams) }
                    val productDetails = productDetailsResult.productDetailsList?.firstOrNull()
                    val responseCode = if (productDetails != null) {
                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                        val result = billingClient.launchBillingFlow(this@StopActivity, billingFlowParams)
                        result.responseCode
                    } else {
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                    }
                    Logger.logInfo("BUY Purchase flow $responseCode")
                    // OK only means the flow opened. The outcome of the purchase arrives later
                    // through the listener set in onCreate.
                    when (responseCode) {
                        BillingClient.BillingResponseCode.OK -> Logger.logInfo("BUY Purchase flow OK")
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleAlreadyOwned()
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                            // The checks run in order: no network first; then, if no mentor code
                            // is set, the challenge is ended and the screen closed; otherwise a
                            // generic billing error is shown.
                            when {
                                !isOnline() -> Toast.makeText(this@StopActivity, R.string.no_network, Toast.LENGTH_LONG).show()
                                !AppContext.settings().hasMentorsCode() -> {
                                    Toast.makeText(this@StopActivity, R.string.billing_error_no_mentor, Toast.LENGTH_LONG).show()
                                    finishDetox()
                                    finish()
                                }
                                else -> Toast.makeText(this@StopActivity, R.string.billing_error, Toast.LENGTH_LONG).show()
                            }
                        }
                        BillingClient.BillingResponseCode.USER_CANCELED -> Toast.makeText(this@StopActivity, R.string.billing_error_retry, Toast.LENGTH_LONG).show()
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        BillingClient.BillingResponseCode.NETWORK_ERROR -> Toast.makeText(this@StopActivity, R.string.no_network, Toast.LENGTH_LONG).show()
                        else -> Toast.makeText(this@StopActivity, R.string.unknown_error, Toast.LENGTH_LONG).show()
                    }
                }
            }, onError = {
                Toast.makeText(applicationContext, R.string.no_billing, Toast.LENGTH_LONG).show()
            })
        }

        // Reflection lookup of a system service by name. Any failure is swallowed and leaves the
        // fields null, so collapseStatusBar skips its work.
        try {
            statusBarManager = AppContext.getInstance().context.getSystemService("statusbar")
            collapseStatusBarMethod = statusBarManager?.javaClass?.getMethod("collapsePanels")
        } catch (e: Exception) {
        }

        // hideStatus is read once here, so a changed setting takes effect only in a new instance
        // of this screen.
        val settings = Settings(this)
        hideStatus = settings.isHideStatus
        // The mentor field appears only when a mentor code is configured. Every edit is checked,
        // and a valid code ends the challenge, but the screen itself stays open.
        if (settings.hasMentorsCode()) {

            findViewById<View>(R.id.mentor_code_text).visibility = View.VISIBLE
            findViewById<View>(R.id.mentor_code).visibility = View.VISIBLE

            findViewById<EditText>(R.id.mentor_code).addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    val code = s.toString()
                    if (settings.isMentorQuitCodeValid(code)) {
                        Logger.logInfo("StopActivity: Mentor code accepted")
                        finishDetox()
                    }
                }
            })
        }

        // Each tap on lr1 increments lrCounter, and from the eleventh tap on, lr2 is made visible
        // and given a text watcher.
        findViewById<View>(R.id.lr1).setOnClickListener {
            lrCounter++
            if (lrCounter > 10) {
                findViewById<View>(R.id.lr2).visibility = View.VISIBLE
                findViewById<EditText>(R.id.lr2).addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable) {
                        val code = p0.toString()
                        // Only a 32-character entry is compared against getLrHash. A match stores
                        // that hash under key c in the lr preferences, which changes the next
                        // expected value, and then ends the challenge.
                        if (code.length == 32) {
                            val hash = getLrHash()
                            Logger.logInfo("LR '$p0'")
                            Logger.logInfo("LR '$hash'")
                            if (code == hash) {
                                getSharedPreferences("lr", Context.MODE_PRIVATE).edit().putString("c", hash).apply()
                                finishDetox()
                            }
                        }
                    }
                })
            }
        }

        // A purchase left pending from an earlier session restores the card and its polling.
        if (AppContext.settings().isPurchasePending) {
            showPendingCard()
        }
    }

    /**
     * Entering multi-window mode while this screen is shown closes it, matching the check in
     * onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isInMultiWindowMode) {
            Logger.logInfo("StopActivity: onConfigurationChanged isMultiWindow")
            finish()
            return
        }
    }

    /**
     * Counts taps on lr1 for the life of this activity instance and is never reset.
     */
    private var lrCounter = 0

    /**
     * Shows the card and reschedules both runnables. Removing each one before posting keeps a
     * single queued copy even when this is called repeatedly. The button refreshes at once and
     * moves the countdown target, while the queued poll keeps its own time.
     */
    private fun showPendingCard() {
        findViewById<ViewGroup>(R.id.pending_card).visibility = View.VISIBLE
        findViewById<View>(R.id.pending_button).setOnClickListener { refreshPurchase();
            nextRefresh = System.currentTimeMillis() + delay
        }
        handler?.removeCallbacks(refreshPurchaseRunnable)
        handler?.postDelayed(refreshPurchaseRunnable, delay)
        handler?.removeCallbacks(refreshPurchaseTimeRunnable)
        handler?.postDelayed(refreshPurchaseTimeRunnable, 1000)
        nextRefresh = System.currentTimeMillis() + delay
    }

    /**
     * Polls owned one-time purchases for the current SKU. The first PURCHASED match is consumed
     * and ends the challenge, and scanning stops there. If no match is pending while the persisted
     * flag is set, the card is hidden and the flag cleared. A non-OK result changes nothing.
     */
    fun refreshPurchase() {
        Logger.logInfo("BUY Refresh purchase")
        ensureBillingConnected(onReady = {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { billingResult, purchasesList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Determine if any item is in PENDING state
                    var foundPending = false
                    val sku = AppContext.settings().currentInappSku
                    purchasesList.forEach { p ->
                        Logger.logInfo("BUY Refreshing purchase: ${p.products} state: ${p.purchaseState}")
                        if (p.products.contains(sku)) {
                            if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                Logger.logInfo("BUY Refreshing product found purchased")
                                launch {
                                    withContext(Dispatchers.IO) { consume(p) }
                                    finishDetox()
                                    finish()
                                }
                                // This label returns from the whole callback, so the pending
                                // cleanup below is skipped once a purchase is found.
                                return@queryPurchasesAsync
                            } else if (p.purchaseState == Purchase.PurchaseState.PENDING) {
                                foundPending = true
                            }
                        }
                    }
                    // If no state is pending anymore, hide pending mode
                    if (!foundPending && AppContext.settings().isPurchasePending) {
                        Logger.logInfo("BUY Refreshing: no pending or purchased items found, hiding pending card")
                        hidePendingCard()
                        AppContext.settings().resetPurchasePending()
                    }
                }
            }
        })
    }

    /**
     * Hides the card, cancels both runnables and sets nextRefresh to -1 to mark that no refresh is
     * scheduled; finishDetox also calls this.
     */
    private fun hidePendingCard() {
        findViewById<ViewGroup>(R.id.pending_card).visibility = View.GONE
        handler?.removeCallbacks(refreshPurchaseRunnable)
        handler?.removeCallbacks(refreshPurchaseTimeRunnable)
        nextRefresh = -1
    }

    /**
     * A self-rescheduling poll: each run refreshes, moves nextRefresh and requeues itself delay
     * milliseconds later until hidePendingCard removes it.
     */
    private val refreshPurchaseRunnable: Runnable = object : Runnable {
        override fun run() {
            refreshPurchase()
            nextRefresh = System.currentTimeMillis() + delay
            handler?.removeCallbacks(this)
            handler?.postDelayed(this, delay)
        }
    }

    /**
     * Redraws the button label once per second. Example: with 12400 ms left, toSeconds truncates
     * to 12 and the label ends in " 12s"; with less than a second left, the plain text is shown.
     * When nextRefresh is -1, it shows the plain text and stops rescheduling itself.
     */
    private val refreshPurchaseTimeRunnable: Runnable = object : Runnable {
        override fun run() {
            if (nextRefresh == -1L) {
                val pendingButton : Button = findViewById(R.id.pending_button)
                pendingButton.setText(com.fenvalix.ddc.R.string.refresh_now)
                return
            }
            val timeLeft = nextRefresh - System.currentTimeMillis()

            val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(timeLeft)

            val pendingButton : Button = findViewById(R.id.pending_button)
            if (seconds > 0) {
                pendingButton.setText(getString(com.fenvalix.ddc.R.string.refresh_now) + " ${seconds}s")
            } else {
                pendingButton.setText(com.fenvalix.ddc.R.string.refresh_now)
            }

            handler?.removeCallbacks(this)
            handler?.postDelayed(this, 1000)
        }
    }

    /**
     * True only if the active network reports internet capability. A missing service, no active
     * network or any exception all give false. It is used only to choose which error toast to
     * show.
     */
    internal fun isOnline(): Boolean {
        return try {
            val connManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            val hasNet = connManager?.activeNetwork?.let { net ->
                connManager.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: false
            hasNet
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Repeats every 250 ms while the screen is started with hideStatus set. Each run collapses the
     * status bar and, below Android 12, broadcasts a close-system-dialogs intent. In multi-window
     * mode it finishes the activity instead of requeueing itself; otherwise onStop removes it.
     */
    private val collapseRunnable = object : Runnable {
        override fun run() {
            collapseStatusBar()

            // Close system dialogs only for pre Android 12 versions
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val intent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    applicationContext.sendBroadcast(intent)
                }
            } catch (e: Exception) {
            }

            if (isInMultiWindowMode) {
                Logger.logInfo("StopActivity: runnable isMultiWindow")
                finish()
            } else {
                handler?.removeCallbacks(this)
                handler?.postDelayed(this, 250)
            }
        }
    }

    /**
     * Invokes the reflected method only when hideStatus is set and the lookup succeeded.
     * Exceptions are logged and not rethrown.
     */
    private fun collapseStatusBar() {
        try {
            if (hideStatus && collapseStatusBarMethod != null)
                collapseStatusBarMethod?.invoke(statusBarManager)
        } catch (e: Exception) {
            Logger.logSevere(e)
        }
    }

    /**
     * Builds the expected lr code from the local time at minute resolution, the SDK level, the
     * device model, a fixed string and the previously stored code, which is empty the first time,
     * and hashes the result with HashUtil. Because the time is part of the input, the expected
     * value changes every minute.
     */
    internal fun getLrHash(): String {
        val prev = getSharedPreferences("lr", Context.MODE_PRIVATE).getString("c","")
        Logger.logInfo("PREV LR '$prev'")

        val d = SimpleDateFormat("yyyyMMddHHmm").format(Date())
        val text = d + Build.VERSION.SDK_INT + Build.MODEL + "11.43" + prev
        Logger.logInfo("LR HASH '$text'")
        val value = HashUtil.hash(text)
        return value
    }

    /**
     * Ends the challenge: stops the service, records the quit time, and clears the
     * pending-purchase card and flag. It does not close the activity; each caller decides whether
     * to call finish.
     */
    fun finishDetox() {
        Logger.logInfo("BUY purchased Finishing Detox Alarm")
        ChallengeService.stop(applicationContext)
        AppContext.settings().setLastQuitTime(System.currentTimeMillis())
        hidePendingCard()
        AppContext.settings().resetPurchasePending()
    }

    /**
     * While visible, the service is hidden and collapsing starts if enabled. A persisted pending
     * purchase also restores the card and is checked at once.
     */
    override fun onStart() {
        super.onStart()
        ChallengeService.hide(applicationContext)
        if (hideStatus) handler?.post(collapseRunnable)
        if (AppContext.settings().isPurchasePending) {
            showPendingCard()
            refreshPurchase()
        }
    }

    /**
     * Mirrors onStart by showing the service again and stopping collapsing. Pending-purchase
     * polling is left running.
     */
    override fun onStop() {
        super.onStop()
        ChallengeService.show(applicationContext)
        if (hideStatus) handler?.removeCallbacks(collapseRunnable)
    }

    /**
     * The try also covers the case where billingClient was never assigned because onCreate
     * finished early.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingClient.endConnection()
        } catch (e: Exception) {
            Logger.logSevere(e)
        }
    }

    companion object {
        /**
         * NEW_TASK lets non-activity contexts start this screen, and SINGLE_TOP routes repeated
         * starts to onNewIntent.
         */
        @JvmStatic fun start(context: Context) {
            val intent = Intent(context.applicationContext, StopActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }
    }
}
