/*
 * Describes one firmware file stored in the app's assets: the module it belongs to, its asset path
 * and a version signature built from dot-separated text. Its bytes are loaded from the assets only
 * when asked for.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.content.Context;
import android.content.res.AssetManager;

import it.resis.elios4you.framework.versioning.VersionSignature;

import java.io.IOException;
import java.io.InputStream;

public class FirmwareFile
{
	private VersionSignature versionSignature;
	private String fileName;
	private String moduleName;
	
	public VersionSignature getVersionSignature() {
		return versionSignature;
	}

	public String getFileName() 
	{
		return fileName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public FirmwareFile(String versionString, String fileName, String moduleName) 
	{
		// The escaped pattern matches a literal dot, so text such as 1.2.3 is passed with a dot
		// separator.
		this.versionSignature = new VersionSignature(versionString, "\\.");
		this.fileName = fileName;
		this.moduleName = moduleName;
	}
	
	public byte[] getContent(Context context) throws IOException
	{
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = assetManager.open( this.fileName );
		try
		{
			// The buffer length is taken from available(), and a single read call fills it.
			byte [] result = new byte[ inputStream.available() ];
			inputStream.read(result);
			return result;
		}
		finally
		{
			// Closes the asset stream whether the read returns or throws.
			inputStream.close();
		}
	}
	
	@Override
	public String toString()
	{
		try 
		{
			return this.moduleName + " - " + this.versionSignature.toString() + " - " + this.fileName;			
		} catch (Exception e) 
		{
			return "FirmwareFile";
		}
	}
}
