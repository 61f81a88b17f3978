// Stand-in for Google Play billing's values and parameters (the library is not served here); the
// store of BillingClient.kt makes and reads them.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)

class Purchase(
    val products: List<String>,
    val orderId: String?,
    val purchaseToken: String,
    val purchaseTime: Long,
    val purchaseState: Int = PurchaseState.PURCHASED
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * In this stub only this module can set it, so it stays false; in Play billing it tells
     * whether the purchase was acknowledged.
     */
    var isAcknowledged = false
        internal set
}

class PurchaseHistoryRecord(val products: List<String>, val purchaseToken: String, val purchaseTime: Long)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/**
 * In this stub the title is the SKU and the description and price are empty, whereas Play billing
 * gives the listing's title, description and formatted price.
 */
class SkuDetails(val sku: String) {
    val title: String get() = sku
    val description: String get() = ""
    val price: String get() = ""
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build() = SkuDetailsParams(skusList, type)
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken!!)
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = ProductTypeBuilder(::QueryPurchasesParams)
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = ProductTypeBuilder(::QueryPurchaseHistoryParams)
    }
}

/** Builds either purchase query, which takes only a product type. */
class ProductTypeBuilder<T> internal constructor(private val make: (String) -> T) {
    private var productType = BillingClient.SkuType.INAPP

    fun setProductType(productType: String): ProductTypeBuilder<T> = apply { this.productType = productType }

    fun build(): T = make(productType)
}
