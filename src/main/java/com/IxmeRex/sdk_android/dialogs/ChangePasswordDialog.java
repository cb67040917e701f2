/*
 * Collects the old password, the new password and its confirmation, and submits them through
 * UpdatePasswordAPI, showing a loading view until the listener replies. Clicks are routed by id:
 * close dismisses, back reopens UserInformationDialog and dismisses this one, and the change
 * button sends the request. The dialog is full screen and not cancelable, so only its buttons
 * close it.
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
import com.IxmeRex.sdk_android.apis.UpdatePasswordAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;

public class ChangePasswordDialog extends CustomDialog implements View.OnClickListener {

	private final Context _context;
	private EditText oldPasswordInput, passwordInput, confirmPasswordInput;

	public ChangePasswordDialog(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// Back press and outside taps do not close the dialog; the close or back button must be
		// used.
		setCancelable(false);

		onInitialization();
	}

	private void onInitialization() {
		ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
		closeImageBtn.setOnClickListener(this);
		ImageButton BackImageBtn = findViewById(R.id.back_image_btn);
		BackImageBtn.setOnClickListener(this);
		oldPasswordInput = findViewById(R.id.old_password_input);

		passwordInput = findViewById(R.id.password_input);

		confirmPasswordInput = findViewById(R.id.confirm_password_input);

		AppCompatButton change_password = findViewById(R.id.change_password_btn);
		change_password.setOnClickListener(this);
	}

	/**
	 * Puts the error on the given field and moves focus there, so the message is shown next to
	 * that input.
	 */
	private void showError(EditText input, String error) {
		input.setError(error);
		input.requestFocus();
	}

	private void checkCredentials() {
		// All three values are read as typed, with no trimming, and passed unchanged to
		// UpdatePasswordAPI.
		String oldPassword = oldPasswordInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();


		// The loading view stays up until one of the listener methods hides it, so each path below
		// must call hideLoadingView.
		showLoadingView();
		UpdatePasswordAPI changePasswordAPI = new UpdatePasswordAPI(_context, oldPassword, password, confirmPassword);
		changePasswordAPI.setListener(new MessageResponseListener() {

			@Override
			public void onError(String errorMessage) {
				// On failure the dialog stays open with the inputs kept, so the user can correct
				// them and resend.
				hideLoadingView();
				Toast.makeText(_context, errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String message) {
				hideLoadingView();
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
				// On success the server message is shown, and only then is the dialog closed.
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
			// Back opens the user information screen before dismissing this one, so the user is
			// not left without a dialog.
			new UserInformationDialog(_context).show();
			Utilities.dialogDismiss(this);
		} else if (id == R.id.change_password_btn) {
			checkCredentials();
		}
	}
}
