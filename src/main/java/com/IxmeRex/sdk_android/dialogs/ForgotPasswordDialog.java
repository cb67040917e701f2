/*
 * Requests a forgot-password verification code for the entered email through RequestVerifyCodeAPI,
 * using VerifyCodeType.FORGOT_PASSWORD. On success it opens VerifyCodeDialog in forgot-password
 * mode, shows the server message and dismisses itself. On error it shows the message and stays
 * open so the user can retry. Back returns to LoginDialog; the close button is hidden and the
 * dialog is not cancelable.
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
import com.IxmeRex.sdk_android.apis.RequestVerifyCodeAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.enums.BackScreenType;
import com.IxmeRex.sdk_android.models.enums.VerifyCodeType;

public class ForgotPasswordDialog extends CustomDialog implements View.OnClickListener {

	private final Context _context;
	private EditText emailInput;

	public ForgotPasswordDialog(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setCancelable(false);

		onInitialization();
	}

	private void onInitialization() {
		ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
		// Hidden but still laid out, so the header keeps its shape while back is the only way to
		// leave.
		closeImageBtn.setVisibility(View.INVISIBLE);
		closeImageBtn.setOnClickListener(this);
		ImageButton BackImageBtn = findViewById(R.id.back_image_btn);
		BackImageBtn.setOnClickListener(this);
		emailInput = findViewById(R.id.email_input);

		AppCompatButton agreeBtn = findViewById(R.id.agree_btn);
		agreeBtn.setOnClickListener(this);
	}

	private void showError(EditText input, String error) {
		input.setError(error);
		input.requestFocus();
	}

	private void checkCredentials() {
		// The email is sent exactly as typed, without trimming, so stray spaces reach the request.
		String email = emailInput.getText().toString();

		// The loading view blocks the form until the listener replies; both paths hide it.
		showLoadingView();
		RequestVerifyCodeAPI forgot_password_api = new RequestVerifyCodeAPI(_context, email,
				VerifyCodeType.FORGOT_PASSWORD);
		forgot_password_api.setListener(new MessageResponseListener() {
			@Override
			public void onSuccess(String message) {
				hideLoadingView();
				// The code entry dialog opens first, then the message is shown and this dialog
				// closes, so the next step is already on screen.
				new VerifyCodeDialog(_context, BackScreenType.FORGOT_PASSWORD_DIALOG).show();
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
				dismiss();
			}

			@Override
			public void onError(String errorMessage) {
				hideLoadingView();
				Toast.makeText(_context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
		forgot_password_api.Request();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.close_image_btn) {
			dismiss();
		} else if (id == R.id.back_image_btn) {
			// Back reopens LoginDialog before dismissing, so the user returns to the start of the
			// flow.
			new LoginDialog(_context).show();
			Utilities.dialogDismiss(this);
		} else if (id == R.id.agree_btn) {
			checkCredentials();
		}
	}
}
