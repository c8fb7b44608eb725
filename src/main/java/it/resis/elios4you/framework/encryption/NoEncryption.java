/*
 * Pass-through cipher: both directions return a new array holding the first size bytes of data
 * unchanged, and the key is ignored.
 */
package it.resis.elios4you.framework.encryption;

public class NoEncryption extends BaseEncryption {

    @Override
    public byte[] decrypt(byte[] data, int size, String key) {
        byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    @Override
    public byte[] encrypt(byte[] data, int size, String key) {
        byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }
}
