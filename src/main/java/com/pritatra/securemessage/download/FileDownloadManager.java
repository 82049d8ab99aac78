/*
 * Starts authenticated downloads through the system DownloadManager in three ways: into a public
 * media directory, hidden into the app temp dir, or as a secure download. A secure download writes
 * a password-encrypted JSON meta file (.srmeta) next to the hidden payload (.srcrypt), and both
 * share one base name of the form timestamp+username+msgId. onReceive handles DownloadManager
 * broadcasts. When a .srcrypt download completes, it hands the file to DecryptTask. DecryptTask
 * rebuilds the password from the file name, reads the meta, decrypts the payload into the public
 * directory for its type, registers the result with DownloadManager and deletes both temp files.
 */
package com.pritatra.securemessage.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.MessageCrypto;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class FileDownloadManager extends BroadcastReceiver {
	public static final String TAG = "com.pritatra.securemessage.download.FileDownloadManager";

	/**
	 * The int code is what gets stored under "type" in the meta JSON. fromCode returns null for a
	 * code with no matching constant.
	 */
	public enum DownloadType {
		FILE(0),
		PICTURE(1),
		VIDEO(2),
		;

		final int code;
		/**
		 * Filled once by the static block when the enum class initialises.
		 */
		private static SparseArray<DownloadType> typesByCode = new SparseArray<DownloadType>();

		static {
			for (DownloadType t : values()) {
				typesByCode.put(t.code, t);
			}
		}

		DownloadType(int n) {
			code = n;
		}

		public static DownloadType fromCode(int n) {
			return typesByCode.get(n);
		}
	}

	/**
	 * Holds the fields serialized to and from the .srmeta JSON. The full constructor copies iv and
	 * secret into new arrays, so later changes to the caller's arrays do not reach the meta.
	 * DecryptTask uses the empty constructor and fills the fields from JSON.
	 */
	static final class DownloadMeta {
		public String username;
		public int msgId;
		public String filename;
		public DownloadType type;
		public byte[] iv;
		public byte[] secret;

		public DownloadMeta() {
		}

		public DownloadMeta(String username, int msgId, String filename, DownloadType type, byte[] iv, byte[] secret) {
			this.username = username;
			this.msgId = msgId;
			this.filename = filename;
			this.type = type;

			this.iv = new byte[iv.length];
			System.arraycopy(iv, 0, this.iv, 0, iv.length);

			this.secret = new byte[secret.length];
			System.arraycopy(secret, 0, this.secret, 0, secret.length);
		}
	}

	/**
	 * Returns the DownloadManager id, or -1 when the filename resolves outside the type's public
	 * directory. For example, "../x.jpg" for a picture canonicalises above Pictures and is
	 * rejected before anything is enqueued.
	 */
	public static long downloadToPublicDir(Context context, DownloadType type, String url, String filename) {
		if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(getDirectory(type)), filename)) {
			Logger.fatal("Invalid download filename: " + filename);
			return -1;
		}

		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// Every request built in this class sends the user key from MyApp as a Basic Authorization
		// header.
		request.addRequestHeader("Authorization", "Basic " + MyApp.getUserKey());
		request.setVisibleInDownloadsUi(true);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(true);
		request.setTitle(filename);
		request.setDescription(filename);
		request.setDestinationInExternalPublicDir(getDirectory(type), filename);
		request.allowScanningByMediaScanner();

		long downloadId = dm.enqueue(request);

		MyApp.showToastText(context.getResources().getString(R.string.download_started, filename));
		return downloadId;
	}

	/**
	 * Returns the download id, or -1 if the meta file could not be written or any exception
	 * occurs. The meta file is written before the download is enqueued, so a payload never
	 * completes without its meta beside it.
	 */
	public static long startSecureDownload(Context context, String username, DownloadType type, int msgId, String url, String filename, byte[] iv, byte[] secret) {
		try {
			File tmpDir = FileUtils.getExternalTempDir();

			// Create unique tag - [now+]+username+msgId
			String uniqueString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + "+"  + username + "+" + msgId;
			// DecryptTask takes the second '+'-separated field of this base name as the username,
			// so the order of parts here must stay in step with that split.
			String uniqueStringFull = uniqueString + ".srcrypt";
			String uniqueStringMeta = uniqueString + ".srmeta";

			// Password for the temp meta file, derived from the username
			String password = MessageCrypto.encodeBase36(username);

			// Write temp meta
			DownloadMeta meta = new DownloadMeta(username, msgId, filename, type, iv, secret);
			File tmpMetaFile = new File(tmpDir, uniqueStringMeta);
			FileOutputStream fos = new FileOutputStream(tmpMetaFile);

			JSONObject json = new JSONObject();
			json.put("username", meta.username);
			json.put("msgId", meta.msgId);
			json.put("filename", meta.filename);
			json.put("type", meta.type.code);
			// iv and secret are stored as Base64 without line wraps and decoded with the same flag
			// in DecryptTask.
			json.put("iv", Base64.encodeToString(meta.iv, Base64.NO_WRAP));
			json.put("secret", Base64.encodeToString(meta.secret, Base64.NO_WRAP));

			ByteArrayInputStream bis = new ByteArrayInputStream(json.toString().getBytes());
			boolean success = MessageCrypto.encryptStreamWithPassword(password, bis, fos);

			if (!success) {
				Logger.fatal("Error writing temp meta file: msgId[" + msgId + "], filename[" + filename + "]");
				return -1;
			}

			Logger.debug("Wrote temporary meta file to: " + tmpMetaFile.getAbsolutePath());

			// Download into the temp dir under the unique .srcrypt name
			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.addRequestHeader("Authorization", "Basic " + MyApp.getUserKey());
			// The download is hidden from the Downloads UI and shows no notification. It lands
			// directly in the temp dir as the .srcrypt file, which onReceive recognises by its
			// extension.
			request.setVisibleInDownloadsUi(false);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(true);
			request.setTitle(filename);
			request.setDescription(filename);
			request.setDestinationUri(Uri.fromFile(new File(tmpDir, uniqueStringFull)));

			long downloadId = dm.enqueue(request);

			MyApp.showToastText(context.getResources().getString(R.string.download_started, filename));
			return downloadId;
		} catch (Exception ex) {
			Logger.fatal("Error starting secure download");
		}

		return -1;
	}

	/**
	 * Enqueues a hidden download straight into the temp dir under the given name and shows no
	 * toast. Returns the id, or -1 for a name that escapes the temp dir.
	 */
	public static long downloadToCache(Context context, String url, String filename) {
		if (!isInsideDirectory(FileUtils.getExternalTempDir(), filename)) {
			Logger.fatal("Invalid download filename: " + filename);
			return -1;
		}

		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		request.addRequestHeader("Authorization", "Basic " + MyApp.getUserKey());
		request.setVisibleInDownloadsUi(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(true);
		request.setTitle(filename);
		request.setDescription(filename);
		request.setDestinationUri(Uri.fromFile(new File(FileUtils.getExternalTempDir(), filename)));

		return dm.enqueue(request);
	}

	/**
	 * PICTURE maps to Pictures and VIDEO to Movies. FILE falls through the switch to Downloads.
	 */
	private static String getDirectory(DownloadType type) {
		switch (type) {
			case PICTURE:
				return Environment.DIRECTORY_PICTURES;

			case VIDEO:
				return Environment.DIRECTORY_MOVIES;

			case FILE:
				break;
		}

		return Environment.DIRECTORY_DOWNLOADS;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator to the base rejects a sibling that shares a prefix, such as /x/PicturesOld/a
	 * against /x/Pictures, and also rejects a name that resolves to the directory itself. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, String name) {
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Runs decryptFile on the AsyncTask background thread. params[0] is the local path of a
	 * completed .srcrypt download.
	 */
	final class DecryptTask extends AsyncTask<String, Integer, Void> {
		private DecryptTask() {
		}

		private Void decryptFile(String... params) {
			File tmpMetaFile = null;
			File tmpCryptFile = null;

			try {
				Context context = MyApp.getContext();
				String srcryptFilePath = params[0];
				// Swapping the extension yields the meta path that startSecureDownload wrote
				// beside the payload.
				String srmetaFilePath = FilenameUtils.removeExtension(srcryptFilePath) + ".srmeta";
				tmpMetaFile = new File(srmetaFilePath);
				tmpCryptFile = new File(srcryptFilePath);

				String baseName = FilenameUtils.getBaseName(srcryptFilePath);
				// For a base name "T+bob+7", the split gives ["T", "bob", "7"], so the password is
				// derived from "bob", exactly as when the meta was written.
				String password = MessageCrypto.encodeBase36(baseName.split("\\+")[1]);

				if (!tmpMetaFile.exists()) {
					Logger.fatal("Meta file not found: " + tmpMetaFile.getAbsolutePath());
					return null;
				}

				if (!tmpCryptFile.exists()) {
					Logger.fatal("Crypt file not found: " + tmpCryptFile.getAbsolutePath());
					return null;
				}

				FileInputStream metaIn = new FileInputStream(tmpMetaFile);
				ByteArrayOutputStream metaOut = new ByteArrayOutputStream();

				// On failure, the early return still runs the finally block, so both temp files
				// are deleted.
				if (!MessageCrypto.decryptStream(password, metaIn, metaOut)) {
					return null;
				}

				JSONObject json = new JSONObject(metaOut.toString());

				// Create meta object from JSON
				DownloadMeta meta = new DownloadMeta();
				meta.username = json.getString("username");
				meta.msgId = json.getInt("msgId");
				meta.filename = json.getString("filename");
				meta.type = DownloadType.fromCode(json.getInt("type"));
				meta.iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP);
				meta.secret = Base64.decode(json.getString("secret"), Base64.NO_WRAP);

				// Create destination file
				File outDir = Environment.getExternalStoragePublicDirectory(getDirectory(meta.type));

				// The filename read back from the meta is checked again before anything is written
				// under the public directory.
				if (!isInsideDirectory(outDir, meta.filename)) {
					Logger.fatal("Invalid download filename: " + meta.filename);
					return null;
				}

				File outFile = new File(outDir, meta.filename);

				FileInputStream in = new FileInputStream(tmpCryptFile);
				FileOutputStream out = new FileOutputStream(outFile);

				// The payload is decrypted with the per-message secret and iv read from the meta,
				// streaming straight into the destination file.
				if (!MessageCrypto.decryptStream(meta.secret, meta.iv, in, out)) {
					return null;
				}

				// The extension is lowercased before lookup. Unknown extensions fall back to
				// application/octet-stream.
				String extension = MimeTypeMap.getFileExtensionFromUrl(meta.filename).toLowerCase();
				String mimeType = MimeTypeMap.getSingleton().hasExtension(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "application/octet-stream";

				// Add file to downloads
				DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				// Registers the decrypted file with DownloadManager so it appears in the system
				// downloads list; the final true argument requests a notification.
				dm.addCompletedDownload(outFile.getName(), outFile.getName(), false, mimeType, outFile.getAbsolutePath(), outFile.length(), true);

				if (outFile.getName() != null) {
					MyApp.showToastText(context.getResources().getString(R.string.download_complete, outFile.getName()));
				}
			} catch (Exception ex) {
				Logger.trace("Error decrypting tmp file");
			} finally {
				// This finally block runs on success, early return and exception alike, so neither
				// temp file is left behind.
				if (tmpMetaFile != null && tmpMetaFile.exists()) tmpMetaFile.delete();
				if (tmpCryptFile != null && tmpCryptFile.exists()) tmpCryptFile.delete();
			}

			return null;
		}

		@Override
		protected final Void doInBackground(String... params) {
			return decryptFile(params);
		}
	}

	/**
	 * The download id comes from the intent extra, defaulting to -1, and the status and local path
	 * come from a DownloadManager query for that id.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String tmpCryptFilePath;
		String action;
		long downloadId;
		Cursor cursor = null;

		try {
			action = intent.getAction();
			downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			cursor = dm.query(query);

			// moveToFirst is false when DownloadManager has no row for the id.
			if (cursor.moveToFirst()) {
				int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				tmpCryptFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

				Logger.debug("Received download event: action[" + action + "], id[" + downloadId + "], filename[" + (tmpCryptFilePath == null ? "Unknown" : tmpCryptFilePath) + "], status[" + downloadStatus + "]");

				if (tmpCryptFilePath == null || tmpCryptFilePath.isEmpty()) {
					Logger.fatal("Unable to query filename, ignoring");
					return;
				}

				// A failed secure download also loses its meta file, since the meta path is
				// derived from the .srcrypt path.
				if (downloadStatus == DownloadManager.STATUS_FAILED) {
					Logger.fatal("Download failed: " + tmpCryptFilePath);
					MyApp.showToastResource(R.string.download_error);

					if (tmpCryptFilePath.endsWith(".srcrypt")) {
						// Delete temp files
						File tmpFile = new File(tmpCryptFilePath);
						String tmpMetaPath = FilenameUtils.removeExtension(tmpCryptFilePath);
						File tmpMetaFile = new File(tmpMetaPath + ".srmeta");

						if (tmpFile.exists()) tmpFile.delete();
						if (tmpMetaFile.exists()) tmpMetaFile.delete();
					}

					return;
				}

				// Pending, running and paused downloads are ignored here.
				if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
					Logger.debug("Download not complete, ignoring");
					return;
				}

				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// Handle encrypted downloads
					if (tmpCryptFilePath.endsWith(".srcrypt")) {
						new DecryptTask().execute(tmpCryptFilePath);
						return;
					}

					// Ignore temp files
					if (FileUtils.matchesTempFile(tmpCryptFilePath)) {
						return;
					}

					// Just notify otherwise
					MyApp.showToastText(context.getResources().getString(R.string.download_complete, FilenameUtils.getName(tmpCryptFilePath)));
				} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
					// Open the system downloads view
					Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
					// The receiver's context is not an Activity, so the view needs a new task.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else {
					// Nothing else for us to do
					Logger.error("Ignoring download event");
				}
			} else {
				Logger.debug("Unable to query download details: action[" + action + "], id[" + downloadId + "]");
			}
		} catch (Exception ex) {
			Logger.trace("Error processing download event");
		} finally {
			// The cursor is closed on every path, including the early returns inside the try.
			if (cursor != null) cursor.close();
		}
	}
}
