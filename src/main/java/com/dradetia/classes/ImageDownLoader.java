/*
 * Fetches one URL in doInBackground and decodes the stream into a Bitmap. Any failure, including
 * an undecodable body for which BitmapFactory returns null, yields null. onPostExecute then passes
 * that result, possibly null, to the container unless the task was cancelled.
 */
package com.dradetia.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the UI thread and hands the decoded bitmap to its container on the UI
 * thread. A failed download gives no image; nothing is handed on after cancel.
 */
public class ImageDownLoader extends AsyncTask<String, Void, Bitmap> {
	private ImageContainer container;

	public ImageDownLoader(ImageContainer container) {
		this.container = container;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Only connecting is limited, to 5000 ms; reading uses the connection's default.
			urlConn.setConnectTimeout(5000);
			InputStream is = urlConn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			urlConn.disconnect();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (!isCancelled())
			container.imageLoaded(bitmap);
	}
}
