// Stand-in for the Adobe AIR runtime's Java API: an AS3 value (String, Boolean, int, or an Object's properties).
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {
	final Object value;

	FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	/** Only the class "Object" is known; the args are ignored. */
	public static FREObject newObject(String className, FREObject[] args) throws FRENoSuchNameException {
		if (!"Object".equals(className)) throw new FRENoSuchNameException(className);
		return new FREObject(new HashMap<String, FREObject>());
	}

	/** AS3 null gives null. */
	public String getAsString() throws FRETypeMismatchException {
		if (value != null && !(value instanceof String)) throw new FRETypeMismatchException();
		return (String) value;
	}

	public boolean getAsBool() throws FRETypeMismatchException {
		if (!(value instanceof Boolean)) throw new FRETypeMismatchException();
		return (Boolean) value;
	}

	public int getAsInt() throws FRETypeMismatchException {
		if (!(value instanceof Integer)) throw new FRETypeMismatchException();
		return (Integer) value;
	}

	@SuppressWarnings("unchecked")
	private Map<String, FREObject> properties() throws FRETypeMismatchException {
		if (!(value instanceof Map)) throw new FRETypeMismatchException();
		return (Map<String, FREObject>) value;
	}

	public FREObject getProperty(String name) throws FRETypeMismatchException {
		return properties().get(name);
	}

	public void setProperty(String name, FREObject value) throws FRETypeMismatchException {
		properties().put(name, value);
	}

	/** The value as the host prints it; an Object as {name=value, ...}. */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
