/*
 * Full-screen, non-cancelable dialog that sends a username, password and password confirmation to
 * UpdateAccountAPI. Views are looked up and wired in onCreate, which runs when the dialog is first
 * shown. While the request runs a loading view is shown. Success shows a toast with the server
 * message and closes the dialog; failure shows a toast and leaves the form open for another try.
 * Back swaps this dialog for UserInformationDialog.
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
import com.IxmeRex.sdk_android.apis.UpdateAccountAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;

public class LinkAccountWithNextIdDialog extends CustomDialog implements
        View.OnClickListener {
    /**
     * Used for the API call, the toasts and the UserInformationDialog opened by back.
     */
    private final Context _context;

    public LinkAccountWithNextIdDialog(@NonNull Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nextid_link_account);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Back key and outside taps do nothing, so only the close and back buttons or a successful
        // request close it.
        setCancelable(false);

        onInitialization();
    }

    /**
     * Assigned in onInitialization, so they stay null until onCreate has run.
     */
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private void onInitialization() {
        ImageButton closeBtn = findViewById(R.id.close_image_btn);
        closeBtn.setOnClickListener(this);

        ImageButton backBtn = findViewById(R.id.back_image_btn);
        backBtn.setOnClickListener(this);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);

        AppCompatButton linkAccountBtn = findViewById(R.id.link_account_btn);
        linkAccountBtn.setOnClickListener(this);
    }

    private void showError(EditText input, String s) {
        input.setError(s);
        input.requestFocus();
    }

    /**
     * The text is sent exactly as typed; this method does no local check, even for empty or
     * mismatched passwords.
     */
    private void checkCredentials() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Both callbacks hide this loading view, so it never stays on screen after a response.
        showLoadingView();

        UpdateAccountAPI api = new UpdateAccountAPI(_context, username, password, confirmPassword);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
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
            // The next dialog is shown before this one is removed, so there is no moment with
            // neither on screen.
            new UserInformationDialog(_context).show();
            Utilities.dialogDismiss(this);

        } else if (id == R.id.link_account_btn) {
            // Each tap starts a new request.
            checkCredentials();
        }
    }
}
