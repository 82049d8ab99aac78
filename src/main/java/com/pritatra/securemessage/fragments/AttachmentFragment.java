package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.ImageUtils;
import com.pritatra.securemessage.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A headless fragment to perform validation and copying of attachments selected
 * by the user.
 */
public class AttachmentFragment extends Fragment
{
	public static final String TAG = "com.pritatra.securemessage.a.aa";
	
    private AttachmentListener listener;
	
	public AttachmentTask attachmentTask;
	public boolean busy;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity does not implement AttachmentListener.
		listener = (AttachmentListener) activity;
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		listener = null;
	}
	
	public interface AttachmentListener
	{
		/**
		 * Receive a callback when an attachment has been selected and processed.
		 */
		public void onAttachmentReady(Uri processedUri, String originalFileName);
	}
	
	/**
	 * Check the given file and copy it into the cache for attachment to a message.
	 */
	public final class AttachmentTask extends AsyncTask<Object, Object, Uri>
	{
		private final Uri uri;
		private final boolean ttlRequired;
		
		public AttachmentTask(Uri selectedUri, boolean ttlRequired)
		{
			uri = selectedUri;
			this.ttlRequired = ttlRequired;
		}
		
		/**
		 * Check the file being selected and copy it into local cache
		 * storage for attachment to the message.
		 * 
		 * @return The URI of the selected or converted file, or null on failure.
		 */
		private Uri processSelection()
		{
			Uri processedUri = null;
			
			try
			{
				// Reject files larger than 100 MB.
				boolean tooBig = uri != null && FileUtils.getFileSize(uri, MyApp.getContext()) > 104857600L;
				
				if(tooBig)
				{
					// getResources() supplies the resources here; this runs on the background thread.
					MyApp.showToastText(getResources().getString(R.string.conversation_file_too_big, 100));
					
					return null;
				}
				
				if(FileUtils.isImageUri(uri, MyApp.getContext()))
				{
					// Compress the image according to the user's preferred image settings.
					processedUri = compressImage(uri, MyApp.getImageSize());
				} else
				{
					// Only images can be sent with a time to live.
					if(ttlRequired)
					{
						MyApp.showToastResource(R.string.conversation_ttl_not_supported);
						return null;
					}
					
					// Non-image files are passed on as the original URI, without a copy.
					processedUri = uri;
				}
				
				Logger.warn("Selected File URI: " + processedUri);
			} catch (Exception exc)
			{
				Logger.trace("Error processing file");
				return null;
			}
			
			return processedUri;
		}
		
		/**
		 * Copy and compress the image according to the user's preferred image size setting.
		 * 
		 * @param imageUri The URI of the original image.
		 * @param imageSize The desired image size.
		 * @return The URI of a copy of the original, possibly compressed to the desired
		 * size.
		 * @throws IOException Will rethrow exceptions on copy/compression.
		 */
		private Uri compressImage(Uri imageUri, int imageSize) throws IOException
		{
			File outFile = FileUtils.createPrivateTempFile(MyApp.getContext());
			Context context = MyApp.getContext();
			Uri compressedImageUri = null;

			// Compress the image if a resize is requested/available
			if (imageSize != MyApp.ImageSize.ORIGINAL && ImageUtils.isOversized(imageUri, MyApp.getImageMaxPixels()))
			{
				String fileName = FileUtils.getFileName(imageUri, context);
				Bitmap resizedBmp = ImageUtils.decodeBoundedUri(imageUri, MyApp.getImageMaxPixels());
				// PNG is kept for ".png" names; every other image is re-encoded as JPEG at quality
				// 90.
				Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
						? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG;
				OutputStream outStream = new FileOutputStream(outFile);

				try
				{
					boolean compressed = resizedBmp.compress(format, 90, outStream);

					if (compressed)
					{
						compressedImageUri = Uri.fromFile(outFile);
					} else
					{
						// compressedImageUri stays null, so the plain copy below overwrites the
						// same temp file.
						Logger.error("Error compressing image, using original");
					}
				} finally
				{
					try
					{
						// recycle runs before close in one try, so if recycle throws the stream
						// stays open.
						resizedBmp.recycle();
						outStream.close();
					} catch (Exception exc)
					{
						// Ignore this cleanup failure
					}
				}
			}

			// Copy the original image into the temp file.
			if (compressedImageUri == null)
			{
				InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
				OutputStream outputStream = new FileOutputStream(outFile);

				FileUtils.copyStream(inputStream, outputStream);
				compressedImageUri = Uri.fromFile(outFile);
			}

			return compressedImageUri;
		}

		@Override
		protected Uri doInBackground(Object... params)
		{
			return processSelection();
		}
		
		@Override
		protected void onPostExecute(Uri processedUri)
		{
			if(listener != null)
			{
				try
				{
					// The listener also gets a null URI on failure or rejection, with the original
					// file name.
					listener.onAttachmentReady(processedUri, FileUtils.getFileName(uri, MyApp.getContext()));
				} catch(Exception exc)
				{
					Logger.trace("Listener threw exception");
				}
			}
			
			busy = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			busy = true;
		}
	}
}
