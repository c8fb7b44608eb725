/*
 * Small replacement of the ksoap2 library (org.ksoap2), written for this project because no
 * registry serves ksoap2. SoapObject holds a named element with its properties in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An element of a SOAP message: namespace, name and its properties in order. A property value is a
 * nested SoapObject or, for a leaf element of an answer, its text (what ksoap2's SoapPrimitive gives
 * through toString).
 */
public class SoapObject
{
	protected String namespace;
	protected String name;
	protected ArrayList<String> propertyNames = new ArrayList<String>();
	protected ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return propertyValues.size();
	}

	public Object getProperty(int index)
	{
		return propertyValues.get(index);
	}

	/**
	 * Value of the first property with that name; as in ksoap2, an unknown name throws.
	 */
	public Object getProperty(String name)
	{
		int index = propertyNames.indexOf(name);
		if (index < 0) throw new RuntimeException("illegal property: " + name);
		return propertyValues.get(index);
	}

	String getPropertyName(int index)
	{
		return propertyNames.get(index);
	}
}
