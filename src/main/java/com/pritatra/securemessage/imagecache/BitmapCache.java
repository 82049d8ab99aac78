package com.pritatra.securemessage.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.ImageUtils;
import com.pritatra.securemessage.util.Logger;

/**
 * Memory cache of bitmaps, sized in kilobytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	public static final String TAG = "com.pritatra.securemessage.g.a";

	private static final String IMAGE_PLACEHOLDER_KEY = "IMAGE_PLACEHOLDER";
	private static final String VIDEO_PLACEHOLDER_KEY = "VIDEO_PLACEHOLDER";
	private static final String FILE_UPLOAD = "FILE_UPLOAD";
	private static final String FILE_DOWNLOAD_WHITE = "FILE_DOWNLOAD_WHITE";
	private static final String FILE_DOWNLOAD_GREY = "FILE_DOWNLOAD_GREY";

	public BitmapCache() {
		// The budget is one eighth of the max heap, in kilobytes. A 256 MB heap gives 262144 KB /
		// 8 = 32768 KB.
		this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
	}

	private BitmapCache(final int maxSize) {
		super(maxSize);
	}
	
	@Override
	protected int sizeOf(final String key, final Bitmap bitmap) {
		// Size is in kilobytes to match maxSize. A 200x100 ARGB_8888 bitmap has 800 row bytes, so
		// 800 * 100 / 1024 = 78. Integer division makes bitmaps under 1 KB count as 0.
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}
	
	@Override
	protected void entryRemoved(final boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
		// A bitmap evicted for room is not recycled, as views may still show it; one replaced by a
		// put under the same key is recycled, and a caller still holding it must not draw it afterwards.
		if (!evicted) {
			oldValue.recycle();
		}
	}

	@Override
	public Bitmap getBitmap(final String url) {
		return get(url);
	}

	@Override
	public void putBitmap(final String url, final Bitmap bitmap) {
		put(url, bitmap);
	}

	/**
	 * Uses get, so a hit also marks the entry most recently used.
	 */
	public final boolean containsKey(final String key) {
		return (get(key) != null);
	}

	/**
	 * Returns and caches the image placeholder bitmap.
	 * @return image placeholder bitmap
	 */
	public final Bitmap getImagePlaceholder() {
		// Decoded once and kept until evicted; after eviction it is decoded again on the next
		// call. Returns null if decoding fails.
		Bitmap bitmap = get(IMAGE_PLACEHOLDER_KEY);
		if (bitmap == null) {
			final Context context = MyApp.getContext();
			final int displaySize = ImageUtils.getHalfDisplayMinSize(context);

			final Resources resources = context.getResources();
			bitmap = ImageUtils.decodeScaledResource(resources, R.drawable.image_placeholder, displaySize);
			if (bitmap != null) {
				put(IMAGE_PLACEHOLDER_KEY, bitmap);
			} else {
				Logger.fatal("Error decoding image placeholder");
			}
		}
		return bitmap;
	}

	/**
	 * Returns and caches the video placeholder bitmap.
	 * @return video placeholder bitmap
	 */
	public final Bitmap getVideoPlaceholder() {
		Bitmap bitmap = get(VIDEO_PLACEHOLDER_KEY);
		if (bitmap == null) {
			final Context context = MyApp.getContext();
			final int displaySize = ImageUtils.getHalfDisplayMinSize(context);

			final Resources resources = context.getResources();
			bitmap = ImageUtils.decodeScaledResource(resources, R.drawable.video_placeholder, displaySize);
			if (bitmap != null) {
				put(VIDEO_PLACEHOLDER_KEY, bitmap);
			} else {
				Logger.fatal("Error decoding video placeholder");
			}
		}
		return bitmap;
	}

	/**
	 * Returns a cached or decoded thumbnail of an image.
	 * @param imageUri Uri of image to decode
	 * @return decoded thumbnail
	 */
	public final Bitmap getThumbnail(final Uri imageUri) {
		// A null uri returns null without touching the cache.
		if (imageUri == null) {
			return null;
		}

		// The key is the full uri string. A failed decode is not cached, so the decode is retried
		// on every call.
		final String key = imageUri.toString();
		Bitmap thumbnail = get(key);
		if (thumbnail == null) {
			final Context context = MyApp.getContext();
			final int displaySize = ImageUtils.getHalfDisplayMinSize(context);

			thumbnail = ImageUtils.decodeScaledUri(imageUri, displaySize);
			if (thumbnail != null) {
				put(key, thumbnail);
			} else {
				Logger.verboseFormat("Error decoding image thumbnail for: %s", imageUri);
			}
		}
		return thumbnail;
	}

	/**
	 * Returns a cached or decoded thumbnail of a video.
	 * @param videoUri Uri of video to decode
	 * @return decoded thumbnail
	 */
	public final Bitmap getVideoThumbnail(final Uri videoUri) {
		if (videoUri == null) {
			return null;
		}

		// The key is the full uri string. A failed thumbnail is not cached and is retried on every
		// call.
		final String key = videoUri.toString();
		Bitmap thumbnail = get(key);
		if (thumbnail == null) {
			thumbnail = ImageUtils.createVideoThumbnail(videoUri);
			if (thumbnail != null) {
				put(key, thumbnail);
			} else {
				Logger.verboseFormat("Error decoding video thumbnail for: %s", videoUri);
			}
		}
		return thumbnail;
	}

	/**
	 * Returns and caches the file upload placeholder.
	 * @return file upload placeholder
	 */
	public final Bitmap getFileUploadPlaceholder() {
		Bitmap bitmap = get(FILE_UPLOAD);
		if (bitmap == null) {
			final Context context = MyApp.getContext();
			final Resources resources = context.getResources();

			// Decoded at the resource's own density, without the display-size scaling used for the
			// image and video placeholders.
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.document_grey);
			if (bitmap != null) {
				put(FILE_UPLOAD, bitmap);
			} else {
				Logger.fatal("Error decoding file upload placeholder");
			}
		}
		return bitmap;
	}

	/**
	 * Returns and caches the grey file download placeholder.
	 * @return file download grey placeholder
	 */
	public final Bitmap getFileDownloadGreyPlaceholder() {
		Bitmap bitmap = get(FILE_DOWNLOAD_GREY);
		if (bitmap == null) {
			final Context context = MyApp.getContext();
			final Resources resources = context.getResources();

			bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_file_download_grey_64dp);
			if (bitmap != null) {
				put(FILE_DOWNLOAD_GREY, bitmap);
			} else {
				Logger.fatal("Error decoding file download grey placeholder");
			}
		}

		return bitmap;
	}

	/**
	 * Returns and caches the white file download placeholder.
	 * @return file download white placeholder
	 */
	public final Bitmap getFileDownloadWhitePlaceholder() {
		Bitmap bitmap = get(FILE_DOWNLOAD_WHITE);
		if (bitmap == null) {
			final Context context = MyApp.getContext();
			final Resources resources = context.getResources();

			bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_file_download_white_64dp);
			if (bitmap != null) {
				put(FILE_DOWNLOAD_WHITE, bitmap);
			} else {
				Logger.fatal("Error decoding file download white placeholder");
			}
		}

		return bitmap;
	}
}
