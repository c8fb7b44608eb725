/*
 * Talks to the ApplicationUpdate SOAP endpoint to check for and fetch a new application package.
 * checkForUpdate sends the device id and the current signature, and downloadPackage asks for a
 * package by signature. performApplicationUpdate chains the two: if an update is needed it writes
 * the bytes to an APK file under targetPath and opens the system package installer on it. The
 * public wrappers turn exceptions into null or FAIL instead of throwing.
 */
package it.resis.elios4you.framework.webservices.updateservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class UpdateService extends WebServiceBase {
	private final static String TAG = "E4Y4NTUpdateService";

	
	private String methodCheckUpdate;
	private String methodDownloadUpdate;
	
	public UpdateService(Context context) {
		super(context);
		
		// Both calls made by this class go to this endpoint; each call passes only the method
		// name.
		configuration.setSoapAction("ApplicationUpdate.asmx");
		methodCheckUpdate = "CheckUpdate";
		methodDownloadUpdate = "GetPackageExtended";
	}

	/**
	 * Returns null on any failure, whether network, SOAP or parsing, so callers must check for
	 * null before reading the response.
	 */
	public UpdateCheckResponse updateAvailable(String currentPackageSignature) {
		try {
			return checkForUpdate(methodCheckUpdate, currentPackageSignature);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Downloads the package for the given signature under this device's id and returns its decoded
	 * bytes, or null if the call or the parsing throws.
	 */
	public byte[] downloadPackageToBytes(String signature) {
		byte[] binaryData = null;
		try {
			binaryData = downloadPackage(methodDownloadUpdate, SystemUtilities.getDeviceId(context), signature).getBinaryData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return binaryData;
	}

	public UpdateServiceResult performApplicationUpdate(String currentPackageSignature, String targetPath) {
		UpdateServiceResult result;

		try {
			LogBridge.d(TAG, "performUpdate(): START");
			UpdateCheckResponse updateResponse = checkForUpdate(methodCheckUpdate, currentPackageSignature);
			
			// checkForUpdate either returns a parsed response or throws, so updateResponse is not
			// null here.
			if (!updateResponse.isNeedUpdate())
				result = UpdateServiceResult.UPDATE_NOT_NEED;
			else {
				UpdateDownloadResponse packageResponse = downloadPackage(methodDownloadUpdate, SystemUtilities.getDeviceId(context), updateResponse.getNewVersionSignature());
				
				String path=targetPath + "/E4Y_UPDATE.apk";
				File apk=new File(path);
				// The stream below opens in append mode, so the old file is removed first to keep
				// bytes from a previous download out of the new APK.
				if (apk.exists()) apk.delete();
				FileOutputStream ou=new FileOutputStream(apk,true);
				try {
					ou.write(packageResponse.getBinaryData());
					ou.flush();
				} finally {
					ou.close();
				}
				
				// Pauses 1.5 seconds after the file is closed and before the installer is started.
				Thread.sleep(1500);
				
				// Points to the same file that was just written, targetPath plus
				// "/E4Y_UPDATE.apk".
				Uri uri=Uri.fromFile(new File(targetPath, "E4Y_UPDATE.apk"));
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// The ACTION_VIEW intent with the APK MIME type hands the file to the system
				// installer. The result is OK once the installer has been launched, whether or not
				// the install later succeeds.
				context.startActivity(intent);

				result = UpdateServiceResult.OK;
			}

		} catch (Exception e) {
			LogBridge.d(TAG, "Exception: " + e.getMessage());
			// Returning here skips the FINISHED log line, so a START without a FINISHED in the log
			// marks a failed run.
			return UpdateServiceResult.FAIL;
		}
		
		LogBridge.d(TAG, "performUpdate(): FINISHED");
		return result;
	}
	
	private UpdateCheckResponse checkForUpdate(String methodName, String currentPackageSignature) throws Exception {
		ArrayList<WebServiceCallProperty> callProperties=new ArrayList<WebServiceCallProperty>();
		callProperties.add(new WebServiceCallProperty("imei", SystemUtilities.getDeviceId(context)));
		// The GUID is sent as the literal "*".
		callProperties.add(new WebServiceCallProperty("guid", "*"));
		callProperties.add(new WebServiceCallProperty("currentPackageSignature", currentPackageSignature));
		
		UpdateCheckResponse response = new UpdateCheckResponse();

		// A timeout of 1500 applies only to this check call; it is set back to 0 after the call
		// returns.
		defaultTimeout = 1500;
		SoapObject soapResponse=callWebService(methodName, callProperties);
		defaultTimeout = 0;

		response.parseSoapResponse(soapResponse);
		return response;
	}

	/**
	 * Public, unlike checkForUpdate, so callers can pass their own method name and imei; the reply
	 * is parsed before it is returned.
	 */
	public UpdateDownloadResponse downloadPackage(String methodName, String imei, String packageSignature) throws Exception {
		ArrayList<WebServiceCallProperty> callProperties=new ArrayList<WebServiceCallProperty>();
		callProperties.add(new WebServiceCallProperty("imei", imei));
		callProperties.add(new WebServiceCallProperty("packageSignature", packageSignature));
		
		UpdateDownloadResponse response = new UpdateDownloadResponse();

		SoapObject soapResponse=callWebService(methodName, callProperties);

		response.parseSoapResponse(soapResponse);

		return response;
	}

}
