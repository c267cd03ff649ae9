/*
 * Keeps decoded bitmaps in an LruCache and tracks, for each ImageView, the path most recently
 * asked for it. DisplayImage records that path and serves a cache hit at once. Otherwise it runs
 * getBitmap on a pool thread and posts the result to the main thread, but only if the view still
 * wants that path. getBitmap downloads remote paths to a temporary file, decodes it, deletes the
 * file and caches the result.
 */
package com.symerio.buca.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from an http(s) URL (the server's stored photos and cards) or a local file path
 * into ImageViews. DisplayImage works off the UI thread and keeps the decoded bitmaps in a memory
 * cache; getBitmap loads on the calling thread. A URL is first downloaded to a temporary file in
 * the cache folder so that it can be decoded down-sampled.
 */
public class ImageLoader {

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The budget is in kilobytes: maxMemory / 1024 / 8, so a 256 MB heap gives 32768 KB. sizeOf
	 * reports each bitmap in KB so that the units match.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};
	// The path last asked for each view; a recycled row's view gets only its latest image.
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private boolean isSample = false;
	// Kept for the callers that set it; images are shown as stored in either mode.
	private boolean isLandscape = false;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	/**
	 * True decodes down-sampled (BUCAUtil.getScaledOption), for thumbnails and previews.
	 */
	public void setIsSampe(boolean isSample) {
		this.isSample = isSample;
	}

	public void setLandscapeMode(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	/**
	 * Sets the image at path on the view once it is loaded. An empty path leaves the view as it
	 * is.
	 */
	public void DisplayImage(final String path, final ImageView imageView) {
		if (TextUtils.isEmpty(path)) {
			// Dropping the entry makes any load still pending for this view discard its result,
			// since both later checks compare against this map.
			imageViews.remove(imageView);
			return;
		}
		imageViews.put(imageView, path);
		Bitmap bmp = memoryCache.get(path);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Skips the work if the view was bound to another path while this task waited in
				// the pool.
				if (!path.equals(imageViews.get(imageView)))
					return;
				final Bitmap loaded = getBitmap(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the view may have been bound
						// to another path during the download.
						if (loaded != null && path.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/**
	 * Loads the image on the calling thread; null when it cannot be fetched or decoded.
	 */
	public Bitmap getBitmap(String path) {
		Bitmap bmp = memoryCache.get(path);
		if (bmp != null)
			return bmp;
		File tmp = null;
		try {
			String file = path;
			if (path.startsWith("http")) {
				// A remote image becomes a temporary file in the app cache, so both decode
				// branches work on a file path. The finally block deletes it whether or not
				// decoding succeeds.
				tmp = File.createTempFile("img", null, cacheDir);
				download(path, tmp);
				file = tmp.getAbsolutePath();
			}
			if (isSample)
				bmp = BitmapFactory.decodeFile(file, BUCAUtil.getScaledOption(file));
			else
				bmp = BitmapFactory.decodeFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tmp != null)
				tmp.delete();
		}
		// Only a decoded bitmap is cached, so a path that failed is tried again on the next
		// request.
		if (bmp != null)
			memoryCache.put(path, bmp);
		return bmp;
	}

	private static void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
		} finally {
			conn.disconnect();
		}
	}
}
