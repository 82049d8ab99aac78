/*
 * Writes a multipart/form-data body onto a caller-supplied DataOutputStream using one fixed
 * boundary. A request starts with startMultipartMessage, which writes the JSON part named
 * "message", then adds file parts through either writeFilePart, and ends with writeClosing. Every
 * part opens with two hyphens and the boundary and ends with CRLF. The methods flush but never
 * close the output stream, and the request's Content-Type header must name the same boundary.
 */
package com.pritatra.securemessage.rest;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MultipartUtility
{
	/**
	 * Public so the request header can quote it; the boundary must not occur inside any part body.
	 */
	public static String MULTIPART_BOUNDARY = "********";
	private static String MULTIPART_LINE_END = "\r\n";
	private static String MULTIPART_TWO_HYPHENS = "--";

	public static void startMultipartMessage(DataOutputStream multipartStream, JSONObject requestParameters) throws IOException {
		multipartStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_LINE_END);
		// writeBytes keeps only the low byte of each char, so header text, file names included,
		// goes out one byte per character; the JSON body below is encoded as UTF-8 instead.
		multipartStream.writeBytes("Content-Disposition: form-data; name=\"message\"" + MULTIPART_LINE_END);
		multipartStream.writeBytes("Content-Type: application/json; charset=UTF-8" + MULTIPART_LINE_END);
		multipartStream.writeBytes("Content-Transfer-Encoding: 8bit" + MULTIPART_LINE_END);
		multipartStream.writeBytes(MULTIPART_LINE_END);
		multipartStream.write(requestParameters.toString().getBytes("UTF-8"));
		multipartStream.writeBytes(MULTIPART_LINE_END);
	}

	public static void writeClosing(DataOutputStream multipartStream) throws IOException
	{
		// The trailing two hyphens mark the final delimiter, so no part may follow.
		multipartStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_LINE_END);
		multipartStream.flush();
	}

	public static void writeFilePart(DataOutputStream multipartStream,
			String requestParamName,
			String fileName,
			Uri attachment) throws IOException
	{
		multipartStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_LINE_END);
		// File parts carry no Content-Type header, only the disposition with field name and file
		// name.
		multipartStream.writeBytes("Content-Disposition: form-data; name=\"" + requestParamName + "\";" +
				"filename=\"" + fileName + "\"" + MULTIPART_LINE_END);
		multipartStream.writeBytes(MULTIPART_LINE_END);

		InputStream inStream = null;
		Context context = MyApp.getContext();

		// Document URIs are opened through the ContentResolver; other URIs are turned into a file
		// path and read from disk.
		if (FileUtils.isDocumentUri(context, attachment)) {
			ContentResolver cr = context.getContentResolver();
			inStream = cr.openInputStream(attachment);
		}
		else {
			String filePath = FileUtils.getPathFromUri(context, attachment);
			File f = new File (filePath);
			inStream = new FileInputStream (f);
		}

		// create a buffer of maximum size
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// read file and write it into form...
		int bytesRead = inStream.read(buffer, 0, bufferSize);

		// The loop ends at the end of the stream, where read returns -1; a content stream may
		// report no available bytes before its end, so available() does not size the reads.
		while (bytesRead > 0) {

			// Writes only the bytes actually read, so a short last chunk adds no padding.
			multipartStream.write(buffer, 0, bytesRead);
			bytesRead = inStream.read(buffer, 0, bufferSize);
		}

		multipartStream.writeBytes(MULTIPART_LINE_END);
		multipartStream.flush();
		inStream.close();
	}

	public static void writeFilePart(DataOutputStream multipartStream, String requestParamName, String fileName,
			byte[] attachment) throws IOException
	{
		multipartStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_LINE_END);
		multipartStream.writeBytes("Content-Disposition: form-data; name=\"" + requestParamName + "\";" +
				"filename=\"" + fileName + "\"" + MULTIPART_LINE_END);
		multipartStream.writeBytes(MULTIPART_LINE_END);

		InputStream inStream = new ByteArrayInputStream(attachment);
		// create a buffer of maximum size
		int bytesAvailable = inStream.available();
		// available() on a ByteArrayInputStream is the count left, so 2500 bytes are copied as
		// 1024, 1024 and 452, after which the length-0 read returns 0 and the loop stops; an empty
		// array writes no content bytes.
		int bufferSize = Math.min(bytesAvailable, 1024);
		byte[] buffer = new byte[bufferSize];

		// read the data and write it into form...
		int bytesRead = inStream.read(buffer, 0, bufferSize);

		while (bytesRead > 0) {

			multipartStream.write(buffer, 0, bufferSize);
			bytesAvailable = inStream.available();
			bufferSize = Math.min(bytesAvailable, 1024);
			bytesRead = inStream.read(buffer, 0, bufferSize);
		}

		multipartStream.writeBytes(MULTIPART_LINE_END);
		multipartStream.flush();
		inStream.close();
	}
}
