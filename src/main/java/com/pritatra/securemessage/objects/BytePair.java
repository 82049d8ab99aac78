package com.pritatra.securemessage.objects;

/**
 * Holds a key together with its IV.
 */
public final class BytePair {
	public final byte[] key;
	public final byte[] iv;

	public BytePair(final byte[] key, final byte[] iv){
		this.key = key;
		this.iv = iv;
	}
}
