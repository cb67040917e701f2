/*
 * Lets the user pick between two payment methods and reports the choice through a three-method
 * listener. The window is sized from the screen width and orientation, and each method can show a
 * bonus percentage badge read from the GameSDK singleton. The methodChosen flag is shared between
 * the click handlers and the dismiss listener, so a dismissal without a chosen method is reported
 * as a cancellation.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

public class PaymentMethodDialog extends CustomDialog
{
	public interface OnMethodSelectedListener
	{
		void onWebPaySelected();
		void onGooglePaySelected();
		void onCancelled();
	}

	private final OnMethodSelectedListener listener;
	/**
	 * Stays false unless a method button was tapped, and the dismiss listener reads it to tell a
	 * choice from a cancel.
	 */
	private boolean methodChosen = false;

	public PaymentMethodDialog(Context context, OnMethodSelectedListener listener)
	{
		super(context);
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_payment_method);

		Window window = getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			DisplayMetrics dm = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(dm);

			float density = dm.density;
			int dialogWidthPx;
			int orientation = getContext().getResources().getConfiguration().orientation;

			// In landscape the width is capped. For example, density 2.0 on a 1920px-wide screen
			// gives min(1920 - 160, 960) = 960px.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				int outerPaddingPx = (int)(80 * density);
				int maxWidthPx = (int)(480 * density);
				dialogWidthPx = Math.min(dm.widthPixels - outerPaddingPx, maxWidthPx);
			}
			else
			{
				// In portrait the width is 92% of the screen, so 1080px gives 993px after
				// truncation.
				dialogWidthPx = (int) (dm.widthPixels * 0.92f);
			}

			window.setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		setCancelable(true);

		bindBonusBadge();

		findViewById(R.id.pay_method_webpay).setOnClickListener(v ->
		{
			// Set before dismiss() so that the dismiss listener, triggered by dismiss(), already
			// sees the choice and does not report a cancel.
			methodChosen = true;
			dismiss();
			if (listener != null) listener.onWebPaySelected();
		});

		findViewById(R.id.pay_method_google).setOnClickListener(v ->
		{
			methodChosen = true;
			dismiss();
			if (listener != null) listener.onGooglePaySelected();
		});

		findViewById(R.id.pay_method_cancel_btn).setOnClickListener(v -> dismiss());

		// The cancel button, back and an outside touch all end here with methodChosen false, so
		// each of them reports onCancelled. Setting this in onCreate replaces any dismiss listener
		// a caller set earlier.
		setOnDismissListener(dialog ->
		{
			if (!methodChosen && listener != null)
				listener.onCancelled();
		});
	}

	private void bindBonusBadge()
	{
		GameSDK sdk = GameSDK.getInstance();

		TextView badgeWebpay = findViewById(R.id.pay_method_bonus_badge);
		bindBadge(badgeWebpay, sdk.getWebpayBonusPercent());

		TextView badgeGooglepay = findViewById(R.id.pay_method_google_bonus_badge);
		bindBadge(badgeGooglepay, sdk.getGooglepayBonusPercent());
	}

	/**
	 * A missing badge view is skipped, and a bonus of zero or less hides the badge.
	 */
	private void bindBadge(TextView badge, int bonusPercent)
	{
		if (badge == null) return;
		if (bonusPercent > 0)
		{
			badge.setText(getContext().getString(R.string.PAY_METHOD_BONUS_BADGE, bonusPercent));
			badge.setVisibility(View.VISIBLE);
		}
		else
		{
			badge.setVisibility(View.GONE);
		}
	}
}
