package it.resis.elios4you.framework.remotedevice.elios4you;

/**
 * The Enum FirmwareAssetUpdateResult.
 */
public enum FirmwareAssetUpdateResult 
{
	
	/** Update not needed. */
	NOT_NEEDED,
	
	/** Generic update service failure. */
	GENERIC_FAILURE,
	
	/** Device successfully updated to the needed firmware. */
	SUCCESS,
	
	/** Unknown hardware version. */
	UNKNOWN_HARDWARE,
	
	/** File not found. */
	FILE_NOT_FOUND
	
}
