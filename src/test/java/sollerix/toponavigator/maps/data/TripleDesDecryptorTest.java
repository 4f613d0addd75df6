/*
 * Checks TripleDesDecryptor against the JDK's DESede cipher. encrypt derives a 24 byte key by
 * cycling the 12 byte ID and encrypts in ECB mode with PKCS5 padding. A decryptor given the same
 * ID must return the plaintext, and a wrong key, malformed input or null must give null.
 */
package sollerix.toponavigator.maps.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TripleDesDecryptorTest {

	private static final byte[] ID = { 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0,
			0x0F, 0x1E, 0x2D, 0x3C };

	/** Encrypts with the id bytes repeated to a 24 byte key, as the decryptor derives its key */
	private static byte[] encrypt(byte[] id, byte[] plain) throws Exception {
		byte[] key = new byte[24];
		// i % 12 wraps the index, so the ID's bytes fill key bytes 0–11 and again 12–23.
		for (int i = 0; i < key.length; i++)
			key[i] = id[i % id.length];
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return cipher.doFinal(plain);
	}

	@Test
	public void roundTripWithTheDeviceKey() throws Exception {
		byte[] licence = { 0x07, 0x00, (byte) 0xFF, (byte) 0xF0 };
		assertArrayEquals(licence, new TripleDesDecryptor(ID).decrypt(encrypt(ID, licence)));
	}

	@Test
	public void wrongKeyOrGarbageGivesNull() throws Exception {
		byte[] otherId = ID.clone();
		// Bit 0x40 is not DES's parity bit (the lowest one), so flipping it really changes the
		// key.
		otherId[0] ^= 0x40;
		byte[] cipher = encrypt(otherId, new byte[] { 0x07, 0x00, (byte) 0xFF, (byte) 0xF0 });
		assertNull(new TripleDesDecryptor(ID).decrypt(cipher));
		// Five bytes are not a whole 8 byte block, so decryption cannot succeed.
		assertNull(new TripleDesDecryptor(ID).decrypt(new byte[] { 1, 2, 3, 4, 5 }));
		assertNull(new TripleDesDecryptor(ID).decrypt(null));
	}
}
