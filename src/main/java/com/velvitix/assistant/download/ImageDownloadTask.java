/*
 * Downloads one image off the UI thread with ImageLargeLoader.getBitmap and sets it on an
 * ImageView; execute takes the URL first and the view second. A failed download leaves the view
 * unchanged.
 */
package com.velvitix.assistant.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * 异步下载图片并显示到ImageView，参数为(String url, ImageView)
 */
public class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {

	private ImageView imageView;

	public ImageDownloadTask(Context context) {
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		imageView = (ImageView) params[1];
		return ImageLargeLoader.getBitmap((String) params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(result);
		}
	}
}
