/*
 * Loads bitmaps by URL through one shared instance. DisplayImage first checks the shared
 * MemoryCache; on a miss it downloads on a five-thread pool, caches the result and hands it to
 * showImage, which posts it to the main looper. getBitmap is also called directly by
 * ImageDownloadTask.
 */
package com.velvitix.assistant.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 大图（广告条图片）异步加载，图片缓存在MemoryCache中。
 * 可在任意线程调用DisplayImage，图片在UI线程中设置。
 */
public class ImageLargeLoader {

	private static ImageLargeLoader imageLargeLoader;
	private MemoryCache memoryCache = MemoryCache.getInstance();
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler;

	private ImageLargeLoader(Context context) {
		// Bound to the main looper of whichever context first calls getInstance, so every bitmap
		// is set on the main thread.
		handler = new Handler(context.getMainLooper());
	}

	public static synchronized ImageLargeLoader getInstance(Context context) {
		if (imageLargeLoader == null) {
			imageLargeLoader = new ImageLargeLoader(context);
		}
		return imageLargeLoader;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			showImage(bitmap, imageView);
			return;
		}
		// Each cache miss submits its own download, so two calls for the same URL before the first
		// one finishes both fetch it.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = getBitmap(url);
				if (bmp != null) {
					memoryCache.put(url, bmp);
					showImage(bmp, imageView);
				}
			}
		});
	}

	private void showImage(final Bitmap bitmap, final ImageView imageView) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * 从网络下载图片，失败返回null
	 */
	static Bitmap getBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each wait at most 10 seconds; any failure returns null, which
			// caches nothing and leaves the view unchanged.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// The finally block runs even if decoding throws, so the stream is closed and the
				// connection released either way.
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
