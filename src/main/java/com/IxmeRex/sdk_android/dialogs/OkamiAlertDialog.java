/*
 * Shows a configurable alert with an optional title and message, a positive button and an optional
 * negative button. Callers chain the setters before the dialog is shown, because onCreate reads
 * the stored fields once to build the views. Each button click dismisses the dialog first and then
 * runs its action. When stacked is requested and a negative button exists, the button row is
 * rebuilt vertically with the positive button above the negative one.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

public class OkamiAlertDialog extends CustomDialog
{
	private CharSequence titleText;
	private CharSequence messageText;
	private CharSequence positiveText;
	private CharSequence negativeText;
	private Runnable     positiveAction;
	private Runnable     negativeAction;
	/**
	 * Passed to setCancelable in onCreate, so changing it after the dialog is created has no
	 * effect.
	 */
	private boolean      cancellable  = true;
	/**
	 * Only negative() sets this, so calling negative(null, null) still shows a negative button,
	 * labelled with the platform cancel string.
	 */
	private boolean      hasNegative  = false;
	private boolean      stacked      = false;

	public OkamiAlertDialog(Context context)
	{
		super(context);
	}

	public OkamiAlertDialog title(CharSequence text)
	{
		this.titleText = text;
		return this;
	}

	/**
	 * The resource is resolved right away, so the stored text is whatever the string is at call
	 * time.
	 */
	public OkamiAlertDialog title(@StringRes int resId)
	{
		return title(getContext().getString(resId));
	}

	public OkamiAlertDialog message(CharSequence text)
	{
		this.messageText = text;
		return this;
	}

	public OkamiAlertDialog message(@StringRes int resId)
	{
		return message(getContext().getString(resId));
	}

	public OkamiAlertDialog positive(CharSequence text, Runnable action)
	{
		this.positiveText   = text;
		this.positiveAction = action;
		return this;
	}

	public OkamiAlertDialog positive(@StringRes int resId, Runnable action)
	{
		return positive(getContext().getString(resId), action);
	}

	public OkamiAlertDialog negative(CharSequence text, Runnable action)
	{
		this.negativeText   = text;
		this.negativeAction = action;
		this.hasNegative    = true;
		return this;
	}

	public OkamiAlertDialog negative(@StringRes int resId, Runnable action)
	{
		return negative(getContext().getString(resId), action);
	}

	/**
	 * This has no effect unless negative() was also called.
	 */
	public OkamiAlertDialog stacked(boolean stacked)
	{
		this.stacked = stacked;
		return this;
	}

	public OkamiAlertDialog cancellable(boolean cancellable)
	{
		this.cancellable = cancellable;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_okami_alert);

		Window window = getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		setCancelable(cancellable);

		TextView        tvTitle     = findViewById(R.id.alert_title);
		TextView        tvMessage   = findViewById(R.id.alert_message);
		AppCompatButton btnPositive = findViewById(R.id.alert_positive);
		AppCompatButton btnNegative = findViewById(R.id.alert_negative);

		// A null or zero-length title hides the view entirely rather than leaving an empty gap.
		if (titleText == null || titleText.length() == 0)
		{
			tvTitle.setVisibility(View.GONE);
		}
		else
		{
			tvTitle.setText(titleText);
			tvTitle.setVisibility(View.VISIBLE);
		}

		if (messageText == null || messageText.length() == 0)
		{
			tvMessage.setVisibility(View.GONE);
		}
		else
		{
			tvMessage.setText(messageText);
			tvMessage.setVisibility(View.VISIBLE);
		}

		// The positive button is always shown; with no text set it falls back to the platform OK
		// label.
		btnPositive.setText(positiveText != null
			? positiveText
			: getContext().getString(android.R.string.ok));
		btnPositive.setOnClickListener(v ->
		{
			// The dialog is already dismissed when the action runs, and a null action just closes
			// it.
			dismiss();
			if (positiveAction != null)
				positiveAction.run();
		});

		if (hasNegative)
		{
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(negativeText != null
				? negativeText
				: getContext().getString(android.R.string.cancel));
			btnNegative.setOnClickListener(v ->
			{
				dismiss();
				if (negativeAction != null)
					negativeAction.run();
			});
		}
		else
		{
			btnNegative.setVisibility(View.GONE);
		}

		// Stacking needs both buttons; a single positive button keeps the layout from the XML.
		if (stacked && hasNegative)
		{
			applyStackedLayout(btnPositive, btnNegative);
		}
	}

	private void applyStackedLayout(AppCompatButton btnPositive, AppCompatButton btnNegative)
	{
		LinearLayout buttonsRow = findViewById(R.id.alert_buttons);
		// If the layout has no button row, the buttons stay as declared.
		if (buttonsRow == null)
			return;

		int heightPx = getContext().getResources().getDimensionPixelSize(R.dimen.okami_btn_alt_height);
		// Fixed 8dp gap converted to pixels, for example density 3.0 gives 24px.
		int marginPx = (int) (8 * getContext().getResources().getDisplayMetrics().density);

		buttonsRow.setOrientation(LinearLayout.VERTICAL);
		// Whatever the row held before is dropped; only the two buttons are added back, full width
		// and at the alternate height.
		buttonsRow.removeAllViews();

		LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
		posParams.topMargin = 0;
		buttonsRow.addView(btnPositive, posParams);

		LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
		negParams.topMargin = marginPx;
		buttonsRow.addView(btnNegative, negParams);
	}
}
