// Stand-in for the Adobe AIR runtime's Java API: an AS3 Array of a fixed length.
package com.adobe.fre;

public class FREArray extends FREObject {
	private FREArray(int length) {
		super(new FREObject[length]);
	}

	public static FREArray newArray(int length) {
		return new FREArray(length);
	}

	public long getLength() {
		return ((FREObject[]) value).length;
	}

	public FREObject getObjectAt(long index) {
		return ((FREObject[]) value)[(int) index];
	}

	public void setObjectAt(long index, FREObject object) {
		((FREObject[]) value)[(int) index] = object;
	}
}
