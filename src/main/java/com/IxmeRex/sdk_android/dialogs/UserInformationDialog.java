/*
 * Shows a full-screen account page whose fields are filled from DatabaseHelper's stored UserInfo
 * each time the dialog starts. Text links open the link-account, link-email and change-password
 * dialogs, each replacing this one. Delete asks for confirmation through OkamiAlertDialog before
 * calling GameSDK.deleteAccount, and sign-out calls GameSDK.logout and closes. onCreate looks up
 * the views before onStart fills them.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;

public class UserInformationDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Caller context, reused to build the next dialogs and toasts and to resolve text colors in
     * onStart.
     */
    private final Context _context;

    public UserInformationDialog(Context context) {
        super(context);
        this._context = context;
    }

    /**
     * Static accessor so the anonymous delete listener can reach the context.
     */
    static Context getCallerContext(UserInformationDialog dialog) {
        return dialog._context;
    }

    private TextView userId, username, email, nextIdLink, changePass, emailLink;

    /**
     * Must follow setContentView. It only looks up views and attaches this dialog as their click
     * listener, leaving the text content to onStart.
     */
    private void onInitialization() {
        //init close image button
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        closeButton.setOnClickListener(this);

        //init text view
        changePass = findViewById(R.id.change_password_text);
        TextView deleteAcc = findViewById(R.id.delete_account_text);
        nextIdLink = findViewById(R.id.account_link_text);
        emailLink = findViewById(R.id.email_link_text);
        userId = findViewById(R.id.user_id_text);
        username = findViewById(R.id.username_text);
        email = findViewById(R.id.email_text);

        changePass.setOnClickListener(this);
        deleteAcc.setOnClickListener(this);
        nextIdLink.setOnClickListener(this);
        emailLink.setOnClickListener(this);

        //init sign out
        AppCompatButton signOut = findViewById(R.id.sign_out_btn);
        signOut.setOnClickListener(this);
    }

    //delete account
    public void deleteAccount() {
        // Public so the confirmation dialog can call it as a method reference. On failure the
        // toast appears and the page stays open; on success the page closes before the server
        // message is shown.
        showLoadingView();
        GameSDK.getInstance().deleteAccount(new MessageResponseListener() {
            @Override
            public void onError(String errorMessage) {
                hideLoadingView();
                Toast.makeText(getCallerContext(UserInformationDialog.this), errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                UserInformationDialog.this.dismiss();
                Toast.makeText(getCallerContext(UserInformationDialog.this), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Navigation branches show the next dialog before dismissing this one. The delete branch
        // only opens a confirmation whose Cancel does nothing, so deleteAccount runs only after
        // the Delete choice.
        int viewId = view.getId();
        if (viewId == R.id.close_image_btn) {
            this.dismiss();
        } else if (viewId == R.id.back_image_btn) {
            new LoginDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.account_link_text) {
            new LinkAccountWithNextIdDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.email_link_text) {
            new LinkEmailToAccountDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.change_password_text) {
            new ChangePasswordDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (viewId == R.id.delete_account_text) {
            // Confirm dialog trước khi gọi server delete
            new OkamiAlertDialog(_context)
                    .title(R.string.ACCOUNT_INFO_delete_account)
                    .message(R.string.ACCOUNT_INFO_delete_account_message)
                    .positive(R.string.DELETE, UserInformationDialog.this::deleteAccount)
                    .negative(R.string.CANCEL, null)
                    .show();
        } else if (viewId == R.id.sign_out_btn) {
            // Logs out first, then closes the page.
            GameSDK.getInstance().logout();
            this.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);

        //init dialog core
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        assert window != null;
        // Full-screen, transparent and non-cancelable, so the page closes only through its own
        // buttons.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so reopening shows the current stored data. With no stored user,
        // the texts keep their layout values.
        UserInfo userInfo = DatabaseHelper.getInstance().getUserInfo();
        if (userInfo != null) {
            userId.setText(String.valueOf(userInfo.getUserId()));
            username.setText(userInfo.getUsername());
            email.setText(userInfo.getEmail());
            // A linked account gets a muted, disabled link text and a visible change-password
            // option. An unlinked one gets an orange, enabled link, while change-password keeps
            // its layout visibility.
            if (userInfo.isLinkNextId()) {
                nextIdLink.setVisibility(View.VISIBLE);
                nextIdLink.setTextColor(_context.getColor(R.color.text_muted));
                nextIdLink.setEnabled(false);
                changePass.setVisibility(View.VISIBLE);
            } else {
                nextIdLink.setVisibility(View.VISIBLE);
                nextIdLink.setTextColor(_context.getColor(R.color.brand_orange));
                nextIdLink.setEnabled(true);
            }
            // The email link is enabled only when the stored email is null or empty; otherwise it
            // keeps the state the layout gives it.
            if(userInfo.getEmail() == null || userInfo.getEmail().isEmpty()){
                emailLink.setVisibility(View.VISIBLE);
                emailLink.setTextColor(_context.getColor(R.color.brand_orange));
                emailLink.setEnabled(true);
            }
        }
    }
}
