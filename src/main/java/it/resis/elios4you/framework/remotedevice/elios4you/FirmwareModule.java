/*
 * Two firmware modules, TOP and BOTTOM, with codes 0 and 1.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public enum FirmwareModule {
	TOP(0),
	BOTTOM(1);
	
	private int code;

	private FirmwareModule(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}	
}
