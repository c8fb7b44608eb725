/*
 * Two send outcomes, each with a fixed code: success 0, error 1.
 */
package it.resis.elios4you.activities.helpdesk;

public enum SendDataResponse {
    
    SEND_OK (0),
    SEND_ERROR (1);
    
    private int code;
    
    private SendDataResponse(int c) {code = c;}
    
    public int getCode() {return code;}
    
}
