/*
 * Runs one-time in-app purchases through Google Play Billing, and opens a web payment page instead
 * when the app was not installed from the Play Store or Play reports an error. A payment call
 * stores the product, server, role and user, connects, queries the product, asks the server to
 * create an order, then launches the Play purchase sheet carrying the user id and the order id.
 * Purchases reported by Play, or found again by onResume, are consumed and then reported to the
 * server, while a shared token set keeps each purchase in only one pass at a time. The billing
 * client must exist before payment runs: the constructor builds it, and endDataSourceConnections
 * or onDestroy clears it. Price lookups open their own connections and answer through separate
 * listeners.
 */
package com.IxmeRex.sdk_android.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.ErrorLogger;
import com.IxmeRex.sdk_android.apis.InAppPayCreateAPI;
import com.IxmeRex.sdk_android.apis.InAppPaySuccessAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GooglePlayBillingService {
    /**
     * The log tag comes from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Arguments from the latest payment call; every later step of the flow reads these shared
     * fields, so a second payment started before the first finishes replaces them.
     */
    private String productId;
    private String username;
    private String serverId;
    private String roleId;
    /**
     * Server order id from the latest successful InAppPayCreateAPI call; it is 0 until one
     * succeeds.
     */
    private int verifyOrderId;

    private BillingClient playStoreBillingClient;

    /**
     * Read once from AccountListenerService during construction, so a listener set there later is
     * not seen by this instance; it may be null.
     */
    private final AuthCallback authCallback;
    /**
     * Each payment call sets or clears this; the four-argument form sets it to null.
     */
    private PaymentResponseListener paymentResponseListener;

    private final Context _context;

    // Tokens of purchases currently being consumed and verified, so one purchase is not handled twice.
    private final java.util.Set<String> processingTokens = new java.util.HashSet<>();

    public interface AllPricesListener {
        /**
         * Receives a map from product id to Play's formatted price string.
         */
        void onPricesReceived(Map<String, String> productPrices);
        void onError(String errorMessage);
    }

    public interface ProductPriceListener {
        /**
         * Receives one product's formatted price, its currency code and its amount in micros.
         */
        void onPriceReceived(String price, String currencyCode, long priceMicros);
        void onError(String errorMessage);
    }

    public GooglePlayBillingService(Context context) {
        _context = context;
        authCallback = AccountListenerService.getInstance().getAuthListener();
        // Building the client here lets payment and onResume use it without another setup call; no
        // connection is opened yet.
        startDataSourceConnections();
    }

    private void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
         // Each call opens the connection; on success, the product stored by payment is queried,
         // which starts the purchase flow.
         playStoreBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "onBillingSetupFinished successfully");
                            getProductDetails(productId);
                        } else {
                            Log.d(TAG, "onBillingSetupFinished: " + billingResult.getDebugMessage());
                            fallbackToWebPayment();
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only logs; the client was built with automatic service reconnection.
                        Log.d(TAG, "onBillingServiceDisconnected");
                    }
                }
        );
    }

    /**
     * Fallback to web payment when Google Play billing fails
     * (e.g., app not installed from Play Store)
     */
    private void fallbackToWebPayment() {
        Log.d(TAG, "Google billing unavailable, falling back to web payment");
        try {
            String webPaymentUrl = new QuickLoginAPI(_context).getFullUrl();
            // Opens the QuickLoginAPI URL with ACTION_VIEW; starting an activity from a context
            // that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPaymentUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app being able to open the URL, is logged and then reported
            // as a payment failure.
            ErrorLogger.logError(e, new StringBuilder("fallbackToWebPayment error: "), TAG);
            handleOnPaymentFail("Cannot open web payment");
        }
    }

    private void getProductDetails(String sku) {
        // Queries exactly one in-app product, so only the first entry of the result is used.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        playStoreBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            Log.d(TAG, "querySkuDetailsAsync ResponseCode " + billingResult.getResponseCode());
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // Only a cancel is reported as a failure here; every other non-OK code, listed or not,
            // sends the user to the web page instead.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK -> {
                        // An empty list means Play returned no details for the product id; this is
                        // reported as a failure rather than sent to the web.
                        if (!productDetailsResult.getProductDetailsList().isEmpty()) {
                            Log.d(TAG, "Sku" + productDetailsResult.getProductDetailsList().get(0));
                            onStartPurchased(productDetailsResult.getProductDetailsList().get(0));
                        } else {
                            Log.e(TAG, "Product not found on Play: " + sku + " unfetched=" + productDetailsResult.getUnfetchedProductList());
                            handleOnPaymentFail("Product not found: " + sku);
                        }
                    }
                case BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i(TAG, "onSkuDetailsResponse: user canceled");
                    handleOnPaymentFail("User canceled the purchase");
                }
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                        BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                        BillingClient.BillingResponseCode.ERROR -> {
                    Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    fallbackToWebPayment();
                }
                default -> {
                    Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    fallbackToWebPayment();
                }
            }
        });
    }

    /**
     * Receives the outcome of every launched purchase. Only purchased, unacknowledged purchases go
     * on to verifyPurchase; the others in the list are ignored.
     */
    private PurchasesUpdatedListener initPurchasesUpdatedListener() {
        // Handles results for purchases launched through this client; startDataSourceConnections
        // attaches this handler when it builds the client.
        return (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
            switch(responseCode) {
                case BillingClient.BillingResponseCode.OK -> {
                    if (purchases == null) {
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                        handleOnPaymentFail("Purchase list is mull");
                    } else {
                        // A set drops duplicate purchases from the list.
                        Set<Purchase> uniquePurchases = new HashSet<>(purchases);
                        for (Purchase purchase : uniquePurchases) {
                            // A PENDING purchase is skipped at this point; onResume handles it
                            // once a later query shows it as PURCHASED and unacknowledged.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                verifyPurchase(purchase);
                            }
                        }
                    }
                }
                case BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    handleOnPaymentFail("User canceled the purchase");
                }
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    handleOnPaymentFail("The user already owns this item");
                }
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // Reconnecting re-runs connectToPlayBillingService, whose success path queries
                    // productId again and so restarts the whole payment flow for the stored
                    // product.
                    connectToPlayBillingService();
                }
                default -> {
                    Log.w(TAG, "onPurchasesUpdated fallback to web, code=" + responseCode);
                    fallbackToWebPayment();
                }
            }
        };
    }

    /**
     * Kiem tra app co duoc cai tu Google Play khong.
     */
    private boolean isInstalledFromPlayStore() {
        try {
            // Compares the installer package with the Play Store's package; a null installer or
            // any exception counts as not installed from Play.
            String installer = _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    private void onStartPurchased(ProductDetails skuDetails) {
        // The server order is created before the Play sheet opens, so an order id exists to attach
        // to the purchase.
        InAppPayCreateAPI payCreateAPI = new InAppPayCreateAPI(_context, productId, roleId, serverId, username);
        payCreateAPI.setListener(new PaymentInitResponseListener() {
            @Override
            public void onSuccess(int orderId, String response) {
                // Kept for launchBillingFlow and as the fallback id in
                // disburseConsumableEntitlements.
                verifyOrderId = orderId;
                if (authCallback != null) {
                    authCallback.onPaymentInit(response);
                }
                launchBillingFlow(skuDetails);
            }

            @Override
            public void onError(String message) {
                // If order creation fails, the flow ends here and Play is never shown.
                handleOnPaymentFail(message);
            }
        });
        payCreateAPI.Request();
    }

    private void launchBillingFlow(ProductDetails productDetails) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        // The user id comes from the local database, not from the username argument; 0 or a
        // negative id stops the flow before Play opens.
        int uid = DatabaseHelper.getInstance().getUserId();
        if (uid <= 0) {
            Log.e(TAG, "launchBillingFlow: uid khong hop le (" + uid + "), huy thanh toan");
            handleOnPaymentFail("Invalid user, please log in again");
            return;
        }

        // The user id and the server order id travel with the purchase.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(String.valueOf(uid))
                .setObfuscatedProfileId(String.valueOf(verifyOrderId))
                .build();

        // For uid 42 and verifyOrderId 1001, the purchase carries account id "42" and profile id
        // "1001"; the activity passed to Play comes from Utilities.getActivity on _context.
        playStoreBillingClient.launchBillingFlow(Utilities.getActivity(_context), billingFlowParams);

    }

    private void verifyPurchase(Purchase purchase) {

        Log.d(TAG +"Purchase", purchase.toString());

        // The user id is resolved from the purchase itself, so purchases found later by onResume
        // are checked the same way as new ones.
        final int currentUserId = InAppPaySuccessAPI.resolveUserId(purchase);
        if (currentUserId <= 0) {
            // Without a user id the purchase is left as it is.
            Log.w(TAG, "verifyPurchase: chua co uid, de lai purchase " + purchase.getOrderId());
            return;
        }
        boolean alreadyProcessing;
        // add returns false when the token is already present, which marks a repeat call for the
        // same purchase; the set is locked both here and in releaseToken.
        synchronized (processingTokens) {
            alreadyProcessing = !processingTokens.add(purchase.getPurchaseToken());
        }
        if (alreadyProcessing) {
            Log.d(TAG, "verifyPurchase: purchase dang xu ly, bo qua lan goi trung");
            return;
        }

        handleConsumablePurchasesAsync(purchase);
    }

    private void handleOnPaymentFail(String errorMessage) {
        // Both callbacks are optional; each one that is present is told, and the listener is also
        // given code 1.
        if (authCallback != null) {
            authCallback.onPaymentFail(errorMessage);
        }
        if (paymentResponseListener != null) {
            paymentResponseListener.onError(errorMessage, 1);
        }
    }

    private void handleConsumablePurchasesAsync(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Consuming lets the same product be bought again; the server is told only after Play
        // confirms the consume.
        playStoreBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                disburseConsumableEntitlements(purchase);
            } else {
                Log.w(TAG, "Payment Fail: " + billingResult.getDebugMessage());
                // Consume failed: release the token so the purchase can be processed again.
                releaseToken(purchase);
            }
        });
    }

    private void disburseConsumableEntitlements(Purchase purchase) {
        // The order id that travelled with the purchase is sent; only a purchase without one gets
        // the current verifyOrderId (the latest payment's in this instance, or 0 if none).
        InAppPaySuccessAPI paySuccessAPI = new InAppPaySuccessAPI(_context, verifyOrderId, productId, purchase, username, roleId, serverId);
        paySuccessAPI.setListener(new PaymentSuccessResponseListener() {
            @Override
            public void onSuccess(String response) {
                if (authCallback != null) {
                    authCallback.onPaymentCompleted(response);
                }
                if(paymentResponseListener != null) paymentResponseListener.onSuccess(response);
                // The token is released only after the server answers, whether with success or an
                // error, so a repeat report of this purchase is ignored until then.
                releaseToken(purchase);
            }

            @Override
            public void onError(String message) {
                handleOnPaymentFail(message);
                releaseToken(purchase);
            }
        });
        paySuccessAPI.Request();
    }

    // Processes purchased items that are not yet acknowledged.
    public void onResume() {
        // Returns without doing anything once endDataSourceConnections has cleared the client.
        if (playStoreBillingClient == null) return;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Lists the owned in-app purchases, so purchases whose earlier handling did not finish get
        // another pass through verifyPurchase.
        playStoreBillingClient.queryPurchasesAsync(params, (billingResult, purchasesList) -> {
            Log.d(TAG, "queryPurchasesAsync InAPP results: " + purchasesList.size());
            // A set drops duplicate purchases from the list.
            Set<Purchase> uniquePurchases = new HashSet<>(purchasesList);
            for (Purchase purchase : uniquePurchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {
                    verifyPurchase(purchase);
                }
            }
        });
    }

    public void startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections");
        // The listener is attached when the client is built, so purchases from any later payment
        // call arrive in the handler from initPurchasesUpdatedListener.
        PurchasesUpdatedListener purchasesUpdatedListener = initPurchasesUpdatedListener();

        // Pending one-time purchases are allowed, so a purchase can first arrive as PENDING and
        // only later as PURCHASED.
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build();

        // Replaces any earlier client reference without ending that client.
        playStoreBillingClient = BillingClient.newBuilder(_context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build();
    }

    public void endDataSourceConnections() {
        if(playStoreBillingClient == null) return;
        playStoreBillingClient.endConnection();
        // Clearing the field makes onResume return at once and lets the price lookups build a new
        // client.
        playStoreBillingClient = null;
        Log.d(TAG, "startDataSourceConnections");
    }

    public void payment(String productId, String serverId, String roleId, String username) {
        // Overwrites every payment field and clears any listener left from an earlier call; when
        // the app was not installed from Play, the user goes straight to the web page and the
        // billing client is not used.
        this.productId = productId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.username = username;
        this.paymentResponseListener = null;
        if (!isInstalledFromPlayStore()) {
            fallbackToWebPayment();
            return;
        }
        connectToPlayBillingService();
    }

    public void payment(String productId, String serverId, String roleId, String username, PaymentResponseListener paymentResponseListener) {
        // Same as the four-argument form, but keeps the given listener, which is also told of
        // success and failure.
        this.productId = productId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.username = username;
        this.paymentResponseListener = paymentResponseListener;
        if (!isInstalledFromPlayStore()) {
            fallbackToWebPayment();
            return;
        }
        connectToPlayBillingService();
    }

    public void getAllProductPrices(String[] productIds, AllPricesListener listener) {
        // Đảm bảo đã kết nối
        if (playStoreBillingClient == null) {
            // Rebuilds a client that was ended; each call then opens a connection of its own, and
            // its result decides whether prices are queried.
            startDataSourceConnections();
        }
        playStoreBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryAllProductPrices(productIds, listener);
                        } else {
                            if (listener != null) {
                                listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        if (listener != null) {
                            // A later disconnect also reports an error, even after the prices were
                            // delivered.
                            listener.onError("Billing service disconnected");
                        }
                    }
                }
        );
    }

    private void queryAllProductPrices(String[] productIds, AllPricesListener listener) {
        // Build product list
        ImmutableList.Builder<QueryProductDetailsParams.Product> builder = ImmutableList.builder();
        // Products without price details are left out, so ids a, b and c where only a and b are
        // priced give a two-entry map keyed by productDetails.getProductId().
        for (String sku : productIds) {
            builder.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(builder.build())
                        .build();

        playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An empty product list still produces an empty map through
                        // onPricesReceived, not an error.
                        HashMap<String, String> productPrices = new HashMap<>();
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

                        for (ProductDetails productDetails : productDetailsList) {
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                productPrices.put(productDetails.getProductId(), price);
                            }
                        }

                        if (listener != null) {
                            listener.onPricesReceived(productPrices);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("Failed to query products: " + billingResult.getDebugMessage());
                        }
                    }
                });
    }

    public void getProductPrice(String productId, ProductPriceListener listener) {
        if (playStoreBillingClient == null) {
            startDataSourceConnections();
        }

        // Mirrors getAllProductPrices for one id: it rebuilds an ended client and opens a new
        // connection before querying.
        playStoreBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryProductPrice(productId, listener);
                        } else {
                            if (listener != null) {
                                listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        if (listener != null) {
                            listener.onError("Billing service disconnected");
                        }
                    }
                }
        );
    }

    private void queryProductPrice(String productId, ProductPriceListener listener) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                        .build();

        playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

                        if (!productDetailsList.isEmpty()) {
                            ProductDetails productDetails = productDetailsList.get(0);
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                // Micros are the price times one million, so a price of 0.99
                                // arrives as 990000.
                                long priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                                Log.d(TAG, "Product price: " + formattedPrice + " (" + currencyCode + ")");

                                if (listener != null) {
                                    listener.onPriceReceived(formattedPrice, currencyCode, priceMicros);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError("Product has no price details");
                                }
                            }
                        } else {
                            if (listener != null) {
                                // An OK code with an empty list is reported with the same text as
                                // a failed query.
                                listener.onError("Failed to query product: " + billingResult.getDebugMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("Failed to query product: " + billingResult.getDebugMessage());
                        }
                    }
                });
    }
    public void onDestroy() {
        // Ends the connection and clears the client, so a later payment call needs
        // startDataSourceConnections first.
        endDataSourceConnections();
    }

    private void releaseToken(Purchase purchase) {
        // Called after the server answers or a consume fails, so the same purchase can go through
        // verifyPurchase again.
        synchronized (processingTokens) {
            processingTokens.remove(purchase.getPurchaseToken());
        }
    }
}
