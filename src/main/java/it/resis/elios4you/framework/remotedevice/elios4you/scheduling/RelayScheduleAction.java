package it.resis.elios4you.framework.remotedevice.elios4you.scheduling;

import it.resis.elios4you.framework.scheduling.Action;

/** 
 * Manage relay's states
 *
 * Manage relay's states
 */
public class RelayScheduleAction extends Action {
    /**
     * OFF state
     */
    public static final int OFF = 0;
    /**
     * ON state
     */
    public static final int ON = 1;
    /**
     * AUTO (on board scheduling) state
     */
    public static final int AUTO = 2;
    
    /**
     * Default constructor
     * 
     * @param value The stored value
     */
    public RelayScheduleAction(int value) {
        super(value);
        
        // Values other than OFF, ON and AUTO are stored as OFF, so a freshly built action always
        // holds 0, 1 or 2.
        switch (value) {
            case OFF:
            case ON:
            case AUTO:
                setValue(value);
                break;
            default:
                setValue(OFF);
                break;
        }
    }

    @Override
    public String toString() {
        switch (getValue()) {
            case OFF:
                return "OFF";
                
            case ON:
                return "ON";
                
            case AUTO:
                return "AUTO";
        }
        
        // This is reached only when a value outside the three states was set after construction.
        return "<invalid>";
    }
    
    /**
     * Rolls the state (OFF -> ON - > AUTO -> OFF ...)
     */
    @Override
    public void rollState() {
        // off -> on
        // on -> auto
        // auto -> off

        switch (getValue()) {
            case OFF:
                setValue(ON);
                break;
                
            case ON:
                setValue(AUTO);
            break;
                
            case AUTO:
                setValue(OFF);
                break;
                
            // Any value outside the three states rolls to ON, the same as OFF does.
            default:
                setValue(ON);
                break;
        }
    }
}
