package it.resis.elios4you.framework.remotedevice.elios4you;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Class Firmware.
 */
public class Firmware {
		
	/** The Constant RELATIONS_FILE_NAME. */
	private static final String RELATIONS_FILE_NAME = "firmware/V1293b164/relations.dat";
	
	/** The Constant FIRMWARE_FOLDER. */
	private static final String FIRMWARE_FOLDER = "firmware/V1293b164/";
	
	/**
	 * Retrieve the list of firmware files for a given hardware version, reading
	 * them from the internal asset dir.
	 *
	 * @param context the context
	 * @param hardwareVersion the hardware version
	 * @param elementGroupCodes the element group codes
	 * @return the HashMap of element group names and their corresponding firmware file, including the path to the asset
	 * @throws FirmwareUpdateException 
	 */
	public static HashMap<String, FirmwareFile> getFirmwareUpdateAssetFiles(Context context, 
			String hardwareVersion, String[] elementGroupCodes) throws FirmwareUpdateException
	{		
		// Get the list of relations
		HashMap<String, String[]> relations = getRelations( context, Firmware.RELATIONS_FILE_NAME );
		
		// Get the required relation by hardware version
		String[] requiredRelation = relations.get( hardwareVersion );
		
		// Check that we have it
		if( requiredRelation == null )
			// Cannot map, the currently installed hardware version is not listed in the relations
			// the hardware version string can be malformed or the firmware repository is not correctly populated
			return null;
				
		// Build the file data
		HashMap<String, FirmwareFile> result = new HashMap<String, FirmwareFile>();
		
		// Each relation holds two file/version pairs: an even index is the file name and the next
		// index is its version. Group codes are assigned in order and wrap back to the first code.
		// Example: codes {A, B} with {f1, v1, f2, v2} give A→f1 and B→f2. With a single code, the
		// second pair replaces the first. An empty codes array throws here.
		int elementGroupIndex = 0;
		for (int relationIndex = 0; relationIndex < requiredRelation.length; relationIndex += 2 ) 
		{
			FirmwareFile firmwareFile;
			
			firmwareFile = new FirmwareFile(
										requiredRelation[ relationIndex + 1 ].trim(), 
										FIRMWARE_FOLDER + requiredRelation[ relationIndex ].trim(),
										elementGroupCodes[ elementGroupIndex ]
								);
			result.put( elementGroupCodes[ elementGroupIndex ], firmwareFile );
			
			elementGroupIndex++;
			if( elementGroupIndex >= elementGroupCodes.length )
				elementGroupIndex = 0;
		}	
		
		return result;
	}
	
	/**
	 * Gets the relations from the file.
	 *
	 * @param context the context
	 * @param firmwareUpdateRelationsFile the firmware update relations file
	 * @return the relations
	 * @throws FirmwareUpdateException 
	 */
	private static HashMap<String, String[]> getRelations(Context context, String firmwareUpdateRelationsFile) throws FirmwareUpdateException
	{
		
		
		// Open the file
		AssetManager assetManager = context.getAssets();
		InputStream inputStream;
		try 
		{
			// A missing or unreadable relations asset raises FirmwareUpdateException. An unlisted
			// hardware version instead makes the caller return null.
			inputStream = assetManager.open( firmwareUpdateRelationsFile );
		} catch (IOException e) 
		{
			throw new FirmwareUpdateException();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		
		HashMap<String, String[]> result = new HashMap<String, String[]>();
		try {
			while ((line = in.readLine()) != null) 
			{
				// Strip any comments
				line = line.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "").trim();
				// Read the line
				String[] buffer = line.split(",");
				// Only lines with exactly five fields are kept: the hardware version key plus four
				// values. Blank, shorter or longer lines are skipped. If a key repeats, the last
				// line wins.
				if( buffer.length == 5 )
				{
					result.put( buffer[ 0 ], Arrays.copyOfRange(buffer, 1, buffer.length) );
				}
			}
		} catch (IOException e) {
			throw new FirmwareUpdateException();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Ignore close errors
			}
		}
	
		return result;
		
	}
	

}
