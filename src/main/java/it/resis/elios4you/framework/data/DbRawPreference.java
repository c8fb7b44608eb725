/*
 * Plain record of one stored preference: name, value, default, type name and whether it is set.
 */
package it.resis.elios4you.framework.data;

public class DbRawPreference {
    public String name;
    public String value;
    public String defaultValue;
    public String valueType;
    public boolean isSet = false;
}
