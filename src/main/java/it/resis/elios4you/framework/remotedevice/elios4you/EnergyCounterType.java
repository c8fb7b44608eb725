/*
 * Gives the three energy counter kinds their numeric codes and the keywords used in counter
 * commands.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public enum EnergyCounterType {
	PRODUCTION(1), INTAKE(2), WITHDRAW(3);

	private int code;

	private EnergyCounterType(int type) {
		this.code = type;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Goes by code, while the static overload goes by constant. Both give the same keyword, and
	 * null is returned only for an unmatched value.
	 */
	public String getCommandParameter() {
		switch (this.code) {
		case 1:
			return "PROD";
		case 2:
			return "SOLD";
		case 3:
			return "BOUG";
		default:
			return null;
		}
	}

	public static String getCommandParameter(EnergyCounterType code) {
		switch (code) {
		case PRODUCTION:
			return "PROD";
		case INTAKE:
			return "SOLD";
		case WITHDRAW:
			return "BOUG";
		default:
			return null;
		}
	}
}
