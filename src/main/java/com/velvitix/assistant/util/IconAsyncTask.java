/*
 * Loads a bitmap from a URL on a background thread and shows it in an ImageView on the UI thread.
 * If nothing can be decoded, it falls back to the bundled girl drawable. Callers pass the URL
 * string as the first argument and the target ImageView as the second. doInBackground saves the
 * view in a field that onPostExecute reads later.
 */
package com.velvitix.assistant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.TALREVEL.phoneAssistant.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class IconAsyncTask extends AsyncTask<Object, Object, Bitmap> {
	private Context mcontext;
	private ImageView imageView = null;

	public IconAsyncTask(Context context) {
		mcontext = context;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap tmpBitmap = null;
		InputStream is = null;
		// Kept in a field because onPostExecute receives only the bitmap; a second argument that
		// is not an ImageView throws ClassCastException here.
		this.imageView = (ImageView) params[1];
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			int i = 1;
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			while (true) {
				if (width_tmp / 2 < 70 || height_tmp / 2 < 70) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				i *= 2;
			}

			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = i;
			is = new URL((String) params[0]).openStream();
			tmpBitmap = BitmapFactory.decodeStream(is, null, options);
			if (null != is)
				is.close();
			if (tmpBitmap == null) {
				tmpBitmap = BitmapFactory.decodeResource(
						mcontext.getResources(), R.drawable.girl);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 无法下载图片时使用默认图片
			if (tmpBitmap == null) {
				tmpBitmap = BitmapFactory.decodeResource(
						mcontext.getResources(), R.drawable.girl);
			}
		}
		return tmpBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
	}
}
