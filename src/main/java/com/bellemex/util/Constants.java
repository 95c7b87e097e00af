package com.bellemex.util;

/**
 * Constants used in several areas of the code across the app
 */
public class Constants {
	
	/**
	 * Both values go into every ad request URL: VERSION as ver, MODE as mode.
	 */
	public static final String MODE = "0";
	public static final String VERSION = "2.2";
	
}
