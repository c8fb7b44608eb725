package it.resis.elios4you.framework.encryption;

public class SimpleEncryption extends BaseEncryption {

    /**
     * Lunghezza dell'alfabeto
     */

    private final int ALPHABET_LEN = 127;

    public SimpleEncryption()
    {
    }

    /**
     * Funzione per la decodifica del messaggio
     */
    @Override
    public byte[] decrypt(byte[] data, int size, String key)
    {
        byte[] result = new byte[size];

        // Step 1: copia dei dati
        System.arraycopy(data, 0, result, 0, size);

        // Step 2: lunghezza key e calcolo chiave
        int keyLen = key.length();
        byte[] keyValue = key.getBytes();
        int keyCode = 0;
        for (int i=0; i<keyLen; i++)
            keyCode = (keyCode + keyValue[i]) & 0xff;

        // Chiave da applicare
        byte kS = (byte) ((keyCode % ALPHABET_LEN) & 0xff);

        // Step 3: Applicazione della chiave per ogni carattere della stringa
        for(int i=0; i<size; i++)
        {
            if( result[i] > kS )
                result[i] = (byte) (((result[i] - kS) % ALPHABET_LEN) & 0xff );
            else
                result[i] = (byte) (((result[i] + ALPHABET_LEN - kS) % ALPHABET_LEN) & 0xff);
        }
    
        return result;
    }

    /**
     * Funzione per la codifica del messaggio
     */
    @Override
    public byte[] encrypt(byte[] data, int size, String key)
    {
        byte[] result = new byte[size];

        // Step 1: copia dei dati
        System.arraycopy(data, 0, result, 0, size);

        // Step 2: Lunghezza key e calcolo chiave
        int keyLen = key.length();
        byte[] keyValue = key.getBytes();
        int keyCode = 0;
        for (int i=0; i<keyLen; i++)
            keyCode = (keyCode + keyValue[i]) & 0xff;

        // Chiave da applicare
        byte kS = (byte) ((keyCode % ALPHABET_LEN) & 0xff);

        // Step 3: Applicazione della chiave per ogni carattere della stringa
        for(int i=0; i<size; i++)
        {
            result[i] = (byte) (((result[i] + kS) % ALPHABET_LEN) % 0xff);
        }
    
        return result;
    }
}
