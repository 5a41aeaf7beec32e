// Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store here.
// It knows no products and every purchase flow ends USER_CANCELED (unpaid), unless a test's own
// call registers products (registerProduct) or sets the next purchase paid (setNextPurchasePaid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;

    /** For tests only: the store offers this product. */
    public static synchronized void registerProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    /** For tests only: the next purchase flow ends paid instead of USER_CANCELED. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing's build throws when no listener is set or enablePendingPurchases was not
         * called; this stub builds in either case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Here setup answers at once on the caller's thread, while Play Billing answers later,
        // once it has bound to the Play Store; onBillingServiceDisconnected is never called.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = products.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) found.add(details);
            }
        }
        // When not connected, this stub gives SERVICE_UNAVAILABLE where Play Billing gives
        // SERVICE_DISCONNECTED, and it answers before this method returns.
        responseListener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (params.productType.equals(products.get(purchase.getProducts().get(0)).getProductType())) found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** The purchase's answer comes later on the main thread, as from the Play Store's screen. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParams.get(0).productDetails;
        boolean paid;
        synchronized (BillingClient.class) {
            paid = nextPurchasePaid;
            nextPurchasePaid = false;
        }
        BillingResult answer = result(BillingResponseCode.USER_CANCELED, "unpaid: no Play Store here");
        List<Purchase> purchases = null;
        if (paid) {
            answer = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<>();
            purchases.add(newPurchase(details, params));
        }
        BillingResult finalAnswer = answer;
        List<Purchase> finalPurchases = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(finalAnswer, finalPurchases));
        // Play Billing returns SERVICE_DISCONNECTED when not connected; this stub returns OK and
        // runs the flow anyway.
        return result(BillingResponseCode.OK, "");
    }

    private Purchase newPurchase(ProductDetails details, BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null) json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            if (params.obfuscatedProfileId != null) json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            Purchase purchase = new Purchase(json.toString());
            synchronized (BillingClient.class) {
                if (params.subscriptionUpdateParams != null) {
                    owned.removeIf(p -> p.getPurchaseToken().equals(params.subscriptionUpdateParams.oldPurchaseToken));
                }
                owned.add(purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        synchronized (BillingClient.class) {
            owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        // Any token gives OK here, whether it is owned or not and whether or not the client is
        // connected.
        responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Nothing is marked acknowledged: the stored purchase keeps acknowledged false, and any
        // token gets OK.
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }
}
