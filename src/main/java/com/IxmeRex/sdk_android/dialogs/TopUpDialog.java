/*
 * Shows up to six coin packages taken from GameSDK's top-up product ids. Each card is labelled
 * with the coin amount parsed from its id, and its price is filled in later from the billing price
 * lookup. Tapping a card starts GameSDK.payment with this dialog's server and role ids and the
 * stored username, then dismisses the dialog. The header shows the stored user and a coin balance
 * from GetCoinAPI. While open, the dialog is registered with GameSDK as the balance refresh target
 * and is unregistered on dismiss.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog hiển thị danh sách gói top-up coin; giá lấy từ Google Play Billing.
 */
public class TopUpDialog extends CustomDialog implements GameSDK.BalanceRefreshable {

    /**
     * Passed through unchanged to every payment started from a package card.
     */
    private final String roleId;
    private final String serverId;

    /**
     * Trimmed in onCreate to the number of slots. priceViews is index-aligned with it, so price i
     * goes to the card of productIds[i].
     */
    private String[]                                       productIds;
    private TextView[]                                     priceViews;
    private TextView                                       tvCoinBalance;

    private static final int PACKAGE_IMAGE = R.drawable.ic_topup_package;

    // Tối đa số gói hỗ trợ (dựa theo số slot XML đang có).
    private static final int[] PKG_IDS = {
            R.id.pkg_0,
            R.id.pkg_1,
            R.id.pkg_2,
            R.id.pkg_3,
            R.id.pkg_4,
            R.id.pkg_5
    };

    public TopUpDialog(Context context, String serverId, String roleId) {
        super(context);
        this.serverId = serverId;
        this.roleId   = roleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_topup);

        // productIds giới hạn theo số slot có thể bind
        productIds = GameSDK.getInstance().getTopupProductIds();
        // Caps the list at the six card slots. For example, eight ids keep only the first six,
        // while three ids stay three and bindPackages hides the spare slots.
        productIds = Arrays.copyOf(productIds, Math.min(productIds.length, PKG_IDS.length));
        priceViews = new TextView[productIds.length];

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            boolean isLandscape = getContext().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape uses the screen width minus 40dp on each side, capped at 760dp, and 92% of
            // the height. At density 2 on a 2400x1080 screen that gives min(2240, 1520) = 1520 by
            // 993 px. Portrait uses 92% of the width (1080 px gives 993) with the height wrapping
            // the content.
            int targetW, targetH;
            if (isLandscape) {
                int margin = (int) (40 * 2 * density);
                targetW = Math.min(dm.widthPixels - margin, (int) (760 * density));
                targetH = (int) (dm.heightPixels * 0.92f);
            } else {
                targetW = (int) (dm.widthPixels * 0.92f);
                targetH = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            window.setLayout(targetW, targetH);
        }
        setCancelable(true);

        tvCoinBalance = findViewById(R.id.topup_coin_balance);

        bindAccountInfo();

        // Close button
        findViewById(R.id.topup_close_btn)
                .setOnClickListener(v -> dismiss());

        // Manage Account button
        findViewById(R.id.topup_manage_account_btn)
                .setOnClickListener(v -> openManageAccount());

        // Cards must be bound before loadProductPrices runs, because the price callback writes
        // into the priceViews that bindPackages fills.
        bindPackages();
        loadCoinBalance();
        loadProductPrices();

        // Coin balance refresh: đăng ký nhận reloadBalance(), hủy đăng ký khi dialog dismiss.
        GameSDK.getInstance().setBalanceRefreshable(this);
        // Setting this replaces any dismiss listener set earlier. The registration made just above
        // therefore lasts only while the dialog is open.
        setOnDismissListener(d -> GameSDK.getInstance().clearBalanceRefreshable(TopUpDialog.this));
    }

    @Override
    public void reloadBalance() {
        // Chỉ refetch khi dialog vẫn visible — tránh gọi API vô ích nếu dialog đã dismiss.
        if (isShowing()) loadCoinBalance();
    }

    // ── Account info ──────────────────────────────────────────────────────────

    private void bindAccountInfo() {
        // With no stored username, the name line falls back to the same text as the UID line, so
        // for uid 42 both show "UID: 42".
        TextView tvUsername = findViewById(R.id.topup_username);
        TextView tvUid      = findViewById(R.id.topup_uid);

        UserInfo user = DatabaseHelper.getInstance().getUserInfo();
        int uid = DatabaseHelper.getInstance().getUserId();

        if (user != null && user.getUsername() != null) {
            tvUsername.setText(user.getUsername());
        } else {
            tvUsername.setText("UID: " + uid);
        }
        tvUid.setText("UID: " + uid);
    }

    // ── Packages ──────────────────────────────────────────────────────────────

    private void bindPackages() {
        // A missing user or username gives an empty string, which is still passed to payment.
        UserInfo user = DatabaseHelper.getInstance().getUserInfo();
        final String username = (user != null && user.getUsername() != null)
                ? user.getUsername() : "";

        // Ẩn các slot thừa, chỉ hiện đúng số gói mình có.
        for (int i = productIds.length; i < PKG_IDS.length; i++) {
            // Slots from productIds.length up to the last are hidden, so with three ids slots 3, 4
            // and 5 disappear.
            View slot = findViewById(PKG_IDS[i]);
            if (slot != null) slot.setVisibility(View.GONE);
        }

        for (int i = 0; i < productIds.length; i++) {
            View card = findViewById(PKG_IDS[i]);
            // A slot missing from the layout is skipped, leaving its priceViews entry null, which
            // loadProductPrices checks for.
            if (card == null) continue;

            ImageView ivImage     = card.findViewById(R.id.package_image);
            TextView tvCoins     = card.findViewById(R.id.package_coins);
            TextView tvPrice     = card.findViewById(R.id.package_price);

            // Tên gói = số coin lấy từ productId.
            int coinAmt = parseCoinAmount(productIds[i]);
            // Every card uses the same image. An id that parses to 0 hides the coin label instead
            // of showing zero.
            ivImage.setImageResource(PACKAGE_IMAGE);
            if (coinAmt > 0) {
                String fmt = NumberFormat.getNumberInstance(java.util.Locale.US).format(coinAmt);
                tvCoins.setText(getContext().getString(R.string.TOPUP_COIN_AMOUNT, fmt));
            } else {
                tvCoins.setVisibility(View.GONE);
            }
            tvPrice.setText("...");   // loading placeholder — loadProductPrices() sẽ update
            priceViews[i] = tvPrice;

            // Copied into a final local so each click lambda captures its own product id.
            final String productId = productIds[i];
            card.setOnClickListener(v -> {
                GameSDK.getInstance().payment(productId, serverId, roleId, username);
                dismiss();
            });
        }
    }

    // ── Số dư coin ─────────────────────────────────────────────────────────────

    /**
     * Lấy coin hiện tại từ server (GetCoinAPI) và bind vào
     * {@code tvCoinBalance} với định dạng có dấu phẩy ngăn cách (VD: 60,444).
     */
    private void loadCoinBalance() {
        // A fresh request is made on every call, including each reloadBalance. An error replaces
        // the balance with a placeholder instead of keeping the older value.
        GetCoinAPI api = new GetCoinAPI(getContext());
        api.setListener(new CoinResponseListener() {
            @Override
            public void onSuccess(long coins) {
                String formatted = NumberFormat.getNumberInstance(java.util.Locale.US).format(coins);
                tvCoinBalance.setText(formatted);
            }

            @Override
            public void onError(String message) {
                tvCoinBalance.setText("--");
            }
        });
        api.Request();
    }

    // ── Product prices ─────────────────────────────────────────────────────────

    /**
     * Lấy giá của tất cả product qua GooglePlayBillingService và cập nhật TextView tương ứng.
     */
    private void loadProductPrices() {
        // Only ids present in the returned map are updated, and each update is posted to the
        // view's UI thread, so the callback thread does not matter. Ids without a price, or a
        // failed lookup, keep the "..." placeholder.
        GameSDK.getInstance().getInAppAllProductPrices(productIds, new GooglePlayBillingService.AllPricesListener() {
            @Override
            public void onPricesReceived(java.util.Map<String, String> pricesByProductId) {
                for (int i = 0; i < productIds.length; i++) {
                    String price = pricesByProductId.get(productIds[i]);
                    if (price != null && priceViews[i] != null) {
                        final int idx = i;
                        priceViews[idx].post(() -> priceViews[idx].setText(price));
                    }
                }
            }

            @Override
            public void onError(String message) {}
        });
    }

    // ── Manage Account ────────────────────────────────────────────────────────

    private void openManageAccount() {
        // Opens the account page URL from QuickLoginAPI. Any exception, such as no app able to
        // handle the URL, is printed and the dialog stays open.
        try {
            // Mở quick login URL để quản lý tài khoản.
            QuickLoginAPI api = new QuickLoginAPI(getContext());
            String url = api.getFullUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last run of digits in the id, scanning from the end. "coins_500" gives 500, and
     * "pack100x" skips the trailing x and gives 100. A null id, no digits, or a run too large for
     * an int (eleven nines) yields 0.
     */
    private int parseCoinAmount(String productId) {
        if (productId == null) return 0;
        StringBuilder digits = new StringBuilder();
        for (int i = productId.length() - 1; i >= 0; i--) {
            char c = productId.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.insert(0, c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0) return 0;
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
