/*
 * Collects local file paths for one upload session and sends each through RawFileUploader under a
 * single session id. notifySessionUpload can then report that id. By default the id is the
 * creation time formatted to the millisecond in US locale. Expected order is to add paths, call
 * send, then notify; setSessionId must come before send for every file to carry the new id.
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Rappresenta un gruppo di file da inviare al server
// nella stessa sessione
public class RawUploadSession {

    private List<String> fileLocations = null;
    private String sessionId = null;

    public RawUploadSession() {
        fileLocations = new ArrayList<String>();
        sessionId = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Returns a new array, so changing it leaves the session's list untouched.
     */
    public String[] getFileLocations() {
        return fileLocations.toArray(new String[0]);
    }

    public void addFileLocation(String fileLocation) {
        this.fileLocations.add(fileLocation);
    }

    public String getSessionId() {
        return this.sessionId;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Uploads files in insertion order and returns how many got "OK". For example, three paths
     * where one is unreadable and one is rejected give 1. Each file's exception is swallowed, so
     * one failure never stops the rest.
     */
    public int send(Context context) {
        RawFileUploader upd = new RawFileUploader(context);

        int cntSuccess = 0;
        try {
            for (String fileLocation : fileLocations) {
                try {
                    String fileName = fileLocation;
                    // "/data/x/log.txt" is sent as "log.txt". A path without "/" is used whole.
                    int splitPos = fileLocation.lastIndexOf("/");
                    if (splitPos >= 0)
                        fileName = fileLocation.substring(splitPos + 1);

                    if (upd.rawUpdate(this.sessionId, getFileContent(fileLocation), fileName)) {
                        cntSuccess ++;
                    }
                }
                catch (Exception ex) {

                }
            }
        }
        catch(Exception ex) {

        }

        return cntSuccess;
    }

    public void notifySessionUpload(Context context) throws Exception {
        NotifySessionUpload nsu = new NotifySessionUpload(context);
        nsu.notifySession(this.sessionId);
    }

    /**
     * Sizes the buffer from File.length() and returns null on IOException, such as a missing file.
     * That null then makes the upload throw, and the file is skipped.
     */
    private static byte[] getFileContent(String fileLocation) {
        File file = new File(fileLocation);
        byte[] buf = new byte[(int) file.length()];
        byte[] ret = null;

        try {
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(file));
            in.read(buf, 0, buf.length);
            in.close();
            ret = buf;
        } catch (IOException e) {

        }

        return ret;
    }
}
