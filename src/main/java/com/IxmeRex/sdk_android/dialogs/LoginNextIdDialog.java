/*
 * Smaller login dialog that offers only username and password sign-in through SignInAPI. A
 * successful sign-in goes straight to the AuthCallback from AccountListenerService, without the
 * user-info request that LoginDialog makes. The back, forgot-password and register links each open
 * another dialog and then dismiss this one.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.apis.SignInAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.services.AccountListenerService;

public class LoginNextIdDialog extends CustomDialog implements View.OnClickListener {
    private final Context _context;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Read once in onInitialization; if it is null, a successful sign-in still closes the dialog
     * but is reported nowhere.
     */
    private AuthCallback authCallback;

    public LoginNextIdDialog(Context context) {
        super(context);
        this._context = context;
    }

    /**
     * Empty fields are sent as typed. The loading view is hidden in both callbacks, and on success
     * the dialog closes before the callback is told.
     */
    private void checkCredentials() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        showLoadingView();
        SignInAPI signInAPI = new SignInAPI(_context, username, password);
        signInAPI.setListener(new LoginResponseListener() {
            @Override
            public void onError(String error) {
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserLogin userLogin) {
                hideLoadingView();
                dismiss();
                if (authCallback != null)
                    authCallback.onLoginSuccess(userLogin);
            }
        });
        signInAPI.Request();
    }

    /**
     * The close button is hidden but keeps its listener; the back button is the visible way out,
     * and it returns to LoginDialog.
     */
    private void onInitialization() {
        authCallback = AccountListenerService.getInstance().getAuthListener();
        
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);

        ImageButton backButton = findViewById(R.id.back_image_btn);
        backButton.setOnClickListener(this);

        TextView forgotPass = findViewById(R.id.forgot_password_text);
        TextView register = findViewById(R.id.register_text);

        forgotPass.setOnClickListener(this);
        register.setOnClickListener(this);
        
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);

        AppCompatButton login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onInitialization looks up views. The window is
        // transparent, fills the screen and can't be cancelled.
        setContentView(R.layout.activity_login_nextid);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.close_image_btn) {
            dismiss();
        } else if(viewId == R.id.back_image_btn){
            // A fresh LoginDialog is built, so its onCreate runs its own policy request and
            // registers it with GameSDK to receive activity results.
            new LoginDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if(viewId == R.id.forgot_password_text){
            new ForgotPasswordDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if(viewId == R.id.register_text){
            new RegisterDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if(viewId == R.id.login_btn){
            checkCredentials();
        }
    }
}
