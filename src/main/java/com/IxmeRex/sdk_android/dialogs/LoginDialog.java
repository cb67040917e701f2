/*
 * Full-screen login dialog with four ways in: username and password through SignInAPI, a guest
 * account built from the device ID through SignUpAPI, and Google or Facebook, which first sign in
 * to Firebase and then register a provider-prefixed account through SignUpAPI. Every successful
 * route ends in routeThroughGate, which hands the UserLogin to the AuthCallback held by
 * AccountListenerService. The shared auth clients and policy flags live on the GameSDK singleton.
 * onCreate registers this dialog there so the host activity can forward sign-in results to
 * onActivityResult. DoiNgon sets the visible text and must run after onInitialization has looked
 * up the views.
 */
package com.IxmeRex.sdk_android.dialogs;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.apis.BaseAPI;
import com.IxmeRex.sdk_android.apis.SdkPolicyAPI;
import com.IxmeRex.sdk_android.apis.SignInAPI;
import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.Language;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Arrays;
import java.util.List;

public class LoginDialog extends CustomDialog implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private final Context _context;
    private FirebaseAuth mAuth;
    private LoginManager mLoginManager;
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code sent with the Google sign-in intent; onActivityResult compares against it to
     * separate Google results from results meant for the Facebook CallbackManager.
     */
    private final int RC_SIGN_IN = 9001;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageButton facebookLoginBtn;
    private ImageButton googleLoginBtn;
    /**
     * Read once in onInitialization and may be null, so every place that reports a login checks it
     * first.
     */
    private AuthCallback authCallback;
    private ImageButton guestLoginBtn;
    private AppCompatButton login_btn;
    private TextView forgotPass;
    private TextView register;
    private TextView title;
    private TextView title2;
    private TextView languageFlag;
    private View mainLayout;

    /**
     * The context serves toasts, API requests and follow-up dialogs; the Google and Facebook
     * buttons also need it to resolve to an Activity.
     */
    public LoginDialog(Context context) {
        super(context);
        this._context = context;
    }

    /**
     * Sets every label from string resources, so the views must already be bound by
     * onInitialization. It runs again after a language pick, and setText with a resource ID
     * resolves against the context's current locale. lang only chooses the flag shown.
     */
    private void DoiNgon(Language lang) {
        title.setText(R.string.OTHER_LOGIN);
        title2.setText(R.string.SIGN_IN);
        usernameInput.setHint(R.string.INPUT_username);
        passwordInput.setHint(R.string.INPUT_password);
        login_btn.setText(R.string.SIGN_IN);
        login_btn.setOnClickListener(this);
        forgotPass.setText(R.string.SIGN_IN_forgot_password);
        register.setText(R.string.SIGN_IN_sign_up);
        languageFlag.setText(getLanguageEmoji(lang));

        // Cập nhật text cho loading view nếu có
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        // The loading view may be absent from the layout, so its label is set only when the view
        // is found.
        if (loadingView != null) {
            TextView loading_process_text = loadingView.findViewById(R.id.loading_process_text);
            loading_process_text.setText(R.string.LOADING_text);
        }
    }

    /**
     * Sends the typed username and password exactly as entered, including empty text. The loading
     * view appears first and is hidden in both callbacks, so a failed request never leaves the
     * dialog blocked.
     */
    private void KiemTraLogin() {
        String _username = usernameInput.getText().toString();
        String _passwd = passwordInput.getText().toString();
        showLoadingView();
        SignInAPI apisign = new SignInAPI(_context, _username, _passwd);
        apisign.setListener(new LoginResponseListener() {
            @Override
            public void onError(String error) {
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(UserLogin userLogin) {
                hideLoadingView();
                // The dialog closes before the gate request runs; routeThroughGate still reports
                // the login through authCallback whatever that request returns.
                dismiss();
                routeThroughGate(userLogin);
            }
        });
        apisign.Request();
    }
    
    /**
     * Maps the chosen language to a flag emoji for languageFlag; any language not listed falls
     * back to the globe symbol.
     */
    private String getLanguageEmoji(Language lang) {
        switch (lang) {
            case VIETNAMESE:
                return "🇻🇳";
            case ENGLISH:
                return "🇬🇧";
            case THAI:
                return "🇹🇭";
            case INDONESIAN:
                return "🇮🇩";
            case PORTUGUESE_BR:
                return "🇧🇷";
            case CHINESE:
                return "🇨🇳";
            case SPANISH:
                return "🇪🇸";
            case KOREAN:
                return "🇰🇷";
            default:
                return "🌐";
        }
    }
    
    /**
     * Builds the guest account from the device ID. The username is "device_" plus the ID, so an ID
     * "abc123" gives "device_abc123". The password comes from Utilities.generatorPassword, fed the
     * ID and the APP_pwd_key string.
     */
    private void guestSignIn() {
        String android_id = Utilities.getDeviceId(_context);
        String user = "device_" + android_id;
        String pass = Utilities.generatorPassword(android_id, _context.getString(R.string.APP_pwd_key));
        showLoadingView();

        // The password is passed twice, as password and confirmation. The login type is QUICK, the
        // device ID sits where the social flows pass the Firebase uid, and the full name is empty.
        SignUpAPI apisign = new SignUpAPI(_context, user, pass, pass, LoginType.QUICK, android_id, "");
        apisign.setListener(new LoginResponseListener() {
            @Override
            public void onError(String error) {
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserLogin userLogin) {
                hideLoadingView();
                dismiss();
                routeThroughGate(userLogin);
            }
        });
        apisign.Request();
    }

    /**
     * Only RC_SIGN_IN is handled as a Google result. Every other request code goes to the shared
     * Facebook CallbackManager, which delivers it to the callback registered in onClick.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleAccountSignIn(task);
        } else
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Turns the Facebook access token into a Firebase credential and signs in. On success the
     * Firebase uid with an "fb_" prefix becomes the SDK username (uid "X1" gives "fb_X1"), a
     * password is derived from it, and signInNew finishes the login. The loading view stays up
     * until signInNew's callbacks run.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        showLoadingView();
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();

                    // A successful task with no current user ends quietly; the loading view is
                    // hidden so the dialog stays usable.
                    if (user == null) {
                        hideLoadingView();
                        return;
                    }

                    // The provider profile may have no display name; in that case an empty full
                    // name is sent.
                    String username;
                    if (user.getDisplayName() != null)
                        username = user.getDisplayName();
                    else username = "";

                    String UserName_Login = "fb_"+user.getUid();
                    String passwd = Utilities.generatorPassword(UserName_Login, _context.getString(R.string.APP_pwd_key));
                    LoginType logintype = LoginType.FACEBOOK;

                    signInNew(user, UserName_Login, passwd, logintype, username);
                } else {
                    // A Firebase failure is only logged, and the user sees no message.
                    hideLoadingView();
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                }
            });
    }

    /**
     * getResult throws ApiException when the Google sign-in intent did not succeed; the catch
     * hides the loading view and logs the status code. On success the Google ID token becomes a
     * Firebase credential, and the flow then matches Facebook with a "gg_" prefix and
     * LoginType.GOOGLE.
     */
    private void handleGoogleAccountSignIn(Task<GoogleSignInAccount> task) {
        try {
            showLoadingView();
            GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
            String username;
            if (googleSignInAccount.getDisplayName() != null) {
                username = googleSignInAccount.getDisplayName();
            }
            else username = "";

            AuthCredential credential = GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(), null);
            // username is assigned in two branches, so a final copy is made for the lambda below
            // to capture.
            final String username_Local = username;
            mAuth.signInWithCredential(credential)
                .addOnCompleteListener(signInTask -> {
                    if (signInTask.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser user = mAuth.getCurrentUser();

                        if (user == null) {
                            hideLoadingView();
                            return;
                        }
                        String UserName_Login = "gg_"+user.getUid();
                        String pwd = Utilities.generatorPassword(UserName_Login, _context.getString(R.string.APP_pwd_key));
                        LoginType logintype = LoginType.GOOGLE;

                        signInNew(user, UserName_Login, pwd, logintype, username_Local);
                    } else {
                        hideLoadingView();
                        Log.w(TAG, "signInWithCredential:failure", signInTask.getException());
                    }
                });
        } catch (ApiException e) {
            hideLoadingView();
            Log.w("TAG", "GoogleSignInAccount signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Stores the picked language with Utilities.setLocal before DoiNgon, so the resource lookups
     * in DoiNgon already use the new locale.
     */
    private void showLanguageSelection() {
        LanguageSelectionDialog languageSelectionDialog = new LanguageSelectionDialog(_context, language -> {
            // Handle language selection
            Utilities.setLocal(_context, language);
            DoiNgon(language);
        });
        languageSelectionDialog.show();
    }

    /**
     * Takes the shared Firebase, Facebook and Google clients from GameSDK, binds the views and
     * click listeners, logs a show_login_form event, then requests server policy. Views are looked
     * up here, so this must run after setContentView and before DoiNgon.
     */
    private void onInitialization(){
        authCallback = AccountListenerService.getInstance().getAuthListener();
        mAuth = GameSDK.getInstance().mAuth;
        mLoginManager = GameSDK.getInstance().mLoginManager;
        mCallbackManager = GameSDK.getInstance().mCallbackManager;
        mGoogleSignInClient = GameSDK.getInstance().mGoogleSignInClient;
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        closeButton.setOnClickListener(this);

        mainLayout = findViewById(R.id.MainRoot);
        
        forgotPass = findViewById(R.id.forgot_password_text);
        register = findViewById(R.id.register_text);

        forgotPass.setOnClickListener(this);
        register.setOnClickListener(this);
        
        title = findViewById(R.id.sign_in_title);
        title2 = findViewById(R.id.sign_in_title2);
        login_btn = findViewById(R.id.login_btn);
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        googleLoginBtn = findViewById(R.id.google_login_btn);
        facebookLoginBtn = findViewById(R.id.facebook_login_btn);
        guestLoginBtn = findViewById(R.id.guest_login_btn);
        LinearLayout change_language_layout = findViewById(R.id.change_language_layout);
        languageFlag = findViewById(R.id.language_text);

        googleLoginBtn.setOnClickListener(this);
        facebookLoginBtn.setOnClickListener(this);
        guestLoginBtn.setOnClickListener(this);
        change_language_layout.setOnClickListener(this);

        GameSDK.getInstance().trackEvent("{\"event\":\"show_login_form\"}");

        SdkPolicyAPI policyAPI = new SdkPolicyAPI(_context);
        policyAPI.setListener(new SdkPolicyAPI.PolicyListener() {
            @Override
            public void onPolicy(boolean allowGuest, boolean registerViaWebview, String policyUrl, String note) {
                GameSDK.getInstance().policyAllowGuest = allowGuest;
                GameSDK.getInstance().policyRegisterViaWebview = registerViaWebview;
                GameSDK.getInstance().policyUrl = policyUrl;
                if (!allowGuest && guestLoginBtn != null && isShowing()) {
                    guestLoginBtn.setVisibility(View.GONE);
                }
            }

        @Override
            public void onPolicyError() {
                // Policy API failed; nothing to do
            }

            @Override
            public void onPayConfig(boolean smsGateway, boolean qrGateway, float bestRate, float maxBonus) {
                GameSDK.getInstance().applyPayConfig(smsGateway, qrGateway, bestRate, maxBonus);
            }

            @Override
            public void onBubblePolicy(boolean showboxmsg) {
                GameSDK.getInstance().applyBubblePolicy(showboxmsg);
            }

            @Override
            public void onVerifyPolicy(boolean minigamePin) {
                GameSDK.getInstance().applyVerifyPolicy(minigamePin);
            }
        });
        policyAPI.Request();
    }
    
    /**
     * Opens the server's /Signup page, with sdk=1, in a web view dialog. When registration
     * completes, the stored user ID and user info are cleared and the returned token is saved
     * before routePostLogin, so the stored data belongs to the new account.
     */
    private void openWebRegister() {
        QuickLoginWebViewDialog webDialog = new QuickLoginWebViewDialog(_context,
                BaseAPI.serverUrl(_context) + "/Signup?sdk=1");
        webDialog.setOnRegisterCompleteListener((uid, token) -> {
            DatabaseHelper.getInstance().clearUserId();
            DatabaseHelper.getInstance().clearUserInfo();
            DatabaseHelper.getInstance().setAccessToken(token);
            routePostLogin(token);
        });
        webDialog.setHeaderTitle(R.string.REGISTER_TITLE);
        webDialog.show();
    }

    /**
     * Checks the new login by fetching user info. Only on success does it close this dialog and
     * build a UserLogin from the returned user ID and username plus the given token. On error a
     * toast shows and the dialog stays open.
     */
    private void routePostLogin(String token) {
        UserInfoAPI apiRequest = new UserInfoAPI(_context);
        apiRequest.setListener(new UserInformationResponseListener() {
            @Override
            public void onError(String error) {
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserInfo uinfo) {
                Utilities.dialogDismiss(LoginDialog.this);
                if (authCallback != null)
                    authCallback.onLoginSuccess(new UserLogin(uinfo.getUserId(), token, uinfo.getUsername()));
            }
        });
        apiRequest.Request();
    }

    /**
     * Requests user info after a login, but hands the same UserLogin to authCallback whether that
     * request succeeds or fails. The fetched info never blocks or changes the result.
     */
    private void routeThroughGate(final UserLogin user) {
        UserInfoAPI apiRequest = new UserInfoAPI(_context);
        apiRequest.setListener(new UserInformationResponseListener() {
            @Override
            public void onError(String error) {
                if (authCallback != null)
                    authCallback.onLoginSuccess(user);
            }

            @Override
            public void onSuccess(UserInfo uinfo) {
                if (authCallback != null)
                    authCallback.onLoginSuccess(user);
            }
        });
        apiRequest.Request();
    }

    /**
     * Sends a social account to SignUpAPI: the derived password twice, the given login type, the
     * Firebase uid and the display name. Success hides the loading view, closes the dialog, runs
     * the gate and shows a connect-success toast. An error shows the server message and leaves the
     * dialog open.
     */
    private void signInNew(FirebaseUser user, final String username, final String pass, final LoginType logintype, final String fullName){
        Log.d(TAG, user.getProviderId());

        SignUpAPI apisign = new SignUpAPI(_context, username, pass, pass, logintype, user.getUid(), fullName);
        apisign.setListener(new LoginResponseListener() {
            @Override
            public void onError(String error) {
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserLogin userLogin) {
                hideLoadingView();
                dismiss();
                routeThroughGate(userLogin);
                Toast.makeText(_context, _context.getString(R.string.SIGN_IN_connect_success), Toast.LENGTH_SHORT).show();
            }
        });
        apisign.Request();
    }
    
    /**
     * The layout must be set before onInitialization looks up views, and DoiNgon needs those
     * views. The dialog has a transparent background, fills the screen and can't be cancelled, so
     * it closes only through its own buttons or a successful login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
        // The game's activity results (Google, Facebook) go to the LoginDialog on screen.
        GameSDK.getInstance().dialog = this;

        // The first labels use the language Utilities currently reports.
        DoiNgon(Utilities.getLanguageCode());
    }
    
    /**
     * Picks the action from the clicked view's ID. Forgot-password and the native register route
     * show their new dialog first and then dismiss this one through Utilities.dialogDismiss.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.close_image_btn){
            dismiss();
        }else if(viewId == R.id.login_btn){
            KiemTraLogin();
        }else if(viewId == R.id.forgot_password_text){
            new ForgotPasswordDialog(_context).show();
            Utilities.dialogDismiss(this);
        }else if(viewId == R.id.register_text){
            if (GameSDK.getInstance().policyRegisterViaWebview) {
                openWebRegister();
            } else {
                new RegisterDialog(_context).show();
                Utilities.dialogDismiss(this);
            }
        }else if(viewId == R.id.google_login_btn){
            // The Google intent is started from the Activity behind the context; its result
            // returns with RC_SIGN_IN and is passed to onActivityResult here through
            // GameSDK.dialog.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            Activity activity = Utilities.getActivity(_context);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }else if(viewId == R.id.facebook_login_btn){
            // Starts Facebook login with these read permissions. The callback below is then
            // registered on the shared CallbackManager, which calls it once onActivityResult
            // forwards the Facebook result.
            List<String> PERMISSIONS = Arrays.asList("email", "public_profile", "user_friends");
            mLoginManager.logInWithReadPermissions((Activity) _context, PERMISSIONS);

            FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>(){
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "facebook:onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d(TAG, "facebook:onError", exception);
                }
            };

            mLoginManager.registerCallback(mCallbackManager, facebookCallback);
        }else if(viewId == R.id.guest_login_btn){
            guestSignIn();
        }else if (viewId == R.id.change_language_layout) {
            showLanguageSelection();
        }
    }
    
    
}
