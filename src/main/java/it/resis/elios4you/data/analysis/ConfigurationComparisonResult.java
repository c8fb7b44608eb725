package it.resis.elios4you.data.analysis;

public enum ConfigurationComparisonResult {
	CAN_NOT_READ(0),						// Can not check current system configuration
	PASSED(1),								// Current system config === Registered system config
	MISMATCH(2),							// Current system config != Registered system config
	SYSTEM_MANUAL_UPDATE_NEEDED(3),			// System needs to be updated manually
	PERFORM_INCAPSULATED_UPDATE(4);			// System update is performed automatically

	/**
	 * getCode returns these explicit numbers, which match ordinal() only while the constants stay
	 * in this order.
	 */
	private int code;
	
	private ConfigurationComparisonResult(int c) {
		this.code = c;
	}
	
	public int getCode()
	{
		return this.code;
	}
}
