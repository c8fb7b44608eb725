/*
 * A class with no fields or methods, so it holds no state.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public class RelayWeekScheduler
{
}
