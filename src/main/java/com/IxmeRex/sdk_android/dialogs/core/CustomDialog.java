/*
 * A Dialog base that always wraps its context in the Theme_Okami_Dialog style and runs
 * Utilities.applyPasswordToggles over each layout set by resource id. It also lets callers show or
 * hide an optional loadingView, and does nothing when the layout has none.
 */
package com.IxmeRex.sdk_android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.Utilities;

public class CustomDialog extends Dialog {
	public CustomDialog(Context context) {
		super(new ContextThemeWrapper(context, R.style.Theme_Okami_Dialog));
	}

	public void hideLoadingView() {
		RelativeLayout loadingView = findViewById(R.id.loadingView);
		if (loadingView != null) loadingView.setVisibility(View.GONE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super inflates the layout, so the decor view already holds the new views when
		// it is walked.
		if (getWindow() != null) {
			Utilities.applyPasswordToggles(getWindow().getDecorView());
		}
	}

	public void showLoadingView() {
		RelativeLayout loadingView = findViewById(R.id.loadingView);
		if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
	}
}
