/*
 * Holds the export-control settings for a relay (an optional password, activation and deactivation
 * thresholds, an activation delay and a check period) and converts them to and from the device's
 * text. Helper.parse reads them from one semicolon-separated reply line. Helper.getCommand writes
 * them as an "@XPC" command. The MIN/MAX/DEFAULT constants give the allowed ranges, but neither
 * helper checks fields against them.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public class RelayExportControlData
{
    public static final int ACTIVATION_THRESHOLD_MIN = 50;
    public static final int ACTIVATION_THRESHOLD_MAX = 90;
    public static final int ACTIVATION_THRESHOLD_DEFAULT = 70;

    public static final int DEACTIVATION_THRESHOLD_MIN = 40;
    public static final int DEACTIVATION_THRESHOLD_MAX = 70;
    public static final int DEACTIVATION_THRESHOLD_DEFAULT = 57;

    public static final int ACTIVATION_DELAY_MIN = 0;
    /**
     * Delay and period bounds are written as minutes times 60; for example, the maximum delay is
     * 900 and the default check period is 600.
     */
    public static final int ACTIVATION_DELAY_MAX = 15 * 60;
    public static final int ACTIVATION_DELAY_DEFAULT = 60;

    public static final int ACTIVATION_CHECK_PERIOD_MIN = 1 * 60;
    public static final int ACTIVATION_CHECK_PERIOD_MAX = 1 * 60 * 60;
    public static final int ACTIVATION_CHECK_PERIOD_DEFAULT = 10 * 60;

    public String password;

    public int activationThreshold;
    public int deactivationThreshold;
    public int activationDelay;
    public int checkPeriod;

    public static class Helper
    {
        public static RelayExportControlData parse(String[] response) throws InvalidDataException
        {
            try
            {
                RelayExportControlData relayXControl = new RelayExportControlData();

                // Only the second reply line is read. For example, "abc;70;57;60;600" fills all
                // five fields. Too few fields or a missing line throws, and that becomes
                // InvalidDataException.
                String[] params = response[1].trim().split(";");

                // An empty first field means no password; getCommand sends such a null password as
                // "-".
                relayXControl.password = (params[0].length() == 0) ? null : params[0];
                relayXControl.activationThreshold = Integer.valueOf(params[1]);
                relayXControl.deactivationThreshold = Integer.valueOf(params[2]);
                relayXControl.activationDelay = Integer.valueOf(params[3]);
                relayXControl.checkPeriod = Integer.valueOf(params[4]);

                return relayXControl;
            }
            catch(Exception ex)
            {
                throw new InvalidDataException();
            }
        }

        /**
         * Gets the relay configuration command
         *
         * Pattern ("-" in place of a missing password)
         * @XPC password actTh deactTh actDelay checkPeriod
         */
        public static String getCommand(RelayExportControlData relayXControl) throws InvalidDataException 
        {
            String strCommand = "@XPC ";

            strCommand += (relayXControl.password == null) ? "- " : relayXControl.password + " ";
            strCommand += relayXControl.activationThreshold + " ";
            strCommand += relayXControl.deactivationThreshold + " ";
            strCommand += relayXControl.activationDelay + " ";
            strCommand += relayXControl.checkPeriod;

            return strCommand;
        }
    }
}
