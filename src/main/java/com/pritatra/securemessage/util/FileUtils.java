package com.pritatra.securemessage.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.pritatra.securemessage.MyApp;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: the per-user private files (one directory per user under the app's files
 * directory), temp files, and names/uris of attachments.
 */
public final class FileUtils {

	private static final String TEMP_PREFIX = "srmtmp";
	private static int fileNameCounter = 0;

	private FileUtils() {
	}

	private static File getUserDir(Context context, String username) {
		File dir = new File(context.getFilesDir(), HashUtils.hash(username));
		dir.mkdirs();
		return dir;
	}

	public static File getSraFile(Context context, String username) {
		return new File(getUserDir(context, username), "account.sra");
	}

	public static File getSrfFile(Context context, String username) {
		return new File(getUserDir(context, username), "friends.srf");
	}

	public static File getSrhFile(Context context, String username) {
		return new File(getUserDir(context, username), "headers.srh");
	}

	public static File getSrpFile(Context context, String username) {
		return new File(getUserDir(context, username), "friendkeys.srp");
	}

	public static File getSrkFile(Context context, String username) {
		return new File(getUserDir(context, username), "keys.srk");
	}

	public static File getSrcFile(Context context, String username, String friend) {
		return new File(getUserDir(context, username), HashUtils.hash(friend) + ".src");
	}

	public static File getSecureSrcFile(Context context, String username, String friend) {
		return new File(getUserDir(context, username), HashUtils.hash(friend) + ".ssrc");
	}

	public static File getGroupSrcFile(Context context, String username, int groupId) {
		return new File(getUserDir(context, username), "group-" + groupId + ".src");
	}

	public static boolean isPrivateFileExisting(Context context, String username) {
		return username != null && new File(context.getFilesDir(), HashUtils.hash(username)).isDirectory();
	}

	private static String getMimeTypeForName(String fileName) {
		if (fileName == null || fileName.isEmpty())
			return null;
		int dot = fileName.lastIndexOf('.');
		if (dot < 0)
			return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
	}

	public static boolean isImageName(String fileName) {
		String mime = getMimeTypeForName(fileName);
		return mime != null && mime.startsWith("image/");
	}

	public static boolean isVideoName(String fileName) {
		String mime = getMimeTypeForName(fileName);
		return mime != null && mime.startsWith("video/");
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			IOUtils.copy(in, out);
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	public static File getFileForUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath());
		String path = getPathFromUri(context, uri);
		return path == null ? null : new File(path);
	}

	public static boolean isAppFile(Context context, File file) {
		try {
			String path = file.getCanonicalPath();
			File[] dirs = {context.getFilesDir(), context.getCacheDir(), context.getExternalCacheDir(), context.getExternalFilesDir(null)};
			for (File dir : dirs) {
				if (dir != null && path.startsWith(dir.getCanonicalPath() + File.separator))
					return true;
			}
		} catch (IOException e) {
			Logger.trace("Error resolving file path");
		}
		return false;
	}

	private static File getPrivateTempDir(Context context) {
		File dir = new File(context.getCacheDir(), "tmp");
		dir.mkdirs();
		return dir;
	}

	public static File createTempFile(Context context) throws IOException {
		return File.createTempFile(TEMP_PREFIX, ".tmp", getPrivateTempDir(context));
	}

	public static File createPrivateTempFile(Context context) throws IOException {
		return File.createTempFile(TEMP_PREFIX, ".tmp", getPrivateTempDir(context));
	}

	public static void deleteTempFiles(Context context) {
		File[] dirs = {getPrivateTempDir(context), getExternalTempDir()};
		for (File dir : dirs) {
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				if (f.isFile())
					f.delete();
			}
		}
	}

	public static File getExternalTempDir() {
		File base = MyApp.getContext().getExternalCacheDir();
		if (base == null)
			base = MyApp.getContext().getCacheDir();
		File dir = new File(base, "download");
		dir.mkdirs();
		return dir;
	}

	public static boolean matchesTempFile(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		return getExternalTempDir().getAbsolutePath().equals(file.getParentFile() == null ? null : file.getParentFile().getAbsolutePath())
				|| file.getName().startsWith(TEMP_PREFIX);
	}

	public static synchronized String generateFileName(String extension) {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return "SRM_" + stamp + "_" + (fileNameCounter++) + extension;
	}

	public static String getFileName(Uri uri, Context context) {
		String name = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
				if (cursor != null && cursor.moveToFirst())
					name = cursor.getString(0);
			} catch (Exception e) {
				Logger.trace("Error reading file name of " + uri);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (name == null)
			name = uri.getLastPathSegment();
		return name;
	}

	public static long getFileSize(Uri uri, Context context) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
					return cursor.getLong(0);
			} catch (Exception e) {
				Logger.trace("Error reading file size of " + uri);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		File file = getFileForUri(context, uri);
		return file == null ? 0 : file.length();
	}

	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			Logger.trace("Error reading path of " + uri);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static boolean isDocumentUri(Context context, Uri uri) {
		return DocumentsContract.isDocumentUri(context, uri);
	}

	private static String getMimeTypeForUri(Uri uri, Context context) {
		String mime = context.getContentResolver().getType(uri);
		if (mime == null)
			mime = getMimeTypeForName(uri.getLastPathSegment());
		return mime;
	}

	public static boolean isImageUri(Uri uri, Context context) {
		String mime = getMimeTypeForUri(uri, context);
		return mime != null && mime.startsWith("image/");
	}

	public static boolean isJpegUri(Uri uri, Context context) {
		return "image/jpeg".equals(getMimeTypeForUri(uri, context));
	}

	public static byte[] compressImage(String fileName, Uri attachment) {
		if (!isImageName(fileName))
			return null;
		Bitmap bmp = ImageUtils.decodeScaledUri(attachment, ImageUtils.getHalfDisplayMinSize(MyApp.getContext()));
		if (bmp == null)
			return null;
		byte[] data = ImageUtils.compressBitmap(bmp, Bitmap.CompressFormat.JPEG);
		bmp.recycle();
		return data;
	}
}
