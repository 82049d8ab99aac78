package com.pritatra.securemessage.util;

import com.pritatra.securemessage.MyApp;

/**
 * The daily background task started by BaseActivity when MyApp.isDailyDue().
 */
public class BackgroundTask implements Runnable {

	public BackgroundTask() {
	}

	@Override
	public void run() {
		MyApp.markDaily();
	}
}
