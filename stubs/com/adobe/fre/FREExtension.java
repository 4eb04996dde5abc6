// Stand-in for the Adobe AIR runtime's Java API: the extension the runtime loads and asks for contexts.
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String contextType);

	void dispose();

	void initialize();
}
