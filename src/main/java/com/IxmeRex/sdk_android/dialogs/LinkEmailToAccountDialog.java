/*
 * Full-screen, non-cancelable dialog that asks for an email address and requests a verification
 * code for linking it, via RequestVerifyCodeAPI with VerifyCodeType.LINK_EMAIL. A loading view
 * covers the request. On success it shows the server message, opens VerifyCodeDialog with the
 * email, and closes itself. On failure it shows the error and stays open. Back returns to
 * UserInformationDialog.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.RequestVerifyCodeAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.enums.BackScreenType;
import com.IxmeRex.sdk_android.models.enums.VerifyCodeType;

public class LinkEmailToAccountDialog extends CustomDialog implements
        View.OnClickListener {
    /**
     * Used for the API call, the toasts and the dialogs opened from here.
     */
    private final Context _context;

    public LinkEmailToAccountDialog(@NonNull Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_activation);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Blocks back-key and outside-tap dismissal, so the dialog closes only through its buttons
        // or a successful request.
        setCancelable(false);

        onInitialization();
    }

    /**
     * Null until onInitialization runs during onCreate.
     */
    private EditText emailInput;

    private void onInitialization() {
        ImageButton closeBtn = findViewById(R.id.close_image_btn);
        closeBtn.setOnClickListener(this);

        ImageButton backBtn = findViewById(R.id.back_image_btn);
        backBtn.setOnClickListener(this);

        emailInput = findViewById(R.id.email_input);

        AppCompatButton agreeBtn = findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(this);
    }

    private void showError(EditText input, String s) {
        input.setError(s);
        input.requestFocus();
    }

    private void checkCredentials() {
        // Sent exactly as typed, with no format or empty check here.
        String email = emailInput.getText().toString();

        showLoadingView();

        RequestVerifyCodeAPI api = new RequestVerifyCodeAPI(_context, email, VerifyCodeType.LINK_EMAIL);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();

                // The back-screen type is passed along so VerifyCodeDialog can tell which screen
                // it came from.
                VerifyCodeDialog dialog = new VerifyCodeDialog(_context, BackScreenType.LINK_TO_EMAIL_DIALOG);
                // Set before show() so the email is already there when the code dialog's view is
                // built.
                dialog.email = email;
                dialog.show();

                // This dialog closes only after the next one is showing.
                dismiss();
            }

            @Override
            public void onError(String errorMessage) {
                hideLoadingView();
                Toast.makeText(_context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
        api.Request();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.close_image_btn) {
            dismiss();

        }  else if (id == R.id.back_image_btn) {
            // The next dialog is shown first, then this one is removed through
            // Utilities.dialogDismiss.
            new UserInformationDialog(_context).show();
            Utilities.dialogDismiss(this);

        } else if (id == R.id.agree_btn) {
            checkCredentials();
        }
    }
}
