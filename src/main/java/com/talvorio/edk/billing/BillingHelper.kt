/*
 * Connects a Unity object to Google Play Billing: it looks up in-app product details, starts
 * purchase flows, acknowledges completed purchases and reports owned products back as hand-built
 * JSON text through unitySendMessage. initialize must run first, because it creates the lateinit
 * client and registers this object as the purchase listener. Each query goes through RunTask,
 * which runs the work at once when connected, or otherwise connects and runs it from the setup
 * callback. Purchase results arrive in onPurchasesUpdated, which acknowledges and announces each
 * product, then refetches the owned list and hides Unity's waiting screen.
 */
package com.talvorio.edk.billing

import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BillingHelper(val _unityObjectName:String, _edipActivity :IEDiPSDKObjectActivity): EDiPSDKObject(_unityObjectName, _edipActivity), PurchasesUpdatedListener {


    private val TAG = "BillingHelper"
    /**
     * Set true only by a setup that returns OK and set false on disconnect; RunTask reads it to
     * decide whether to connect first.
     */
    private var m_isConnected = false
    /**
     * Any method that uses the client before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_billingClient:BillingClient

    fun initialize() : Boolean {

        registerEDiPSDKObject(this)

        // Passing this as the listener routes every purchase flow result into onPurchasesUpdated.
        m_billingClient = BillingClient.newBuilder(edipActivity.getActivity())
            .setListener(this)
            .enablePendingPurchases()
            .build()

        return true
    }

    fun destroy()
    {
        unregisterEDiPSDKObject(this)

    }


    /**
     * The task runs only when setup returns OK; on any other code it is logged and dropped, so
     * Unity gets no reply for that request.
     */
    private fun Connect(taskCallback: () -> Unit)
    {
        m_billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK)
                {
                    // The BillingClient is ready. You can query purchases here.
                    m_isConnected = true
                    taskCallback()
                }
                else
                {
                    Log.d(TAG, "BillingClient connection error, BillingResponseCode = ${billingResult.responseCode}")
                }
            }
            override fun onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                m_isConnected = false
            }
        })
    }

    /**
     * Each call made while not connected starts its own connection attempt and hands its task to
     * that attempt.
     */
    private fun  RunTask(taskCallback: () -> Unit){

        if (m_isConnected)
            taskCallback()
        else
            Connect(taskCallback)

    }

    private fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // The acknowledgement result is ignored; an unacknowledged purchase is retried the next
        // time processPurchasesList sees it.
        m_billingClient.acknowledgePurchase(params) { }
    }

    override  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
    {
        // Only purchases in the PURCHASED state are acknowledged and announced; pending ones are
        // skipped here.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach {
                purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                    if (!purchase.isAcknowledged) {
                        val purchaseToken = purchase.purchaseToken
                        acknowledgePurchase(purchaseToken)
                    }

                    purchase.products.forEach {
                        productId ->
                        edipActivity.unitySendMessage(unityObjectName, "ProductPurchased", productId)
                    }

                }
            }

            // Refreshes Unity's full list of owned products after the new purchases have been
            // handled.
            fetchTransactions()

            // Every branch sends HidePurchaseWaitingScreen, so Unity's waiting screen is closed
            // whatever the result code.
            edipActivity.unitySendMessage(unityObjectName, "HidePurchaseWaitingScreen", "")

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            edipActivity.unitySendMessage(unityObjectName, "HidePurchaseWaitingScreen", "")

        } else {
            // Handle any other error codes.

            edipActivity.unitySendMessage(unityObjectName, "HidePurchaseWaitingScreen", "")
        }
    }


    /**
     * An empty array returns without any message to Unity, which also keeps the log line below
     * from reading a missing first element.
     */
    fun querySkuDetailsAsync(skuList: Array<String>) {
        if (skuList.isEmpty())
            return

        Log.d(TAG, "querySkuDetailsAsync: m_billingClient.isReady = ${m_billingClient.isReady}")

        Log.d(TAG, "querySkuDetailsAsync: skuList = ${skuList.asList()[0]}")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList.asList()).setType(BillingClient.SkuType.INAPP)

        RunTask {
            m_billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->

                Log.d(TAG, "querySkuDetailsAsync: responseCode = ${billingResult.responseCode}")

                // If the response code is not OK, no ProductsInfoResult is sent.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!=null) {
                    val sb = StringBuilder()
                    sb.append("[").appendLine()
                    skuDetailsList.forEachIndexed { index, skuDetails ->
                        sb.append("{").appendLine()
                        sb.append("\"ProductId\": \"${skuDetails.sku}\",").appendLine()
                        sb.append("\"Title\": \"${skuDetails.title}\",").appendLine()
                        sb.append("\"Description\": \"${skuDetails.description}\",").appendLine()
                        sb.append("\"Price\": \"${skuDetails.price}\"").appendLine()
                        // Only the last entry closes without a comma; for two SKUs the output is
                        // "[", "{...},", "{...}", "]", each on its own line.
                        if (index == skuDetailsList.size - 1)
                            sb.append("}").appendLine()
                        else
                            sb.append("},").appendLine()
                    }
                    sb.append("]").appendLine()

                    edipActivity.unitySendMessage(unityObjectName, "ProductsInfoResult", sb.toString())
                }
            }
        }
    }

    /**
     * Returns true once the work is queued, not once it succeeds; the outcome arrives later in
     * onPurchasesUpdated, and if the lookup does not return exactly one product, no flow starts
     * and nothing is sent.
     */
    fun purchase(productId: String) : Boolean
    {
        val productIdArray = listOf(productId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(productIdArray).setType(BillingClient.SkuType.INAPP)


        RunTask{
            m_billingClient.querySkuDetailsAsync(params.build())
            { billingResult, skuDetailsList ->
                // Process the result.

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!=null && skuDetailsList.size == 1 && skuDetailsList[0]!=null) {

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()

                    m_billingClient.launchBillingFlow(edipActivity.getActivity(), billingFlowParams)
                }
            }
        }

        return true
    }

    /**
     * Builds the owned list and acknowledges any PURCHASED entry that has not been acknowledged
     * yet, so each fetch also catches up on earlier acknowledgements that failed. For states
     * PURCHASED, PENDING, PURCHASED, lastListedIndex is 2, so entry 0 ends with "}," and entry 2
     * ends with "}".
     */
    internal fun processPurchasesList(purchases: List<Purchase>)
    {

        val sb = StringBuilder()

        sb.append("[").appendLine()

        // Only purchased entries are listed, so the last of them closes the list without a comma.
        val lastListedIndex = purchases.indexOfLast { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        purchases.forEachIndexed {
                index, purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                if (!purchase.isAcknowledged) {
                    val purchaseToken = purchase.purchaseToken
                    acknowledgePurchase(purchaseToken)
                }

                purchase.products.forEach {
                    productId ->

                    sb.append("{").appendLine()
                    sb.append("\"ProductId\": \"${productId}\",").appendLine()
                    // The orderId fills both transaction fields.
                    sb.append("\"TransactionId\": \"${purchase.orderId}\",").appendLine()
                    sb.append("\"OriginalTransactionId\": \"${purchase.orderId}\",").appendLine()
                    // purchaseTime is in milliseconds since the epoch.
                    sb.append("\"PurchaseDate\": \"${purchase.purchaseTime}\"").appendLine()
                    if (index == lastListedIndex)
                        sb.append("}").appendLine()
                    else
                        sb.append("},").appendLine()

                }
            }
        }

        sb.append("]").appendLine()

        // With no PURCHASED entries the message is just "[" and "]".
        edipActivity.unitySendMessage(unityObjectName, "FetchPurchasedProductsResult", sb.toString())

    }

    fun fetchTransactions()
    {
        RunTask {

            // runBlocking holds the thread that runs the task until the launched child coroutine,
            // and with it the suspending queryPurchasesAsync, has finished.
            runBlocking {
                launch {

                    val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()
                    val purchasesResult = m_billingClient.queryPurchasesAsync(params)
                    processPurchasesList(purchasesResult.purchasesList)

                }
            }
        }
    }

    fun restorePurchases()
    {
        RunTask {

            val params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()
            // The history list itself is not used; a successful history query only triggers
            // fetchTransactions, so Unity receives the current owned list.
            m_billingClient.queryPurchaseHistoryAsync(params) { billingResult, purchasesHistoryList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesHistoryList != null) {

                    fetchTransactions()

                }
            }
        }
    }




}
