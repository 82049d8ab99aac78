/*
 * A retained fragment whose background task saves one message attachment into the device's public
 * storage. The file name picks the public folder: image names go to Pictures, video names to
 * Movies, and all other names to Downloads. The task first tries a local copy, which is the file
 * cache for images and the attachment's content URI for videos and other files. For secure
 * attachments that copy is decrypted with the attachment's key and IV; otherwise it is copied byte
 * for byte. If no local copy is usable or the copy fails, the task hands the download to
 * FileDownloadManager instead.
 */
package com.pritatra.securemessage.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.cache.FileCache;
import com.pritatra.securemessage.download.FileDownloadManager;
import com.pritatra.securemessage.download.FileDownloadManager.DownloadType;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentDownloadFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.w";

   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Keeps this fragment instance across configuration changes such as rotation instead of
      // destroying and recreating it.
      setRetainInstance(true);
   }
   
   
   // Asynchronously downloads a file attachment
   public final class DownloadTask extends AsyncTask<Void, String, Void>
   {
      /**
       * The message whose attachment is saved; its fileName, serverId, secure flag, attachmentUri,
       * key and IV decide every branch below.
       */
      private final Message2 attachment;
      
      public DownloadTask(Message2 attachment)
      {
         this.attachment = attachment;
      }
      
      /**
       * Opens the URI through the app context's ContentResolver. Any exception is logged and
       * yields null, which callers treat as having no local copy, so they fall back to a server
       * download.
       */
      private InputStream openStream(Uri uri)
      {
         InputStream inputStream = null;
         try
         {
            inputStream = MyApp.getContext().getContentResolver().openInputStream(uri);
         }
         catch (Exception e)
         {
            Logger.fatal("Error opening input stream: " + uri);
         }

         return inputStream;
      }

      /**
       * Does nothing when the file name is null or empty. Image names are tested before video
       * names, so a name that passes both checks takes the picture path. Any exception, including
       * one from the FileDownloadManager calls, is only logged, and the method always returns
       * null.
       */
      private Void downloadAttachment()
      {
         try
         {
            String fileName = attachment.fileName;
            if ((fileName != null) && !fileName.isEmpty())
            {
               Context context = MyApp.getContext();
               String username;
               
               if (FileUtils.isImageName(fileName))
               {
                  // See if the image is in the cache
                  FileCache fileCache = CacheManager.getInstance().getFileCache();
                  
                  // The cache key is built only for attachments stored on the server (serverId >
                  // 0) with an image or video name; otherwise url stays null and is passed to the
                  // cache unchanged. For example, a secure attachment with serverId 42 gets the
                  // web services host followed by "/api/securemessageattachment?msgId=42".
                  String url = null;
                  if (attachment.serverId > 0)
                  {
                     if ((attachment.fileName != null) && !attachment.fileName.isEmpty())
                     {
                        if (FileUtils.isImageName(attachment.fileName) || FileUtils.isVideoName(attachment.fileName))
                           url = MyApp.getContext().getString(R.string.web_services_host) + (attachment.secure ? "/api/securemessageattachment" : "/api/messageattachment") + "?msgId=" + attachment.serverId;
                     }
                  }
                  
                  // When a cached file exists, its whole content is loaded into memory through
                  // fileCache.get and copied from a byte stream. For secure attachments those
                  // cached bytes go through decryption before they are written.
                  File cachedFile = fileCache.getFileForKey(url);
                  if (cachedFile != null && cachedFile.exists())
                  {
                     byte[] imageData = fileCache.get(url).data;
                     ByteArrayInputStream inStream = new ByteArrayInputStream(imageData);
                     if (attachment.secure)
                     {
                        // A successful copy ends the task here. If the copy fails, the code falls
                        // through to a fresh server download.
                        if (copyDecryptedToPublicStorage(inStream, Environment.DIRECTORY_PICTURES, fileName, attachment.getSecretKey(), attachment.getIv()))
                           return null;
                     }
                     else
                     {
                        if (copyToPublicStorage(inStream, Environment.DIRECTORY_PICTURES, fileName))
                           return null;
                     }
                  }
                  
                  // Reached when no usable cached copy exists or the copy failed. Secure
                  // attachments use startSecureDownload with the current username, key and IV;
                  // plain ones are downloaded directly into the public directory.
                  if (attachment.secure)
                  {
                     username = MyApp.getUsername();
                     FileDownloadManager.startSecureDownload(context, username, DownloadType.PICTURE, attachment.serverId, attachment.getAttachmentUrl(), fileName, attachment.getIv(), attachment.getSecretKey());
                  }
                  else
                     FileDownloadManager.downloadToPublicDir(context, DownloadType.PICTURE, attachment.getAttachmentUrl(), fileName);
               }
               else if (FileUtils.isVideoName(fileName))
               {
                  // Videos use the attachment's local content URI instead of the file cache. A
                  // null URI, or a stream that fails to open, skips straight to the server
                  // download.
                  if (attachment.attachmentUri != null)
                  {
                     InputStream inStream = openStream(attachment.attachmentUri);
                     if (inStream != null)
                     {
                        if (attachment.secure)
                        {
                           if (copyDecryptedToPublicStorage(inStream, Environment.DIRECTORY_MOVIES, fileName, attachment.getSecretKey(), attachment.getIv()))
                              return null;
                        }
                        else
                        {
                           if (copyToPublicStorage(inStream, Environment.DIRECTORY_MOVIES, fileName))
                              return null;
                        }
                     }
                  }
                  
                  if (attachment.secure)
                  {
                     username = MyApp.getUsername();
                     FileDownloadManager.startSecureDownload(context, username, DownloadType.VIDEO, attachment.serverId, attachment.getAttachmentUrl(), fileName, attachment.getIv(), attachment.getSecretKey());
                  }
                  else
                     FileDownloadManager.downloadToPublicDir(context, DownloadType.VIDEO, attachment.getAttachmentUrl(), fileName);
               }
               else
               {
                  // Same local-copy-then-download order as the video branch, but the target is
                  // Downloads and the download type is FILE.
                  if (attachment.attachmentUri != null)
                  {
                     InputStream inStream = openStream(attachment.attachmentUri);
                     if (inStream != null)
                     {
                        if (attachment.secure)
                        {
                           if (copyDecryptedToPublicStorage(inStream, Environment.DIRECTORY_DOWNLOADS, fileName, attachment.getSecretKey(), attachment.getIv()))
                              return null;
                        }
                        else
                        {
                           if (copyToPublicStorage(inStream, Environment.DIRECTORY_DOWNLOADS, fileName))
                              return null;
                        }
                     }
                  }
                  
                  if (attachment.secure)
                  {
                     username = MyApp.getUsername();
                     FileDownloadManager.startSecureDownload(context, username, DownloadType.FILE, attachment.serverId, attachment.getAttachmentUrl(), fileName, attachment.getIv(), attachment.getSecretKey());
                  }
                  else
                     FileDownloadManager.downloadToPublicDir(context, DownloadType.FILE, attachment.getAttachmentUrl(), fileName);
               }
            }
         }
         catch (Exception e)
         {
            Logger.verbose("Error starting download");
         }
         
         return null;
      }
      
      /**
       * The MIME type comes from the lower-cased extension of the file name. For example,
       * "Photo.JPG" gives "jpg" and image/jpeg, while an unknown extension keeps
       * application/octet-stream. The copied file is registered with the system DownloadManager as
       * a completed download, not media-scannable, with a notification. The method returns true
       * only if every step finishes without an exception.
       */
      private boolean copyToPublicStorage(InputStream inStream, String publicDirType, String fileName)
      {
         boolean success = false;
         
         try
         {
            Context context = MyApp.getContext();
            
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
            String mimeType = "application/octet-stream";
            if (MimeTypeMap.getSingleton().hasExtension(fileExt))
               mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            
            File localFile = resolveInDirectory(Environment.getExternalStoragePublicDirectory(publicDirType), fileName);
            // FileOutputStream truncates and replaces any existing file with the same name in the
            // target directory.
            FileOutputStream outStream = new FileOutputStream(localFile);
            FileUtils.copyStream(inStream, outStream);
            
            downloadManager.addCompletedDownload(localFile.getName(), localFile.getName(), false, mimeType, localFile.getAbsolutePath(), localFile.length(), true);
            
            MyApp.showToastText(context.getResources().getString(R.string.download_complete, fileName));
            
            Logger.warn("File copied to: " + localFile.getAbsolutePath());
            success = true;
         }
         catch (Exception e)
         {
            Logger.fatal("Error copying file to public storage: " + fileName);
         }
         
         return success;
      }
      
      /**
       * Follows the same steps as copyToPublicStorage, but the input is passed through
       * MessageCrypto.decryptStream with key and iv. The file is registered and the toast shown
       * only when decryptStream returns true; otherwise the method returns false.
       */
      private boolean copyDecryptedToPublicStorage(InputStream inStream, String publicDirType, String fileName, byte[] key, byte[] iv)
      {
         boolean success = false;

         try
         {
            Context context = MyApp.getContext();
            
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
            String mimeType = "application/octet-stream";
            if (MimeTypeMap.getSingleton().hasExtension(fileExt))
               mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            
            File localFile = resolveInDirectory(Environment.getExternalStoragePublicDirectory(publicDirType), fileName);
            FileOutputStream outStream = new FileOutputStream(localFile);
            
            if (MessageCrypto.decryptStream(key, iv, inStream, outStream))
            {
               downloadManager.addCompletedDownload(localFile.getName(), localFile.getName(), false, mimeType, localFile.getAbsolutePath(), localFile.length(), true);
               Logger.warn("Cached file copied to: " + localFile.getAbsolutePath());
               
               MyApp.showToastText(context.getResources().getString(R.string.download_complete, fileName));
               
               success = true;
            }
         }
         catch (Exception e)
         {
            Logger.fatal("Error copying/decrypting file to public storage: " + fileName);
         }
         
         return success;
      }

      /**
       * Both paths are made canonical, and the file's path must begin with the directory's path
       * plus a separator. For example, dir /sdcard/Pictures with name "../a.txt" resolves to
       * /sdcard/a.txt and is rejected. A name of "" or "." resolves to the directory itself, lacks
       * the trailing separator, and is also rejected. The IOException makes the copy methods
       * return false, so the caller falls back to a server download.
       */
      private File resolveInDirectory(File dir, String fileName) throws IOException
      {
         File file = new File(dir, fileName);
         String dirPath = dir.getCanonicalPath();
         if (!file.getCanonicalPath().startsWith(dirPath + File.separator))
            throw new IOException("Invalid file name: " + fileName);
         return file;
      }

      /**
       * All of the work runs on the worker thread. The empty pre- and post-execute hooks mean the
       * task itself reports nothing back on the UI thread, apart from the toast shown by the copy
       * methods.
       */
      @Override
      protected Void doInBackground(Void... params)
      {
         return downloadAttachment();
      }

      @Override
      protected void onPreExecute()
      {
      }

      @Override
      protected void onPostExecute(Void result)
      {
      }
   }
} // end class AttachmentDownloadFragment
