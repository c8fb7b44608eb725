package it.resis.elios4you.framework.remotedevice.elios4you;

import java.util.ArrayList;

/**
 * Model the processed values of energy balances of a specific device. Energy
 * balances are divided by 3 time slots (F1, F2, F3)
 * 
 */
public class EnergyCountersData {
	public float producedF1 = 0;
	public float producedF2 = 0;
	public float producedF3 = 0;

	public float intakenF1 = 0;
	public float intakenF2 = 0;
	public float intakenF3 = 0;

	public float withdrawnF1 = 0;
	public float withdrawnF2 = 0;
	public float withdrawnF3 = 0;

	public EnergyCountersData() {

	}

	/**
	 * Get the amount of energy consumed in time slot F1
	 */
	public float getConsumedF1() {
		// Consumption is production plus withdrawal minus intake. For example, produced 10,
		// withdrawn 4 and intaken 3 gives 11.
		return producedF1 + withdrawnF1 - intakenF1;
	}

	/**
	 * Get the amount of energy consumed in time slot F2
	 */
	public float getConsumedF2() {
		return producedF2 + withdrawnF2 - intakenF2;
	}

	/**
	 * Get the amount of energy consumed in time slot F3
	 */
	public float getConsumedF3() {
		return producedF3 + withdrawnF3 - intakenF3;
	}

	/**
	 * Set the amount of energy consumed in time slot F1 by adjusting the
	 * intaken energy
	 */
	public void setConsumedF1(float energy) {
		// This is the inverse of getConsumedF1(). With produced 10 and withdrawn 4, setting 11
		// makes intaken 3, and production and withdrawal stay unchanged.
		intakenF1 = producedF1 + withdrawnF1 - energy;
	}

	/**
	 * Set the amount of energy consumed in time slot F2 by adjusting the
	 * intaken energy
	 */
	public void setConsumedF2(float energy) {
		intakenF2 = producedF2 + withdrawnF2 - energy;
	}

	/**
	 * Set the amount of energy consumed in time slot F3 by adjusting the
	 * intaken energy
	 */
	public void setConsumedF3(float energy) {
		intakenF3 = producedF3 + withdrawnF3 - energy;
	}

	/**
	 * Builds nine commands in a fixed order: production, intake and withdraw, each for F1, F2 and
	 * F3. Values are truncated to long, so 12.9 is sent as 12.
	 */
	public String[] getCommands() {
		ArrayList<String> commands = new ArrayList<String>();
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.PRODUCTION) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F1) + " " + String.valueOf((long) producedF1));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.PRODUCTION) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F2) + " " + String.valueOf((long) producedF2));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.PRODUCTION) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F3) + " " + String.valueOf((long) producedF3));

		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.INTAKE) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F1) + " " + String.valueOf((long) intakenF1));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.INTAKE) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F2) + " " + String.valueOf((long) intakenF2));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.INTAKE) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F3) + " " + String.valueOf((long) intakenF3));

		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.WITHDRAW) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F1) + " " + String.valueOf((long) withdrawnF1));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.WITHDRAW) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F2) + " " + String.valueOf((long) withdrawnF2));
		commands.add("@CNT " + EnergyCounterType.getCommandParameter(EnergyCounterType.WITHDRAW) + " "
				+ EnergyTimeSlot.getCommandParameter(EnergyTimeSlot.F3) + " " + String.valueOf((long) withdrawnF3));

		return commands.toArray(new String[commands.size()]);
	}

	/**
	 * Lines that do not split into exactly four tokens are skipped. SOLD updates the intaken
	 * fields and BOUG the withdrawn ones. A non-numeric value throws and ends the loop, leaving
	 * the earlier lines applied.
	 */
	public void parseCommandResponse(String[] response) {
		for (String line : response) {
			String[] parts = line.split(" ");
			if (parts.length != 4)
				continue;

			if (parts[1].equals("PROD")) {
				if (parts[2].equals("F1")) {
					producedF1 = Float.parseFloat(parts[3]);
				} else if (parts[2].equals("F2")) {
					producedF2 = Float.parseFloat(parts[3]);
				} else if (parts[2].equals("F3")) {
					producedF3 = Float.parseFloat(parts[3]);
				}
			}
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
					intakenF1 = Float.parseFloat(parts[3]);
				} else if (parts[2].equals("F2")) {
					intakenF2 = Float.parseFloat(parts[3]);
				} else if (parts[2].equals("F3")) {
					intakenF3 = Float.parseFloat(parts[3]);
				}
			}
		}
	}
}
