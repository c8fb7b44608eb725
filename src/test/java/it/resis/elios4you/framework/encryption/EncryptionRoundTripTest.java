package it.resis.elios4you.framework.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The relay link encrypts each command and decrypts each reply with the PIN as key: what one side
 * encrypts the other must decrypt back to the same bytes.
 */
public class EncryptionRoundTripTest
{
	private static final byte[] REPLY = "@dat\r\nPRODUCED_POWER=1.234\r\nready...".getBytes(StandardCharsets.US_ASCII);
	private static final String PIN = "12345";

	private static void assertRoundTrip(IEncryption encryption)
	{
		encryption.setEncryptionKey(PIN);
		byte[] encrypted = encryption.encrypt(REPLY, REPLY.length);
		assertFalse(Arrays.equals(REPLY, encrypted));
		assertArrayEquals(REPLY, encryption.decrypt(encrypted, encrypted.length));
	}

	@Test
	public void simpleEncryptionRoundTrip()
	{
		assertRoundTrip(new SimpleEncryption());
	}

	@Test
	public void aesEncryptionRoundTrip()
	{
		assertRoundTrip(new AesEncryption());
	}
}
