/*
 * One verification-code screen serves two flows, chosen by the BackScreenType passed in. In the
 * email-link flow, the agree button sends the email field and the entered code to UpdateEmailAPI.
 * In the forgot-password flow, it hands the code to ChangePasswordSpecialDialog without checking
 * it here. The back button reopens the dialog the flow came from, and back-press or outside taps
 * cannot cancel this one.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.UpdateEmailAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.enums.BackScreenType;

public class VerifyCodeDialog extends CustomDialog implements View.OnClickListener {

    public VerifyCodeDialog(Context context, BackScreenType backScreenType) {
        super(context);
        this._context = context;
        this._backScreenType = backScreenType;
    }

    static Context getCallerContext(VerifyCodeDialog dialog) {
        return dialog._context;
    }

    private EditText verifyCodeInput;
    private final Context _context;
    /**
     * Chooses both the back target and the agree action.
     */
    private final BackScreenType _backScreenType;
    /**
     * Must be set by the caller before the email-link flow submits; while it stays null, agree
     * does nothing in that flow.
     */
    String email = null;

    /**
     * Chuyển qua ChangePasswordSpecialDialog để người dùng chọn mật khẩu mới sau khi nhập verify code.
     */
    private void navigateToChangePassword() {
        // An empty code leaves the dialog open with no message. Any other code is passed on
        // unchecked; the new dialog is shown, then this one is dismissed.
        String code = verifyCodeInput.getText().toString();
        if (code.isEmpty()) {
            return;
        }
        // Pass verifyCode sang ChangePasswordSpecialDialog.
        ChangePasswordSpecialDialog dlg = new ChangePasswordSpecialDialog(_context);
        dlg.verifyCode = code;
        dlg.show();
        dismiss();
    }

    private void onInitialization() {
        //init close image button
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        // The close button is hidden, so back is the way out of this screen.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);

        ImageButton backButton = findViewById(R.id.back_image_btn);
        backButton.setOnClickListener(this);

        verifyCodeInput = findViewById(R.id.verify_code_input);
        AppCompatButton submitButton = findViewById(R.id.agree_btn);
        submitButton.setOnClickListener(this);
    }

    /**
     * The code is sent as typed, even when empty, leaving validation to the server. Success shows
     * the server message and closes; an error shows it and keeps the dialog open for another try.
     */
    private void updateEmail(String email) {
        if (email == null) return;
        String verifyCode = verifyCodeInput.getText().toString();
        showLoadingView();
        UpdateEmailAPI updateEmailAPI = new UpdateEmailAPI(_context, email, verifyCode);
        updateEmailAPI.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(getCallerContext(VerifyCodeDialog.this), message, Toast.LENGTH_SHORT).show();
                VerifyCodeDialog.this.dismiss();
            }

            @Override
            public void onError(String errorMessage) {
                hideLoadingView();
                Toast.makeText(getCallerContext(VerifyCodeDialog.this), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
        updateEmailAPI.Request();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.close_image_btn) {
            this.dismiss();
        } else if (viewId == R.id.back_image_btn) {
            // A type matched by neither case opens no dialog, yet this one is still dismissed.
            switch (_backScreenType) {
                case LINK_TO_EMAIL_DIALOG: {
                    new LinkEmailToAccountDialog(_context).show();
                    break;
                }
                case FORGOT_PASSWORD_DIALOG: {
                    new ForgotPasswordDialog(_context).show();
                    break;
                }
            }
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.agree_btn) {
            switch (_backScreenType) {
                case LINK_TO_EMAIL_DIALOG: {
                    updateEmail(email);
                    break;
                }
                case FORGOT_PASSWORD_DIALOG: {
                    navigateToChangePassword();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_confirmation_code);

        //init dialog core
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        assert window != null;
        // A full-screen, transparent window, so the layout draws its own background.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }
}
