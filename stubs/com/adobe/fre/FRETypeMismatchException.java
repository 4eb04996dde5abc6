// Stand-in for the Adobe AIR runtime's Java API: a value is not of the type asked for.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
}
