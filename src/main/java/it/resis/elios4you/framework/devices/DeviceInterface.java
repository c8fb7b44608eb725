/*
 * Empty public class with no fields or methods.
 */
package it.resis.elios4you.framework.devices;

public class DeviceInterface {
}
