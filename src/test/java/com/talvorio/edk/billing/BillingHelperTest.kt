/*
 * Drives BillingHelper against a billing client in which only products passed to markPaid complete
 * a purchase. Unity messages are read back, and the JSON payloads of ProductsInfoResult and
 * FetchPurchasedProductsResult are parsed. Each test builds and initializes a fresh helper on a
 * launched game.
 */
package com.talvorio.edk.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.talvorio.edk.launchGame
import com.talvorio.edk.unityMessages
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingHelperTest {
    private val billing = BillingHelper("Billing", launchGame()).apply { initialize() }

    @After
    fun destroy() = billing.destroy()

    /** The JSON of each Unity message of [method], parsed. */
    private fun results(method: String) = unityMessages().filter { it.startsWith("Billing.$method: ") }.map { JSONArray(it.substringAfter(": ")) }

    /**
     * Reads the ProductId of every entry, in array order.
     */
    private fun productIds(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).getString("ProductId") }

    /**
     * Asks the client directly which purchases it holds, bypassing the helper; runBlocking waits
     * for the suspend query.
     */
    private fun storePurchases() = runBlocking { billing.m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build()).purchasesList }

    @Test
    fun productsInfoListsEachProductAskedFor() {
        billing.querySkuDetailsAsync(arrayOf("gold", "gems"))
        // An empty product list sends no ProductsInfoResult, which is why single() finds exactly
        // one.
        billing.querySkuDetailsAsync(arrayOf())

        val products = results("ProductsInfoResult").single()
        assertEquals(listOf("gold", "gems"), productIds(products))
        val gold = products.getJSONObject(0)
        // Key order is fixed as ProductId, Title, Description, Price; the client titles each
        // product by its id, hence "gold".
        assertEquals(listOf("ProductId", "Title", "Description", "Price"), gold.keys().asSequence().toList())
        assertEquals("gold", gold.getString("Title"))
    }

    @Test
    fun anUnpaidOrCanceledPurchaseOnlyHidesTheWaitingScreen() {
        // purchase returns true even though the flow ends canceled.
        assertTrue(billing.purchase("gold"))
        assertEquals(listOf("Billing.HidePurchaseWaitingScreen: "), unityMessages())
    }

    @Test
    fun aPaidPurchaseIsReportedAcknowledgedAndListed() {
        billing.m_billingClient.markPaid("gold")
        billing.purchase("gold")

        val messages = unityMessages()
        assertEquals(listOf("Billing.ProductPurchased: gold", "Billing.HidePurchaseWaitingScreen: "), messages.filterNot { it.contains("FetchPurchasedProductsResult") })
        // The purchase list arrives between ProductPurchased and HidePurchaseWaitingScreen, at
        // index 1.
        assertTrue(messages[1].startsWith("Billing.FetchPurchasedProductsResult"))
        assertEquals(listOf("gold"), productIds(results("FetchPurchasedProductsResult").single()))
        // The purchase is acknowledged in the client's own record, not just reported.
        assertTrue(storePurchases().single().isAcknowledged)
    }

    @Test
    fun fetchAndRestoreListThePurchasesMade() {
        billing.fetchTransactions()
        billing.m_billingClient.markPaid("gems")
        billing.purchase("gems")
        billing.restorePurchases()

        val lists = results("FetchPurchasedProductsResult").map { productIds(it) }
        // The fetch made before any purchase lists nothing; the paid gems purchase and
        // restorePurchases each list gems.
        assertEquals(listOf(emptyList(), listOf("gems"), listOf("gems")), lists)
    }

    @Test
    fun onlyPurchasedEntriesAreListed() {
        val pending = Purchase(listOf("gems"), "GPA.1", "token-1", 0L, Purchase.PurchaseState.PENDING)
        val bought = Purchase(listOf("coins"), "GPA.2", "token-2", 0L)

        // Only coins is listed, so both pending entries are left out, the repeated one included.
        billing.processPurchasesList(listOf(pending, bought, pending))
        assertEquals(listOf("coins"), productIds(results("FetchPurchasedProductsResult").single()))
    }
}
