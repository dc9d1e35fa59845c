package com.dalnonex.android.touchtest;

/**
 * What a session drives: a native (or hybrid) app, or a web page through TouchTest Web.
 */
public enum TTPlatform {
	NATIVE_AND_HYBRID,
	TOUCHTEST_WEB
}
