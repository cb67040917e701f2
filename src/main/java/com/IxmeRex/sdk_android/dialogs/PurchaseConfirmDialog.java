/*
 * Asks the user to confirm a purchase, showing the account name, the UID and a freshly fetched
 * coin balance. Only the confirm, cancel and optional top-up buttons act, since the dialog cannot
 * be cancelled otherwise. While it is open it registers itself with GameSDK as the balance
 * refresher, so reloadBalance can fetch the balance again. The dismiss listener removes that
 * registration. The server and role ids are kept only so they can be passed to the top-up flow.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;

import java.text.NumberFormat;
import java.util.Locale;

public class PurchaseConfirmDialog extends CustomDialog implements GameSDK.BalanceRefreshable
{

	public interface OnConfirmListener
	{
		void onConfirm();

		void onCancel();
	}

	private final OnConfirmListener listener;
	private       TextView          tvCoinBalance;
	private final String            serverId;
	private final String            roleId;

	public PurchaseConfirmDialog(Context context, OnConfirmListener listener)
	{
		// Without a server or role, the top-up flow receives empty strings.
		this(context, "", "", listener);
	}

	public PurchaseConfirmDialog(Context context, String serverId, String roleId, OnConfirmListener listener)
	{
		super(context);
		// Null ids are stored as empty strings, so the fields are never null.
		this.serverId = serverId != null ? serverId : "";
		this.roleId = roleId != null ? roleId : "";
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_purchase_confirm);

		Window window = getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			DisplayMetrics dm = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(dm);

			float density = dm.density;
			int dialogWidthPx;
			int orientation = getContext().getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Paysage : au plus 480dp, avec 80dp de marge
				int maxWidthPx = (int)(480 * density);
				int outerPaddingPx = (int)(80 * density);
				int availableWidthPx = dm.widthPixels - outerPaddingPx;
				dialogWidthPx = Math.min(maxWidthPx, availableWidthPx);
			}
			else
			{
				// Portrait : 92% de la largeur
				dialogWidthPx = (int) (dm.widthPixels * 0.92f);
			}

			window.setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Back and outside touches are ignored, so the listener hears only onConfirm or onCancel
		// from the buttons.
		setCancelable(false);

		tvCoinBalance = findViewById(R.id.confirm_coin_balance);

		bindAccountInfo();
		loadCoinBalance();

		AppCompatButton btnCancel = findViewById(R.id.confirm_cancel_btn);
		AppCompatButton btnOk     = findViewById(R.id.confirm_ok_btn);

		btnCancel.setOnClickListener(v ->
		{
			dismiss();
			if (listener != null) listener.onCancel();
		});

		btnOk.setOnClickListener(v ->
		{
			dismiss();
			if (listener != null) listener.onConfirm();
		});

		bindTopUpButton();

		// Registration lasts only while the dialog is open; the dismiss listener set next removes
		// it again.
		GameSDK.getInstance().setBalanceRefreshable(this);
		setOnDismissListener(d -> GameSDK.getInstance().clearBalanceRefreshable(this));
	}

	@Override
	public void reloadBalance()
	{
		// Calls that arrive after the dialog is hidden are ignored, so no request is made for a
		// closed dialog.
		if (isShowing()) loadCoinBalance();
	}

	private void bindAccountInfo()
	{
		TextView tvUsername = findViewById(R.id.confirm_username);
		TextView tvUid      = findViewById(R.id.confirm_uid);

		DatabaseHelper db = DatabaseHelper.getInstance();
		UserInfo userInfo = db.getUserInfo();
		int uid = db.getUserId();

		// With no username, the title line shows the UID text instead, so both lines can read the
		// same.
		if (userInfo != null && userInfo.getUsername() != null)
			tvUsername.setText(userInfo.getUsername());
		else
			tvUsername.setText("UID: " + uid);

		tvUid.setText("UID: " + uid);
	}

	private void loadCoinBalance()
	{
		GetCoinAPI api = new GetCoinAPI(getContext());
		api.setListener(new CoinResponseListener()
		{
			@Override
			public void onSuccess(long coins)
			{
				// US grouping is used whatever the device locale, so 1234567 is shown as
				// 1,234,567.
				tvCoinBalance.setText(NumberFormat.getNumberInstance(Locale.US).format(coins));
			}

			@Override
			public void onError(String errorMessage)
			{
				// On any error the balance shows a placeholder rather than the old value.
				tvCoinBalance.setText("--");
			}
		});
		api.Request();
	}

	private void bindTopUpButton()
	{
		android.view.View topUpBtn = findViewById(R.id.confirm_topup_btn);
		// The top-up button is optional in the layout. When present, it starts the top-up flow
		// with this dialog's server and role ids.
		if (topUpBtn == null) return;
		topUpBtn.setOnClickListener(v ->
				GameSDK.getInstance().startTopUpFlow(getContext(), serverId, roleId));
	}
}
