/*
 * The power-flow states chosen by getSynopticState: ERROR for an invalid data set and NONE for
 * unmatched values.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public enum SynopticState
{
      NONE

    , IDLE
    , PRODUCTION_INTAKE
    , PRODUCTION_CONSUMPTION
    , PRODUCTION_CONSUMPTION_WITHDRAWAL
    , PRODUCTION_CONSUMPTION_INTAKE
    , CONSUMPTION_WITHDRAWAL

    , ERROR
}
