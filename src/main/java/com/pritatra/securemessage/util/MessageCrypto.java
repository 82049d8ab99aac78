package com.pritatra.securemessage.util;

import android.util.Base64;

import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.objects.BytePair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.KeyAgreement;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESLightEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.io.CipherInputStream;
import org.spongycastle.crypto.io.CipherOutputStream;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;

public final class MessageCrypto {

	private final static ECParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp521r1");
	private final static SecureRandom secureRandom = createSecureRandom();
	/**
	 * Static fields initialize in text order. secureRandom is ready before loadDefaultPublicKey
	 * runs, and curve is ready before any key generation.
	 */
	private final static PublicKey defaultPublicKey = loadDefaultPublicKey();

	/**
	 * Create and return a new user key pair with version.
	 * 
	 * @param version
	 * @return
	 */
	public final static AccountKeys generateAccountKeys (final String userId, final int version) {
		if (version <= 0)
			throw new IllegalArgumentException("Invalid version [" + version + "]");
		
		return buildAccountKeys(userId, version, null);
	}

	/**
	 * Create and return a new user key pair with a pre-existing ECDSA private
	 * key
	 * 
	 * @param version
	 * @param privateKey
	 * @return
	 */
	public final static AccountKeys generateAccountKeys (final String userId, final int version,
			final PrivateKey privateKey) {
		// Version 1 can only come from the overload without a key, where a new root signing key is
		// generated. An existing private key needs version 2 or higher.
		if (version <= 1 || privateKey == null)
			throw new IllegalArgumentException("Invalid argument");
		
		return buildAccountKeys(userId, version, privateKey);
	}

	/**
	 * Encode a string to Base36 characters
	 */
	public final static String encodeBase36 (final String binary) {
		if ((binary == null) || binary.isEmpty())
			return null;

		StringBuilder s = new StringBuilder();
		byte[] data = binary.getBytes();

		int highBits, lowBits, pair;
		for (int i = 0; i < data.length; ++i) {
			highBits = data[i];
			lowBits = data[data.length - (i + 1)];
			// For each byte, h is the byte and l is its mirror from the far end. Example for "AB"
			// at i=0: h=65, l=66, so (192+66)*256 + (192-66) = 66174, which is "1f26" in base 36.
			// For bytes 0..127 the value stays between 32639 and 97663, so it never has more than
			// 4 digits.
			pair = ((highBits + 127) + lowBits) * 256 + ((highBits + 127) - lowBits);
			String n = Integer.toString(pair, 36);
			// The cases fall through on purpose to left-pad with zeros to exactly 4 characters
			// (case 1 adds three zeros). decodeBase36 relies on fixed 4-character groups.
			switch (n.length()) {
			case 1:
				s.append('0');
			case 2:
				s.append('0');
			case 3:
				s.append('0');
				break;
			}

			s.append(n);
		}

		return s.toString();
	}

	/**
	 * Export a KeyPair to PEM format
	 * 
	 * @param keyPair
	 * @return
	 */
	public final static String toPem (final KeyPair keyPair) {
		return toPem((Object) keyPair);
	}

	/**
	 * Import a KeyPair from PEM format
	 * 
	 * @param pem
	 * @return
	 */
	public final static KeyPair importKeyPair (final String pem) {
		KeyPair keyPair = null;

		try {
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("SC");
			StringReader sr = new StringReader(pem);
			PEMParser pp = new PEMParser(sr);
			// Only a PEM holding a key pair works. A public-key-only PEM fails the cast, and the
			// method returns null.
			keyPair = converter.getKeyPair((PEMKeyPair) pp.readObject());
		} catch (Exception e) {
			Logger.trace("Error importing key pair");
			return null;
		}

		return keyPair;
	}

	/**
	 * Sign the given data arrays, in order, with the private key
	 */
	public final static String signData (final PrivateKey privateKey, final byte[]... data) {
		if (privateKey == null)
			throw new IllegalArgumentException("Empty argument(s)");

		String signature = null;

		try {
			Signature s = Signature.getInstance("SHA256withECDSA", "SC");
			s.initSign(privateKey);
			// The arrays are hashed back to back with no separators, so {"ab","c"} and {"a","bc"}
			// sign the same bytes. Verification must pass the same arrays in the same order. A
			// null element makes the method return null.
			for (byte[] d : data) {
				s.update(d);
			}

			// DEFAULT inserts line breaks, and verifySignature decodes with DEFAULT to match.
			signature = Base64.encodeToString(s.sign(), Base64.DEFAULT);
		} catch (Exception e) {
			Logger.trace("Error signing data");
			return null;
		}

		return signature;
	}

	/**
	 * Export the given public key to PEM format or null if there is an error.
	 * 
	 * @param publicKey
	 *            the public key to convert
	 * @return the public key in PEM format(Base64 encoded) as a String
	 */
	public final static String toPem (final PublicKey publicKey) {
		return toPem((Object) publicKey);
	}

	/**
	 * Encrypt data with a sharedSecret and the given IV. Returns the
	 * ciphertext Base64 encoded
	 */
	public final static String encryptAesGcm (final byte[] sharedSecret, final byte[] iv, final byte[] data) {
		if ((sharedSecret == null) || (sharedSecret.length == 0) || (iv == null) || (iv.length == 0) ||
				(data == null) || (data.length == 0)) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		String encrypted = null;
		try {
			// Only the first 32 bytes are used, giving AES-256. An ECDH secret on secp521r1 is 66
			// bytes. A shorter secret throws here, and the method returns null.
			KeyParameter kp = new KeyParameter(sharedSecret, 0, 32);
			// With GCM, a key and IV pair has to be used only once. Callers must pass a fresh IV
			// for each message under the same secret.
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(true, piv);
			// The output is the input plus a 16-byte GCM tag. For example, 100 data bytes give 116
			// cipher bytes.
			byte[] cipherBytes = new byte[cipher.getOutputSize(data.length)];
			cipher.doFinal(cipherBytes, cipher.processBytes(data, 0, data.length, cipherBytes, 0));
			// NO_WRAP must match the decode in decryptWithSharedSecret.
			encrypted = Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.trace("Error encrypting with shared secret");
			return null;
		}

		return encrypted;
	}

	/**
	 * Compress and encrypt an InputStream into an OutputStream, preceded by a
	 * 16 byte IV, then followed by a 16 byte PCKS5S2 salt. The byte array
	 * format is iv(16)+salt(16)+cipher[](n)
	 */
	public final static boolean encryptStreamWithPassword (final String password, final InputStream input,
			final OutputStream output) {
		if ((password == null) || (password.isEmpty()) || (output == null))
			throw new IllegalArgumentException("Empty argument(s)");

		boolean result = false;

		try {
			BytePair pair = generateKeyFromPassword(password);
			byte[] iv = randomBytes();

			KeyParameter kp = new KeyParameter(pair.key, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(true, piv);
			CipherOutputStream cos = new CipherOutputStream(output, cipher);
			GZIPOutputStream gos = new GZIPOutputStream(cos);
			BufferedOutputStream bos = new BufferedOutputStream(gos);

			// The IV and salt go straight to the underlying stream. The cipher wrappers write
			// nothing until data is flushed, so the header always comes before the ciphertext.
			output.write(iv); // the data output stream should not be closed in
								// between
			output.write(pair.salt);
			try {
				int count;
				byte[] data = new byte[1024];

				while ((count = input.read(data)) != -1) {
					// An interrupt ends reading early. The stream is still closed and tagged, so
					// the output is a shorter but complete ciphertext and the result is true.
					if (Thread.interrupted()) {
						break;
					}

					bos.write(data, 0, count);
				}
			} finally {
				// closing writes the last data and the GCM tag, so its failure fails the encryption
				bos.close();
				gos.close();
			}
			result = true;
		} catch (Exception e) {
			Logger.trace("Error encrypting with shared secret");
			return false;
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				Logger.fatal("Error closing streams");
			}
		}

		return result;
	}

	/**
	 * Verify that the given data matches the signature
	 * 
	 * @param signature
	 *            Base64 encoded signature
	 * @param data
	 * @return true if signature is verified
	 */
	public final static boolean verifySignature (final String signature, final byte[]... data) {
		return verifySignature(defaultPublicKey, signature, data);
	}

	public final static boolean verifySignature (final PublicKey publicKey, final String signature,
			final byte[]... data) {
		// A null default key reaches this check through the one-argument overload.
		if ((publicKey == null) || (signature == null) || signature.isEmpty() || (data == null))
			throw new IllegalArgumentException("Empty argument(s)");

		try {
			Signature s = Signature.getInstance("SHA256withECDSA", "SC");
			s.initVerify(publicKey);

			for (byte[] d : data) {
				s.update(d);
			}

			if (s.verify(Base64.decode(signature.getBytes(), Base64.DEFAULT)))
				return true;
		} catch (Exception e) {
			Logger.trace("Error verifying signature");
		}

		return false;
	}

	/**
	 * Encrypt the data InputStream with the pre-shared sharedSecret and iv into
	 * output stream
	 */
	public final static boolean encryptStream (final byte[] sharedSecret, final byte[] iv, final InputStream input,
			final OutputStream output) {
		if ((sharedSecret == null) || (sharedSecret.length == 0) || (iv == null) || (iv.length == 0) ||
				(input == null)) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		boolean result = false;
		try {
			KeyParameter kp = new KeyParameter(sharedSecret, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(true, piv);
			CipherOutputStream cos = new CipherOutputStream(output, cipher);
			BufferedOutputStream bos = new BufferedOutputStream(cos);
			try {
				int count;
				byte[] data = new byte[1024];

				while ((count = input.read(data)) != -1) {
					if (Thread.interrupted()) {
						break;
					}

					bos.write(data, 0, count);
				}
			} finally {
				// closing writes the last data and the GCM tag, so its failure fails the encryption
				bos.close();
			}
			result = true;
		} catch (Exception e) {
			Logger.trace("Error encrypting with shared secret");
			return false;
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				Logger.fatal("Error closing streams");
			}
		}

		return result;
	}

	/**
	 * Return 16 random bytes
	 */
	public final static byte[] randomBytes () {
		byte[] b = new byte[16];
		secureRandom.nextBytes(b);
		return b;
	}

	/**
	 * Encrypt given data with a password. First 16 bytes contain the IV, next
	 * 16 bytes contain the PBKDF2 salt
	 */
	public final static byte[] encryptWithPassword (final String password, final byte[] data) {
		if (password == null || password.isEmpty() || data == null || data.length == 0)
			throw new IllegalArgumentException("Invalid password and/or data");

		byte[] result = null;

		try {
			// On failure gzipCompress returns the input as is. Decryption copes with this because
			// gzipDecompress returns non-gzip bytes unchanged.
			byte[] zipData = gzipCompress(data);

			BytePair pair = generateKeyFromPassword(password);
			byte[] iv = randomBytes();

			KeyParameter kp = new KeyParameter(pair.key, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(true, piv);
			byte[] encrypted = new byte[cipher.getOutputSize(zipData.length)];
			cipher.doFinal(encrypted, cipher.processBytes(zipData, 0, zipData.length, encrypted, 0));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(iv);
			baos.write(pair.salt);
			baos.write(encrypted);

			result = baos.toByteArray();
		} catch (Exception e) {
			Logger.trace("Error during password encrypt");
			return null;
		}

		return result;
	}

	/**
	 * Compute a shared secret using our private key and other public key
	 */
	public final static byte[] deriveSharedSecret (final PrivateKey privateKey, final PublicKey publicKey) {
		if ((privateKey == null) || (publicKey == null))
			throw new IllegalArgumentException("Null private and/or public key");

		byte[] sharedSecret;
		try {
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SC");
			ka.init(privateKey);
			ka.doPhase(publicKey, true);
			sharedSecret = ka.generateSecret();
		} catch (Exception e) {
			Logger.trace("Error generating shared secret");
			return null;
		}

		return sharedSecret;
	}

	public final static byte[] sha256 (final byte[] data) throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("SHA-256");
		m.update(data);
		return m.digest();
	}

	/**
	 * Decrypt data with a sharedSecret and Base64 encoded "encrypted"
	 * 
	 * @param sharedSecret
	 * @param iv
	 * @param encrypted
	 * @return the decrypted data or null on error
	 */
	public final static byte[] decryptWithSharedSecret (final byte[] sharedSecret, final byte[] iv,
			final String encrypted) {
		if ((sharedSecret == null) || (sharedSecret.length == 0) || (iv == null) || (iv.length == 0) ||
				(encrypted == null) || encrypted.isEmpty()) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		byte[] cipherBytes = null;

		try {
			cipherBytes = Base64.decode(encrypted, Base64.NO_WRAP);

			cipherBytes = decryptAesGcm(sharedSecret, iv, cipherBytes);
		} catch (Exception e) {
			Logger.trace("Error decrypting with shared secret");
			return null;
		}

		return cipherBytes;
	}

	private static AccountKeys buildAccountKeys (final String userId, int version, PrivateKey privateKey) {
		AccountKeys accountKeys = null;

		try {
			long ms = System.currentTimeMillis();

			// Two separate pairs on the same curve: one is only for ECDH agreement and the other
			// only for ECDSA signing.
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDH", "SC");
			keyGen.initialize(curve, secureRandom);
			KeyPair key = keyGen.generateKeyPair();

			KeyPairGenerator ge = KeyPairGenerator.getInstance("ECDSA", "SC");
			ge.initialize(curve, secureRandom);
			KeyPair sign = ge.generateKeyPair();

			Logger.info(String.format("New keys generated [%.3f sec]", (System.currentTimeMillis() - ms) / 1000f));

			// Root means the account signs with its own new ECDSA key. Otherwise the given key is
			// stored alongside the new pairs.
			boolean root = privateKey == null;
			if (root)
				privateKey = sign.getPrivate();

			accountKeys = new AccountKeys(key, sign, version, root, privateKey, userId);
		} catch (Exception e) {
			Logger.trace("Error generating user keys");
			return null;
		}

		return accountKeys;
	}

	private static SecureRandom createSecureRandom () {
		SecureRandom random = null;

		try {
			random = SecureRandom.getInstance("SHA1PRNG");

			// init with 128 random bits
			byte[] seed = new byte[16];
			random.nextBytes(seed);
		} catch (Exception e) {
			Logger.trace("Error initializing SecureRandom");
			// With a null generator, every method that draws random bytes fails, and those methods
			// return null or false.
			return null;
		}

		return random;
	}

	/**
	 * Decrypt a stream written by encryptStreamWithPassword: reads the 16 byte
	 * IV and 16 byte salt, derives the key from the password and decompresses
	 * the decrypted data into the output stream
	 * 
	 * @param password
	 * @param input
	 * @param output
	 * @return true on success
	 */
	public final static boolean decryptStream (final String password, final InputStream input,
			final OutputStream output) {
		if (password == null || password.isEmpty() || input == null) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		boolean result = true;

		try {
			byte[] iv = new byte[16];
			byte[] salt = new byte[16];

			// These reads must consume exactly the 16-byte IV and 16-byte salt written by
			// encryptStreamWithPassword. Otherwise the key and IV will not match.
			input.read(iv);
			input.read(salt);

			BytePair pair = deriveKey(password, salt);
			if (pair == null) {
				result = false;
				Logger.fatal("Error deriving password");
				return result;
			}

			KeyParameter kp = new KeyParameter(pair.key, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(false, piv);
			BufferedInputStream bis = new BufferedInputStream(input);
			CipherInputStream cp = new CipherInputStream(bis, cipher);
			GZIPInputStream zp = new GZIPInputStream(cp);
			BufferedOutputStream bos = new BufferedOutputStream(output);

			try {
				int count;
				byte[] data = new byte[1024];

				// The GCM tag is checked only when the cipher stream reaches its end. Output may
				// already hold data when that check fails, so a false result means the output has
				// to be discarded.
				while ((count = zp.read(data)) != -1) {
					bos.write(data, 0, count);
				}
			} finally {
				try {
					bis.close();
					cp.close();
					zp.close();
					bos.close();
				} catch (Exception ex) {
					// ignore errors closing stream wrappers
				}
			}
		} catch (Exception e) {
			Logger.trace("Error decrypting with shared secret");
			return false;
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				Logger.fatal("Error closing streams");
			}
		}

		return result;
	}

	public final static boolean decryptStream (final byte[] sharedSecret, final byte[] iv, final InputStream input,
			final OutputStream output) {
		if ((sharedSecret == null) || (sharedSecret.length == 0) || (iv == null) || (iv.length == 0) ||
				(input == null) || (output == null)) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		boolean result = true;

		try {
			BufferedInputStream bis = new BufferedInputStream(input);
			KeyParameter kp = new KeyParameter(sharedSecret, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(false, piv);
			CipherInputStream cp = new CipherInputStream(bis, cipher);
			BufferedOutputStream bos = new BufferedOutputStream(output);

			try {
				int count;
				byte[] data = new byte[1024];

				// Same rule as the password variant: output written before the end is confirmed
				// only once the final tag check passes.
				while ((count = cp.read(data)) != -1) {
					bos.write(data, 0, count);
				}
			} finally {
				try {
					bis.close();
					cp.close();
					bos.close();
				} catch (Exception ex) {
					// silently ignore errors closing stream wrappers
				}
			}
		} catch (Exception e) {
			Logger.trace("Error decrypting with shared secret");
			return false;
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				Logger.fatal("Error closing streams");
			}
		}

		return result;
	}

	/**
	 * Decrypt the prepended iv, pbkdf and the data
	 * 
	 * @param password
	 *            the password to decrypt the data
	 * @param data
	 *            the data to decrypt
	 * @return the decrypted data
	 */
	public final static byte[] decryptWithPassword (final String password, final byte[] data) {
		// The first 32 bytes are the IV and salt. Input of 33 bytes or less is rejected before
		// parsing.
		if ((password == null) || password.isEmpty() || (data == null) || (data.length == 0) || (data.length <= 16 + 16 + 1))
			throw new IllegalArgumentException("Invalid password and/or data");

		byte[] result = null;

		try {
			byte[] iv = Arrays.copyOfRange(data, 0, 16);
			byte[] salt = Arrays.copyOfRange(data, 16, 32);
			byte[] cipherBytes = Arrays.copyOfRange(data, 32, data.length);

			// derive key from salt and password
			BytePair pair = deriveKey(password, salt);
			if (pair == null) {
				Logger.fatal("Error deriving password");
				return null;
			}

			KeyParameter kp = new KeyParameter(pair.key, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(false, piv);
			byte[] decrypted = new byte[cipher.getOutputSize(cipherBytes.length)];
			cipher.doFinal(decrypted, cipher.processBytes(cipherBytes, 0, cipherBytes.length, decrypted, 0));

			// encryptWithPassword may have stored uncompressed data if compression failed.
			// gzipDecompress passes that through unchanged.
			result = gzipDecompress(decrypted);
		} catch (Exception e) {
			Logger.trace("Error during password decrypt");
			return null;
		}

		return result;
	}

	/**
	 * Take a byte array and return the gzip compressed result as a byte
	 * array, or the input unchanged on error.
	 * 
	 * @param input
	 *            the bytes to be compressed
	 * @return the gzip compressed byte[]
	 */
	private final static byte[] gzipCompress (final byte[] input) {
		byte[] result = null;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipOS = new GZIPOutputStream(baos);

			int count;
			byte currentData[] = new byte[1024];
			while ((count = bais.read(currentData)) != -1) {
				gzipOS.write(currentData, 0, count);
			}
			gzipOS.close();
			baos.close();
			bais.close();

			result = baos.toByteArray();
		} catch (IOException e) {
			Logger.trace("GZIP compress error, not compressing");
			return input;
		}

		return result;
	}

	public final static byte[] decryptAesGcm (final byte[] sharedSecret, final byte[] iv, final byte[] cipherBytes) {
		if ((sharedSecret == null) || (sharedSecret.length == 0) || (iv == null) || (iv.length == 0) ||
				(cipherBytes == null) || (cipherBytes.length == 0)) {
			throw new IllegalArgumentException("Empty argument(s)");
		}

		byte[] decrypted = null;
		try {
			KeyParameter kp = new KeyParameter(sharedSecret, 0, 32);
			ParametersWithIV piv = new ParametersWithIV(kp, iv);

			GCMBlockCipher cipher = new GCMBlockCipher(new AESLightEngine());
			cipher.init(false, piv);
			// For decryption the output size is the input minus the 16-byte tag. Input shorter
			// than that, or a tag mismatch, throws, and the method returns null.
			decrypted = new byte[cipher.getOutputSize(cipherBytes.length)];
			cipher.doFinal(decrypted, cipher.processBytes(cipherBytes, 0, cipherBytes.length, decrypted, 0));
		} catch (Exception e) {
			Logger.trace("Error decrypting with shared secret");
			return null;
		}

		return decrypted;
	}

	/**
	 * Derive a 256 bit key from the given password and 16 byte salt
	 * 
	 * @param password
	 *            the password for key derivation
	 * @param salt
	 *            a 16 byte salt
	 * @return the salt and the key derived from the given password and salt
	 */
	private final static BytePair deriveKey (final String password, byte[] salt) {
		if ((password == null) || password.isEmpty() || (salt == null) || (salt.length == 0))
			throw new IllegalArgumentException("Empty password and/or salt");

		BytePair pair = null;

		try {
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
			// PBKDF2 with HMAC-SHA256 and 1000 iterations over the password in the platform
			// default charset. Changing the digest, the iteration count, the key length or the
			// encoding makes existing password-encrypted data undecryptable.
			gen.init(password.getBytes(), salt, 1000);

			// 256 bits gives 32 bytes, which is exactly what KeyParameter(key, 0, 32) reads.
			byte[] key = ((KeyParameter) gen.generateDerivedParameters(256)).getKey();

			pair = new BytePair(salt, key);
		} catch (Exception e) {
			Logger.trace("Error deriving password");
			return null;
		}

		return pair;
	}

	private final static PublicKey loadDefaultPublicKey () {
		// default public key: Base64 of gzipped, Base36 encoded PEM
		String base36Defaultkey = "H4sIAAAAAAAAAHWUSRakOAxEr8QHEpLjMJnJ2JgZTt9Ruat+3Qs2YEuhHyHIHse/n3H70pmXIVopno7+iCmujClKGKOH4b0Y3/P3zRwz5Wnp551qeTF+/atWFAfK5KUyM6H3hHP+1T0Oj80M80e9vh43JvTE3EeOpWbID6bWsCw1ZdXRFi1NadiTnFR6/OXp9ld6DvblS4gv1e11b6Dfa9yWUg8Jtk7xaU2TeKrrYElUs2pZeov5Fmy9dHnLmDu20kqLNOQPIb1Y05N2ybBvxZo4+nxktDmta5mjkylPsW1GmWqOb0qoC9zw4XRtTLMybz3rcrDWEbPO5uUZR7bitQf2yNTj4ShOxtkQloKl3tjSjWHyHGeHHRaxyNiuiceI/5Oxdz0us3yQjrKjO3qm21P3CaZo1D/H9EGeRWxVw2Ue7Bbz5Cu9g8UHDgLjlx8bu8/sVckb5UzS3PkU40a6ORZ/p/eOvdC5UGNNK05wJBPL6uV5wfOVX+vF1alfcYv9gDEpzq7SU8gDoxlaeXXLw5j0PnHpzS5ONro0l+6drWa4sNJ3HIHBBba4lE9iFAoxT8TJERKdWTbx8z+OeXsqPyVrmbH6jTnYH/fTKU92J5Q7c1r+/LFNLb9i7F3R+knMK/pCvqYV9pHP8yaPE/V4uL8XXeGVh0XzyptwKycXpmxYJiufNH9WKU8RTTzgs/LHpu4NLsRinzF8OwYKwudhd7NyGskrg38O0rCxxy9N8crDVPmexVO8G+2ccjTdgXuXPibcdEpLrPwoh9mpXAzK+Ut4lLdxppo2zXcSRdtfe2c0X+WV2bmnfD7aU/+/O9zv3e/bn7p/9n6Uh//xX/gHeLCMMCwEAAA=";
		
		PublicKey defaultPublicKey = null;
		try {
			// Undoes the encoding in reverse order: Base64, then gunzip, then Base36, then PEM.
			// Any change to how the constant is produced has to keep these layers in this order.
			byte [] decodedInput = Base64.decode(base36Defaultkey.getBytes(), Base64.DEFAULT);
			String tmp = new String(gzipDecompress(decodedInput));
			defaultPublicKey = importPublicKey(decodeBase36(tmp));
		} catch (Exception e) {
			Logger.trace("Error importing public key");
			
			// A null here makes the one-argument verifySignature throw IllegalArgumentException.
			return null;
		}
		
		return defaultPublicKey;
	}

	public final static PublicKey importPublicKey (final String pem) {
		PublicKey key = null;

		try {
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("SC");
			StringReader sr = new StringReader(pem);
			PEMParser pp = new PEMParser(sr);
			// Expects a "PUBLIC KEY" PEM as written by toPem(PublicKey).
			key = converter.getPublicKey((SubjectPublicKeyInfo) pp.readObject());
		} catch (Exception e) {
			Logger.trace("Error importing public key");
			
			return null;
		}

		return key;
	}

	/**
	 * Write the given key to PEM format. Return the key in PEM
	 * format or null if there is an error.
	 * 
	 * @param key
	 *            the key pair or public key to convert
	 * @return the key in PEM format
	 */
	private final static String toPem (final Object key) {
		String result = null;

		try {
			StringWriter sw = new StringWriter();
			JcaPEMWriter signW = new JcaPEMWriter(sw);
			signW.writeObject(key);
			signW.flush();
			signW.close();
			result = sw.toString();
		} catch (Exception e) {
			Logger.trace("Error exporting key to PEM");
			return null;
		}

		return result;
	}

	/**
	 * Decompress gzipped bytes. Input that is not gzipped is returned
	 * unchanged.
	 * 
	 * @param input
	 *            the gzipped bytes
	 * @return the decompressed bytes or null on error
	 */
	private final static byte[] gzipDecompress (final byte[] input) {
		byte[] result = null;

		// check for valid gzip "magic" bytes
		boolean isZipped = (input == null) || (input.length < 2) || (input[0] != (byte) GZIPInputStream.GZIP_MAGIC) ||
				(input[1] != (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) ? false : true;

		if (!isZipped) {
			Logger.debug("Input not gzipped.");
			return input;
		}

		try {
			ByteArrayInputStream is = new ByteArrayInputStream(input);
			GZIPInputStream gis = new GZIPInputStream(is);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int len;
			while ((len = gis.read(buf)) != -1) {
				output.write(buf, 0, len);
			}

			output.close();
			gis.close();
			is.close();

			result = output.toByteArray();
		} catch (IOException e) {
			Logger.trace("GZIP decompress error");
			return null;
		}

		return result;
	}

	/**
	 * Decode a string of Base36 characters produced by encodeBase36
	 */
	private final static String decodeBase36 (final String compressed) {
		byte[] data = new byte[compressed.length() / 2];
		int count = 0, counter;
		String n;

		for (counter = 0; counter < compressed.length(); counter += 4) {
			n = compressed.substring(counter, counter + 4);
			int c = Integer.parseInt(n, 36);
			int lsb = c % 256;
			int msb = c / 256;
			// msb - 127 is h + l and lsb + 127 is h - l, so their sum minus 254, halved, gives h
			// back. Example: 66174 gives lsb 126 and msb 258, and (126 + 258 - 254) / 2 = 65 =
			// 'A'. Only the high byte of each pair is used.
			data[count++] = (byte) ((lsb + msb - 2 * 127) / 2);
		}
		// One byte comes from each 4-character group, so count ends at length / 4.
		return new String(data, 0, count);
	}

	/**
	 * Derive a key from given password and 16 byte random salt
	 */
	private final static BytePair generateKeyFromPassword (final String password) {
		// A fresh salt for every encryption gives a different key each time, even with the same
		// password. The salt is stored in the output so decryption can derive the same key.
		byte[] salt = new byte[16];
		secureRandom.nextBytes(salt);

		return deriveKey(password, salt);
	}

}
