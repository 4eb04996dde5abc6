// Stand-in for the Adobe AIR runtime's Java API: no AS3 class of that name.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
	public FRENoSuchNameException(String name) {
		super(name);
	}
}
