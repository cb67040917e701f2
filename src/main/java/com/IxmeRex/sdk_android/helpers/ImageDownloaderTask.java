/*
 * Downloads one image off the main thread and shows it in an ImageView held only weakly, so the
 * task does not keep a discarded view alive.
 */
package com.IxmeRex.sdk_android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;

	public ImageDownloaderTask(ImageView imageView) {
		imageViewReference = new WeakReference<>(imageView);
	}

	/**
	 * Returns null for a non-200 status, a failed request or bytes BitmapFactory cannot decode;
	 * the finally block disconnects the connection on every path.
	 */
	private Bitmap downloadBitmap(String source) {
		HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(source);
			urlConnection = (HttpURLConnection) url.openConnection();
			int statusCode = urlConnection.getResponseCode();

			if (statusCode != HttpURLConnection.HTTP_OK) return null;

			InputStream inputStream = urlConnection.getInputStream();

			if (inputStream != null) return BitmapFactory.decodeStream(inputStream);
		} catch (Exception ex) {
			if (urlConnection != null) urlConnection.disconnect();
			Log.w("ImageDownloader", "Error durante il download da " + source);
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return null;
	}

	@Override
	public Bitmap doInBackground(String... params) {
		// Only the first URL passed to execute is used.
		return downloadBitmap(params[0]);
	}

	@Override
	public void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				// A null result clears the view's image rather than leaving a previous one in
				// place.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageDrawable(null);
				}
			}
		}
	}
}
