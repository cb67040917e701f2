/*
 * Serves as the single process-wide entry point a game uses for accounts, payments and analytics.
 * init connects Firebase, Facebook, Google sign-in, Play billing, Remote Config and the server
 * policy. After that, the login, logout, delete and top-up methods open dialogs or call server
 * APIs on the UI thread of the Activity kept in appContext. Auth results pass through a
 * BubbleAuthCallback, which shows or hides the floating bubble before forwarding to the game's
 * listeners. Tracking methods parse a small JSON event and send it to Firebase Analytics, the
 * Facebook logger, TikTok and Adjust; TikTok and Adjust are gated by Remote Config switches.
 */
package com.IxmeRex.sdk_android;

import com.facebook.login.LoginManager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.IxmeRex.sdk_android.apis.DeleteAccountAPI;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.PayGameAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.SdkPolicyAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.AccountPanelDialog;
import com.IxmeRex.sdk_android.dialogs.LinkAccountWithNextIdDialog;
import com.IxmeRex.sdk_android.dialogs.LoadingDialog;
import com.IxmeRex.sdk_android.dialogs.LoginDialog;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.PaymentMethodDialog;
import com.IxmeRex.sdk_android.dialogs.TopUpDialog;
import com.IxmeRex.sdk_android.dialogs.UserInformationDialog;
import com.IxmeRex.sdk_android.helpers.CustomToast;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds all state. appContext, mAuth, mFirebaseAnalytics, fbLogger,
 * mFirebaseRemoteConfig and billingInApp are assigned only in init, so almost every other method
 * expects init to have run first.
 */
public class GameSDK {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object, so
     * another thread never sees a half-constructed instance through this field.
     */
    private volatile static GameSDK instance;
    public LoginManager mLoginManager;
    public FirebaseAuth mAuth;
    public String GAID;
    public String FirebaseID;
    public String FCMTOKEN;
    public CallbackManager mCallbackManager;
    private GooglePlayBillingService billingInApp;
    public GoogleSignInClient mGoogleSignInClient;
    private static final String TAG = "GameSDK";
    private AppEventsLogger fbLogger;
    /**
     * Holds the last dialog opened by login, loginCallBack or showInfo. onActivityResult forwards
     * results only while this is a LoginDialog, so opening a UserInformationDialog afterwards
     * stops that forwarding.
     */
    public Dialog dialog;
    private Context appContext;
    private AuthCallback authCallback;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private boolean hasRequestedNotificationPermission = false;
    /**
     * Rebuilt on each init call and bound to the Activity passed to that call, not to appContext.
     */
    LoadingDialog loadingDialog;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * the singleton, and throws if that thread has none. The first getInstance call therefore has
     * to happen on a looper thread, normally the main thread. GetID and sendFCMTokenToServer post
     * their work here.
     */
    private final Handler handler = new Handler();

    /**
     * Mặc định true/false/rỗng cho đến khi fetchSdkPolicy() hoàn tất.
     */
    public boolean policyAllowGuest = true;
    /**
     * policyRegisterViaWebview and policyUrl keep these defaults until the onPolicy callback of
     * fetchSdkPolicy overwrites them. If the policy request fails, onPolicyError leaves them
     * unchanged.
     */
    public boolean policyRegisterViaWebview = false;
    public String policyUrl = "";

    /**
     * Policy OTP: mặc định false cho tới khi fetchSdkPolicy() hoàn tất.
     */
    public boolean policyOtpEnforced = false;

    /**
     * Set only through rememberRole, which startTopUpFlow, trackEventRole and setRoleInfo call.
     * rememberRole skips null or empty input, so these keep the last non-empty value seen and stay
     * empty until the first one arrives.
     */
    private String lastServerId = "";
    private String lastRoleId   = "";

    /**
     * Fallback list for getTopupProductIds. It holds the same six IDs that initRemoteConfig
     * registers as the Remote Config default, so the result is the same whether or not Remote
     * Config is ready.
     */
    private static final String[] DEFAULT_TOPUP_PRODUCT_IDS = {
        "coin.usd2", "coin.usd5", "coin.usd20", "coin.usd50", "coin.usd100", "coin.usd200"
    };

    /** Bật/tắt hiển thị bong bóng nổi. */
    public boolean policyBubbleEnabled = true;
    /** Bật/tắt thanh toán qua web. */
    public boolean payWebpayEnabled = false;
    /** true = bật Google Play; false = tắt (chỉ khi cả hai cùng false mới bật lại để không khóa luồng). */
    public boolean payGooglepayEnabled = true;
    /**
     * Multiplier used to show the web payment bonus. getWebpayBonusPercent turns it into a whole
     * percent: 1.1 gives 10, and the default 1 gives 0.
     */
    public float payWebpayKm = 1f;
    /** km hiển thị khi thanh toán qua Google Play (vd: 1.05 = +5%). */
    public float payGooglepayKm = 1f;
    /**
     * Weak references mean that registering a view does not keep it alive. CopyOnWriteArrayList
     * lets refreshBalanceView and clearBalanceRefreshable remove entries while they iterate over a
     * snapshot, without a ConcurrentModificationException.
     */
    private final List<WeakReference<BalanceRefreshable>> balanceRefreshables = new CopyOnWriteArrayList<>();

    /**
     * Overrides from Remote Config that getAdjustEventToken checks before its built-in table.
     * loadAdjustEventTokensFromRemoteConfig replaces the whole map.
     */
    private Map<String, String> adjustEventTokens = new HashMap<>();
    /**
     * Becomes true only in initAdjustSdk after the Remote Config fetch completes. Until then every
     * Adjust sender returns early, and onResume and onDestroy skip the Adjust lifecycle calls.
     */
    private boolean isAdjustEnabled = false;

    /**
     * Set to true only in the TikTok init success callback. identifyUserToTikTok and the TikTok
     * login event in login do nothing while it is false.
     */
    private boolean isTikTokReady = false;

    public static GameSDK getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check, inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (GameSDK.class) {
                if (instance == null) {
                    instance = new GameSDK();
                }
            }
        }
        return instance;
    }

    public void fetchGAID() {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks on a service call and must not run on
        // the main thread, so it runs on a new thread. GAID stays null until the call returns, or
        // for good if it throws. Every event sender reads GAID and falls back to
        // Utilities.getDeviceId while it is null.
        Runnable fetchGAIDRunnable = () -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                String gaid = (adInfo != null) ? adInfo.getId() : null;
                GAID = gaid;
                Log.d(TAG, "GAID: " + gaid);
                // Log GAID lên main thread
                handler.post(() -> Log.d(TAG + " UI Thread", "GAID: " + gaid));
            } catch (Exception e) {
                Log.e(TAG, "Error fetching GAID", e);
            }
        };

        // Tạo Thread để chạy tác vụ network ở background
        Thread fetchThread = new Thread(fetchGAIDRunnable);
        fetchThread.start();
    }

    /**
     * init may run more than once. appContext keeps the first Activity and the notification prompt
     * runs once per process, while everything else is rebuilt on each call. appContext must be set
     * first because fetchSdkPolicy returns early while it is null. initTrackingFirebase must come
     * before handleDynamicLinkIntent and GetID, which read mFirebaseAnalytics.
     */
    public void init(Activity activity) {
        // Only the first Activity is kept. A later init with a different Activity still sends
        // dialogs, the bubble and the dynamic-link listeners to the first one, while loadingDialog
        // and the notification prompt use the new Activity.
        if (this.appContext == null) {
            this.appContext = activity;
        }
        // The flag is set after the request, so the permission prompt runs at most once for this
        // instance, however many times init is called.
        if (!hasRequestedNotificationPermission) {
            requestNotificationPermission(activity);
            hasRequestedNotificationPermission = true;
        }
        loadingDialog = new LoadingDialog(activity);
        Utilities.setLocal(appContext, Utilities.getLanguageCode());
        // Firebase is initialised before FirebaseAuth.getInstance and the other Firebase calls
        // below, which need a default FirebaseApp.
        FirebaseApp.initializeApp(appContext);
        DatabaseHelper.getInstance(appContext);
        mAuth = FirebaseAuth.getInstance();
        mLoginManager = LoginManager.getInstance();
        // Wraps the listener from AccountListenerService and stores the wrapper back there, so
        // login dialogs that fire the service's listener also trigger the bubble side effects. On
        // a repeated init the listener is already a wrapper and is reused as it is.
        authCallback = wrapAuthCallbackForBubble(AccountListenerService.getInstance().getAuthListener());
        // A new billing service is created on each init. onResume, onDestroy, the price lookups
        // and the payment calls always act on the latest one.
        billingInApp = new GooglePlayBillingService(appContext);
        initTrackingFirebase(appContext);
        handleDynamicLinkIntent(activity);
        initTrackingFacebookEvent(appContext);
        // Phải khởi tạo Remote Config TRƯỚC Adjust (initAdjustSdk đọc env từ đây).
        initRemoteConfig(appContext);
        // Fetch cấu hình bubble + phương thức thanh toán.
        fetchSdkPolicy();
        // googleInitialize reads the web client ID string resource and builds mGoogleSignInClient,
        // which logout and deleteAccount use for Google accounts.
        googleInitialize(appContext);
        facebookInitialize(appContext);
        // The four calls below start asynchronous lookups. Their results land later in FCMTOKEN,
        // FirebaseID and GAID, so those fields can still be null right after init returns.
        sendFCMTokenToServer();
        GetID();
        fetchGAID();
        fetchFCMToken();
    }

    /**
     * Balance views refresh even before init. The billing and Adjust calls run only once
     * billingInApp exists, and Adjust resumes only when Remote Config has enabled it.
     */
    public void onResume() {
        // Update balance on resume
        refreshBalanceView();

        if (billingInApp != null) {
            billingInApp.onResume();
            if (isAdjustEnabled) {
                Adjust.onResume();
            }
        }
    }

    /**
     * Forwards the result to the login dialog so it can complete a sign-in started from it. The
     * Facebook CallbackManager is not called here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (dialog != null && dialog instanceof LoginDialog) {
            ((LoginDialog) dialog).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The bubble is hidden first. Adjust.onPause is paired with the Adjust.onResume in onResume
     * and is skipped under the same conditions.
     */
    public void onDestroy() {
        hideFloatingBubble();
        if (billingInApp != null) {
            billingInApp.onDestroy();
            if (isAdjustEnabled) {
                Adjust.onPause();
            }
        }
    }

    private void facebookInitialize(Context context) {
        // Creates a new CallbackManager on each init. The context argument is not read.
        mCallbackManager = CallbackManager.Factory.create();
    }

    private void googleInitialize(Context context) {
        // Asks Google sign-in for an ID token for the web client ID in resources, plus the user's
        // email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.APP_default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    public void login() {
        // With no stored token the login dialog opens at once. Otherwise the stored token is
        // checked by fetching user info, and any error falls back to the login dialog, so a token
        // the server rejects leads to a fresh login.
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String accessToken = DatabaseHelper.getInstance().getAccessToken();
            if (accessToken.isEmpty()) {
                dialog = new LoginDialog(appContext);
                dialog.show();
                return;
            }
            UserInfoAPI userInfoAPI = new UserInfoAPI(appContext);
            userInfoAPI.setListener(new UserInformationResponseListener() {
                @Override
                public void onError(String message) {
                    dialog = new LoginDialog(appContext);
                    dialog.show();

                }

                @Override
                public void onSuccess(UserInfo userInfo) {
                    UserLogin userLogin = new UserLogin(userInfo.getUserId(), accessToken, userInfo.getUsername());
                    // After init, authCallback is never null, because wrapAuthCallbackForBubble
                    // always returns an object. Without init it is null, and then the welcome
                    // toast, link prompt and tracking below are skipped too.
                    if (authCallback != null) {
                        // Through BubbleAuthCallback this shows the bubble, resumes billing, and
                        // notifies both the wrapped listener and any LoginCallBack registered
                        // through loginCallBack.
                        authCallback.onLoginSuccess(userLogin);
                        String welcomeMessage;
                        // The format can fail if the resource is missing or its placeholder does
                        // not fit. In that case an English greeting is built and the error is
                        // logged, and login still goes on.
                        try {
                            welcomeMessage = String.format(appContext.getString(R.string.APP_welcome_user_messages), userInfo.getUsername());
                        } catch (Exception ex) {
                            welcomeMessage = "Welcome " + userInfo.getUsername();
                            ErrorLogger.logError(ex, new StringBuilder("Error getting welcome message resource: "), TAG);
                        }
                        CustomToast.makeText(appContext, welcomeMessage, 3).show();
                        handleAskLinkAccountWithNextId(userInfo);
                        // Tracked with LoginType.NEXT_ID. "login" is not an Adjust-only name, so
                        // it goes to Firebase, the Facebook logger and Adjust, but not to TikTok.
                        GameSDK.getInstance().trackEventReg("{\"event\":\"login\"}", userInfo.getUserId(), LoginType.NEXT_ID);
                        if (isTikTokReady()) {
                            TikTokBusinessSdk.trackTTEvent(EventName.LOGIN);
                        }
                        identifyUserToTikTok(String.valueOf(userInfo.getUserId()), userInfo.getUsername(), "", userInfo.getEmail());
                    }
                }
            });
            userInfoAPI.Request();

        });
    }

    public void loginCallBack(LoginCallBack loginCallBack) {
        // The callback is stored before anything else, so BubbleAuthCallback can also reach it
        // when the user later signs in through the login dialog.
        AccountListenerService.getInstance().setLoginCallBack(loginCallBack);
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String accessToken = DatabaseHelper.getInstance().getAccessToken();
            if (accessToken.isEmpty()) {
                dialog = new LoginDialog(appContext);
                dialog.show();
                return;
            }
            UserInfoAPI userInfoAPI = new UserInfoAPI(appContext);
            userInfoAPI.setListener(new UserInformationResponseListener() {
                @Override
                public void onError(String message) {
                    // The registered callback hears about the failure, and then the login dialog
                    // opens so the user can retry.
                    if (loginCallBack != null) {
                        loginCallBack.LoginThatBai(message);
                    }
                    dialog = new LoginDialog(appContext);
                    dialog.show();

                }

                @Override
                public void onSuccess(UserInfo userInfo) {
                    UserLogin userLogin = new UserLogin(userInfo.getUserId(), accessToken, userInfo.getUsername());
                    // On a valid stored token this path calls LoginThanhCong directly and shows
                    // the bubble itself. authCallback is not called, so the wrapped auth listener
                    // and the "login" tracking event are skipped here.
                    if (loginCallBack != null) {
                        loginCallBack.LoginThanhCong(userLogin);
                        showFloatingBubble();

                        String welcomeMessage = String.format(appContext.getString(R.string.APP_welcome_user_messages), userInfo.getUsername());
                        CustomToast.makeText(appContext, welcomeMessage, 3).show();
                        handleAskLinkAccountWithNextId(userInfo);
                        identifyUserToTikTok(String.valueOf(userInfo.getUserId()), userInfo.getUsername(), "", userInfo.getEmail());
                    }
                }
            });
            userInfoAPI.Request();
        });
    }

    public void showInfo() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            // The user-info request acts as a gate: the information dialog opens only on success,
            // and the server's error message is shown in a toast otherwise. The fetched UserInfo
            // is not passed to the dialog.
            UserInfoAPI userInfoAPI = new UserInfoAPI(appContext);
            userInfoAPI.setListener(new UserInformationResponseListener() {
                @Override
                public void onError(String message) {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(UserInfo userInfo) {
                    dialog = new UserInformationDialog(appContext);
                    dialog.show();
                }
            });
            userInfoAPI.Request();
        });
    }

    public void logout() {
        // The login type is read before the database is cleared, because it picks the provider
        // sign-out. TikTok logout runs first for every type.
        LoginType loginType = DatabaseHelper.getInstance().getLoginType();
        TikTokBusinessSdk.logout();
        switch (loginType) {
            case GOOGLE:
                // Sign-out is asynchronous for Google. The Firebase sign-out, the local clear and
                // onLogoutSuccess run in the complete listener, which fires on success and on
                // failure, so a caller can see the account still stored right after logout
                // returns.
                mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                    mAuth.signOut();
                    DatabaseHelper.getInstance().clearDatabase();
                    if (authCallback != null) {
                        authCallback.onLogoutSuccess();
                    }
                });
                break;
            case FACEBOOK:
                // For Facebook and all other types the clear and the callback happen synchronously
                // before logout returns.
                mLoginManager.logOut();
                mAuth.signOut();
                DatabaseHelper.getInstance().clearDatabase();
                if (authCallback != null) {
                    authCallback.onLogoutSuccess();
                }
                break;
            default:
                DatabaseHelper.getInstance().clearDatabase();
                if (authCallback != null) {
                    authCallback.onLogoutSuccess();
                }
                break;
        }
    }


    /**
     * Provider-side cleanup runs before the server request. For Google, the request is sent from a
     * complete listener, which fires on success and on failure. For Facebook, when
     * AccessToken.getCurrentAccessToken() returns non-null, a Graph DELETE on /me/permissions/ is
     * issued and the server request follows in its callback whatever the response. Otherwise the
     * request is sent directly.
     */
    public void deleteAccount(MessageResponseListener listener) {
        // The login type is read while the account is still stored. requestDeleteAccount clears it
        // only after the server confirms the deletion.
        LoginType loginType = DatabaseHelper.getInstance().getLoginType();
        switch (loginType) {
            case GOOGLE:
                mGoogleSignInClient.revokeAccess().addOnCompleteListener(task -> {
                    requestDeleteAccount(listener);
                });
                break;

            case FACEBOOK:
                if (AccessToken.getCurrentAccessToken() != null) {
                    new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "/me/permissions/",
                            null,
                            HttpMethod.DELETE,
                            (response) -> {
                                mLoginManager.logOut();
                                requestDeleteAccount(listener);
                            }
                    ).executeAsync();
                } else {
                    requestDeleteAccount(listener);
                }
                break;

            default:
                // Các loại đăng nhập khác
                requestDeleteAccount(listener);
                break;
        }
    }

    private void requestDeleteAccount(MessageResponseListener listener) {
        // The server decides the outcome. On error nothing local is cleared and only the listener
        // hears about it. On success Firebase is signed out, local data is cleared, and the
        // listener and then authCallback are notified; through BubbleAuthCallback the bubble is
        // hidden.
        DeleteAccountAPI deleteAccountAPI = new DeleteAccountAPI(appContext);
        deleteAccountAPI.setListener(new MessageResponseListener() {
            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onError(message);
                }
            }

            @Override
            public void onSuccess(String message) {
                mAuth.signOut();
                DatabaseHelper.getInstance().clearDatabase();
                if (listener != null) {
                    listener.onSuccess(message);
                }
                // authCallback is copied to a local once, so the null check and the call use the
                // same reference.
                AuthCallback callback = authCallback;
                if (callback != null) {
                    callback.onDeleteAccountSuccess();
                }
            }
        });
        deleteAccountAPI.Request();
    }


    public void fetchSdkPolicy() {
        // Does nothing before init sets appContext. The policy fields then keep their defaults
        // until a later call after init.
        if (appContext == null) return;
        try {
            SdkPolicyAPI api = new SdkPolicyAPI(appContext);
            api.setListener(new SdkPolicyAPI.PolicyListener() {
                @Override
                public void onPolicy(boolean allowGuestMode, boolean registerViaWebview,
                                     String policyUrl, String supportPageUrl) {
                    policyAllowGuest         = allowGuestMode;
                    policyRegisterViaWebview = registerViaWebview;
                    // GameSDK.this is needed because the policyUrl parameter hides the field of
                    // the same name.
                    GameSDK.this.policyUrl   = policyUrl;
                }

                @Override public void onBubblePolicy(boolean bubbleEnabled) {
                    applyBubblePolicy(bubbleEnabled);
                }

                @Override
                public void onPayConfig(boolean webpayEnabled, boolean googlepayEnabled,
                                        float webpayKm, float googlepayKm) {
                    applyPayConfig(webpayEnabled, googlepayEnabled, webpayKm, googlepayKm);
                }

                @Override
                public void onPolicyError() { }

                @Override public void onVerifyPolicy(boolean otpEnforced) {
                    applyVerifyPolicy(otpEnforced);
                }
            });
            api.Request();
        } catch (Exception e) {
            // Only exceptions thrown while building or sending the request land here; server
            // errors arrive through onPolicyError.
            ErrorLogger.logError(e, new StringBuilder("fetchSdkPolicy failed: "), TAG);
        }
    }

    /** Bật/tắt bong bóng (hiện/ẩn ngay nếu đang đăng nhập). */
    public void applyBubblePolicy(boolean enabled) {
        // wasOff is taken before the field is overwritten, so the bubble is shown only on a change
        // from off to on while a token is stored. Examples: off then true with a login shows it;
        // on then true does nothing; false always hides it.
        boolean wasOff = !policyBubbleEnabled;
        policyBubbleEnabled = enabled;
        Log.d(TAG, "Bubble policy: enabled=" + enabled);
        if (!enabled) {
            hideFloatingBubble();
        } else if (wasOff && !DatabaseHelper.getInstance().getAccessToken().isEmpty()) {
            showFloatingBubble();
        }
    }

    /** Áp cấu hình phương thức thanh toán (web/Google Play). */
    public void applyPayConfig(boolean webpay, boolean googlepay, float webpayKm, float googlepayKm) {
        // Guard: không khóa luồng — nếu cả hai cùng tắt thì vẫn cho Google Play.
        if (!webpay && !googlepay) googlepay = true;
        // Example: webpay=false and googlepay=false become googlepay=true, so
        // shouldShowPaymentMethodPicker is false and startTopUpFlow goes straight to the Google
        // Play packages.
        this.payWebpayEnabled   = webpay;
        this.payGooglepayEnabled = googlepay;
        this.payWebpayKm        = webpayKm;
        this.payGooglepayKm     = googlepayKm;
        Log.d(TAG, "Pay config: webpay=" + webpay + ", googlepay=" + googlepay
                + ", km=" + webpayKm + " (+" + getWebpayBonusPercent() + "%)"
                + ", gpayKm=" + payGooglepayKm + " (+" + getGooglepayBonusPercent() + "%)");
    }

    /** Áp chính sách OTP xác minh SĐT từ fetchSdkPolicy. */
    public void applyVerifyPolicy(boolean otpEnforced) {
        this.policyOtpEnforced = otpEnforced;
        Log.d(TAG, "Verify policy: otpEnforced=" + otpEnforced);
    }

    /** true nếu game bật yêu cầu xác minh SĐT. */
    public boolean isPhoneVerifyEnabled() {
        return policyOtpEnforced;
    }

    /** true nếu game cho phép người dùng chọn giữa thanh toán web và Google Play. */
    public boolean shouldShowPaymentMethodPicker() {
        // The picker is offered only when both methods are on. startTopUpFlow uses this test to
        // pick its first branch.
        return payWebpayEnabled && payGooglepayEnabled;
    }

    /** % thưởng thanh toán web hiển thị (vd km=1.05 → 5). */
    public int getWebpayBonusPercent() {
        // Rounds to the nearest whole percent. 1.1f minus 1f is about 0.100000024, times 100 gives
        // 10.0000024, which rounds to 10. A value below 1 gives a negative percent, so 0.95 gives
        // -5.
        return Math.round((payWebpayKm - 1f) * 100f);
    }

    /** % thưởng Google Play hiển thị (vd km=1.05 → 5). */
    public int getGooglepayBonusPercent() {
        // Same conversion as getWebpayBonusPercent, applied to payGooglepayKm.
        return Math.round((payGooglepayKm - 1f) * 100f);
    }

    /** Mở web thanh toán theo URL của QuickLoginAPI. */
    public void openWebPay(Context context) {
        // An explicit context is preferred and appContext is the fallback; with neither, nothing
        // happens. FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity. Any
        // failure, including no app able to open the URL, is logged and shown as a payment-failure
        // toast.
        Context ctx = context != null ? context : appContext;
        if (ctx == null) return;
        try {
            QuickLoginAPI api = new QuickLoginAPI(ctx);
            String payUrl = api.getFullUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("openWebPay failed: "), TAG);
            CustomToast.makeText(ctx, ctx.getString(R.string.PAYMENT_FAIL_MESSAGE), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entry nạp tiền của SDK:
     * - Game bật cả hai phương thức → dialog chọn (Google Play / web).
     * - Chỉ web → mở web ngay. - Còn lại → thẳng bảng gói Google Play.
     */
    public void startTopUpFlow(Context context, String serverId, String roleId) {
        // The role is remembered before branching, so getLastServerId and getLastRoleId reflect
        // this request even if the user cancels the picker. With the default flags (web off,
        // Google Play on), and before the policy arrives, the flow opens the Google Play packages.
        Context ctx = context != null ? context : appContext;
        if (ctx == null) return;
        rememberRole(serverId, roleId);
        if (shouldShowPaymentMethodPicker()) {
            new PaymentMethodDialog(ctx, new PaymentMethodDialog.OnMethodSelectedListener() {
                @Override public void onGooglePaySelected() { showGooglePlayPackages(ctx, serverId, roleId); }
                @Override public void onWebPaySelected() { openWebPay(ctx); }
                @Override public void onCancelled() { }
            }).show();
        } else if (payWebpayEnabled && !payGooglepayEnabled) {
            openWebPay(ctx);
        } else {
            showGooglePlayPackages(ctx, serverId, roleId);
        }
    }


    private void handleAskLinkAccountWithNextId(UserInfo userInfo) {
        // The prompt appears only for accounts not yet linked. If building the dialog fails, the
        // error is logged and the login flow that called this goes on.
        if (!userInfo.isLinkNextId()) {
            try {
                new OkamiAlertDialog(appContext)
                        .title(R.string.APP_ask_link_nextId_title)
                        .message(R.string.APP_ask_link_nextId_content)
                        .positive(R.string.Connect, () -> new LinkAccountWithNextIdDialog(appContext).show())
                        .negative(R.string.CANCEL, null)
                        .show();
            } catch (Exception ex) {
                ErrorLogger.logError(ex, new StringBuilder("Error creating dialog: "), TAG);
            }
        }
    }

    ///////////////////////////TRACKING EVENT FACEBOOK////////////////////////////////////////
    private void initTrackingFacebookEvent(Context context) {
        // Auto-init and advertiser ID collection are switched on before fullyInitialize, so they
        // apply to this start-up. An activate-app event is then logged on each init call.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.fullyInitialize();
        fbLogger = AppEventsLogger.newLogger(context);
        fbLogger.logEvent("fb_mobile_activate_app");
    }
    //////////////////////////////////////////////////////////////////////////////////////////


    public void GetID() {
        // Reads mFirebaseAnalytics, so it needs initTrackingFirebase to have run. The request is
        // posted to the handler's thread, and FirebaseID stays null until the task succeeds; on
        // failure it keeps its old value.
        Runnable fetchAppInstanceIdRunnable = () -> {
            // Lấy Instance ID
            mFirebaseAnalytics.getAppInstanceId()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseAnalytics", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        FirebaseID = task.getResult();
                        Log.d("App Instance", "ID: " + FirebaseID);
                    });
        };
        handler.post(fetchAppInstanceIdRunnable);
    }

    //////////////////////////TRACKING EVENT//////////////////////////////////////////////////
    private void initTrackingFirebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private void handleDynamicLinkIntent(Activity activity) {
        // Reads the link from the Intent that launched the passed Activity. The listeners are
        // bound to appContext cast to an Activity, which holds because appContext is the first
        // Activity given to init, and Activity-scoped listeners are dropped when that Activity
        // stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener((Activity) appContext, pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        String source = deepLink.getQueryParameter("utm_source");
                        String medium = deepLink.getQueryParameter("utm_medium");
                        String campaign = deepLink.getQueryParameter("utm_campaign");

                        // The campaign is logged only when all three utm parameters are present.
                        // The same bundle is then sent as both a campaign_details and an app_open
                        // event.
                        if (source != null && medium != null && campaign != null) {
                            Bundle dynamicLinkBundle = new Bundle();
                            dynamicLinkBundle.putString("source", source);
                            dynamicLinkBundle.putString("medium", medium);
                            dynamicLinkBundle.putString("campaign", campaign);

                            mFirebaseAnalytics.logEvent("campaign_details", dynamicLinkBundle);
                            mFirebaseAnalytics.logEvent("app_open", dynamicLinkBundle);
                        }
                    }
                })
                .addOnFailureListener((Activity) appContext, e -> Log.w("GameSDK", "getDynamicLink:onFailure", e));
    }

    private void sendEventToFirebasePurchase(String eventName, String user_id, String roleid, String area, String level, Float value, String currency, String item_id, String item_category, String orderId) {
        // Builds one bundle shared by the Facebook purchase and the Firebase event.
        // Currency.getInstance needs an ISO 4217 code such as "USD"; an unknown code throws
        // IllegalArgumentException before the Firebase event is logged.
        String gaid = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
        // Tạo Bundle
        Bundle bundle = new Bundle();
        bundle.putString("country_type", getCountryCode());
        bundle.putString("device_id", gaid);
        bundle.putString("user_id", user_id);
        bundle.putString("role_id", roleid);
        bundle.putString("server_id", area);
        bundle.putString("level", level);
        bundle.putFloat("value", value);
        bundle.putString("currency", currency);
        bundle.putString("item_id", item_id);
        bundle.putString("item_category", item_category);
        bundle.putString("orderId", orderId);
        bundle.putString("fb_currency", currency);
        bundle.putString("fb_content_type", "foxcoin");
        BigDecimal fbValue = new BigDecimal(value);
        Currency fbCurrency = Currency.getInstance(currency);
        // The Facebook purchase is logged with the same bundle, and the float is converted to
        // BigDecimal for the amount.
        fbLogger.logPurchase(fbValue, fbCurrency, bundle);
        Log.d(TAG, "Send Event Purchase: " + eventName + ", Device: " + gaid + ", Country: " + getCountryCode() + ", user_id: " + user_id + ", role_id: " + roleid + ", role_name: " + item_id + ", server_id: " + area);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The user type is the enum name of loginType, for example NEXT_ID from login.
     */
    private void sendEventToFirebaseReg(String eventName, int user_id, LoginType loginType) {
        String gaid = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
        // Tạo Bundle
        Bundle bundle = new Bundle();
        bundle.putString("country_type", getCountryCode());
        bundle.putString("device_id", gaid);
        bundle.putInt("user_id", user_id);
        bundle.putString("user_type", String.valueOf(loginType));

        // Firebase dùng giá trị chuẩn (vd: sign_up thay vì complete_registration)
        String firebaseEventName = eventName;
        String facebookEventName = eventName;

        // Only complete_registration is renamed: Firebase gets sign_up and Facebook gets
        // fb_mobile_complete_registration. Any other name, such as login, goes unchanged to both.
        if ("complete_registration".equals(eventName)) {
            firebaseEventName = "sign_up";
            facebookEventName = "fb_mobile_complete_registration";
        }

        Log.d(TAG, "Send Event - Original: " + eventName + ", Firebase: " + firebaseEventName + ", Facebook: " + facebookEventName + ", Device: " + gaid + ", Country: " + getCountryCode() + ", user_type: " + loginType + ", user_id: " + user_id);

        mFirebaseAnalytics.logEvent(firebaseEventName, bundle);
        fbLogger.logEvent(facebookEventName, bundle);
    }

    /**
     * The parameter names differ from the bundle keys. uidaccount is sent as user_id, user_id as
     * role_id, and user_name as role_name.
     */
    private void sendEventToFirebaseRole(String eventName, String user_name, String uidaccount, String level, String user_id, String vip, String area) {
        String gaid = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
        Bundle bundle = new Bundle();
        bundle.putString("country_type", getCountryCode());
        bundle.putString("device_id", gaid);
        bundle.putString("user_id", uidaccount);
        bundle.putString("role_id", user_id);
        bundle.putString("role_name", user_name);
        bundle.putString("server_id", area);
        // Map sự kiện: level_achieved -> level_up
        String finalEvent = eventName;
        String facebookEvent = eventName;
        // Only level_achieved is renamed, to level_up for Firebase and fb_mobile_level_achieved
        // for Facebook; other names pass unchanged.
        if ("level_achieved".equals(eventName)) {
            finalEvent = "level_up";
            facebookEvent = "fb_mobile_level_achieved";
        }
        Log.d(TAG, "Send Event Role - Original: " + eventName + ", Firebase: " + finalEvent + ", Facebook: " + facebookEvent + ", Device: " + gaid + ", Country: " + getCountryCode() + ", user_id: " + uidaccount + ", role_id: " + user_id + ", role_name: " + user_name + ", server_id: " + area);
        mFirebaseAnalytics.logEvent(finalEvent, bundle);
        fbLogger.logEvent(facebookEvent, bundle);
    }

    public void fetchFCMToken() {
        // FCMTOKEN stays null until the token arrives; a failure only logs and leaves the field
        // unchanged.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(token -> {
                    this.FCMTOKEN = token;
                    Log.d("GameSDK", "FCM Token: " + token);
                })
                .addOnFailureListener(e ->
                        Log.w("GameSDK", "Fetching FCM token failed", e));
    }

    private void refreshBalanceView() {
        // Entries whose referent has been collected are pruned during the pass. An exception from
        // one view is logged and does not stop the others from refreshing.
        for (WeakReference<BalanceRefreshable> ref : balanceRefreshables) {
            BalanceRefreshable refreshable = ref.get();
            if (refreshable == null) {
                balanceRefreshables.remove(ref);
                continue;
            }
            try {
                refreshable.reloadBalance();
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("refreshBalanceView failed: "), TAG);
            }
        }
    }

    public interface BalanceRefreshable {
        void reloadBalance();
    }

    public void setBalanceRefreshable(BalanceRefreshable refreshable) {
        // Null is ignored. The object is removed first, which also prunes dead references, so
        // registering the same object twice leaves a single entry.
        if (refreshable == null) return;
        clearBalanceRefreshable(refreshable);
        balanceRefreshables.add(new WeakReference<>(refreshable));
    }

    public void clearBalanceRefreshable(BalanceRefreshable refreshable) {
        for (WeakReference<BalanceRefreshable> ref : balanceRefreshables) {
            BalanceRefreshable current = ref.get();
            // Matching is by identity (==), not equals, and cleared references are dropped in the
            // same pass.
            if (current == null || current == refreshable) {
                balanceRefreshables.remove(ref);
            }
        }
    }

    public void getCoinBalance(String productId, String serverId) {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            // Skipped silently when no token is stored. The balance is only written to the log;
            // nothing is returned to the caller or stored.
            if (DatabaseHelper.getInstance().getAccessToken().isEmpty()) {
                return;
            }
            GetCoinAPI getCoinAPI = new GetCoinAPI(appContext);
            getCoinAPI.setListener(new CoinResponseListener() {
                @Override
                public void onError(String message) {
                    Log.e(GameSDK.TAG, "Failed to get coin balance: " + message);
                }

                @Override
                public void onSuccess(long coin) {
                    Log.d(GameSDK.TAG, "Coin balance retrieved successfully: " + coin);
                }
            });
            getCoinAPI.Request();
        });
    }

    public void setClipboard(String text) {
        Utilities.setClipboard(appContext, text);
    }

    // Phương thức để theo dõi sự kiện
    public void trackEvent(String jsonEventData) {
        // Expects JSON such as {"event":"login"}. Adjust-only names skip the other sinks; every
        // other name goes to Firebase and the Facebook logger, then TikTok, then Adjust. Only a
        // JSON parse error is caught here; each sender handles its own failures.
        try {
            JSONObject jsonObject = new JSONObject(jsonEventData);
            String eventName = jsonObject.optString("event");

            // Nếu là sự kiện empty_event/empty_event2, chỉ gửi đến Adjust
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjust(eventName);
            } else {
                // Gửi đến Firebase, FB, TikTok và Adjust
                sendEventToFirebase(eventName);
                sendEventToTikTok(eventName);
                sendEventToAdjust(eventName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }


    // Phương thức để theo dõi sự kiện
    public void trackEventPurchase(String jsonEventData, String user_id, String roleid, String area, String level, String value, String currency, String item_id, String item_category, String orderId) {
        // value arrives as a string, for example "4.99", and is parsed with Float.valueOf
        // separately for each of the three sinks. The Firebase purchase runs first and also logs
        // the Facebook purchase.
        try {
            JSONObject jsonObject = new JSONObject(jsonEventData);
            String eventName = jsonObject.optString("event");
            // Gửi đến Firebase, FB, TikTok, Adjust cho purchase
            sendEventToFirebasePurchase(eventName, user_id, roleid, area, level, Float.valueOf(value), currency, item_id, item_category, orderId);
            sendEventToTikTokPurchase(eventName, user_id, roleid, area, level, Float.valueOf(value), currency, item_id, item_category, orderId);
            sendEventToAdjustPurchase(eventName, user_id, roleid, area, level, Float.valueOf(value), currency, item_id, item_category, orderId);

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }


    // Phương thức để theo dõi sự kiện
    public void trackEventReg(String jsonEventData, int user_id, LoginType loginType) {
        try {
            JSONObject jsonObject = new JSONObject(jsonEventData);
            String eventName = jsonObject.optString("event");

            // Registration events never reach TikTok. Non-Adjust-only names go to Firebase and
            // Facebook, then Adjust.
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjustReg(eventName, user_id, loginType);
            } else {
                sendEventToFirebaseReg(eventName, user_id, loginType);
                sendEventToAdjustReg(eventName, user_id, loginType);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    public void trackEventRole(String jsonEventData) {
        try {
            // The event name comes from upload_type, not event. user_id here is the role ID and
            // uidaccount is the account ID, which matches how the role senders map them.
            JSONObject jsonObject = new JSONObject(jsonEventData);
            String eventName = jsonObject.optString("upload_type");
            String user_name = jsonObject.optString("user_name");
            String uidaccount = jsonObject.optString("uidaccount");
            String area = jsonObject.optString("area");
            String level = jsonObject.optString("level");
            String user_id = jsonObject.optString("user_id");
            String vip = jsonObject.optString("vip");
            // The role is remembered before dispatch, so getLastServerId and getLastRoleId follow
            // every role event, including Adjust-only ones.
            rememberRole(area, user_id);

            // Nếu là sự kiện empty_event/empty_event2, chỉ gửi đến Adjust
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjustRole(eventName, user_name, uidaccount, level, user_id, vip, area);
            } else {
                // Gửi đến Firebase, FB, TikTok và Adjust cho role events
                sendEventToFirebaseRole(eventName, user_name, uidaccount, level, user_id, vip, area);
                sendEventToTikTokRole(eventName, user_name, uidaccount, level, user_id, vip, area);
                sendEventToAdjustRole(eventName, user_name, uidaccount, level, user_id, vip, area);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    public String getDeviceLanguage() {
        String currentLanguage = Utilities.getLanguageCode().toString();
        Log.d(TAG, "Device language detected: " + currentLanguage);
        return currentLanguage;
    }


    public void showFloatingBubble() {
        // Nothing is shown while the policy disables the bubble or when no Activity can be
        // resolved from appContext. attach runs on the UI thread, and a tap on the bubble opens
        // the account panel.
        if (!policyBubbleEnabled) return;
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                FloatingBubbleView.attach(activity, () -> openAccountPanel());
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("showFloatingBubble failed: "), TAG);
            }
        });
    }

    public void hideFloatingBubble() {
        // Not gated by the policy, so hiding always runs when an Activity is available. Logout,
        // account deletion and the policy all rely on this.
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                FloatingBubbleView.detach(activity);
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("hideFloatingBubble failed: "), TAG);
            }
        });
    }

    /**
     * Mở panel tài khoản nổi từ bong bóng.
     */
    public void openAccountPanel() {
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The token check runs inside the UI runnable. A tap after the user has logged out
            // hides the bubble instead of opening the panel.
            if (DatabaseHelper.getInstance().getAccessToken().isEmpty()) {
                hideFloatingBubble();
                return;
            }
            try {
                new AccountPanelDialog(activity).show();
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("openAccountPanel failed: "), TAG);
            }
        });
    }

    private AuthCallback wrapAuthCallbackForBubble(AuthCallback inner) {
        // Wrapping is skipped when the listener is already a BubbleAuthCallback, so repeated init
        // calls do not stack wrappers or repeat the bubble side effects.
        if (inner instanceof BubbleAuthCallback) {
            return inner;
        }
        BubbleAuthCallback wrapper = new BubbleAuthCallback(inner);
        AccountListenerService.getInstance().setAuthListener(wrapper);
        return wrapper;
    }

    /**
     * Adds bubble side effects to each auth event, then forwards to the wrapped callback, which
     * may be null, and login results to the LoginCallBack set through loginCallBack, if any.
     * Payment events are forwarded unchanged.
     */
    public class BubbleAuthCallback implements AuthCallback {
        /**
         * May be null when no listener was registered; every forwarding method checks for null
         * before calling it.
         */
        private final AuthCallback inner;

        public BubbleAuthCallback(AuthCallback inner) {
            this.inner = inner;
        }

        @Override
        public void onLoginSuccess(UserLogin userLogin) {
            // The bubble and the billing resume run before the game's listeners are told, so the
            // bubble is already requested when they react to the login.
            showFloatingBubble();
            GooglePlayBillingService billingService = billingInApp;
            if (billingService != null) {
                billingService.onResume();
            }
            if (inner != null) inner.onLoginSuccess(userLogin);
            LoginCallBack loginCallBack = AccountListenerService.getInstance().getLoginCallBack();
            if (loginCallBack != null) loginCallBack.LoginThanhCong(userLogin);
        }

        @Override
        public void onLoginFail(String message) {
            if (inner != null) inner.onLoginFail(message);
            LoginCallBack loginCallBack = AccountListenerService.getInstance().getLoginCallBack();
            if (loginCallBack != null) loginCallBack.LoginThatBai(message);
        }

        @Override
        public void onLogoutSuccess() {
            hideFloatingBubble();
            if (inner != null) inner.onLogoutSuccess();
        }

        @Override
        public void onDeleteAccountSuccess() {
            hideFloatingBubble();
            if (inner != null) inner.onDeleteAccountSuccess();
        }

        @Override
        public void onPaymentInit(String response) {
            if (inner != null) inner.onPaymentInit(response);
        }

        @Override
        public void onPaymentCompleted(String response) {
            if (inner != null) inner.onPaymentCompleted(response);
        }

        @Override
        public void onPaymentFail(String message) {
            if (inner != null) inner.onPaymentFail(message);
        }
    }

    // method to showGooglePlayPackages
    private void showGooglePlayPackages(Context context, String serverId, String roleId) {
        // Opens the Google Play package list for the given server and role.
        new TopUpDialog(context, serverId, roleId).show();
    }

    public void getInAppProductPrice(String productId, GooglePlayBillingService.ProductPriceListener listener) {
        // billingInApp is assigned only in init, so this and the other billing wrappers need init
        // to have run.
        billingInApp.getProductPrice(productId, listener);
    }

    public void getInAppAllProductPrices(String[] productIds, GooglePlayBillingService.AllPricesListener listener) {
        billingInApp.getAllProductPrices(productIds, listener);
    }

    public void payGame(String gameId, String platformId, String roleId, String serverId, String rechargeId) {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            // Payment is skipped when no token is stored. The two trailing empty strings are
            // passed to PayGameAPI as they are, and the outcome is only logged, never returned to
            // the caller.
            if (DatabaseHelper.getInstance().getAccessToken().isEmpty()) {
                Log.e(GameSDK.TAG, "Access token is empty, cannot process payment");
                return;
            }
            Log.d(GameSDK.TAG, "Starting payment - roleId: " + roleId + ", serverId: " + serverId + ", rechargeId: " + rechargeId);
            PayGameAPI payGameAPI = new PayGameAPI(appContext, rechargeId, roleId, serverId, "", "");
            payGameAPI.setListener(new PaymentResponseListener() {
                @Override
                public void onError(String message, int errorCode) {
                    Log.e(GameSDK.TAG, "Payment failed - Code: " + errorCode + ", Message: " + message);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(GameSDK.TAG, "Payment successful: " + message);
                }
            });
            payGameAPI.Request();
        });
    }

    public void payment(String productId, String serverId, String roleId, String username) {
        // Both overloads hand straight to the billing service; the second also passes the listener
        // that receives the result.
        billingInApp.payment(productId, serverId, roleId, username);
    }

    public void payment(String productId, String serverId, String roleId, String username, PaymentResponseListener listener) {
        billingInApp.payment(productId, serverId, roleId, username, listener);
    }

    public void identifyUserToTikTok(String userId, String username, String phone, String email) {
        // Returns before touching TikTok until its init succeeds. A null ID or name becomes an
        // empty string, and a null phone or email does too, so the SDK never receives null.
        if (!isTikTokReady) {
            return;
        }
        if (userId == null)
            userId = "";
        if (username == null)
            username = "";
        try {
            TikTokBusinessSdk.identify(userId, username, phone == null ? "" : phone, email == null ? "" : email);
            Log.d("TikTokSDK", "Identified user to TikTok: " + username + " (ID: " + userId + ")");
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error identifying user to TikTok: "), "TikTokSDK");
        }
    }

    public boolean isTikTokReady() {
        return isTikTokReady;
    }

    public void sendFCMTokenToServer() {
        // Posted to the handler's thread. The token is fetched and written to the log; a failed
        // fetch logs a warning and stops there.
        Runnable sendTokenRunnable = () -> {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("PushNotificationService", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                Log.d("PushNotificationService SDK", "Token: " + token);
            });
        };
        handler.post(sendTokenRunnable);
    }

    private void initAdjustSdk(Context context) {
        // The keys are prefixed with the sanitised package name. This runs from the
        // fetchAndActivate listener, so the values are either activated remote values or the
        // defaults set in initRemoteConfig.
        String gameId = context.getPackageName();
        isAdjustEnabled = mFirebaseRemoteConfig.getBoolean(getValidRemoteConfigKey(gameId, "adjust_enabled"));
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust SDK is DISABLED via Remote Config");
            return;
        }
        String appToken = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(gameId, "adjust_app_token"));
        String environment = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(gameId, "adjust_environment"));
        // Only a value equal to the production constant selects production. Any other string,
        // including the default "sandbox" or a misspelling, selects sandbox.
        String adjustEnvironment = AdjustConfig.ENVIRONMENT_PRODUCTION.equals(environment)
                ? AdjustConfig.ENVIRONMENT_PRODUCTION
                : AdjustConfig.ENVIRONMENT_SANDBOX;
        Log.d("AdjustSDK", "Initializing Adjust SDK with token: " + appToken + ", environment: " + environment);
        AdjustConfig config = new AdjustConfig(context, appToken, adjustEnvironment);
        config.setLogLevel(LogLevel.WARN);

        // A missing Facebook ID resource is logged and does not stop Adjust from starting without
        // it.
        try {
            String facebookId = context.getString(R.string.APP_facebook_id);
            config.setFbAppId(facebookId);
            Log.d("AdjustSDK", "Setting Facebook App ID: " + facebookId);
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error getting Facebook App ID: "), "AdjustSDK");
        }
        Adjust.initSdk(config);
        // Tokens are loaded after Adjust starts, so remote event tokens replace the built-in table
        // before the next event is sent.
        loadAdjustEventTokensFromRemoteConfig();
        Log.d("AdjustSDK", "Adjust SDK initialized successfully");
    }

    private void initTrackingTikTokSdk(Context context) {
        String gameId = context.getPackageName();
        // Disabled by the default false value unless Remote Config turns it on for this package.
        boolean isTikTokEnabled = mFirebaseRemoteConfig.getBoolean(getValidRemoteConfigKey(gameId, "tiktok_enabled"));
        if (!isTikTokEnabled) {
            Log.d("TikTokSDK", "TikTok SDK is DISABLED via Remote Config");
            return;
        }

        String ttAppId = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(gameId, "tiktok_app_id"));
        Log.d("TikTokSDK", "Initializing TikTok SDK with App ID: " + ttAppId);
        TikTokBusinessSdk.initializeSdk(
                new TikTokBusinessSdk.TTConfig(context)
                        .setAppId(context.getPackageName())
                        .setTTAppId(ttAppId)
                        .enableAutoIapTrack(),
                new TikTokBusinessSdk.TTInitCallback() {
                    @Override
                    public void success() {
                        Log.d("TikTokSDK", "TikTok Business SDK initialized successfully");
                        // Tracking starts first and only then is isTikTokReady set, so
                        // identification and the login event never run before the SDK tracks.
                        TikTokBusinessSdk.startTrack();
                        isTikTokReady = true;
                    }

                    @Override
                    public void fail(int code, String msg) {
                        // On failure isTikTokReady stays false for the life of the process,
                        // because nothing else retries initialisation.
                        Log.e("TikTokSDK", "TikTok Business SDK initialization failed: " + msg);
                    }
                }
        );
    }

    private void initRemoteConfig(Context context) {
        // Fetched values are cached for 3600 seconds. Defaults are keyed per package so several
        // games can share one Remote Config project; both TikTok and Adjust default to disabled.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L) // Cache for 1 hour
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        String gameId = context.getPackageName();

        Map<String, Object> defaultConfig = new HashMap<>();
        String tiktokEnabledKey = getValidRemoteConfigKey(gameId, "tiktok_enabled");
        defaultConfig.put(tiktokEnabledKey, false);
        String tiktokAppIdKey = getValidRemoteConfigKey(gameId, "tiktok_app_id");
        String defaultTikTokId = "YOUR_TIKTOK_APP_ID";
        defaultConfig.put(tiktokAppIdKey, defaultTikTokId);
        String adjustEnabledKey = getValidRemoteConfigKey(gameId, "adjust_enabled");
        defaultConfig.put(adjustEnabledKey, false);
        String adjustTokenKey = getValidRemoteConfigKey(gameId, "adjust_app_token");
        String defaultAdjustToken = "YOUR_ADJUST_APP_TOKEN";
        defaultConfig.put(adjustTokenKey, defaultAdjustToken);
        String adjustEnvKey = getValidRemoteConfigKey(gameId, "adjust_environment");
        String defaultAdjustEnv = "sandbox";
        defaultConfig.put(adjustEnvKey, defaultAdjustEnv);
        String adjustEventTokensKey = getValidRemoteConfigKey(gameId, "adjust_event_tokens");
        // A default of "{}" parses to an empty map, which clears any overrides and leaves
        // getAdjustEventToken on its built-in table.
        defaultConfig.put(adjustEventTokensKey, "{}");
        String topupProductIdsKey = getValidRemoteConfigKey(gameId, "topup_product_ids");
        defaultConfig.put(topupProductIdsKey, "[\"coin.usd2\",\"coin.usd5\",\"coin.usd20\",\"coin.usd50\",\"coin.usd100\",\"coin.usd200\"]");
        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfig);
        // The fetch starts right after the defaults are registered; TikTok and Adjust start only
        // in its completion listener.
        fetchRemoteConfig();
    }

    private void fetchRemoteConfig() {
        // TikTok và Adjust được khởi tạo dù fetch thành công hay thất bại
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                Log.d("RemoteConfig", "Config params updated: " + updated);
                initTrackingTikTokSdk(appContext);
                initAdjustSdk(appContext);
            } else {
                Log.e("RemoteConfig", "Fetch failed");
                initTrackingTikTokSdk(appContext);
                initAdjustSdk(appContext);
            }
        });
    }

    private String getValidRemoteConfigKey(String packageName, String configType) {
        // Any character outside letters, digits and underscore becomes an underscore. For example,
        // "com.example.game" with "adjust_enabled" gives "com_example_game_adjust_enabled".
        String cleanPackageName = packageName.replaceAll("[^A-Za-z0-9_]", "_");
        return cleanPackageName + "_" + configType;
    }


    public void forceRefreshRemoteConfig() {
        if (mFirebaseRemoteConfig != null) {
            // fetch(0L) bypasses the 3600-second cache. Only the Adjust event tokens are reloaded;
            // the TikTok and Adjust enable flags are not re-read.
            mFirebaseRemoteConfig.fetch(0L)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                            Log.d("RemoteConfig", "Force refresh completed successfully");
                            loadAdjustEventTokensFromRemoteConfig();
                        } else {
                            Log.e("RemoteConfig", "Force refresh failed");
                        }
                    });
        }
    }

    public void setAdjustEventTokens(Map<String, String> eventTokens) {
        // The whole map is replaced, so a key missing from the new map goes back to the built-in
        // table.
        adjustEventTokens.clear();
        adjustEventTokens.putAll(eventTokens);
        Log.d("AdjustSDK", "Adjust event tokens configured: " + eventTokens.size() + " tokens");
    }

    private String getAdjustEventToken(String eventType) {
        // Lookup order is the remote override first, then the fixed table, then one catch-all
        // token. For example, an unknown name like "open_shop" with no override gets the default
        // branch.
        if (adjustEventTokens.containsKey(eventType)) {
            return adjustEventTokens.get(eventType);
        }
        switch (eventType) {
            case "login":
                return "y9rf0q";
            case "complete_registration":
                return "203cwg";
            case "create_role":
                return "abc127";
            case "level_achieved":
                return "abc126";
            case "joined_server":
                return "qjalnj";
            case "START_CDN":
                return "6q6mlm";
            case "show_login_form":
                return "7v1p2f";
            default:
                return "abc999";
        }
    }

    private void loadAdjustEventTokensFromRemoteConfig() {
        try {
            String gameId = appContext.getPackageName();
            String eventTokensJson = mFirebaseRemoteConfig.getString(
                    getValidRemoteConfigKey(gameId, "adjust_event_tokens")
            );
            // An empty string leaves the current overrides in place, while "{}" clears them. A
            // malformed JSON string is logged and also leaves the map unchanged.
            if (!eventTokensJson.isEmpty()) {
                JSONObject jsonObject = new JSONObject(eventTokensJson);
                Map<String, String> eventTokens = new HashMap<>();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    eventTokens.put(key, value);
                }
                setAdjustEventTokens(eventTokens);
                Log.d("AdjustSDK", "Successfully loaded " + eventTokens.size() + " event tokens from Remote Config");
            }
        } catch (JSONException e) {
            Log.e("AdjustSDK", "Error parsing event tokens JSON from Remote Config: " + e.getMessage());
        }
    }

    private boolean isAdjustOnlyEvent(String eventName) {
        // Only these two exact names are Adjust-only; matching is case-sensitive.
        return "empty_event".equals(eventName) || "empty_event2".equals(eventName);
    }

    private void addCommonDeviceParameters(AdjustEvent adjustEvent) {
        // Added to every Adjust event after the event-specific parameters. The disk and network
        // values fall back to 0 or an empty string when they cannot be read.
        adjustEvent.addCallbackParameter("timestamp", String.valueOf(System.currentTimeMillis()));
        adjustEvent.addCallbackParameter("package", appContext.getPackageName());
        adjustEvent.addCallbackParameter("game_version", getGameVersion());
        adjustEvent.addCallbackParameter("device_model", Build.MANUFACTURER + " - " + Build.MODEL);
        adjustEvent.addCallbackParameter("os", "Android");
        adjustEvent.addCallbackParameter("os_version", Build.VERSION.RELEASE);
        adjustEvent.addCallbackParameter("network_type", getNetworkType());
        adjustEvent.addCallbackParameter("free_disk_size", String.valueOf(getFreeDiskSize()));
        adjustEvent.addCallbackParameter("total_disk_size", String.valueOf(getTotalDiskSize()));
        adjustEvent.addCallbackParameter("country_code", getCountryCode());
    }

    private void sendEventToAdjustPurchase(String eventName, String user_id, String roleid, String area, String level, Float value, String currency, String item_id, String item_category, String orderId) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping purchase event: " + eventName);
            return;
        }
        try {
            // Revenue uses value with currency as given. uid_rf is added only when the stored user
            // ID is positive, so a logged-out device, which returns 0 or less, omits it.
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.setRevenue(value, currency);
            adjustEvent.addCallbackParameter("event_name", eventName);
            String deviceId = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
            adjustEvent.addCallbackParameter("device_id", deviceId);
            adjustEvent.addCallbackParameter("user_id", user_id);
            int userIdInt = DatabaseHelper.getInstance().getUserId();
            if (userIdInt > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(userIdInt));
            }
            adjustEvent.addCallbackParameter("role_id", roleid);
            adjustEvent.addCallbackParameter("server_id", area);
            adjustEvent.addCallbackParameter("level", level);
            adjustEvent.addCallbackParameter("item_id", item_id);
            adjustEvent.addCallbackParameter("item_category", item_category);
            adjustEvent.addCallbackParameter("order_id", orderId);
            addCommonDeviceParameters(adjustEvent);
            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending purchase event to Adjust: " + eventName + ", value: " + value + " " + currency + " with extended parameters");
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error sending purchase event to Adjust: "), "AdjustSDK");
        }
    }

    private void sendEventToAdjustRole(String eventName, String user_name, String uidaccount, String level, String user_id, String vip, String area) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping role event: " + eventName);
            return;
        }
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("event_name", eventName);
            String deviceId = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
            adjustEvent.addCallbackParameter("device_id", deviceId);
            adjustEvent.addCallbackParameter("user_id", uidaccount);
            int userIdInt = DatabaseHelper.getInstance().getUserId();
            if (userIdInt > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(userIdInt));
            }
            adjustEvent.addCallbackParameter("role_id", user_id);
            adjustEvent.addCallbackParameter("role_name", user_name);
            adjustEvent.addCallbackParameter("server_id", area);
            adjustEvent.addCallbackParameter("level", level);
            adjustEvent.addCallbackParameter("vip", vip);
            addCommonDeviceParameters(adjustEvent);
            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending role event to Adjust: " + eventName + " with extended parameters");
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error sending role event to Adjust: "), "AdjustSDK");
        }
    }

    private void sendEventToAdjustReg(String eventName, int user_id, LoginType loginType) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping event: " + eventName);
            return;
        }
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            // The user_id callback parameter is the stored ID, sent even when it is 0 or less. The
            // user_id argument appears only in the log line.
            int uidRf = DatabaseHelper.getInstance().getUserId();

            if (uidRf > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(uidRf));
            }
            adjustEvent.addCallbackParameter("event_name", eventName);
            String deviceId = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
            adjustEvent.addCallbackParameter("device_id", deviceId);
            adjustEvent.addCallbackParameter("user_id", String.valueOf(uidRf));
            adjustEvent.addCallbackParameter("user_type", String.valueOf(loginType));
            addCommonDeviceParameters(adjustEvent);
            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending event to Adjust: " + eventName + ", user_id: " + user_id + ", user_type: " + loginType + " with extended parameters");
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error sending event to Adjust: "), "AdjustSDK");
        }
    }

    private void sendEventToAdjust(String eventName) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping event: " + eventName);
            return;
        }
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("event_name", eventName);
            String deviceId = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
            adjustEvent.addCallbackParameter("device_id", deviceId);
            int userId = DatabaseHelper.getInstance().getUserId();
            if (userId > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(userId));
            }
            addCommonDeviceParameters(adjustEvent);
            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending event to Adjust: " + eventName + " with extended parameters");
        } catch (Exception e) {
            ErrorLogger.logError(e, new StringBuilder("Error sending event to Adjust: "), "AdjustSDK");
        }
    }

    private void sendEventToFirebase(String eventName) {
        // The same name goes to both Firebase and Facebook, with no renaming, unlike the
        // registration and role senders.
        String gaid = (GAID != null) ? GAID : Utilities.getDeviceId(appContext);
        // Tạo Bundle
        Bundle bundle = new Bundle();
        bundle.putString("country_type", getCountryCode());
        bundle.putString("device_id", gaid);

        Log.d(TAG, "Send Event: " + eventName + ", Device: " + gaid + ", Country: " + getCountryCode());

        mFirebaseAnalytics.logEvent(eventName, bundle);
        fbLogger.logEvent(eventName, bundle);
    }

    private String getCountryCode() {
        // Returns the ISO country code of the current mobile network, which can be empty with no
        // network. It returns null when no telephony service exists, and putString accepts that
        // null.
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkCountryIso();
        }
        return null;
    }

    private String getGameVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("Error getting game version: "), TAG);
            return "unknown";
        }
    }

    private String getNetworkType() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Disconnected or missing network info gives an empty string. Types other than
                // Wi-Fi, mobile or Ethernet give "Other".
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                        case ConnectivityManager.TYPE_MOBILE:
                            return "Mobile";
                        case ConnectivityManager.TYPE_ETHERNET:
                            return "Ethernet";
                        default:
                            return "Other";
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("Error getting network type: "), TAG);
        }
        return "";
    }

    private long getFreeDiskSize() {
        try {
            // Measures the data partition, where app data lives. A StatFs failure is logged and
            // reported as 0.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getAvailableBytes();
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("Error getting free disk size: "), TAG);
            return 0;
        }
    }

    private long getTotalDiskSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getTotalBytes();
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("Error getting total disk size: "), TAG);
            return 0;
        }
    }

    private void sendEventToTikTok(String eventName) {
        try {
            Log.d("TikTokSDK", "Sending event to TikTok: " + eventName);
            // The event name is sent both as the TikTok event name and as an event_name property.
            // The TikTok ready flag is not checked here.
            TTBaseEvent event = TTBaseEvent.newBuilder(eventName, "")
                    .addProperty("event_name", eventName)
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", (GAID != null) ? GAID : Utilities.getDeviceId(appContext))
                    .build();
            TikTokBusinessSdk.trackTTEvent(event);
        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending event to TikTok: " + e.getMessage(), e);
        }
    }

    private void sendEventToTikTokPurchase(String eventName, String user_id, String roleid, String area, String level, Float value, String currency, String item_id, String item_category, String orderId) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("country_type", getCountryCode());
            properties.put("device_id", (GAID != null) ? GAID : Utilities.getDeviceId(appContext));
            properties.put("user_id", user_id);
            properties.put("role_id", roleid);
            properties.put("server_id", area);
            properties.put("level", level);
            properties.put("value", value);
            properties.put("currency", currency);
            properties.put("item_id", item_id);
            properties.put("item_category", item_category);
            properties.put("order_id", orderId);
            // TTContentsEventConstants.Currency.valueOf throws for a code not in that enum. The
            // exception is caught below, so the purchase is skipped for TikTok and the other sinks
            // are unaffected.
            TTPurchaseEvent purchaseEvent = TTPurchaseEvent.newBuilder()
                    .setDescription(item_id)
                    .setCurrency(TTContentsEventConstants.Currency.valueOf(currency))
                    .setValue(value)
                    .setContents(TTContentParams.newBuilder()
                            .setContentId(item_id)
                            .setContentCategory(item_category)
                            .setBrand("foxcoin")
                            .setPrice(value)
                            .setQuantity(1)
                            .setContentName("foxcoin")
                            .build())
                    .setContentType("inapp")
                    .build();
            TikTokBusinessSdk.trackTTEvent(purchaseEvent);
        } catch (Exception ex) {
            ErrorLogger.logError(ex, new StringBuilder("Error sending purchase event to TikTok: "), "TikTokSDK");
        }
    }

    private void sendEventToTikTokRole(String eventName, String user_name, String uidaccount, String level, String user_id, String vip, String area) {
        try {
            Log.d("TikTokSDK", "Sending role event to TikTok: " + eventName);
            // Only level_achieved and create_role are mapped to TikTok's standard events; any
            // other name is sent unchanged.
            String mappedEventName = eventName;
            if ("level_achieved".equals(eventName)) {
                mappedEventName = EventName.ACHIEVE_LEVEL.toString();
            } else if ("create_role".equals(eventName)) {
                mappedEventName = EventName.CREATE_ROLE.toString();
            }
            TTBaseEvent event = TTBaseEvent.newBuilder(mappedEventName, "")
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", (GAID != null) ? GAID : Utilities.getDeviceId(appContext))
                    .addProperty("user_id", uidaccount)
                    .addProperty("role_id", user_id)
                    .addProperty("role_name", user_name)
                    .addProperty("server_id", area)
                    .addProperty("level", level)
                    .addProperty("vip", vip)
                    .build();
            TikTokBusinessSdk.trackTTEvent(event);
        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending role event to TikTok: " + e.getMessage(), e);
        }
    }

    public String[] getTopupProductIds() {
        // Before init, or with an empty value, the built-in list is returned. Otherwise the Remote
        // Config JSON array is read per package.
        if (mFirebaseRemoteConfig == null) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        String gameId = appContext.getPackageName();
        String topupProductIdsKey = getValidRemoteConfigKey(gameId, "topup_product_ids");
        String topupProductIdsJson = mFirebaseRemoteConfig.getString(topupProductIdsKey);

        if (topupProductIdsJson == null || topupProductIdsJson.isEmpty()) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        try {
            JSONArray jsonArray = new JSONArray(topupProductIdsJson);
            String[] productIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                productIds[i] = jsonArray.getString(i);
            }
            // An empty array such as "[]" falls back to the built-in list, so the top-up screen
            // never gets zero products; a parse error falls back the same way.
            return productIds.length > 0 ? productIds : DEFAULT_TOPUP_PRODUCT_IDS;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse topup_product_ids from Remote Config: " + e.getMessage());
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }
    }

    private void rememberRole(String serverId, String roleId) {
        // Each value updates on its own. For example, rememberRole("s2", "") moves lastServerId to
        // s2 and keeps the previous role ID.
        if (serverId != null && !serverId.isEmpty()) {
            lastServerId = serverId;
        }
        if (roleId != null && !roleId.isEmpty()) {
            lastRoleId = roleId;
        }
    }

    /**
     * Public way for the game to set the current server and role without firing a tracking event
     * or starting a top-up.
     */
    public void setRoleInfo(String serverId, String roleId) {
        rememberRole(serverId, roleId);
    }

    public String getLastServerId() {
        return lastServerId;
    }

    public String getLastRoleId() {
        return lastRoleId;
    }

    public long getRemoteConfigLong(String key) {
        // The key is used as given, with no package prefix, unlike the SDK's own keys. Before init
        // this returns 0L; the boolean and string readers below return false and an empty string.
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getLong(key);
        }
        return 0L;
    }

    public boolean getRemoteConfigBoolean(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getBoolean(key);
        }
        return false;
    }

    public String getRemoteConfigString(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getString(key);
        }
        return "";
    }

    private void requestNotificationPermission(Activity activity) {
        // Runtime notification permission exists only from Android 13 (TIRAMISU). Older versions
        // and already-granted devices skip the prompt, and the result reaches the Activity with
        // request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
            }
        }
    }
}
