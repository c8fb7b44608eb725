/*
 * One name/value pair that callWebService adds to a SOAP request.
 */
package it.resis.elios4you.framework.webservices;

public class WebServiceCallProperty {
    public String name;
    public String value;

    public WebServiceCallProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
