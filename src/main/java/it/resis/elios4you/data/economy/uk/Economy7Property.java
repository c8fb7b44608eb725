/*
 * Lists the keys under which UK tariff results are stored as analysis properties or table rows.
 * Each key carries a fixed numeric code, returned by getCode for the PropertyType interface.
 */
package it.resis.elios4you.data.economy.uk;

import it.resis.elios4you.data.analysis.PropertyType;

public enum Economy7Property implements PropertyType {
    WITHDRAWN_PEAK_ENERGY(0x40),
    WITHDRAWN_PEAK_CASH(0x41),
    WITHDRAWN_OFF_PEAK_ENERGY(0x42),
    WITHDRAWN_OFF_PEAK_CASH(0x43),

    CONSUMED_PEAK_ENERGY(0x44),
    CONSUMED_OFF_PEAK_ENERGY(0x45),

    WITHDRAWN_CASH(0x46),
    SELF_CONSUMED_CASH(0x47),
    SOLD_ENERGY_CASH(0x48),
    PRODUCED_ENERGY_CASH(0x49),

    //INTERNAL USE

    WITHDRAWN_OFF_PEAK(0x5A),
    CONSUMED_PEAK(0x5B),
    WITHDRAWN_PEAK(0x5C),

    MONEY_GAIN(0x5D);

    protected int code;

    Economy7Property(int code){this.code = code;}

    public int getCode() {
        return code;
    }
}
