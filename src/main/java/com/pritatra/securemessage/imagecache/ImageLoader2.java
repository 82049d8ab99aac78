package com.pritatra.securemessage.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads encrypted images through Volley and caches them by URL, width and scale type. Duplicate
 * in-flight requests are merged, and results are delivered in batches on the main thread.
 */
public final class ImageLoader2 {
	private final RequestQueue requestQueue;
	final ImageLoader.ImageCache imageCache;

	/** Delay before sending back response. Applies to error and success cases. */
	private int batchDelayMs = 100;

	/** HashMap of Cache keys -> BatchedResponse used to track in-flight requests so that we can batch responses. */
	final HashMap<String, BatchedResponse> inFlightRequests = new HashMap<String, BatchedResponse>();

	/** HashMap of the currently pending responses (waiting to be delivered). */
	final HashMap<String, BatchedResponse> batchedResponses = new HashMap<String, BatchedResponse>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	Runnable pendingDispatch;

	/**
	 * Constructs a new {@link ImageLoader2} with the given queue.
	 * @param queue the request queue to use for downloading images
	 * @param imageCache the cache to use
	 */
	public ImageLoader2(final RequestQueue queue, final ImageLoader.ImageCache imageCache) {
		this.requestQueue = queue;
		this.imageCache = imageCache;
	}

	/**
	 * Throws if not called from the main thread.
	 */
	private static void checkMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
		}
	}

	/**
	 * Returns the image for the given URL if available, and issues a request otherwise.
	 * See {@link ImageListener} for more information.
	 *
	 * @param requestUrl URL to load
	 * @param imageListener Callback to be notified
	 * @param maxWidth Maximum width to decode the image bitmap to
	 * @return ImageContainer holding the bitmap once it is available
	 */
	public ImageContainer get(final String requestUrl, final ImageListener imageListener, final byte[] key,
							  final byte[] iv, final int maxWidth) {
		return get(requestUrl, imageListener, key, iv, maxWidth, ImageView.ScaleType.CENTER_INSIDE);
	}

	/**
	 * Returns the image for the given URL if available, and issues a request otherwise.
	 * See {@link ImageListener} for more information.
	 *
	 * @param requestUrl URL to load
	 * @param imageListener Callback to be notified
	 * @param maxWidth Maximum width to decode the image bitmap to
	 * @param scaleType ScaleType to decode the image bitmap to
	 * @return ImageContainer holding the bitmap once it is available
	 */
	public ImageContainer get(final String requestUrl, final ImageListener imageListener, final byte[] key,
							  final byte[] iv, final int maxWidth, final ImageView.ScaleType scaleType) {
		// The maps below are not synchronized, so a call from any other thread throws
		// IllegalStateException.
		checkMainThread();
		// Width and scale type are part of the key, so one URL decoded at different sizes is
		// cached separately.
		final String cacheKey = getCacheKey(requestUrl, maxWidth, scaleType);

		final Bitmap bitmap = imageCache.getBitmap(cacheKey);
		if (bitmap != null) {
			// Create result container & return
			final ImageContainer container = new ImageContainer(bitmap, requestUrl, null, null);
			// On a cache hit the listener runs synchronously with isImmediate true. The container
			// has no cache key or listener.
			imageListener.onResponse(container, true);
			return container;
		}

		// Store listener in batch
		final ImageContainer container = new ImageContainer(null, requestUrl, cacheKey, imageListener);
		// On a miss the listener is still called at once, with a null bitmap, so it can show a
		// placeholder until the load ends.
		imageListener.onResponse(container, true);

		// Check if in-flight request already matches, add response to batch
		BatchedResponse batchedResponse = inFlightRequests.get(cacheKey);
		// Key and iv are not part of the cache key. A call matching a running request joins it, no
		// new request is sent, and this call's key and iv go unused.
		if (batchedResponse != null) {
			batchedResponse.addContainer(container);
			return container;
		}

		// Create and schedule new request
		final Request<Bitmap> newRequest = createRequest(requestUrl, key, iv, maxWidth, scaleType, cacheKey);
		requestQueue.add(newRequest);
		inFlightRequests.put(cacheKey, new BatchedResponse(newRequest, container));
		return container;
	}

	private Request<Bitmap> createRequest(final String requestUrl, final byte[] key, final byte[] iv,
										  final int maxWidth, final ImageView.ScaleType scaleType, final String cacheKey) {
		return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				// Update memory cache & then inform listeners
				imageCache.putBitmap(cacheKey, response);

				// The cache is filled before delivery, so a get for this key during the batch
				// delay is served from the cache.
				BatchedResponse batchedResponse = inFlightRequests.remove(cacheKey);
				if (batchedResponse != null) {
					batchedResponse.bitmap = response;
					batchResponse(cacheKey, batchedResponse);
				}
			}
		}, key, iv, maxWidth, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Nothing is cached on error, so a later get for this key sends a new request.
				final BatchedResponse batchedResponse = inFlightRequests.remove(cacheKey);
				if (batchedResponse != null) {
					batchedResponse.error = error;
					batchResponse(cacheKey, batchedResponse);
				}
			}
		});
	}

	/**
	 * Member holding the cache container, and the bitmap.
	 */
	public final class ImageContainer {
		/** The bitmap for the container; null until it has been loaded. */
		public Bitmap bitmap;
		private final String requestUrl;
		private final String cacheKey;
		final ImageListener listener;

		/**
		 * Constructs an ImageContainer object.
		 * @param bitmap The final bitmap (if it exists).
		 * @param requestUrl The requested URL for this container.
		 * @param cacheKey The cache key that identifies the requested URL for this container.
		 * @param listener The listener to notify, or null.
		 */
		public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
			this.bitmap = bitmap;
			this.requestUrl = requestUrl;
			this.cacheKey = cacheKey;
			this.listener = listener;
		}
	}

	/**
	 * Listener for getting responses from the ImageLoader.
	 * Errors are differentiated by onErrorResponse.
	 */
	public interface ImageListener extends Response.ErrorListener {
		/**
		 * On a hit this is called once with isImmediate true and the bitmap. On a miss it is
		 * called first with null and true, then with the loaded bitmap and false. Failures go to
		 * onErrorResponse instead.
		 */
		void onResponse(ImageContainer response, boolean isImmediate);
	}

	/**
	 * Creates a cache key for use with the L1 cache.
	 * @param url The URL of the request.
	 * @param maxWidth The max-width of the output.
	 * @param scaleType The scaleType of the imageView.
	 */
	private static String getCacheKey(String url, int maxWidth, ImageView.ScaleType scaleType) {
		// Height is always 0 in the key. For width 300, CENTER_INSIDE (ordinal 7) and url "img/1"
		// the key is "#W300#H0#S7img/1".
		return (new StringBuilder(url.length() + 12)).append("#W").append(maxWidth).append("#H0").append("#S")
													 .append(scaleType.ordinal()).append(url).toString();
	}

	/**
	 * Container object for all of the data surrounding an image request.
	 */
	final class BatchedResponse {
		/** The containers waiting for the result of the request */
		final LinkedList<ImageContainer> containers = new LinkedList<ImageContainer>();

		/** The result of the request being tracked by this item */
		Bitmap bitmap;

		/** Error if one occurred for this response */
		VolleyError error;

		private final Request<?> request;

		/**
		 * Creates a new BatchedResponse object.
		 * @param request The request being tracked
		 * @param container The ImageContainer of the caller who initiated the request.
		 */
		public BatchedResponse(final Request<?> request, final ImageContainer container) {
			this.request = request;
			containers.add(container);
		}

		/**
		 * Adds another ImageContainer to the list of those interested in the results of the request.
		 */
		public void addContainer(final ImageContainer container) {
			containers.add(container);
		}
	}

	/**
	 * Starts the runnable for batched delivery of responses.
	 */
	void batchResponse(final String cacheKey, final BatchedResponse batchedResponse) {
		batchedResponses.put(cacheKey, batchedResponse);
		// If we don't already have a batch delivery runnable in flight, make a new one.
		// Note that this will be used to deliver responses to all callers in batchResponses.
		if (pendingDispatch == null) {
			// Only one dispatch is scheduled at a time. Responses that arrive during the delay
			// join it and are delivered together.
			pendingDispatch = new Runnable() {
				@Override
				public void run() {
					for (final BatchedResponse batch : batchedResponses.values()) {
						for (final ImageContainer container : batch.containers) {
							// Containers without a listener are skipped.
							if (container.listener == null) {
								// Do nothing
							} else if (batch.error == null) {
								container.bitmap = batch.bitmap;
								container.listener.onResponse(container, false);
							} else {
								container.listener.onErrorResponse(batch.error);
							}
						}
					}
					// Cleared after delivery, so the next response schedules a new dispatch.
					batchedResponses.clear();
					pendingDispatch = null;
				}
			};

			// Delivery happens batchDelayMs (100 ms) after the first response of the batch.
			mainHandler.postDelayed(pendingDispatch, batchDelayMs);
		}
	}
}
