package com.pritatra.securemessage.cache;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.Collections;

/**
 * The per-user disk cache: volley's cache for the image loaders, and where sent attachments are
 * kept under their download URL.
 */
public class FileCache extends DiskBasedCache {

	public FileCache(File rootDirectory) {
		super(rootDirectory);
	}

	/**
	 * Stores data under a key as an entry that never goes stale.
	 */
	public void put(String key, byte[] data) {
		// Kept until the disk cache's size limit evicts it or the cache is cleared.
		Cache.Entry entry = new Cache.Entry();
		entry.data = data;
		// Both limits at Long.MAX_VALUE: volley never counts the entry as expired or due for
		// refresh.
		entry.ttl = Long.MAX_VALUE;
		entry.softTtl = Long.MAX_VALUE;
		entry.responseHeaders = Collections.emptyMap();
		put(key, entry);
	}
}
