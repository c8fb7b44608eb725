/*
 * Holds produced, withdrawn and intaked energy for slots F1 to F3, filled one response line at a
 * time.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

/**
 * Model the processed values of energy balances of a specific device. Energy
 * balances are divided by 3 time slots (F1, F2, F3)
 * 
 */
public class EnergyCounters {
	public float producedF1;
	public float producedF2;
	public float producedF3;

	public float withdrawnF1;
	public float withdrawnF2;
	public float withdrawnF3;

	public float intakedF1;
	public float intakedF2;
	public float intakedF3;

	/**
	 * A line must have exactly four space-separated fields, or it is ignored. For example, "x PROD
	 * F2 12.5" sets producedF2 to 12.5, and the first field is never read. An unknown keyword or
	 * slot leaves all fields unchanged. A non-numeric value throws NumberFormatException.
	 */
	public void parseCommandResponseLine(String response) {
		String[] parts = response.split(" ");
		if (parts.length != 4)
			return;

		if (parts[1].equals("PROD")) {
			if (parts[2].equals("F1")) {
				producedF1 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F2")) {
				producedF2 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F3")) {
				producedF3 = Float.parseFloat(parts[3]);
			}
		}
		// BOUG fills the withdrawn fields and SOLD fills the intaked fields, matching the WITHDRAW
		// and INTAKE keywords of EnergyCounterType.
		if (parts[1].equals("BOUG")) {
			if (parts[2].equals("F1")) {
				withdrawnF1 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F2")) {
				withdrawnF2 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F3")) {
				withdrawnF3 = Float.parseFloat(parts[3]);
			}
		}
		if (parts[1].equals("SOLD")) {
			if (parts[2].equals("F1")) {
				intakedF1 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F2")) {
				intakedF2 = Float.parseFloat(parts[3]);
			} else if (parts[2].equals("F3")) {
				intakedF3 = Float.parseFloat(parts[3]);
			}
		}
	}

}
