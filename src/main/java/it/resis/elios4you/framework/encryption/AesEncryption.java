package it.resis.elios4you.framework.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryption extends BaseEncryption {

    /**
     * Lunghezza della chiave AES-128 in byte
     */
    private static final int KEY_LEN = 16;

    public AesEncryption()
    {
    }

    /**
     * Funzione per la decodifica del messaggio
     */
    @Override
    public byte[] decrypt(byte[] data, int size, String key)
    {
        return doFinal(Cipher.DECRYPT_MODE, data, size, key);
    }

    /**
     * Funzione per la codifica del messaggio
     */
    @Override
    public byte[] encrypt(byte[] data, int size, String key)
    {
        return doFinal(Cipher.ENCRYPT_MODE, data, size, key);
    }

    /**
     * La chiave sono i primi 16 byte della stringa, completati con zeri se più corta.
     */
    private static SecretKeySpec getKey(String key)
    {
        byte[] keyValue = new byte[KEY_LEN];
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(keyBytes, 0, keyValue, 0, Math.min(keyBytes.length, KEY_LEN));
        return new SecretKeySpec(keyValue, "AES");
    }

    private static byte[] doFinal(int mode, byte[] data, int size, String key)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, getKey(key));
            return cipher.doFinal(data, 0, size);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
