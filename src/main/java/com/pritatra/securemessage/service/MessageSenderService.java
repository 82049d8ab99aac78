/*
 * Sends outgoing chat messages to the server one intent at a time and reports per-conversation
 * progress through local broadcasts. Each start request first passes through onStartCommand on the
 * main thread, which counts it as pending for its conversation. The worker thread then runs
 * onHandleIntent, which counts it as started, finds the stored message by its client id, and sends
 * it by one of six routes: group, secure or plain, each with or without an attachment. The message
 * is then updated from the server reply or marked FAILED_TO_SEND, and the conversation is saved
 * and pushed. A static map, locked on itself, holds the counters that both threads share.
 */
package com.pritatra.securemessage.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.imagecache.BitmapCache;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.ImageUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageSenderService
extends IntentService {
	/**
	 * Used as the worker thread name and as the prefix of the action and every extra key below.
	 */
	public static final String SERVICE_NAME = "com.pritatra.securemessage.service.MessageSenderService";
	/**
	 * Carries EXTRA_CONVO_ID and EXTRA_STATUS, and a null status means every queued send for that
	 * conversation has finished.
	 */
	public static final String ACTION_MSG_QUEUED = SERVICE_NAME + ".msgqueued";
	public static final String EXTRA_TOKEN = SERVICE_NAME + ".token";
	public static final String EXTRA_CONVO_ID = SERVICE_NAME + ".convoid";
	public static final String EXTRA_FRIEND = SERVICE_NAME + ".friend";
	public static final String EXTRA_GROUP_ID = SERVICE_NAME + ".groupid";
	public static final String EXTRA_CLIENT_ID = SERVICE_NAME + ".clientid";
	public static final String EXTRA_SECURE = SERVICE_NAME + ".secure";
	public static final String EXTRA_STATUS = SERVICE_NAME + ".status";
	
	/**
	 * Keyed by conversation id, and written from the main thread in onStartCommand and from the
	 * worker thread in onHandleIntent, so every access synchronizes on this map. It is static so
	 * getPendingStatus and clearPending work without a service instance.
	 */
	private static final Map<String,PendingMessage> pendingMessages = new HashMap<String,PendingMessage>();

	
	/**
	 * pending counts the intents received for a conversation and current counts how many of them
	 * have started. The class is an inner class because getStatusText needs the service's
	 * getString.
	 */
	final class PendingMessage {
		/**
		 * Starts at 1 because an instance is created only when the first intent for a conversation
		 * is queued.
		 */
		public int pending = 1;
		public int current = 0;
		
		public final String getStatusText() {
			// No text until a send has actually begun, so a queued but unstarted conversation
			// shows nothing.
			if (pending <= 0 || current <= 0) {
				return null;
			}
			if (pending == 1 && current == 1) {
				return getString(R.string.sending);
			}
			// Formatted with current first, then pending; for example, with current 2 and pending
			// 3 the arguments are 2 and 3.
			return getString(R.string.sending_multiple, current, pending);
		}
	}
	
	public MessageSenderService() {
		super(SERVICE_NAME);
	}
	
	/**
	 * Returns null for a null id, for an unknown conversation, or when nothing has started yet.
	 */
	public static final String getPendingStatus(final String convoId) {
		if (convoId != null) {
			synchronized (pendingMessages) {
				final PendingMessage pendingMsg = pendingMessages.get(convoId);
				if (pendingMsg != null && pendingMsg.current > 0) {
					return pendingMsg.getStatusText();
				}
			}
		}
		return null;
	}
	
	/**
	 * Drops every counter. A send already running then finds no entry when it ends, so it only
	 * logs and broadcasts no final null status.
	 */
	public static final void clearPending() {
		synchronized (pendingMessages) {
			Logger.info("Clearing pending msgs");
			pendingMessages.clear();
		}
	}
	
	/**
	 * Does nothing when fromKey is absent; otherwise it stores a bitmap built from the cached one
	 * under the new key.
	 */
	private static final void copyCachedBitmap(final String fromKey, final String toKey) {
		final BitmapCache bitmapCache = CacheManager.getInstance().getBitmapCache();
		if (bitmapCache.containsKey(fromKey)) {
			bitmapCache.putBitmap(toKey, Bitmap.createBitmap(bitmapCache.getBitmap(fromKey)));
		}
	}

	private static final void putCachedBytes(final String key, final byte[] bytes) {
		CacheManager.getInstance().getDataCache().put(key, bytes);
	}

	/**
	 * The first call for a conversation creates the entry with pending 1. Later calls raise
	 * pending and, if a send is running, re-broadcast so the count shown stays current. For
	 * example, current 1 and pending 1 become pending 2, and the status is rebuilt from the
	 * arguments 1 and 2.
	 */
	private final void queuePending(final String convoId) {
		if (convoId != null) {
			synchronized (pendingMessages) {
				PendingMessage pendingMsg = pendingMessages.get(convoId);
				if (pendingMsg == null) {
					pendingMsg = new PendingMessage();
					pendingMessages.put(convoId, pendingMsg);
				}
				else {
					++pendingMsg.pending;
					if (pendingMsg.current > 0) {
						broadcastStatus(convoId, pendingMsg.getStatusText());
					}
				}
				Logger.info("pendingMsg started: cur[" +pendingMsg.current+ "], pending[" +pendingMsg.pending+ "]");
			}
		}
	}
	
	private final void broadcastStatus(final String convoId, final String status) {
		Logger.info("Broadcasting message status: convoId[" +convoId+ "], status[" +status+ "]");
        final Intent statusIntent = new Intent(ACTION_MSG_QUEUED);
        statusIntent.putExtra(EXTRA_CONVO_ID, convoId);
        statusIntent.putExtra(EXTRA_STATUS, status);
        // Sent through LocalBroadcastManager, so only receivers registered in this process see it.
        LocalBroadcastManager.getInstance(MessageSenderService.this).sendBroadcast(statusIntent);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		try {
			final String convoId = intent.getStringExtra(EXTRA_CONVO_ID);
			queuePending(convoId);
		}
		catch (final Exception e) {
			// Errors are swallowed so that the intent is still handed to super below and still
			// gets processed.
			Logger.fatal("Error broadcasting queued message notification");
		}
		
	    // Queues the intent to the worker thread; skipping this call would mean onHandleIntent
	    // never runs.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the data out of the intent before starting
		//
		final String convoId = intent.getStringExtra(EXTRA_CONVO_ID);
		final String token = intent.getStringExtra(EXTRA_TOKEN);
		final String friend = intent.getStringExtra(EXTRA_FRIEND);
		// A groupId of 0 means no group, and a clientId of -1 means the id was missing.
		final int groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0);
		final long clientId = intent.getLongExtra(EXTRA_CLIENT_ID, -1L);
		final boolean secure = intent.getBooleanExtra(EXTRA_SECURE, false);
		final boolean isGroup = (groupId > 0);
		Message2 sendMessage = null;
		try {
			// Marks this intent as started. If no entry exists, queuePending creates a fresh one
			// with pending 1 but leaves current at 0.
			synchronized (pendingMessages) {
				final PendingMessage pendingMsg = pendingMessages.get(convoId);
				if (pendingMsg != null) {
					++pendingMsg.current;
					broadcastStatus(convoId, pendingMsg.getStatusText());
					Logger.info("pendingMsg["+convoId+ "] starting processing: cur[" +pendingMsg.current+ "], pending[" +pendingMsg.pending+ "]");
				}
				else {
					Logger.error("Cannot find pendingMsg["+convoId+ "] to start processing");
					queuePending(convoId);
				}
			}
			// Requires a token, exactly one of friend or a positive groupId, and a client id. For
			// example, friend set together with groupId 5 fails the third test.
			if (token != null && (friend != null || groupId > 0) && (friend == null || groupId <= 0) && clientId != -1L) {
				// The token must still match the logged-in user; otherwise the send is dropped and
				// only the finally block runs.
				if (! MyApp.isLoggedIn() || ! token.equals(MyApp.getUserKey())) {
					Logger.error("User no longer logged in, not sending message to [" +friend+ "]");
					return;
				}
				final ConversationManager friendData = MyApp.getFriendData();
				Conversation convo = null;
				// A group conversation is only looked up, never created, so a null result skips
				// sending without marking anything.
				if (isGroup) {
					convo = friendData.getGroupConversation(groupId);
				}
				else if (secure) {
					convo = friendData.getOrCreateSecureConversation(friend);
				}
				else {
					convo = friendData.getOrCreateConversation(friend);
				}
				if (convo != null) {
					// Every later change mutates this message object held by convo, and those
					// changes are persisted by saveToFile at the end.
					sendMessage = convo.findMessageByLocalId(clientId);
					if (sendMessage != null) {
						final String testAction = sendMessage.testAction;
						// The test action is used only once. "sendfail" waits 2 seconds, marks the
						// message failed, and returns before the conversation is saved or pushed.
						if (testAction != null && ! testAction.isEmpty()) {
							boolean simulateFailure = false;
							if (testAction.equals("sendfail")) {
								// TEST: Simulate a failure -- sleep 2 secs, and fail
								//
								SystemClock.sleep(2000L);
								sendMessage.status = Message2.Status.FAILED_TO_SEND;
								simulateFailure = true;
							}
							sendMessage.testAction = null;
							if (simulateFailure) {
								return;
							}
						}
						if (sendMessage.attachmentUri != null) {
							if (sendMessage.isGroupMessage()) {
								// Group message with attachment
								//
								if (sendMessage.secure) {
									// Caught by the outer catch, which marks the message failed;
									// the conversation is not saved on that path.
									throw new UnsupportedOperationException("Secure group msgs unsupported");
								}
								final RestPayloadResponse<Message2> response = RestClient.getInstance().sendMultipartGroupMessage(token, sendMessage.groupId, sendMessage.text, sendMessage.attachmentUri, sendMessage.fileName);
								if (response.getCode() == RestResponseCode.SUCCESS) {
									// The cache keys and URLs below are read after update, so they
									// come from the updated message.
									sendMessage.update(response.getPayload());
									try {
										byte[] imageCacheBytes = null;
										// For an image, the bitmap is copied to the new key and
										// the raw bytes are cached under the attachment URL. The
										// uri is then cleared, and the local file is deleted only
										// when it belongs to the app.
										if (FileUtils.isImageName(sendMessage.fileName)) {
											copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
											imageCacheBytes = FileUtils.readBytes(getContentResolver().openInputStream(sendMessage.attachmentUri));
											putCachedBytes(sendMessage.getAttachmentUrl(), imageCacheBytes);
											final Context context = MyApp.getContext();
											final File realImageFile = FileUtils.getFileForUri(context, sendMessage.attachmentUri);
											sendMessage.attachmentUri = null;
											if (realImageFile != null && FileUtils.isAppFile(context, realImageFile)) {
												realImageFile.delete();
											}
										}
										else if (FileUtils.isVideoName(sendMessage.fileName)) {
											// For a video, only a JPEG of the cached thumbnail is
											// stored under the thumbnail URL, and attachmentUri is
											// kept.
											copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
											Bitmap thumbnail = CacheManager.getInstance().getBitmapCache().getBitmap(sendMessage.getBitmapCacheKey());
											if (thumbnail != null) {
												imageCacheBytes = ImageUtils.compressBitmap(thumbnail, Bitmap.CompressFormat.JPEG);
												putCachedBytes(sendMessage.getThumbnailUrl(), imageCacheBytes);
											}
										}
									}
									catch (final Exception e) {
										// A cache error here marks the message failed even though
										// the server already accepted it.
										sendMessage.status = Message2.Status.FAILED_TO_SEND;
										Logger.fatal("Error updating image cache");
									}
								}
								else {
									sendMessage.status = Message2.Status.FAILED_TO_SEND;
								}
							}
							else if (sendMessage.secure) {
								// Secure message with attachment
								//
								final Context context = MyApp.getContext();
								final ContentResolver cr = context.getContentResolver();
								File imageFile = null;
								File thumbnailFile = null;
								Bitmap bmp = null;
								try {
									// Existing encryptedText is reused, so a retry sends the same
									// ciphertext. The text and the attachment are both encrypted
									// with this message's key and IV.
									final byte[] userSecret = sendMessage.getIv();
									final byte[] userSK = sendMessage.getSecretKey();
									String secret = sendMessage.encryptedText;
									if (secret == null) {
										secret = MessageCrypto.encryptAesGcm(userSK, userSecret, sendMessage.text.getBytes());
										if (secret != null && ! secret.isEmpty()) {
											sendMessage.encryptedText = secret;
										}
										else {
											sendMessage.status = Message2.Status.FAILED_TO_SEND;
										}
									}
									// Continues only when encryption succeeded now or had
									// succeeded earlier; otherwise the status is already
									// FAILED_TO_SEND.
									if (sendMessage.encryptedText != null) {
										// Create a temp file for the encrypted attachment
										//
										imageFile = FileUtils.createTempFile(context);
										InputStream is = cr.openInputStream(sendMessage.attachmentUri);
										OutputStream os = new FileOutputStream(imageFile);
										final long startEnc = System.currentTimeMillis();
										if (! MessageCrypto.encryptStream(userSK, userSecret, is, os)) {
											sendMessage.status = Message2.Status.FAILED_TO_SEND;
											Logger.fatal("Error encrypting attachment");
										}
										else {
											final double diff = (System.currentTimeMillis() - startEnc) / 1000.0F;
											Logger.warn(String.format("File [%s] encrypted in %.3f sec to [%s]", sendMessage.fileName, diff, imageFile.getAbsolutePath()));
											final boolean isVideo = FileUtils.isVideoName(sendMessage.fileName);
											// If this is a video, make the thumbnail
											//
											if (isVideo) {
												try {
													bmp = ImageUtils.createVideoThumbnail(sendMessage.attachmentUri);
													if (bmp != null) {
														final ByteArrayOutputStream thumbHeap = new ByteArrayOutputStream();
														bmp.compress(Bitmap.CompressFormat.JPEG, 90, thumbHeap);
														thumbnailFile = FileUtils.createTempFile(context);
														final InputStream bais = new ByteArrayInputStream(thumbHeap.toByteArray());
														final OutputStream fos = new FileOutputStream(thumbnailFile);
														final long startThumb = System.currentTimeMillis();
														if (! MessageCrypto.encryptStream(userSK, userSecret, bais, fos)) {
															Logger.fatal("Error encrypting video thumbnail");
															if (thumbnailFile.exists()) {
																thumbnailFile.delete();
															}
															thumbnailFile = null;
														}
														else {
															Logger.warn(String.format("Thumbnail encrypted in %.3f sec to [%s]", ((System.currentTimeMillis() - startThumb) / 1000.0F), thumbnailFile.getAbsolutePath()));
														}
													}
												}
												catch (final Exception e) {
													Logger.fatal("Error encrypting video thumbnail");
												}
											}
											// A null value here tells the REST call that there is
											// no thumbnail part.
											final Uri thumbnailUri = (thumbnailFile == null) ? null : Uri.fromFile(thumbnailFile);
											// Send the file to the server
											//
											final RestPayloadResponse<Message2> response = RestClient.getInstance().sendSecureMultipartMessage(token, sendMessage.dstUsername, sendMessage.encryptedText, sendMessage.iv, sendMessage.fromVersion, sendMessage.toVersion, Uri.fromFile(imageFile), thumbnailUri, sendMessage.fileName, sendMessage.ttl);
											if (response.getCode() == RestResponseCode.SUCCESS) {
												// Success: get the new msg from the server
												//
												sendMessage.update(response.getPayload());
												try {
													byte[] imageCacheBytes = null;
													// Unlike the plain branches, the bytes cached under
													// the attachment URL are read from the encrypted
													// temp file, not from the original uri.
													if (FileUtils.isImageName(sendMessage.fileName)) {
														copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
														imageCacheBytes = FileUtils.readBytes(cr.openInputStream(Uri.fromFile(imageFile)));
														putCachedBytes(sendMessage.getAttachmentUrl(), imageCacheBytes);
													}
													else if (FileUtils.isVideoName(sendMessage.fileName)) {
														copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
														if (bmp != null) {
															// Reads the encrypted thumbnail file, so these
															// cached bytes are ciphertext as well.
															imageCacheBytes = FileUtils.readBytes(cr.openInputStream(thumbnailUri));
															putCachedBytes(sendMessage.getThumbnailUrl(), imageCacheBytes);
														}
													}
												}
												catch (final Exception e) {
													// A cache error here is only logged, and the send
													// still counts as successful.
													Logger.fatal("Error updating image cache");
												}
												// Placed outside the cache try, so the original
												// app-owned file is removed even if caching failed.
												final File realImageFile = FileUtils.getFileForUri(context, sendMessage.attachmentUri);
												sendMessage.attachmentUri = null;
												if (realImageFile != null && FileUtils.isAppFile(context, realImageFile)) {
													realImageFile.delete();
												}
											}
											else {
												sendMessage.status = Message2.Status.FAILED_TO_SEND;
											}
										}
									}
								}
								catch (final Exception e) {
									// Any error in reading, encrypting or sending marks the
									// message failed, while the finally block still cleans up.
									sendMessage.status = Message2.Status.FAILED_TO_SEND;
									Logger.trace("Error sending secure multipart message");
								}
								finally {
									// Both temp files and the thumbnail bitmap are released on
									// success, on failure and on exception.
									if (imageFile != null && imageFile.exists()) {
										imageFile.delete();
									}
									if (thumbnailFile != null && thumbnailFile.exists()) {
										thumbnailFile.delete();
									}
									if (bmp != null) {
										bmp.recycle();
									}
								}
							}
							else {
								// Not secure but with attachment -- send the data to the server and update the cache
								//
								final RestPayloadResponse<Message2> response = RestClient.getInstance().sendMultipartMessage(token, sendMessage.dstUsername, sendMessage.text, sendMessage.attachmentUri, sendMessage.fileName, sendMessage.ttl);
								// The success handling matches the group attachment branch, and
								// raw, unencrypted bytes are cached.
								if (response.getCode() == RestResponseCode.SUCCESS) {
									// Success: get the new msg from the server
									//
									sendMessage.update(response.getPayload());
									try {
										byte[] imageCacheBytes = null;
										if (FileUtils.isImageName(sendMessage.fileName)) {
											copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
											imageCacheBytes = FileUtils.readBytes(getContentResolver().openInputStream(sendMessage.attachmentUri));
											putCachedBytes(sendMessage.getAttachmentUrl(), imageCacheBytes);
											final Context context = MyApp.getContext();
											final File realImageFile = FileUtils.getFileForUri(context, sendMessage.attachmentUri);
											sendMessage.attachmentUri = null;
											if (realImageFile != null && FileUtils.isAppFile(context, realImageFile)) {
												realImageFile.delete();
											}
										}
										else if (FileUtils.isVideoName(sendMessage.fileName)) {
											copyCachedBitmap(sendMessage.attachmentUri.toString(), sendMessage.getBitmapCacheKey());
											Bitmap thumbnail = CacheManager.getInstance().getBitmapCache().getBitmap(sendMessage.getBitmapCacheKey());
											if (thumbnail != null) {
												imageCacheBytes = ImageUtils.compressBitmap(thumbnail, Bitmap.CompressFormat.JPEG);
												putCachedBytes(sendMessage.getThumbnailUrl(), imageCacheBytes);
											}
										}
									}
									catch (final Exception e) {
										sendMessage.status = Message2.Status.FAILED_TO_SEND;
										Logger.fatal("Error updating image cache");
									}
								}
								else {
									sendMessage.status = Message2.Status.FAILED_TO_SEND;
								}
							}
						}
						else {
							// Text-only message
							//
							RestPayloadResponse<Message2> response = null;
							// The plain text group path; secure group text is rejected just as it
							// is for attachments.
							if (sendMessage.isGroupMessage()) {
								if (sendMessage.secure) {
									throw new UnsupportedOperationException("Secure group msgs unsupported");
								}
								response = RestClient.getInstance().sendGroupMessage(token, sendMessage.groupId, sendMessage.text);
								if (response.getCode() == RestResponseCode.SUCCESS) {
									sendMessage.update(response.getPayload());
								}
								else {
									sendMessage.status = Message2.Status.FAILED_TO_SEND;
								}
							}
							else if (sendMessage.secure) {
								// Reuses encryptedText when present, so a resend after a failure
								// keeps the same ciphertext.
								final byte[] userSecret = sendMessage.getIv();
								final byte[] userSK = sendMessage.getSecretKey();
								String secret = sendMessage.encryptedText;
								if (secret == null) {
									secret = MessageCrypto.encryptAesGcm(userSK, userSecret, sendMessage.text.getBytes());
									if (secret != null && ! secret.isEmpty()) {
										sendMessage.encryptedText = secret;
									}
									else {
										sendMessage.status = Message2.Status.FAILED_TO_SEND;
									}
								}
								if (sendMessage.encryptedText != null) {
									response = RestClient.getInstance().sendSecureMessage(token, sendMessage.dstUsername, sendMessage.encryptedText, sendMessage.fromVersion, sendMessage.toVersion, sendMessage.iv, sendMessage.ttl);
									if (response.getCode() == RestResponseCode.SUCCESS) {
										sendMessage.update(response.getPayload());
									}
									else {
										sendMessage.status = Message2.Status.FAILED_TO_SEND;
									}
								}
							}
							else {
								// The plain direct message goes to dstUsername with the message's
								// ttl.
								response = RestClient.getInstance().sendMessage(token, sendMessage.dstUsername, sendMessage.text, sendMessage.ttl);
								if (response.getCode() == RestResponseCode.SUCCESS) {
									sendMessage.update(response.getPayload());
								}
								else {
									sendMessage.status = Message2.Status.FAILED_TO_SEND;
								}
							}
						}
						// Runs after both success and failure, persisting the new status or server
						// data and notifying listeners. Early returns and thrown exceptions skip
						// it.
						convo.saveToFile(MyApp.getContext());
						convo.pushUpdate();
					}
				}
			}
			else {
				Logger.fatal("Received invalid message: token[" +token+ "], groupId[" +groupId+ "], friend[" +friend+ "], clientId[" +clientId+ "]");
			}
		}
		catch (final Exception e) {
			// Any unexpected error marks the message failed once it has been found; the
			// conversation is not saved here.
			Logger.trace("Error sending message");
			if (sendMessage != null) {
				sendMessage.status = Message2.Status.FAILED_TO_SEND;
			}
		}
		finally {
			// The entry is removed and a null status broadcast only when the last queued intent
			// finishes. For example, two queued sends give pending 2: the first ends at current 1
			// and is kept, and the second ends at current 2 and is removed. A third intent
			// arriving in between raises pending to 3 and keeps the entry.
			synchronized (pendingMessages) {
				final PendingMessage pendingMsg = pendingMessages.get(convoId);
				if (pendingMsg != null) {
					if (pendingMsg.current == pendingMsg.pending) {
						pendingMessages.remove(convoId);
						broadcastStatus(convoId, null);
					}
					Logger.info("pendingMsg["+convoId+ "] finished processing: cur[" +pendingMsg.current+ "], pending[" +pendingMsg.pending+ "]");
				}
				else {
					Logger.error("Cannot find pendingMsg["+convoId+ "] after processing");
				}
			}
		}
	}
}
