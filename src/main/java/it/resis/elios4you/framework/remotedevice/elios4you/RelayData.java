/*
 * Holds one relay's settings and converts them between the device's text replies and its "@REL"
 * command strings. Helper.parse reads KEY=value lines into a RelayData. It stores each edge as a
 * positive magnitude scaled by ten, with an enum that records which side the edge is on.
 * Helper.getCommand reverses this: it divides by ten and puts the sign back. isConsistent uses the
 * same signed form to check an automatic setup. Building an automatic command reads the hardware
 * marking from DeviceManager's remote device, so that device and its static configuration must be
 * available first.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class RelayData
{
    /**
     * Mode codes as stored from MODE= and switched on by isConsistent and getCommand; AUTOMATIC is
     * 0 and MANUAL is 1.
     */
    public static final int MANUAL    = 0x01;
    public static final int AUTOMATIC = 0x00;
    public static final int TIMER     = 0x02;
    public static final int EXPORT_CONTROL = 0x03;

    public static final int MANUAL_OFF = 0;
    public static final int MANUAL_ON  = 1;

    public static final int SPF_MODE_OFF = 0;
    public static final int SPF_MODE_ON = 1;

    public static final int SWITCH_TO_MANUAL_OFF = 0;
    public static final int SWITCH_TO_MANUAL_ON  = 1;
    public static final int SWITCH_TO_AUTOMATIC = 2;
    public static final int SWITCH_TO_TIMER = 3;
    public static final int SWITCH_TO_EXPORT_CONTROL = 4;

    public int mode;
    public int manualMode;

    /**
     * Always a non-negative magnitude after parse; whether it is the intaken, withdrawn or
     * diverted side is carried by lowEdgeType.
     */
    public LowEnergyEdgeType lowEdgeType;
    public int lowEdgeValue;

    public HighEnergyEdgeType highEdgeType;
    public int highEdgeValue;

    /**
     * Unlike the edges, the delays are kept and sent unscaled.
     */
    public int delayHigh;
    public int delayLow;

    public int spfMode;

    public enum LowEnergyEdgeType
    {
          INTAKEN_GREATER_THAN
        , WITHDRAWN_LESS_THAN
        , ACTIVATION_DIVERTED_PR_GREATER_THAN
    }

    public enum HighEnergyEdgeType
    {
          INTAKEN_LESS_THAN
        , WITHDRAWN_GREATER_THAN
    }

    /**
     * Defaults are manual off, zero edges on the intaken side, zero delays and SPF off; parse
     * starts from this state, so keys missing from a reply keep these values.
     */
    public RelayData()
    {
        mode = MANUAL;
        manualMode = MANUAL_OFF;

        lowEdgeType = LowEnergyEdgeType.INTAKEN_GREATER_THAN;
        lowEdgeValue = 0;

        highEdgeType = HighEnergyEdgeType.INTAKEN_LESS_THAN;
        highEdgeValue = 0;

        delayHigh = 0;
        delayLow = 0;

        spfMode = SPF_MODE_OFF;
    }

    public RelayData(int relayIndex)
    {
        this();

        mode = MANUAL;
        manualMode = MANUAL_OFF;
    }

    /**
     * Only AUTOMATIC is checked: both edges are turned into signed values (negative for an intaken
     * or diverted low edge and for an intaken high edge) and low must not exceed high. For
     * example, low intaken 500 and high withdrawn 300 give -500 <= 300, which passes, while low
     * withdrawn 800 and high withdrawn 300 fail. Every other mode passes.
     */
    public static boolean isConsistent(RelayData relayData)
    {
        switch(relayData.mode)
        {
            case AUTOMATIC:
        	    int lowEdge = relayData.lowEdgeValue;
        	    
        	    if(relayData.lowEdgeType == LowEnergyEdgeType.INTAKEN_GREATER_THAN ||
        	       relayData.lowEdgeType == LowEnergyEdgeType.ACTIVATION_DIVERTED_PR_GREATER_THAN)
        	    {
        	        lowEdge = -lowEdge;
        	    }

        	    int highEdge = relayData.highEdgeValue;

        	    if(relayData.highEdgeType == HighEnergyEdgeType.INTAKEN_LESS_THAN)
        	    {
        	        highEdge = -highEdge;
        	    }
        	    
        	    return lowEdge <= highEdge;

            case MANUAL:
                return true;

            case TIMER:
                return true;

            case EXPORT_CONTROL:
                return true;

            default:
                return true;
        }
    }

    public static class Helper
    {
        /**
         * Each line is trimmed and matched by prefix, and unknown lines are skipped; a repeated
         * key overwrites the earlier value. Any exception, such as a non-numeric value or a null
         * line, becomes InvalidDataException.
         */
        public static RelayData parse(String[] response) throws InvalidDataException
        {
            try
            {
                RelayData relayData = new RelayData();

                for(String line : response)
                {
                    line = line.trim();

                    if(line.startsWith("MODE="))
                    {
                        // The value is not range-checked, so an unknown mode is stored and only
                        // rejected later by getCommand.
                        relayData.mode = Integer.valueOf(line.replace("MODE=", ""));
                    }
                    else if(line.startsWith("REL="))
                    {
                        relayData.manualMode = Integer.valueOf(line.replace("REL=", ""));
                    }
                    else if(line.startsWith("LOW="))
                    {
                        // Values are scaled by ten and split into magnitude and type: LOW=-50
                        // gives 500 INTAKEN_GREATER_THAN, while LOW=30 gives 300
                        // WITHDRAWN_LESS_THAN, and zero also counts as withdrawn.
                        relayData.lowEdgeValue = Integer.parseInt(line.replace("LOW=", "")) * 10;

                        if(relayData.lowEdgeValue < 0)
                        {
                            relayData.lowEdgeValue = -relayData.lowEdgeValue;
                            relayData.lowEdgeType = LowEnergyEdgeType.INTAKEN_GREATER_THAN;
                        }
                        else
                        {
                            relayData.lowEdgeType = LowEnergyEdgeType.WITHDRAWN_LESS_THAN;
                        }
                    }
                    else if(line.startsWith("HIGH="))
                    {
                        // For example, HIGH=-20 gives 200 INTAKEN_LESS_THAN, while HIGH=15 gives
                        // 150 WITHDRAWN_GREATER_THAN.
                        relayData.highEdgeValue = Integer.parseInt(line.replace("HIGH=", "")) * 10;

                        if(relayData.highEdgeValue < 0)
                        {
                            relayData.highEdgeValue = -relayData.highEdgeValue;
                            relayData.highEdgeType = HighEnergyEdgeType.INTAKEN_LESS_THAN;
                        }
                        else
                        {
                            relayData.highEdgeType = HighEnergyEdgeType.WITHDRAWN_GREATER_THAN;
                        }
                    }
                    else if(line.startsWith("HIGH T="))
                    {
                        relayData.delayHigh = Integer.parseInt(line.replace("HIGH T=", ""));
                    }
                    else if(line.startsWith("LOW T="))
                    {
                        relayData.delayLow = Integer.parseInt(line.replace("LOW T=", ""));
                    }
                    else if(line.startsWith("SPF="))
                    {
                        // SPF=1 switches the low edge to the diverted type. A later LOW= line sets
                        // the type back, so line order matters.
                        relayData.spfMode = Integer.parseInt(line.replace("SPF=", ""));
                        
                        // fix low edge values
                        if(relayData.spfMode == SPF_MODE_ON)
                            relayData.lowEdgeType = LowEnergyEdgeType.ACTIVATION_DIVERTED_PR_GREATER_THAN;
                        // Runs whatever the SPF value is; a value other than 1 leaves the low edge
                        // type as LOW= set it.
                        relayData.lowEdgeValue = Math.abs(relayData.lowEdgeValue);
                    }
                }

                return relayData;
            }
            catch(Exception ex)
            {
                throw new InvalidDataException();
            }
        }

        /**
         * Gets the relay configuration command
         */
        public static String getCommand(RelayData relayData) throws InvalidDataException
        {
            // @REL 0 manualState
            // @REL 1 lowEdge highEdge lowDelay highDelay [spfMode]
            // @REL 2
            // edge values are sent divided by 10, negative for the intaken side

            String strCommand;

            // EXPORT_CONTROL has no case here, so like any unknown mode it reaches default and
            // throws.
            switch(relayData.mode)
            {
                case MANUAL:
                    strCommand = "@REL" + " 0 ";
                    // Any manualMode other than MANUAL_OFF is sent as 1.
                    strCommand += (relayData.manualMode == MANUAL_OFF) ? "0" : "1";
                    break;

                case AUTOMATIC:
                    strCommand = "@REL" + " 1";

                    if(relayData.lowEdgeType == LowEnergyEdgeType.INTAKEN_GREATER_THAN ||
                       relayData.lowEdgeType == LowEnergyEdgeType.ACTIVATION_DIVERTED_PR_GREATER_THAN)
                    {
                        // Integer division truncates toward zero, so a magnitude of 505 is sent as
                        // -50. A parsed LOW=-50 (stored as 500, intaken) is sent back as -50.
                        strCommand += " " + String.valueOf(-relayData.lowEdgeValue / 10);
                    }
                    else
                    {
                        strCommand += " " + String.valueOf(relayData.lowEdgeValue / 10);
                    }
                    
                    if(relayData.highEdgeType == HighEnergyEdgeType.INTAKEN_LESS_THAN)
                    {
                        strCommand += " " + String.valueOf(-relayData.highEdgeValue / 10);
                    }
                    else
                    {
                        strCommand += " " + String.valueOf(relayData.highEdgeValue / 10);
                    }
                    
                    // The low delay goes before the high delay, as in the pattern above.
                    strCommand += " " + String.valueOf(relayData.delayLow);
                    strCommand += " " + String.valueOf(relayData.delayHigh);
                    
                    // Looked up on every automatic command, so it reflects whichever device
                    // DeviceManager holds at call time.
                    String hardwareMarking = DeviceManager.getRemoteDevice().getStaticConfiguration()
                            .getParameter("hardware_marking").getValue();

                    if(HardwareInfo.getMCType(hardwareMarking) == 1)
                    {
                        // SpF flag is only sent for microcontroller type 1
                        if(relayData.lowEdgeType == LowEnergyEdgeType.ACTIVATION_DIVERTED_PR_GREATER_THAN)
                        {
                            // set ON
                            strCommand += " 1";
                        }
                        else
                        {
                            // set OFF
                            strCommand += " 0";
                        }
                    }
                    
                    break;

                case TIMER:
                    strCommand = "@REL" + " 2";
                    break;

                default:
                    throw new InvalidDataException();
            }

            return strCommand;
        }
    }
}
