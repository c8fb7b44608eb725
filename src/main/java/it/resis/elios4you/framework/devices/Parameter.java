/*
 * Holds a named value stored as text. Typed constructors and setters convert with String.valueOf,
 * and typed getters parse the text back. Every constructor starts the modified flag false.
 * setValue sets it only when the new text differs, markAsModified forces it, and
 * clearModificationFlag resets it. Configuration and PowerReducerConfiguration read and reset this
 * flag.
 */
package it.resis.elios4you.framework.devices;

public class Parameter {

	public final static String TAG = "Parameter";
	private String name;
	private String value;
	private boolean modified;
	private String extraInfo;

	public boolean isModified() {
		return modified;
	}

	/**
	 * Always returns true.
	 */
	public boolean markAsModified() {
		modified = true;
		return true;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Float getValueAsFloat() {
		// These parsing getters throw when the value is null or is not in the type's text format.
		return Float.parseFloat(value);
	}

	public int getValueAsInt() {
		return Integer.parseInt(value);
	}

	public long getValueAsLong() {
		return Long.parseLong(value);
	}

	public boolean getValueAsBoolean() {
		// Returns false for any text other than "true" in any letter case, including null.
		return Boolean.parseBoolean(value);
	}

	public boolean isEqualAsFloat(Float f1) {
		// Equal within 0.00001. Example: a value of "0.1" compared with 0.100001f differs by about
		// 0.000001, so the result is true.
		return Math.abs(f1 - getValueAsFloat()) < 0.00001f;
	}

	public void setValue(float newValue) {
		// String.valueOf(10f) is "10.0", so setting 10f on a value of "10" counts as a change and
		// marks the parameter modified.
		setValue(String.valueOf(newValue));
	}

	public void setValue(int newValue) {
		setValue(String.valueOf(newValue));
	}

	public void setValue(long newValue) {
		setValue(String.valueOf(newValue));
	}

	public void setValue(boolean newValue) {
		setValue(String.valueOf(newValue));
	}

	public void setValue(String newValue) {
		// Setting the same text leaves the modified flag untouched. Example: value "5" with
		// setValue(5) returns here.
		if (newValue.equals(value))
			return;
		value = newValue;
		modified = true;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * The value stays null until set.
	 */
	public Parameter(String name) {
		this.name = name;
		modified = false;
	}

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
		modified = false;
	}

	public Parameter(String name, int value) {
		this.name = name;
		this.value = String.valueOf(value);
		modified = false;
	}

	public Parameter(String name, long value) {
		this.name = name;
		this.value = String.valueOf(value);
		modified = false;
	}

	public Parameter(String name, float value) {
		this.name = name;
		this.value = String.valueOf(value);
		modified = false;
	}

	public Parameter(String name, boolean value) {
		this.name = name;
		this.value = String.valueOf(value);
		modified = false;
	}

	public void clearModificationFlag() {
		modified = false;
	}

	@Override
	public String toString() {
		return "Parameter(" + name + ":" + value + ")";
	}
}
