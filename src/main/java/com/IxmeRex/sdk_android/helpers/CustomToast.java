/*
 * Builds a toast whose view is inflated from layout_custom_toast, with the message rendered as
 * HTML and placed at the top centre of the screen.
 */
package com.IxmeRex.sdk_android.helpers;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.R;

public class CustomToast extends Toast {
	public CustomToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, String message, int duration) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.layout_custom_toast, null);

		TextView text = layout.findViewById(R.id.toast_message);
		// Html.fromHtml parses the message as markup, so tags format the text and a literal
		// less-than sign must be escaped.
		text.setText(Html.fromHtml(message));

		toast.setView(layout);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
		toast.setDuration(duration);

		return toast;
	}
}
