/*
 * Chooses how power readings are combined when samples are aggregated: average or maximum.
 */
package it.resis.elios4you.framework.data;

public enum  AggregationMethod {
    AVERAGE,
    MAX
}
