package com.pritatra.securemessage.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pritatra.securemessage.util.MessageCrypto;

/**
 * Volley request that fetches an encrypted image, decrypts it with AES-GCM using the given key and
 * iv, and decodes it to a bitmap.
 */
public final class ImageRequest extends Request<Bitmap> {
	/** Decoding lock so that we don't decode more than one image at a time (to avoid OOM's). */
	private static final Object decodeLock = new Object();
	private final Response.Listener<Bitmap> listener;
	private final Bitmap.Config config;
	private final int maxWidth;
	private final int maxHeight;
	private final byte[] key;
	private final byte[] iv;
	private ImageView.ScaleType scaleType;

	/**
	 * Creates a new image request, decoding to a maximum specified width. If the width is zero, the image will be decoded to its
	 * natural size.
	 * @param url URL of the image
	 * @param listener Listener to receive the decoded bitmap
	 * @param key Key used to decrypt the response body
	 * @param iv IV used to decrypt the response body
	 * @param maxWidth Maximum width to decode this bitmap to, or zero for none
	 * @param scaleType The ImageViews ScaleType used to calculate the needed image size.
	 * @param decodeConfig Format to decode the bitmap to
	 * @param errorListener Error listener, or null to ignore errors
	 */
	public ImageRequest(final String url, final Response.Listener<Bitmap> listener, final byte[] key, final byte[] iv,
						final int maxWidth, final ImageView.ScaleType scaleType, final Bitmap.Config decodeConfig,
						final Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		// Initial timeout 1000 ms with 2 retries, so three attempts in all. With backoff
		// multiplier 2, the timeouts run 1000, 3000 and 9000 ms.
		setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
		this.listener = listener;
		this.config = decodeConfig;
		this.maxWidth = maxWidth;
		// Height is never constrained, so the target size is derived from maxWidth and the aspect
		// ratio.
		this.maxHeight = 0;
		this.scaleType = scaleType;
		this.key = key;
		this.iv = iv;
	}

	@Override
	public final Priority getPriority() {
		// Low priority, so other requests in the queue are served first.
		return Priority.LOW;
	}

	/**
	 * Decrypts the response body and decodes it into a bitmap.
	 */
	@Override
	public final Response<Bitmap> parseNetworkResponse(final NetworkResponse response) {
		Response<Bitmap> result;

		// Serialize all decode on a global lock to reduce concurrent
		// heap usage.
		synchronized (decodeLock) {
			try {
				// A null result is reported as ImageResponseError, which keeps decryption failures
				// apart from the ParseError for an undecodable image.
				final byte[] decrypted = MessageCrypto.decryptAesGcm(key, iv, response.data);
				if (decrypted == null) {
					result = Response.error(new ImageResponseError(response));
				} else {
					final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
					Bitmap bitmap = null;
					if (maxWidth == 0 && maxHeight == 0) {
						decodeOptions.inPreferredConfig = config;
						bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, decodeOptions);
					} else {
						// If we have to resize this image, first get the natural bounds.
						decodeOptions.inJustDecodeBounds = true;
						// The bounds-only pass returns no bitmap; it fills outWidth and outHeight
						// without allocating pixels.
						BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, decodeOptions);
						final int actualWidth = decodeOptions.outWidth;
						final int actualHeight = decodeOptions.outHeight;

						// Then compute the dimensions we would ideally like to decode to.
						final int desiredWidth = resolveTargetSize(maxWidth, maxHeight, actualWidth, actualHeight, scaleType);
						final int desiredHeight = resolveTargetSize(maxHeight, maxWidth, actualHeight, actualWidth, scaleType);

						// Decode to the nearest power of two scaling factor.
						decodeOptions.inJustDecodeBounds = false;
						// For the 800x533 target, both ratios are 3.75, so the sample size is 2.
						// That decodes at 1500x1000 before the exact scale below.
						decodeOptions.inSampleSize = largestPowerOfTwoDownsample(actualWidth, actualHeight, desiredWidth, desiredHeight);
						final Bitmap tempBitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, decodeOptions);

						// If necessary, scale down to the maximal acceptable size.
						if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
							bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
							// The larger intermediate is freed at once, since decodes are
							// serialized to limit heap use.
							tempBitmap.recycle();
						} else {
							bitmap = tempBitmap;
						}
					}

					if (bitmap == null) {
						result = Response.error(new ParseError(response));
					} else {
						result = Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
					}
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError fails only this request, as a ParseError, instead of
				// crashing the app.
				VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
				return Response.error(new ParseError(e));
			}

			return result;
		}
	}

	@Override
	public final void deliverResponse(final Bitmap response) {
		listener.onResponse(response);
	}

	/**
	 * Scales one side of a rectangle to fit aspect ratio.
	 * @param maxPrimary Maximum size of the primary dimension (i.e. width for max width), or zero to maintain aspect ratio with secondary dimension
	 * @param maxSecondary Maximum size of the secondary dimension, or zero to maintain aspect ratio with primary dimension
	 * @param actualPrimary Actual size of the primary dimension
	 * @param actualSecondary Actual size of the secondary dimension
	 * @param scaleType The ScaleType used to calculate the needed image size.
	 */
	private static int resolveTargetSize(final int maxPrimary, final int maxSecondary, final int actualPrimary,
										 final int actualSecondary, final ImageView.ScaleType scaleType) {
		// If no dominant value at all, just return the actual.
		if ((maxPrimary == 0) && (maxSecondary == 0)) {
			return actualPrimary;
		}

		// If ScaleType.FIT_XY fill the whole rectangle, ignore ratio.
		if (scaleType == ImageView.ScaleType.FIT_XY) {
			if (maxPrimary == 0) {
				return actualPrimary;
			}
			return maxPrimary;
		}

		// If primary is unspecified, scale primary to match secondary's scaling ratio.
		if (maxPrimary == 0) {
			// For maxSecondary 500, actualSecondary 2000 and actualPrimary 1500, the ratio is 0.25
			// and the result is 375.
			final double ratio = (double) maxSecondary / (double) actualSecondary;
			return (int) (actualPrimary * ratio);
		}

		if (maxSecondary == 0) {
			return maxPrimary;
		}

		final double ratio = (double) actualSecondary / (double) actualPrimary;
		int resized = maxPrimary;

		// If ScaleType.CENTER_CROP fill the whole rectangle, preserve aspect ratio.
		final boolean neitherFullyFilled = (resized * ratio < maxSecondary);
		if (scaleType == ImageView.ScaleType.CENTER_CROP) {
			if (neitherFullyFilled) {
				resized = (int) (maxSecondary / ratio);
			}
		} else if (resized * ratio > maxSecondary) {
			resized = (int) (maxSecondary / ratio);
		}
		return resized;
	}

	/**
	 * Returns the largest power-of-two divisor for use in downscaling a bitmap that will not result in the scaling past the desired dimensions.
	 * @param actualWidth Actual width of the bitmap
	 * @param actualHeight Actual height of the bitmap
	 * @param desiredWidth Desired width of the bitmap
	 * @param desiredHeight Desired height of the bitmap
	 */
	private static int largestPowerOfTwoDownsample(final int actualWidth, final int actualHeight,
												   final int desiredWidth, final int desiredHeight) {
		// The smaller of the two actual/desired ratios bounds the divisor, so that
		// at least the desired dimensions are kept.
		final double widthRatio = actualWidth / (double) desiredWidth;
		final double heightRatio = actualHeight / (double) desiredHeight;
		final double ratio = Math.min(widthRatio, heightRatio);

		float multiple = 1.0f;
		// Doubles while the next power of two still fits the ratio. A ratio of 3.75 gives 2, a
		// ratio of 4 gives 4, and anything below 2 gives 1.
		while ((multiple * 2) <= ratio) {
			multiple *= 2;
		}
		return (int) multiple;
	}
}
