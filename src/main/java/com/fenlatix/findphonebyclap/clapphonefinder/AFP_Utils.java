/*
 * Holds a single shared static int, positions, starting at zero.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

public class AFP_Utils {

	public static int positions = 0;
}
