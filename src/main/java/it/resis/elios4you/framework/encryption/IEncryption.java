/*
 * Contract for byte ciphers that process the first size bytes of data, using either an explicit
 * key or a stored one.
 */
package it.resis.elios4you.framework.encryption;

public interface IEncryption {
    byte[] decrypt(byte[] data, int size);
    byte[] decrypt(byte[] data, int size, String encryptionKey);
    byte[] encrypt(byte[] data, int size);
    byte[] encrypt(byte[] data, int size, String encryptionKey);
    String getEncryptionKey();
    void setEncryptionKey(String encryptionKey);
}
