package it.resis.elios4you.data.analysis;

/**
 * A calculated value of an analysis, keyed by its PropertyType, with the format (String.format,
 * "%.2f" when none is given), prefix and suffix used to show it.
 */
public class Property
{
	private PropertyType property;
	private Object value;
	private String format;
	private String prefix;
	private String suffix;

	public Property(PropertyType property, Object value)
	{
		this(property, value, "%.2f");
	}

	public Property(PropertyType property, Object value, String format)
	{
		this(property, value, format, null, null);
	}

	public Property(PropertyType property, Object value, String format, String prefix, String suffix)
	{
		this.property = property;
		this.value = value;
		this.format = format;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public PropertyType getProperty()
	{
		return property;
	}

	public Object getValue()
	{
		return value;
	}

	public float getFloat()
	{
		return ((Number)value).floatValue();
	}

	/**
	 * Prefix + formatted value + suffix; a null prefix or suffix adds nothing. For example 3.14159
	 * with "%.2f" and suffix " kWh" gives "3.14 kWh".
	 */
	public String getFormattedValue()
	{
		return (prefix == null ? "" : prefix) + String.format(format, value) + (suffix == null ? "" : suffix);
	}
}
