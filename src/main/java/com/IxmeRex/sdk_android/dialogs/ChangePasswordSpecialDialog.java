/*
 * Sets a new password in the forgot-password flow by sending verifyCode and the two entered
 * passwords through UpdateForgotPasswordAPI. On success it opens LoginDialog and dismisses itself.
 * On error it shows the message and stays open for another try. Back returns to VerifyCodeDialog
 * in its forgot-password mode, and the close button is hidden, so back is the visible way out.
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
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.UpdateForgotPasswordAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.enums.BackScreenType;

public class ChangePasswordSpecialDialog extends CustomDialog implements View.OnClickListener {

	private final Context _context;
	private EditText passwordInput, confirmPasswordInput;
	/**
	 * Package-private and null by default. It must hold the code before submitting, because
	 * checkCredentials sends nothing while it is null.
	 */
	String verifyCode = null;
	public ChangePasswordSpecialDialog(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password_special);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setCancelable(false);

		onInitialization();
	}

	private void onInitialization() {
		ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
		// INVISIBLE keeps the button's space in the layout, so the header stays in place, and the
		// hidden button receives no taps.
		closeImageBtn.setVisibility(View.INVISIBLE);
		closeImageBtn.setOnClickListener(this);
		ImageButton BackImageBtn = findViewById(R.id.back_image_btn);
		BackImageBtn.setOnClickListener(this);



		passwordInput = findViewById(R.id.password_input);

		confirmPasswordInput = findViewById(R.id.confirm_password_input);

		AppCompatButton change_password_btn = findViewById(R.id.change_password_btn);
		change_password_btn.setOnClickListener(this);
	}

	private void showError(EditText input, String error) {
		input.setError(error);
		input.requestFocus();
	}

	private void checkCredentials() {
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();

		// Returns before the loading view is shown, so a missing code leaves the screen unchanged
		// and sends no request.
		if (verifyCode == null) return;

		// Every listener path below hides this loading view, so the dialog is never stuck in the
		// loading state.
		showLoadingView();
		UpdateForgotPasswordAPI changePasswordAPI = new UpdateForgotPasswordAPI(_context, verifyCode, password, confirmPassword);
		changePasswordAPI.setListener(new MessageResponseListener() {;
			@Override
			public void onError(String errorMessage) {
				hideLoadingView();
				Toast.makeText(_context, errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String message) {
				hideLoadingView();
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
				// The login dialog is shown before this one is dismissed, so the user lands on
				// login with the new password.
				new LoginDialog(_context).show();
				dismiss();
			}
		});
		changePasswordAPI.Request();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.close_image_btn) {
			dismiss();
		} else if (id == R.id.back_image_btn) {
			// Back reopens the code entry screen in forgot-password mode, so its own back leads
			// further back in this same flow.
			new VerifyCodeDialog(_context, BackScreenType.FORGOT_PASSWORD_DIALOG).show();
			Utilities.dialogDismiss(this);
		} else if (id == R.id.change_password_btn) {
			checkCredentials();
		}
	}
}
