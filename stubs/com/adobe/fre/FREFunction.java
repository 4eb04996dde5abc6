// Stand-in for the Adobe AIR runtime's Java API: a function AS3 calls by the name the context maps it to.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext ctx, FREObject[] args);
}
