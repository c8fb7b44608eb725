package it.resis.elios4you.framework.remotedevice.elios4you;

/**
 * The Class HardwareInfo.
 */
public class HardwareInfo 
{
	
	/** The Constant HW_MC_TYPE_128. */
	public static final int HW_MC_TYPE_128 = 0;
	
	/** The Constant HW_MC_TYPE_256. */
	public static final int HW_MC_TYPE_256 = 1;
	
	/** The hardware version. */
	private String hardwareVersion = "";
	
	/**
	 * Gets the hardware mark.
	 *
	 * @return the hardware mark
	 */
	public String getHardwareMark()
	{
		return this.hardwareVersion; 
	}
	
	/**
	 * Gets the vendor id.
	 *
	 * @return the vendor id
	 */
	public String getVendorId()
	{
		return HardwareInfo.getVendorId(this.hardwareVersion);
	}
	
	/**
	 * Gets the vendor id.
	 *
	 * @param hardwareVersion the hardware version
	 * @return the vendor id
	 */
	public static String getVendorId(String hardwareVersion)
	{
		try 
		{
			// The vendor id is characters 8 and 9. A shorter or null string gives 00.
			return hardwareVersion.substring(8, 10);
		} catch (Exception e) 
		{
			return "00";
		}
	}
	
	/**
	 * Gets the mC type.
	 *
	 * @return the mC type
	 */
	public int getMCType()
	{
		return HardwareInfo.getMCType(this.hardwareVersion);
	}
	
	/**
	 * Gets the mC type.
	 *
	 * @param hWver the hardware version
	 * @return the mC type
	 */
	public static int getMCType(String hWver)
	{	
		// The short forms (null, dash, empty, 0 and 1) map to the 128 type, and 2 maps to 256. The
		// dash is the value stored when the device answers command error.
		if (hWver == null)
			return HW_MC_TYPE_128;
		else if (hWver.equals("-"))
			return HW_MC_TYPE_128;
		else if (hWver.equals(""))
			return HW_MC_TYPE_128;
		else if (hWver.equals("0"))
			return HW_MC_TYPE_128;	
		else if (hWver.equals("1"))
			return HW_MC_TYPE_128;
		else if (hWver.equals("2"))
			return HW_MC_TYPE_256;
		
		try 
		{
			// Longer strings are decided by their first two characters: 01 means 256, and anything
			// else means 128.
			if (hWver.substring(0, 2).equals("01"))
				return HW_MC_TYPE_256;
			else if (hWver.substring(0, 2).equals("00"))
				return HW_MC_TYPE_128;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	
		return HW_MC_TYPE_128;
	}
	
	public static boolean isRS485Enabled(String hWver)
	{
		try
		{
			// The string must parse as a decimal long. Hex letters, or values beyond the long
			// range, make this return false.
			Long.parseLong(hWver);
			if(hWver.length() < 8)
				// We need further 2 hex digits to read the byte 3
				return false;
			// Characters 6 and 7 are read as a hex byte, and RS485 is its lowest bit, because
			// getBit counts bits from 1. Example: 03 gives true and 02 gives false.
			return getBit((byte)Integer.parseInt(hWver.substring(6, 8), 16), 1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Checks if is RedCap compatible.
	 *
	 * @param valueHex the value hex
	 * @return true, if the MC type is HW_MC_TYPE_256
	 */
	public static boolean isRedCapCompatible(String valueHex)
	{
		return HardwareInfo.getMCType(valueHex) == HW_MC_TYPE_256;
	}
	
	public static boolean isPowerReducerCompatible(String valueHex)
	{
		try
		{
			// A '1' as the twelfth character marks compatibility. Shorter or null strings give
			// false.
			return valueHex.charAt(11) == '1';
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Parses the command response line.
	 *
	 * @param commandResponse the command response
	 */
	public void parseCommandResponseLine(String[] commandResponse)
	{
		for(String line : commandResponse)
		{
			// The first HWVER line wins. A command error line seen before it stores the dash. If
			// neither appears, the previous value is kept.
			if(line.startsWith("HWVER="))
			{
				this.hardwareVersion = line.replace("HWVER=", "");
				break;
			}
			else if(line.contains("command error"))
			{
				this.hardwareVersion = "-";
				break;
			}
		}
	}

	/**
	 * bitNo counts from 1: bitNo 1 tests 0x01 and bitNo 8 tests 0x80.
	 */
	public static boolean getBit(byte value, int bitNo)
	{		
		int bitMask = 1 << (bitNo-1);
		
		return (value & bitMask) != 0;		
			
	}
}
