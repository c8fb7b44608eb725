/*
 * Pairs an encryption type with an IEncryption instance chosen once in the constructor. NONE and
 * any unmatched type get NoEncryption, SIMPLE gets SimpleEncryption, and AES128 gets
 * AesEncryption.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

import it.resis.elios4you.framework.encryption.AesEncryption;
import it.resis.elios4you.framework.encryption.IEncryption;
import it.resis.elios4you.framework.encryption.NoEncryption;
import it.resis.elios4you.framework.encryption.SimpleEncryption;

public class Security {
	
	public enum EncryptionType {
		NONE,
		SIMPLE,
		AES128
	};

	/**
	 * The constructor argument always overwrites this initial value.
	 */
	private EncryptionType encryptionType = EncryptionType.NONE;
	private IEncryption encryption;
	
	public Security(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
		
		switch (this.encryptionType) {
			case NONE:
				encryption = new NoEncryption();
				break;
			case SIMPLE:
				encryption = new SimpleEncryption();
				break;
			case AES128:
				encryption = new AesEncryption();
				break;
			default:
				encryption = new NoEncryption();
				break;
		}
	}

	public IEncryption getEncryption() {
		return encryption;
	}
	
	public EncryptionType getEncryptionType() {
		return encryptionType;
	}
}
