package com.IxmeRex.sdk_android.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class QuickLoginWebViewDialog extends CustomDialog implements View.OnClickListener
{
	public interface OnRegisterCompleteListener
	{
		void onRegisterComplete(String uid, String token);
	}

	public interface OnVerificationCompleteListener
	{
		void onVerificationComplete();
	}

	public interface OnDismissListener
	{
		void onDismiss();
	}

	private final Context _context;
	private final String  _url;
	private       int     _titleRes = R.string.VERIFY_ACCOUNT_TITLE;

	private OnRegisterCompleteListener     onRegisterCompleteListener;
	private OnVerificationCompleteListener onVerificationCompleteListener;
	private OnDismissListener              onDismissListener;

	private WebView webView;

	/**
	 * Written in onPageStarted and read from bridge calls, which WebView runs on a background
	 * thread, hence volatile.
	 */
	private volatile String currentPageUrl;

	private final String  TAG      = this.getClass().getSimpleName();
	/**
	 * One-shot guard shared by the sentinel URLs and the JavaScript bridge.
	 */
	private final AtomicBoolean handled = new AtomicBoolean(false);

	public QuickLoginWebViewDialog(Context context, String url)
	{
		super(context);
		_context = context;
		_url     = url;
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	private void onInitialization()
	{
		findViewById(R.id.close_webview_btn).setOnClickListener(this);

		TextView tvTitle = findViewById(R.id.webview_title);
		if (tvTitle != null)
			tvTitle.setText(_titleRes);

		webView = findViewById(R.id.quicklogin_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// Exposes WebAppInterface to page scripts under the name Android.
		webView.addJavascriptInterface(new WebAppInterface(), "Android");
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				Log.d(TAG, "Page finished loading: " + url);
				hideLoadingView();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Recorded on each page start, so origin checks see the page being loaded,
				// including redirects.
				currentPageUrl = url;
				Log.d(TAG, "Page started loading: " + url);
				showLoadingView();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideLoadingView();
				Toast.makeText(_context, "Network error, please retry", Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Sentinel URLs are never navigated to; ones from a foreign origin are dropped
				// silently.
				String url = (request.getUrl() != null) ? request.getUrl().toString() : "";
				if (url.startsWith("rfsdk://"))
				{
					if (isLoginOrigin(currentPageUrl))
						routeSentinel(url);
					return true;
				}
				// Links the user tapped open outside, and returning false lets redirects and
				// script navigations stay in the WebView.
				if (request.hasGesture())
				{
					openExternal(url);
					return true;
				}
				return false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url != null && url.startsWith("rfsdk://"))
				{
					if (isLoginOrigin(currentPageUrl))
						routeSentinel(url);
					return true;
				}
				// All other redirects stay in the WebView.
				if (view != null) view.loadUrl(url);
				return true;
			}
		});

		Log.d(TAG, "Loading QuickLogin URL: " + _url);
		showLoadingView();
		webView.loadUrl(_url);
	}

	/** Returns true when the page URL has the same scheme, host and port as the QuickLogin URL. */
	private boolean isLoginOrigin(String pageUrl)
	{
		if (pageUrl == null || _url == null) return false;
		Uri page = Uri.parse(pageUrl);
		Uri base = Uri.parse(_url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
			&& base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
			&& base.getPort() == page.getPort();
	}

	/** Routes rfsdk:// sentinel URLs: "register-done" completes registration, any other host completes verification. */
	private void routeSentinel(String url)
	{
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if ("register-done".equals(host))
		{
			String uid = uri.getQueryParameter("u");
			String token = uri.getQueryParameter("t");
			handleRegisterDone(uid != null ? uid : "", token != null ? token : "");
		}
		else
		{
			handleVerifyDone();
		}
	}

	/** External http(s) links open in the browser; the WebView history is untouched. */
	private void openExternal(String url)
	{
		try
		{
			// Other schemes are ignored, and a failure to launch, such as no app able to handle
			// the link, is only logged.
			if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
			{
				_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "openExternal failed: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_quicklogin_webview);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Back is still handled by onBackPressed, so only the close button, back and completion
		// close the dialog.
		setCancelable(false);
		onInitialization();
	}

	@Override
	public void onBackPressed()
	{
		// Back first steps through the WebView history and closes the dialog only when there is
		// nothing left.
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			dismiss();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.close_webview_btn)
			dismiss();
	}

	@Override
	public void dismiss()
	{
		// Every close path, including completion, notifies the custom dismiss listener.
		super.dismiss();
		if (onDismissListener != null)
			onDismissListener.onDismiss();
	}

	private void handleRegisterDone(String uid, String token)
	{
		// compareAndSet makes the first signal win, so a sentinel and a bridge call for the same
		// event fire once. The context must be an Activity, because of the cast.
		if (!handled.compareAndSet(false, true)) return;
		((Activity) _context).runOnUiThread(() ->
		{
			if (onRegisterCompleteListener != null)
				onRegisterCompleteListener.onRegisterComplete(uid, token);
			// The completion listener runs before dismiss, so onDismiss always follows it.
			dismiss();
		});
	}

	private void handleVerifyDone()
	{
		if (!handled.compareAndSet(false, true)) return;
		((Activity) _context).runOnUiThread(() ->
		{
			if (onVerificationCompleteListener != null)
				onVerificationCompleteListener.onVerificationComplete();
			dismiss();
		});
	}

	public boolean isHandled()
	{
		return handled.get();
	}

	public class WebAppInterface
	{
		private WebAppInterface()
		{
		}

		@JavascriptInterface
		public void onRegisterComplete(String uid, String token)
		{
			// Bridge calls from any page outside the login origin do nothing.
			if (!isLoginOrigin(currentPageUrl)) return;
			handleRegisterDone(uid, token);
		}

		@JavascriptInterface
		public void onVerificationComplete()
		{
			if (!isLoginOrigin(currentPageUrl)) return;
			handleVerifyDone();
		}
	}

	public void setHeaderTitle(int titleRes)
	{
		this._titleRes = titleRes;
	}

	public void setOnRegisterCompleteListener(OnRegisterCompleteListener listener)
	{
		this.onRegisterCompleteListener = listener;
	}

	public void setOnVerificationCompleteListener(OnVerificationCompleteListener listener)
	{
		this.onVerificationCompleteListener = listener;
	}

	/**
	 * This overload takes the class's own listener type, which is separate from Dialog's
	 * setOnDismissListener.
	 */
	public void setOnDismissListener(OnDismissListener listener)
	{
		this.onDismissListener = listener;
	}
}
