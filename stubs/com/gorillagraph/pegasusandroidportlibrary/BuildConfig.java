// Stand-in for the maker's port library (not served): only its DEBUG flag.
package com.gorillagraph.pegasusandroidportlibrary;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
