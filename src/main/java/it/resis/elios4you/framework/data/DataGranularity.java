/*
 * Time resolutions for data: quarter hour, hour, day or month.
 */
package it.resis.elios4you.framework.data;

public enum  DataGranularity {
    QUARTER_OF_HOUR,
    HOUR,
    DAY,
    MONTH
}
