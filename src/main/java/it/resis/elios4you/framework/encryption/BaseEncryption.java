/*
 * Keeps one key string per instance and routes the two-argument encrypt and decrypt calls to the
 * subclass's three-argument versions with that key. The key stays null until setEncryptionKey is
 * called.
 */
package it.resis.elios4you.framework.encryption;

public abstract class BaseEncryption implements IEncryption {

    private String encryptionKey;
    
    @Override
    public byte[] decrypt(byte[] data, int size) {
        return decrypt(data, size, getEncryptionKey());
    }

    @Override
    public byte[] encrypt(byte[] data, int size) {
        return encrypt(data, size, getEncryptionKey());
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
