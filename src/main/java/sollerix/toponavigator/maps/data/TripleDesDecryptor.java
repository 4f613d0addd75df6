package sollerix.toponavigator.maps.data;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/ECB/PKCS5Padding) decryption of licence codes. The 24 key bytes are the given device id
 * bytes repeated from the start until the key is full (16 id bytes give the two-key form K1,K2,K1).
 */
public class TripleDesDecryptor {

	public static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/** Bytes of the licence word a decrypted code must hold */
	private static final int LICENSE_LENGTH = 4;

	private final SecretKeySpec key;

	public TripleDesDecryptor(byte[] id) {
		byte[] keyBytes = new byte[24];
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = id[i % id.length];
		key = new SecretKeySpec(keyBytes, "DESede");
	}

	/** Returns the plain data, or null when the data does not decrypt with this key */
	public byte[] decrypt(byte[] data) {
		if (data == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(data);
			return plain.length >= LICENSE_LENGTH ? plain : null;
		} catch (Exception e) {
			return null;
		}
	}
}
