package it.resis.elios4you.framework.help;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Posizione e versioni dell'aiuto in linea. Il pacchetto SOLARAPP_HELP viene estratto nella
 * cartella dell'aiuto (pagine in &lt;lingua&gt;/&lt;contesto&gt;.html) e porta con sé il file
 * "version.txt" con la propria versione nella forma "x.y.z".
 */
public class HelpManager
{
	// versione dell'aiuto richiesta da questa versione dell'applicazione
	private static final String UPDATED_HELP_VERSION = "1.0.0";

	private static final String HELP_FOLDER = "help";
	private static final String VERSION_FILE = "version.txt";

	private static String location;

	/**
	 * Cartella dell'applicazione; l'aiuto sta nella sua sottocartella "help".
	 */
	public static void setLocation(String location)
	{
		HelpManager.location = location;
	}

	public static String getHelpLocation()
	{
		File helpFolder = new File(location, HELP_FOLDER);
		if (!helpFolder.exists())
			helpFolder.mkdirs();
		return helpFolder.getAbsolutePath();
	}

	/**
	 * Versione dell'aiuto installato, null se non è installato.
	 */
	public static String getInstalledHelpVersion()
	{
		File versionFile = new File(getHelpLocation(), VERSION_FILE);
		if (!versionFile.exists())
			return null;

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(versionFile));
			String version = reader.readLine();
			return version == null || version.trim().length() == 0 ? null : version.trim();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (reader != null) reader.close();
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Versione dell'aiuto che questa versione dell'applicazione richiede.
	 */
	public static String getUpdatedHelpVersion()
	{
		return UPDATED_HELP_VERSION;
	}
}
