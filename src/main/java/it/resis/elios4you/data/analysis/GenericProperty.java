package it.resis.elios4you.data.analysis;

/**
 * getCode returns these fixed numbers, not the ordinal. The unit of each value is in the trailing
 * comment.
 */
public enum GenericProperty implements PropertyType {
	// Nazioni con classi personalizzate: Italia, Regno Unito.
	PRODUCED_ENERGY (1),					// kWh
	INTAKEN_ENERGY (3),						// kWh
	SELF_CONSUMED_ENERGY (5),				// kWh
	WITHDRAWN_ENERGY (7),					// kWh
	CONSUMED_ENERGY (9),					// kWh
	SELF_CONSUMED_INDEX (10),				// %
	ENERGY_CREDIT (11),						// euro (ITA), sterline (UK)
	PRODUCED_POWER_PEAK (13),				// W
	WITHDRAWN_ENERGY_INDEX (14),			// %
	CONSUMED_ENERGY_INDEX (15),				// %
	
	// Nazioni con una sola classe: Paesi non di punta, Paesi non specificati
	PRODUCED (17),							// kWh
	INTAKEN (18),							// kWh
	SELF (19),								// kWh
	WITHDRAWN (20),							// kWh
	CONSUMED (21),
	SELF_CONSUMED (32),						// kWh
	
	// Proprietà comuni
	EQUIVALENT_HOUR_GENERATED_ENERGY (16),
	ACC_POSITIVE_ENERGY (32),				// Wh
	ACC_NEGATIVE_ENERGY (33);				// Wh
	
	protected int code;
	
	private GenericProperty(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
