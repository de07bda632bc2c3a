/*
 * Stand-in for the two billing-ktx suspend extensions the app calls (queryProductDetails and
 * consumePurchase) with their result classes. billing-ktx 8 is not served, and billing-ktx 7.1.1
 * does not link against billing 8.0.0: its ProductDetailsResponseListener takes a List where
 * billing 8 hands a QueryProductDetailsResult. Each call hands on to the real client's async call.
 */
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?
)

class ConsumeResult(
    val billingResult: BillingResult
)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    suspendCancellableCoroutine { continuation ->
        queryProductDetailsAsync(params) { billingResult, queryProductDetailsResult ->
            continuation.resume(ProductDetailsResult(billingResult, queryProductDetailsResult.productDetailsList))
        }
    }

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    suspendCancellableCoroutine { continuation ->
        consumeAsync(params) { billingResult, _ ->
            continuation.resume(ConsumeResult(billingResult))
        }
    }
