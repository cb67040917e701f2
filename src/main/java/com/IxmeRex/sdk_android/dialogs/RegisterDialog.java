/*
 * Shows a full-screen sign-up form. The register button sends the username, password, confirmation
 * and email to SignUpAPI with a fixed login type. A server error keeps the form open and shows the
 * message as a toast. Success closes the form, requests the user's profile through UserInfoAPI,
 * and reports the sign-up login to the shared AuthCallback whether or not that profile request
 * succeeds. The callback is read from AccountListenerService during initialization, and the back
 * button swaps this form for LoginDialog.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;

public class RegisterDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Caller's context, used for API requests, toasts, the follow-up login dialog and the policy
     * intent.
     */
    private final Context _context;
    /**
     * Read from AccountListenerService in onInitialization. If it is null there, a successful
     * sign-up is reported to no one.
     */
    private AuthCallback authCallback;

    public RegisterDialog(Context context) {
        super(context);
        this._context = context;

    }

    /**
     * Static accessor so the nested anonymous listeners can reach the caller context through
     * RegisterDialog.this.
     */
    static Context getCallerContext(RegisterDialog dialog) {
        return dialog._context;
    }

    static AuthCallback getAuthCallback(RegisterDialog dialog) {
        return dialog.authCallback;
    }

    private EditText usernameInput, passwordInput, confirmPasswordInput, emailInput;

    /**
     * Sends all four fields unchanged, with no local checks. Empty or mismatched values are left
     * for the server to reject through onError.
     */
    private void checkCredentials() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        String emailText = emailInput.getText().toString();

        showLoadingView();
        SignUpAPI signUpAPI = new SignUpAPI(_context, username, password, confirmPassword, LoginType.NEXT_ID, "", emailText);
        signUpAPI.setListener(new LoginResponseListener() {
            @Override
            public void onError(String errorMessage) {
                // Hides the spinner and keeps the dialog open so the user can correct the fields.
                hideLoadingView();
                Toast.makeText(getCallerContext(RegisterDialog.this), errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserLogin userLogin) {
                // The dialog is dismissed before the profile request starts, so the profile result
                // is never shown here. Both branches below report the same sign-up login.
                RegisterDialog.this.dismiss();
                hideLoadingView();

                UserInfoAPI userInfoAPI = new UserInfoAPI(getCallerContext(RegisterDialog.this));
                userInfoAPI.setListener(new UserInformationResponseListener() {
                    @Override
                    public void onError(String errorMessage) {
                        // A failed profile fetch still counts as a successful sign-up and passes
                        // on the UserLogin from the sign-up response.
                        if (getAuthCallback(RegisterDialog.this) != null) {
                            getAuthCallback(RegisterDialog.this).onLoginSuccess(userLogin);
                        }
                    }

                    @Override
                    public void onSuccess(UserInfo result) {
                        if (getAuthCallback(RegisterDialog.this) != null) {
                            getAuthCallback(RegisterDialog.this).onLoginSuccess(userLogin);
                        }
                    }
                });
                userInfoAPI.Request();
            }
        });
        signUpAPI.Request();
    }

    /**
     * Must run after setContentView, because each findViewById here needs the inflated layout.
     */
    private void onInitialization() {
        //init call back class
      authCallback = AccountListenerService.getInstance().getAuthListener();
        //init closeButton
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        // Hidden, which leaves the back button as the way out, since onCreate also makes the
        // dialog non-cancelable.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);

        //init backButton
        ImageButton backButton = findViewById(R.id.back_image_btn);
        backButton.setOnClickListener(this);

        //init Edittext
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        emailInput = findViewById(R.id.input_mail);

        //init register button
        AppCompatButton registerButton = findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);

        // The policy text is optional in the layout, hence the null check. A null or empty
        // policyUrl falls back to a built-in address, and a failing startActivity is only printed,
        // so the form stays open.
        View policy = findViewById(R.id.policy_text);

        if (policy != null) {
            policy.setOnClickListener(v -> {
                String url = GameSDK.getInstance().policyUrl;
                if (url == null || url.isEmpty()) {
                    url = "https://pay.gamesdk.example/policy"; // fallback mặc định
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    _context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void showError(EditText editText, String message) {
        editText.setError(message);
        editText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.close_image_btn) {
            this.dismiss();
        } else if (viewId == R.id.back_image_btn) {
            // The login dialog is shown before this one is dismissed.
            new LoginDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.register_btn) {
            checkCredentials();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //init dialog core
        Window window = getWindow();
        // A transparent background with a MATCH_PARENT layout lets the layout's own background
        // fill the window. Non-cancelable means back-press and outside taps do not close it.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        assert window != null;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }
}
