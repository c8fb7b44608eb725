/*
 * Tariff modes that decide how withdrawn energy is priced: unset, one flat rate, or a
 * peak/off-peak split.
 */
package it.resis.elios4you.data.economy.uk;

public enum EnergyManagementType {
    NOT_SET(0),

    FLAT(1),
    ECONOMY_X(2);

    private int code;

    EnergyManagementType(int code){this.code = code;}

    public int getCode() {
        return code;
    }
}
