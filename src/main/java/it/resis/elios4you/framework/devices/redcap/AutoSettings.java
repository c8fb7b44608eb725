/*
 * Holds a device's automatic on/off rule: activation and deactivation thresholds, each with a type
 * and a delay, plus a minimum runtime. The parameterised constructors fold each threshold's sign
 * into its type and store only the magnitude. isConsistent rebuilds the signed values to check
 * that the activation point does not lie above the deactivation point.
 */
package it.resis.elios4you.framework.devices.redcap;

public class AutoSettings {
	
	/**
	 * The two activation kinds and the two deactivation kinds share the values 0 and 1, so a type
	 * value only has meaning together with the field that holds it.
	 */
	public static final int ACTIVATION_WITHDRAWN_LESS_THAN = 1;
	public static final int ACTIVATION_INTAKEN_GREATER_THAN = 0;
	public static final int DEACTIVATION_INTAKEN_LESS_THAN = 0;
	public static final int DEACTIVATION_WITHDRAWN_GREATER_THAN = 1;
	
	public int activationType;
	public int activationThreshold;
	public int activationDelay;

	public int deactivationType;
	public int deactivationThreshold;
	public int deactivationDelay;
	
	public int minRuntimeDuration;

	/**
	 * All thresholds, delays and the runtime start at zero with the intaken types, so isConsistent
	 * returns true here (0 <= 0).
	 */
	public AutoSettings() {
		activationType = ACTIVATION_INTAKEN_GREATER_THAN;
		activationThreshold = 0;
		activationDelay = 0;
		deactivationType = DEACTIVATION_INTAKEN_LESS_THAN;
		deactivationThreshold = 0;
		deactivationDelay = 0;
		minRuntimeDuration = 0;
	}

	public AutoSettings(int activationThreshold, int activationDelay, int deactivationThreshold, int deactivationDelay, int minRuntime) {
		init(activationThreshold, activationDelay, deactivationThreshold, deactivationDelay, minRuntime, false);
	}
	
	public AutoSettings(int activationThreshold, int activationDelay, int deactivationThreshold, int deactivationDelay, int minRuntime, boolean grid) {
		init(activationThreshold, activationDelay, deactivationThreshold, deactivationDelay, minRuntime, grid);
	}
	
	/**
	 * A negative threshold selects the intaken type and stores its absolute value; zero or
	 * positive selects the withdrawn type. Example: activationThreshold -500 gives activationType
	 * 0 and a stored threshold of 500.
	 */
	private void init( int activationThreshold, int activationDelay, int deactivationThreshold, int deactivationDelay, int minRuntime, boolean grid ) {
		if( activationThreshold < 0 ) {
			this.activationThreshold = -activationThreshold;
			activationType = AutoSettings.ACTIVATION_INTAKEN_GREATER_THAN;
		} else {
			this.activationThreshold = activationThreshold;
			activationType = AutoSettings.ACTIVATION_WITHDRAWN_LESS_THAN;		
		}

		if( deactivationThreshold < 0 ) {
			this.deactivationThreshold = -deactivationThreshold;
			deactivationType = AutoSettings.DEACTIVATION_INTAKEN_LESS_THAN;
		} else {
			this.deactivationThreshold = deactivationThreshold;
			deactivationType = AutoSettings.DEACTIVATION_WITHDRAWN_GREATER_THAN;		
		}
		
		this.activationDelay =  activationDelay;
		this.deactivationDelay =  deactivationDelay;
		this.minRuntimeDuration =  minRuntime;
	}	
	
	/**
	 * Each threshold becomes signed again (negative for the intaken types), and activation must
	 * not exceed deactivation. Example: activation -500 with deactivation 200 gives -500 <= 200,
	 * true; activation 300 with deactivation -100 gives 300 <= -100, false.
	 */
	public boolean isConsistent() {
		int deactFrom = deactivationType == AutoSettings.DEACTIVATION_INTAKEN_LESS_THAN ? -deactivationThreshold : deactivationThreshold;
		int actTo = activationType == AutoSettings.ACTIVATION_INTAKEN_GREATER_THAN ? -activationThreshold : activationThreshold; 
		return actTo <= deactFrom; 
	}
	
}
