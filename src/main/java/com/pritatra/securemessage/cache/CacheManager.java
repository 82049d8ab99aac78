package com.pritatra.securemessage.cache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.imagecache.BitmapCache;
import com.pritatra.securemessage.imagecache.ImageLoader2;
import com.pritatra.securemessage.util.HashUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The signed-in user's caches: memory bitmaps, the disk cache, and the request queue and image
 * loaders that fill them.
 */
public final class CacheManager {

	/**
	 * Created eagerly; every caller shares this one set of caches.
	 */
	private static final CacheManager INSTANCE = new CacheManager();

	/** The user who owns the cached data. */
	public String userId;
	private RequestQueue requestQueue;
	private FileCache fileCache;
	private BitmapCache bitmapCache;
	private ImageLoader imageLoader;
	private ImageLoader2 secureImageLoader;

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts the caches of a user; requests carry that user's token.
	 */
	public synchronized void init(final String token, String userId) {
		this.userId = userId;
		// One directory per user, named by a hash of the user id, so two users never share cached
		// files.
		fileCache = new FileCache(new File(MyApp.getContext().getCacheDir(), "volley-" + HashUtils.hash(userId)));
		bitmapCache = new BitmapCache();
		HurlStack stack = new HurlStack() {
			@Override
			protected HttpURLConnection createConnection(URL url) throws IOException {
				HttpURLConnection connection = super.createConnection(url);
				// Every request through this queue carries the token given to init; another token
				// needs another init.
				connection.setRequestProperty("Authorization", "Basic " + token);
				return connection;
			}
		};
		// The per-user disk cache is also volley's cache, so images fetched by either loader land
		// in the user's directory.
		requestQueue = new RequestQueue(fileCache, new BasicNetwork(stack));
		requestQueue.start();
		imageLoader = new ImageLoader(requestQueue, bitmapCache);
		// Both loaders share the one queue and the one memory cache.
		secureImageLoader = new ImageLoader2(requestQueue, bitmapCache);
	}

	/**
	 * Stops the queue and drops the caches.
	 */
	public synchronized void reset() {
		// Null before the first init.
		if (requestQueue != null) {
			requestQueue.stop();
		}
		requestQueue = null;
		fileCache = null;
		bitmapCache = null;
		imageLoader = null;
		secureImageLoader = null;
		userId = null;
	}

	/**
	 * Empties the memory and disk caches (at logout); with no owner left, the next screen starts them
	 * again with the token of whoever signs in.
	 */
	public synchronized void clearCache() {
		if (bitmapCache != null) {
			bitmapCache.evictAll();
		}
		if (fileCache != null) {
			fileCache.clear();
		}
		userId = null;
	}

	/**
	 * Starts the caches on first use after sign-in; while signed out it does nothing, and the
	 * getters return null until init. Only called from synchronized getters, so it runs under the
	 * lock.
	 */
	private void ensureInit() {
		if (requestQueue == null && MyApp.isLoggedIn()) {
			init(MyApp.getUserKey(), MyApp.getUsername());
		}
	}

	public synchronized BitmapCache getBitmapCache() {
		ensureInit();
		return bitmapCache;
	}

	public synchronized FileCache getDataCache() {
		ensureInit();
		return fileCache;
	}

	public synchronized FileCache getFileCache() {
		ensureInit();
		return fileCache;
	}

	public synchronized ImageLoader getImageLoader() {
		ensureInit();
		return imageLoader;
	}

	public synchronized ImageLoader2 getSecureImageLoader() {
		ensureInit();
		return secureImageLoader;
	}
}
