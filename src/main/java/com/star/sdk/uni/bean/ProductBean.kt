/*
 * Immutable product record keeping String prices beside Long micros amounts; every field defaults
 * to null.
 */
package com.star.sdk.uni.bean

data class ProductBean(
    val productId: String? = null,
    val type: String? = null,
    val priceCurrencyCode: String? = null,
    val price: String? = null,
    val priceAmountMicros: Long? = null,
    val originalPrice: String? = null,
    val originalPriceAmountMicros: Long? = null,
)
