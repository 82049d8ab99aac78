package com.pritatra.securemessage.objects;

/**
 * Holds a key derivation salt together with the key derived from it.
 */
public final class BytePair {
	public final byte[] salt;
	public final byte[] key;

	public BytePair(final byte[] salt, final byte[] key){
		this.salt = salt;
		this.key = key;
	}
}
