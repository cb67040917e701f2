/*
 * Shows a full-screen, cancelable account panel that first fills from the locally stored user
 * record, then refreshes that record and the coin balance from the server each time it starts.
 * While created, it registers itself with GameSDK as the balance refresh target and unregisters on
 * dismiss, so GameSDK can call reloadBalance while the panel is up. Clicks are dispatched by view
 * id. Most actions open another dialog and then dismiss this one, and the top up card dismisses
 * and hands off to GameSDK. The phone action is gated by phoneVerifyLocked, which bindPhoneRow
 * sets.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.ErrorLogger;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Account panel.
 *
 * <p>Displays the user's identity (UID / username / email / phone) and coin
 * balance. The top up action starts the flow through
 * {@link GameSDK#startTopUpFlow}.</p>
 */
public class AccountPanelDialog extends CustomDialog implements View.OnClickListener, GameSDK.BalanceRefreshable {

	private static final String TAG = "AccountPanelDialog";

	private final Context _context;

	private TextView balanceText;
	private TextView usernameText;
	private TextView uidText;
	private TextView usernameBadge;
	private TextView emailText;
	private TextView emailAction;
	private TextView phoneText;
	private TextView phoneAction;
	private View phoneRow;
	private View phoneDivider;

	/**
	 * True once the phone is confirmed verified; onClick checks it, so taps on a verified phone do
	 * nothing even if a click still arrives.
	 */
	private boolean phoneVerifyLocked = false;

	public AccountPanelDialog(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_account_panel);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The window fills the screen with a transparent background, so the layout alone draws
			// the visible panel.
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}

		setCancelable(true);

		balanceText = findViewById(R.id.bubble_balance_text);
		usernameText = findViewById(R.id.bubble_username_text);
		uidText = findViewById(R.id.bubble_uid_text);
		usernameBadge = findViewById(R.id.bubble_username_badge);
		usernameAction = findViewById(R.id.bubble_username_action);
		emailText = findViewById(R.id.bubble_email_text);
		emailAction = findViewById(R.id.bubble_email_action);
		phoneText = findViewById(R.id.bubble_phone_text);
		phoneAction = findViewById(R.id.bubble_phone_action);
		phoneRow = findViewById(R.id.bubble_phone_row);
		phoneDivider = findViewById(R.id.bubble_phone_divider);

		int[] clickable = {
			R.id.bubble_back_btn,
			R.id.bubble_topup_card,
			R.id.bubble_uid_text,
			R.id.bubble_username_action,
			R.id.bubble_email_action,
			R.id.bubble_phone_action,
			R.id.bubble_change_password,
		};
		// A missing view id is skipped rather than failing, so a layout without one of these
		// buttons still works.
		for (int id : clickable) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		// Registration happens once per creation and is undone by the dismiss listener below, so
		// GameSDK does not keep pointing at a closed panel.
		GameSDK.getInstance().setBalanceRefreshable(this);
		setOnDismissListener(dialog -> GameSDK.getInstance().clearBalanceRefreshable(AccountPanelDialog.this));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cached record is bound at once so the panel is not blank; the balance and user info
		// calls then update the views when they return. onStart runs on every show, so reopening
		// fetches again.
		bindUser(DatabaseHelper.getInstance().getUserInfo());
		loadBalance();
		refreshUserInfo();
	}

	@Override
	public void reloadBalance() {
		// Skips the network call when the panel is not on screen, since the result would only
		// update hidden views.
		if (isShowing()) {
			loadBalance();
		}
	}

	private void bindUser(UserInfo user) {
		// A null record leaves the views as they are: layout defaults, or values from an earlier
		// bind.
		if (user == null) return;

		String username = user.getUsername() == null ? "" : user.getUsername();
		usernameText.setText(username);
		uidText.setText(_context.getString(R.string.BUBBLE_UID, String.valueOf(user.getUserId())));

		// Exactly one of badge and link action is visible. A linked account shows the badge;
		// otherwise the action to link is offered.
		boolean hasLinkedId = user.isLinkNextId();
		usernameBadge.setVisibility(hasLinkedId ? View.VISIBLE : View.GONE);
		usernameAction.setVisibility(hasLinkedId ? View.GONE : View.VISIBLE);

		bindOptionalRow(emailText, emailAction, user.getEmail());

		// When the SDK flag is off, the row and divider are hidden and bindPhoneRow is skipped, so
		// phoneVerifyLocked keeps its previous value.
		boolean phoneEnabled = GameSDK.getInstance().isPhoneVerifyEnabled();
		if (phoneRow != null) phoneRow.setVisibility(phoneEnabled ? View.VISIBLE : View.GONE);
		if (phoneDivider != null) phoneDivider.setVisibility(phoneEnabled ? View.VISIBLE : View.GONE);

		if (phoneEnabled) {
			bindPhoneRow(user.getPhone(), user.isPhoneVerified(), user.isNeedVerify());
		}
	}

	/**
	 * Null or whitespace-only values, e.g. "  ", show a dash in the muted color and reveal the
	 * action so the user can add the value; real values hide the action.
	 */
	private void bindOptionalRow(TextView textView, TextView actionView, String value) {
		boolean empty = value == null || value.trim().isEmpty();
		textView.setText(empty ? "—" : value);
		textView.setTextColor(_context.getColor(empty ? R.color.text_muted : R.color.text_primary));
		actionView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private void bindPhoneRow(String phone, boolean phoneVerified, boolean needVerify) {
		boolean empty = phone == null || phone.trim().isEmpty();
		phoneText.setText(empty ? "—" : phone);
		phoneText.setTextColor(_context.getColor(empty ? R.color.text_muted : R.color.text_primary));
		phoneAction.setVisibility(View.VISIBLE);

		// Locked only when a number exists, it is marked verified and no re-verification is
		// requested. For example, a verified phone with needVerify true still shows Verify and
		// stays clickable.
		boolean alreadyVerified = !empty && phoneVerified && !needVerify;
		phoneVerifyLocked = alreadyVerified;

		phoneAction.setEnabled(!alreadyVerified);
		phoneAction.setClickable(!alreadyVerified);

		// Colour, background, icon and label are all chosen from the same flag, so the verified
		// and unverified looks never mix.
		int text_color = _context.getColor(alreadyVerified ? R.color.bonus_green : R.color.brand_orange);
		int bubble_bg = alreadyVerified ? R.drawable.badge_green : R.drawable.badge_orange_ripple;
		int bubble_icon = alreadyVerified ? R.drawable.ic_check_circle : R.drawable.ic_shield_check;

		phoneAction.setText(alreadyVerified ? R.string.BUBBLE_VERIFIED : R.string.BUBBLE_VERIFY);
		phoneAction.setBackgroundResource(bubble_bg);
		phoneAction.setCompoundDrawablesRelativeWithIntrinsicBounds(bubble_icon, 0, 0, 0);
		phoneAction.setCompoundDrawableTintList(ColorStateList.valueOf(text_color));
		phoneAction.setTextColor(text_color);
	}

	private void refreshUserInfo() {
		UserInfoAPI api = new UserInfoAPI(_context);
		api.setListener(new UserInformationResponseListener() {
			@Override
			public void onSuccess(UserInfo userInfo) {
				// The response may arrive after dismissal; binding only while showing avoids
				// updating a closed panel.
				if (isShowing()) bindUser(userInfo);
			}

			@Override
			public void onError(String errorMessage) {
				Log.w(TAG, "refreshUserInfo: " + errorMessage);
			}
		});
		api.Request();
	}


	private void openPhoneVerify() {
		try {
			QuickLoginAPI url_api = new QuickLoginAPI(_context, true);

			// QuickLoginAPI is used here only to build the full URL handed to the web view dialog.
			QuickLoginWebViewDialog dialog = new QuickLoginWebViewDialog(_context, url_api.getFullUrl());

			// When verification completes, the need-verification flag stored in the local database
			// is cleared.
			dialog.setOnVerificationCompleteListener(() -> DatabaseHelper.getInstance().clearNeedVerification());

			dialog.show();
			// The new dialog is shown before this one closes. If building the URL or the dialog
			// throws, the error is logged and the panel stays open.
			Utilities.dialogDismiss(this);

		} catch (Exception e) {
			ErrorLogger.logError(e, new StringBuilder("openPhoneVerify failed: "), TAG);
		}
	}

	private void loadBalance() {
		GetCoinAPI coinAPI = new GetCoinAPI(_context);
		coinAPI.setListener(new CoinResponseListener() {
			@Override
			public void onSuccess(long coins) {
				// Uses US grouping whatever the device locale, e.g. 1234567 becomes "1,234,567".
				balanceText.setText(NumberFormat.getNumberInstance(Locale.US).format(coins));
			}

			@Override
			public void onError(String errorMessage) {
				// A failed fetch shows a placeholder instead of leaving an old or empty value.
				balanceText.setText("--");
			}
		});
		coinAPI.Request();
	}

	/**
	 * Assigned in onCreate with the other views and used by bindUser to show or hide the link
	 * action.
	 */
	private TextView usernameAction;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bubble_back_btn) {
			dismiss();
		} else if (id == R.id.bubble_topup_card) {
			// The panel closes first; the top up flow then uses the last server and role ids that
			// GameSDK holds.
			dismiss();
			GameSDK sdk = GameSDK.getInstance();
			sdk.startTopUpFlow(_context, sdk.
				getLastServerId(), sdk.getLastRoleId());

		} else if (id == R.id.bubble_uid_text) {
			// Copies the user id from the database, not the formatted text shown in uidText.
			Utilities.setClipboard(_context, String.valueOf(DatabaseHelper.getInstance().getUserId()));
			Toast.makeText(_context, R.string.BUBBLE_COPIED, Toast.LENGTH_SHORT).show();

		} else if (id == R.id.bubble_username_action) {
			new LinkAccountWithNextIdDialog(_context).show();
			Utilities.dialogDismiss(this);

		} else if (id == R.id.bubble_email_action) {
			new LinkEmailToAccountDialog(_context).show();
			Utilities.dialogDismiss(this);

		} else if (id == R.id.bubble_phone_action) {
			// Once the phone is verified, taps are ignored rather than reopening verification.
			if (!phoneVerifyLocked) {
				openPhoneVerify();
			}

		} else if (id == R.id.bubble_change_password) {
			new ChangePasswordDialog(_context).show();
			Utilities.dialogDismiss(this);
		}
	}
}
