/*
 * A Volley error for image requests, built with or without the network response that caused it.
 */
package com.pritatra.securemessage.imagecache;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public final class ImageResponseError extends VolleyError {
	public ImageResponseError() {
		super();
	}

	public ImageResponseError(NetworkResponse response) {
		super(response);
	}
}
