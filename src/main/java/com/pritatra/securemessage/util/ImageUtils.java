/*
 * Helpers that work out screen-relative size limits and decode resources, content URIs and video
 * thumbnails at reduced size. Each decoder first reads only the image bounds, picks a power-of-two
 * sample size with calculateInSampleSize, decodes again with that sample, and then scales the
 * result down once more if it is still larger than requested. The content-URI decoders open the
 * stream twice because the bounds pass consumes it. Failures in the URI and thumbnail methods are
 * logged and give null or false rather than throwing.
 */
package com.pritatra.securemessage.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtils {
    public static final String TAG = "com.pritatra.securemessage.util.a";

    /**
     * Zero means not yet computed; the first call fills it and it is kept for the life of the
     * process.
     */
    private static int cachedHalfScreenSize = 0;

    private ImageUtils() {
    }

    /**
     * Half of the larger screen side from the system display metrics, e.g. 1080x1920 gives 960.
     * Using the larger side makes the value the same in both orientations.
     */
    public static int getHalfScreenSize() {
        if (cachedHalfScreenSize <= 0) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;
            int largestSize = screenHeight > screenWidth ? screenHeight : screenWidth;
            cachedHalfScreenSize = largestSize / 2;
        }

        return cachedHalfScreenSize;
    }

    /**
     * Not cached: half of the smaller side of the default display, e.g. 1080x1920 gives 540.
     */
    public static int getHalfDisplayMinSize(Context c) {
        WindowManager manager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        return Math.min(screenHeight, screenWidth) / 2;
    }

    /**
     * Reads outWidth and outHeight from a prior bounds-only decode. It doubles the sample while
     * the halved image would still exceed the request on both sides: for 4000x3000 and a request
     * of 1000x750 the halves are 2000x1500, so 2000>1000 and 1500>750 give 2, then 1000>1000 fails
     * and 2 is returned, decoding to about 2000x1500. Images already within the request get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Determine sample size.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((height > reqHeight) || (width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) &&
                    ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Decode image with memory optimizations
    public static Bitmap decodeScaledResource(Resources resources, int resId, int reqWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, resId, options);

        // Height that keeps the aspect ratio at the requested width, e.g. 4000x3000 at width 1000
        // gives 1000*3000/4000 = 750; integer division rounds down.
        int outputHeight = (options.outHeight * reqWidth) / options.outWidth;

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, outputHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        // Only shrinks: a bitmap already no wider than reqWidth is returned at its sampled size
        // and never enlarged. The sampled bitmap is recycled once the scaled copy exists.
        if ((bitmap != null) && (bitmap.getWidth() > reqWidth)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, outputHeight, true);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    /**
     * Returns the video's thumbnail with a play icon drawn at its center, or null when no
     * thumbnail can be made or anything throws. The icon is drawn onto the thumbnail bitmap
     * itself.
     */
    public static Bitmap createVideoThumbnail(Uri videoUri) {
        Bitmap bitmap = null;

        try {
            Context c = MyApp.getContext();
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(FileUtils.getPathFromUri(c, videoUri),
                    MediaStore.Images.Thumbnails.MINI_KIND);

            if (thumbnail != null) {
                // The icon side is the shorter thumbnail side divided by 2.5, e.g. 384 gives 153.
                int iconSize = (int) (Math.min(thumbnail.getWidth(), thumbnail.getHeight()) / 2.5f);
                Canvas canvas = new Canvas(thumbnail);

                Resources resources = c.getResources();

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeResource(resources, R.drawable.play, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, iconSize, iconSize);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;

                Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.play, options);
                if (iconBitmap != null) {
                    // Scaled to exactly iconSize square, up or down, because sampling alone only
                    // approximates that size.
                    if ((iconBitmap.getWidth() != iconSize) || (iconBitmap.getHeight() != iconSize)) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true);
                        iconBitmap.recycle();
                        iconBitmap = scaledBitmap;
                    }
                }

                // The offsets center the icon; integer division rounds down.
                canvas.drawBitmap(iconBitmap, (canvas.getWidth() - iconBitmap.getWidth()) / 2,
                        (canvas.getHeight() - iconBitmap.getHeight()) / 2, null);
                bitmap = thumbnail;
            }

        } catch (Exception e) {
            Logger.error("Error decoding video thumbnail from uri [" + videoUri + "]");
        }

        return bitmap;
    }

    /**
     * Same two-pass decode as decodeScaledResource but from a content URI; any exception is
     * recorded, logged as a warning, and null is returned.
     */
    public static Bitmap decodeScaledUri(Uri uri, int reqWidth) {
        String errorMessage = null;
        Bitmap bitmap = null;

        try {
            InputStream imageStream = MyApp.getContext().getContentResolver().openInputStream(uri);

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(imageStream, null, options);
            // Closed because the bounds pass has consumed it; a fresh stream is opened below for
            // the real decode.
            imageStream.close();

            int outputHeight = (options.outHeight * reqWidth) / options.outWidth;

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, outputHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            imageStream = MyApp.getContext().getContentResolver().openInputStream(uri);

            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            if ((bitmap != null) && (bitmap.getWidth() > reqWidth)) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, outputHeight, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }

        } catch (Exception e) {
            bitmap = null;
            errorMessage = "Error decoding uri [" + uri + "]";
        }

        if (errorMessage != null) {
            Logger.warn(errorMessage);
        }

        return bitmap;
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int compressQuality = 90;
        // Quality 90 applies to lossy formats such as JPEG; PNG ignores it.
        bitmap.compress(compressFormat, compressQuality, baos);
        return baos.toByteArray();
    }

    /**
     * Fits the image inside a reqBound square while keeping its aspect ratio, making the longer
     * side equal to reqBound.
     */
    public static Bitmap decodeBoundedUri(Uri uri, int reqBound) {
        String errorMessage = null;
        Bitmap bitmap = null;

        try {
            InputStream imageStream = MyApp.getContext().getContentResolver().openInputStream(uri);

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            int reqWidth = options.outWidth;
            int reqHeight = options.outHeight;
            // E.g. 4000x3000 with bound 1000 gives 1000x750, and 3000x4000 gives 750x1000; a
            // square image takes the else branch. Images already within the bound keep their size
            // and a sample of 1.
            if ((reqWidth > reqBound) || (reqHeight > reqBound)) {
                if (options.outWidth > options.outHeight) {
                    reqHeight = (options.outHeight * reqBound) / options.outWidth;
                    reqWidth = reqBound;
                } else {
                    reqWidth = (options.outWidth * reqBound) / options.outHeight;
                    reqHeight = reqBound;
                }
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            imageStream = MyApp.getContext().getContentResolver().openInputStream(uri);

            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            // Scaled only if either side still exceeds the target computed above.
            if ((bitmap != null) && ((bitmap.getWidth() > reqWidth) || (bitmap.getHeight() > reqHeight))) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }

        } catch (Exception e) {
            bitmap = null;
            errorMessage = "Error decoding uri [" + uri + "]";
        }

        if (errorMessage != null) {
            Logger.warn(errorMessage);
        }

        return bitmap;
    }

    /**
     * True only for JPEGs whose width or height exceeds reqBound; other types, and any error while
     * reading bounds, give false.
     */
    public static boolean isOversized(Uri mediaUri, int reqBound) {
        try {
            Context c = MyApp.getContext();

            if (FileUtils.isJpegUri(mediaUri, c)) {
                InputStream imageStream = c.getContentResolver().openInputStream(mediaUri);

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();

                return ((options.outWidth > reqBound) || (options.outHeight > reqBound));
            }

        } catch (Exception e) {
            Logger.warn("Error checking image properties");
        }

        return false;
    }
}
