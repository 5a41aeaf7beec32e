// Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store here.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, java.util.List<ProductDetails> productDetails);
}
