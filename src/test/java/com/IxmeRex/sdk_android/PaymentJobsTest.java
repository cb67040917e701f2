/*
 * Drives the SDK's payment paths end to end against the test server and billing client set up by
 * SdkTestBase. It covers the choice between web pay and Google Play by pay config, the top-up
 * dialog's package cards, and Play purchases that complete, cancel, are unknown or were left
 * unconsumed. It also covers coin spending in game and price lookups. Each test signs in a user,
 * triggers a flow and waits for the resulting dialog, started intent, callback string or log line,
 * then often reads the balance back through GetCoinAPI. The Play tests call fromPlay first and
 * BillingClient.payNextPurchase before each billing flow that should end as paid.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.InAppPayCreateAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.dialogs.PaymentMethodDialog;
import com.IxmeRex.sdk_android.dialogs.TopUpDialog;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.IxmeRex.sdk_android.models.enums.LoginType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class PaymentJobsTest extends SdkTestBase {
    /**
     * Ids of the six package cards in slot order; the tests index the expected prices and coin
     * labels by the same position.
     */
    static final int[] PKG = {R.id.pkg_0, R.id.pkg_1, R.id.pkg_2,
            R.id.pkg_3, R.id.pkg_4, R.id.pkg_5};
    /**
     * Prefix of the web-pay link the SDK opens; the tests append the signed-in user's token and
     * compare the result with the started intent's data.
     */
    static final String WEB = "http://127.0.0.1:18765/quicklogin?token=";

    /**
     * The -1 seed lets await tell an answer that has not arrived yet from a real zero balance, and
     * any API error fails the test at once.
     */
    private long coins() {
        long[] c = {-1};
        GetCoinAPI api = new GetCoinAPI(activity);
        api.setListener(new CoinResponseListener() {
            @Override public void onError(String message) { fail(message); }
            @Override public void onSuccess(long coins) { c[0] = coins; }
        });
        api.Request();
        await(() -> c[0] >= 0);
        return c[0];
    }

    /**
     * Takes the next activity the SDK started, so each call consumes exactly one intent; it must
     * be a VIEW intent, and its URI string is returned.
     */
    private String webIntent() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /**
     * Marks the app as installed from the Play Store; the Play purchase tests call this before
     * sdk.payment.
     */
    private void fromPlay() {
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    }

    /**
     * Counts exact matches in the recorded callback strings, which is how a repeated payDone would
     * be caught.
     */
    private long count(String event) {
        return callbacks.stream().filter(event::equals).count();
    }

    @Test
    public void topUpFlowPicksByPayConfig() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        // Waits for the policy fetch to finish so it cannot land on top of the config applied
        // next.
        await(() -> !sdk.policyUrl.isEmpty());
        // Arguments are the webpay and googlepay switches followed by their bonus multipliers:
        // 1.05 shows as "+5% bonus" on the web badge, while Google's 1.0 hides its badge.
        sdk.applyPayConfig(true, true, 1.05f, 1f);
        sdk.startTopUpFlow(activity, "s1", "r1");
        Dialog d = shownDialog();
        assertTrue(d instanceof PaymentMethodDialog);
        assertEquals("+5% bonus", text(d.findViewById(R.id.pay_method_bonus_badge)));
        assertEquals(View.GONE, d.findViewById(R.id.pay_method_google_bonus_badge).getVisibility());
        click(d, R.id.pay_method_google);
        assertTrue(shownDialog() instanceof TopUpDialog);
        shownDialog().dismiss();
        // With only web pay on, no picker appears and the flow opens the web-pay page directly.
        sdk.applyPayConfig(true, false, 1f, 1f);
        sdk.startTopUpFlow(activity, "s1", "r1");
        assertEquals(WEB + u.getToken(), webIntent());
        // With both switches off, the flow still shows the Play top-up dialog.
        sdk.applyPayConfig(false, false, 1f, 1f);
        sdk.startTopUpFlow(activity, "s1", "r1");
        assertTrue(shownDialog() instanceof TopUpDialog);
    }

    @Test
    public void topUpDialogShowsPackagesAndStartsPayment() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        // The balance must appear with grouping, as "60,444", which shows the dialog fetched this
        // user's balance.
        server.setCoins(u.getUserId(), 60444);
        Dialog d = new TopUpDialog(activity, "s1", "r1");
        d.show();
        String[] price = {"$1.99", "$4.99", "$19.99", "$49.99", "$99.99", "$199.99"}, coin = {"2", "5", "20", "50", "100", "200"};
        // The balance and the prices load asynchronously, so the loop below runs only after both
        // the balance and the last card's price are shown.
        await(() -> "60,444".equals(text(d.findViewById(R.id.topup_coin_balance)))
                && price[5].equals(text(d.findViewById(PKG[5]).findViewById(R.id.package_price))));
        for (int i = 0; i < 6; i++) {
            View card = d.findViewById(PKG[i]);
            assertEquals(price[i], text(card.findViewById(R.id.package_price)));
            assertEquals(coin[i] + " coins", text(card.findViewById(R.id.package_coins)));
        }
        // The manage-account button and a package tap both open the web-pay page; the tap also
        // dismisses the dialog.
        click(d, R.id.topup_manage_account_btn);
        assertEquals(WEB + u.getToken(), webIntent());
        click(d, PKG[1]);
        assertEquals(WEB + u.getToken(), webIntent());
        assertFalse(d.isShowing());
    }

    @Test
    public void topUpSlotsAndCoinLabels() {
        // Remote config key for the top-up product list; the finally block clears the fetched
        // values so later tests get the defaults.
        String key = "com_IxmeRex_sdk_android_topup_product_ids";
        try {
            // Eight ids for six slots: every slot is visible, and the sixth card, p6, is labelled
            // "6 coins".
            FirebaseRemoteConfig.setFetchedValues(Map.of(key, "[\"p1\",\"p2\",\"p3\",\"p4\",\"p5\",\"p6\",\"p7\",\"p8\"]"));
            // The refresh runs before the dialog is built so the new dialog sees the new list.
            sdk.forceRefreshRemoteConfig();
            Dialog d = new TopUpDialog(activity, "s", "r");
            d.show();
            for (int id : PKG) assertEquals(View.VISIBLE, d.findViewById(id).getVisibility());
            assertEquals("6 coins", text(d.findViewById(PKG[5]).findViewById(R.id.package_coins)));
            d.dismiss();
            // With four ids, coin.usd1000 reads "1,000 coins" and gold, which has no number, gets
            // a hidden coin label; slots five and six are hidden.
            FirebaseRemoteConfig.setFetchedValues(Map.of(key, "[\"coin.usd1000\",\"gold\",\"x9\",\"y10\"]"));
            sdk.forceRefreshRemoteConfig();
            Dialog d2 = new TopUpDialog(activity, "s", "r");
            d2.show();
            assertEquals("1,000 coins", text(d2.findViewById(PKG[0]).findViewById(R.id.package_coins)));
            assertEquals(View.GONE, d2.findViewById(PKG[1]).findViewById(R.id.package_coins).getVisibility());
            assertEquals(View.GONE, d2.findViewById(PKG[4]).getVisibility());
            assertEquals(View.GONE, d2.findViewById(PKG[5]).getVisibility());
        } finally {
            FirebaseRemoteConfig.setFetchedValues(Map.of());
        }
    }

    @Test
    public void openWebPayOpensSessionPage() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        // Even with a null argument, the page opens with the current user's token.
        sdk.openWebPay(null);
        assertEquals(WEB + u.getToken(), webIntent());
    }

    @Test
    public void paymentFromPlayCreditsOnlyPaidPurchases() {
        signedInUser(LoginType.NEXT_ID);
        fromPlay();
        List<String> heard = new ArrayList<>();
        PaymentResponseListener listener = new PaymentResponseListener() {
            @Override public void onSuccess(String status) { heard.add("ok"); }
            @Override public void onError(String message, int code) { heard.add(code + ":" + message); }
        };
        // No payNextPurchase is armed, so this billing flow ends as a cancel: the listener hears
        // code 1, the callbacks record payInit then payFail, and nothing is credited.
        sdk.payment("coin.usd5", "r1", "s1", "o1", listener);
        await(() -> heard.size() == 1);
        assertEquals(List.of("1:User canceled the purchase"), heard);
        assertEquals(List.of("payInit", "payFail:User canceled the purchase"), callbacks);
        assertEquals(0, coins());
        // Arms only the next billing flow to finish as paid, so coin.usd5 then credits 500.
        BillingClient.payNextPurchase();
        sdk.payment("coin.usd5", "r1", "s1", "o2", listener);
        await(() -> heard.size() == 2);
        assertEquals("ok", heard.get(1));
        assertEquals(500, coins());
        BillingClient.payNextPurchase();
        // The overload without a listener still reports through callbacks; coin.usd2 adds 200 for
        // a total of 700, and heard stays at two entries.
        sdk.payment("coin.usd2", "r1", "s1", "o3");
        await(() -> count("payDone") == 2);
        assertEquals(700, coins());
        assertEquals(2, heard.size());
    }

    /** Play charged a purchase the SDK never got to handle (e.g. the game was closed). */
    private void leftPurchase(String productId, UserLogin u, String orderId) {
        // Uses a separate billing client, not the SDK's, so a purchase is charged without the SDK
        // handling it; the empty listeners ignore every result.
        BillingClient store = BillingClient.newBuilder(activity).setListener((r, p) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) { }
            @Override public void onBillingServiceDisconnected() { }
        });
        // found.get(0) below relies on the details query having called back, with the product
        // present, before launchBillingFlow runs.
        List<ProductDetails> found = new ArrayList<>();
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType("inapp").build())).build(), (r, res) -> found.addAll(res.getProductDetailsList()));
        // Armed so the flow ends as paid; the account id carries the user id and the profile id
        // carries orderId, which may be null.
        BillingClient.payNextPurchase();
        store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setObfuscatedAccountId("" + u.getUserId()).setObfuscatedProfileId(orderId)
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found.get(0)).build())).build());
    }

    @Test
    public void ownedUnknownAndLeftPurchases() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        fromPlay();
        // An id the store does not know fails with "Product not found".
        sdk.payment("coin.nope", "r1", "s1", "o1");
        await(() -> callbacks.contains("payFail:Product not found: coin.nope"));
        // With no order id, the left purchase stays owned, so buying the same product again fails
        // with "already owns".
        leftPurchase("coin.usd20", u, null);
        sdk.payment("coin.usd20", "r1", "s1", "o2");
        await(() -> callbacks.contains("payFail:The user already owns this item"));
        // Two resumes in a row must settle the left purchase only once: 2000 coins and a single
        // payDone.
        sdk.onResume();
        sdk.onResume();
        await(() -> callbacks.contains("payDone"));
        // Gives any second settlement time to run before the payDone count is checked.
        settle();
        assertEquals(2000, coins());
        assertEquals(1, count("payDone"));
    }

    @Test
    public void purchaseSettledLaterCreditsItsOwnOrder() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        fromPlay();
        // A server order for coin.usd100 is created first so that the left purchase can carry its
        // real order id.
        int[] order = {0};
        InAppPayCreateAPI create = new InAppPayCreateAPI(activity, "coin.usd100", "r1", "s1", "o1");
        create.setListener(new PaymentInitResponseListener() {
            @Override public void onSuccess(int orderId, String response) { order[0] = orderId; }
            @Override public void onError(String message) { fail(message); }
        });
        create.Request();
        await(() -> order[0] > 0);
        // The purchase tagged with that order stays unsettled while a separate coin.usd5 payment
        // completes.
        leftPurchase("coin.usd100", u, "" + order[0]);
        BillingClient.payNextPurchase();
        sdk.payment("coin.usd5", "r1", "s1", "o2");
        await(() -> callbacks.contains("payDone"));
        // The resume then credits the left purchase to its own order: 500 plus 10000 gives 10500,
        // with a second payDone.
        sdk.onResume();
        await(() -> count("payDone") == 2);
        assertEquals(10500, coins());
    }

    @Test
    public void productPricesFromBilling() {
        // The results are asserted right after the calls with no await, so both listeners must
        // have been called by the time the methods return.
        String[] one = new String[1];
        sdk.getInAppProductPrice("coin.usd20", new GooglePlayBillingService.ProductPriceListener() {
            @Override public void onPriceReceived(String price, String currency, long micros) { one[0] = price + " " + currency + " " + micros; }
            @Override public void onError(String message) { one[0] = message; }
        });
        // Price, currency code and micros, where 19990000 micros is $19.99.
        assertEquals("$19.99 USD 19990000", one[0]);
        List<Map<String, String>> all = new ArrayList<>();
        sdk.getInAppAllProductPrices(new String[]{"coin.usd2", "coin.usd200", "coin.nope"}, new GooglePlayBillingService.AllPricesListener() {
            @Override public void onPricesReceived(Map<String, String> prices) { all.add(prices); }
            @Override public void onError(String message) { fail(message); }
        });
        // coin.nope is left out of the single map instead of triggering onError.
        assertEquals(List.of(Map.of("coin.usd2", "$1.99", "coin.usd200", "$199.99")), all);
    }

    @Test
    public void payGameSpendsCoinsOrRefuses() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        server.setCoins(u.getUserId(), 600);
        // pack.medium costs 500: 600 drops to 100, and the repeat is refused with code 402,
        // leaving 100.
        sdk.payGame("g", "p", "r1", "s1", "pack.medium");
        await(() -> logged("GameSDK", "Payment successful: Payment successful"));
        assertEquals(100, coins());
        sdk.payGame("g", "p", "r1", "s1", "pack.medium");
        await(() -> logged("GameSDK", "Payment failed - Code: 402, Message: Not enough coins"));
        assertEquals(100, coins());
    }

    @Test
    public void coinBalanceAsksServer() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        server.setCoins(u.getUserId(), 4321);
        // The balance is reported through the GameSDK log, which is what the test waits on.
        sdk.getCoinBalance("coin.usd2", "s1");
        await(() -> logged("GameSDK", "Coin balance retrieved successfully: 4321"));
    }
}
