/*
 * Declares an empty public class that has no fields and no methods.
 */
package it.resis.elios4you.framework.utilities;

public class CustomDeviceInformation {
}
