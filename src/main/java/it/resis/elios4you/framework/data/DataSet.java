/*
 * Named bag of properties held in a ConcurrentHashMap, with a valid flag marking whether its
 * contents are usable. Bulk addSet calls copy entries in and mark the set valid, while addProperty
 * adds single entries without touching the flag, and clear empties the map and invalidates it.
 * Typed getters cast the stored value and fall back to a default on a missing key or wrong type.
 */
package it.resis.elios4you.framework.data;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DataSet
{
    public static final String TAG = "DataSet";

	/*** FIELDS ***/
    protected String name;
    protected boolean valid = false;
    /**
     * ConcurrentHashMap rejects null keys and values, so any put with a null name or value throws
     * NullPointerException.
     */
    protected ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();

    /*** PROPERTIES ***/
    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean value)
    {
        this.valid = value;
    }

    /*** PUBLIC METHODS ***/
    public void invalidate() {
        // Keeps the properties; only the flag changes, unlike clear.
        this.valid = false;
    }

    public void clear() {
        this.properties.clear();
        this.valid = false;
    }

    public void addSet(ConcurrentHashMap<String, Object> set)
    {
        // Entries with an existing key are overwritten, not merged; the set becomes valid even
        // when the source map is empty.
        for (String key : ((AbstractMap<String, Object>) set).keySet()) {
            this.properties.put(key, set.get(key));
        }
        this.valid = true;
    }

    public void addSet(HashMap<String, Object> set)
    {
        for(String key : set.keySet())
        {
            // A null key or value in the HashMap makes put throw, leaving earlier entries copied
            // and the valid flag unchanged.
            this.properties.put(key, set.get(key));
        }
        this.valid = true;
    }

    public void addProperty(String name, Object value)
    {
        this.properties.put(name, value);
    }

    public boolean contains(String name)
    {
        return this.properties.containsKey(name);
    }

    public ConcurrentHashMap<String, Object> getProperties()
    {
        // Returns the live map, not a copy, so changes made by callers show up in this set.
        return this.properties;
    }

    public Object getObject(String name)
    {
        return this.properties.get(name);
    }

    public String getString(String name)
    {
        try
        {
            // A missing key returns null, since casting null succeeds; only a non-String value
            // reaches the catch and yields an empty string.
            return (String) this.properties.get(name);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public float getFloat(String name)
    {
        try
        {
            // Unboxing a missing entry throws NullPointerException and a non-Float value throws
            // ClassCastException; both yield 0.
            return (Float) this.properties.get(name);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public boolean getBoolean(String name)
    {
        try
        {
            return (Boolean) this.properties.get(name);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public long getLong(String name)
    {
        try
        {
            // An Integer stored under the name fails the Long cast and yields 0, not its value.
            return (Long) this.properties.get(name);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public int getInt(String name)
    {
        try {
            return (Integer) this.properties.get(name);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        if (this.name == null)
            return "DataSet()";
        else
            return "DataSet(" + this.name + ")";
    }

    public void remove(String name) {
        this.properties.remove(name);
    }
}
