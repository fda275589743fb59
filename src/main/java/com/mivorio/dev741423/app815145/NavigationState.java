/*
 * Static fields, so they last only as long as the process; a restart loses the saved position.
 */
package com.mivorio.dev741423.app815145;

/**
 * The dashboard position to scroll back to when the dashboard is rebuilt after a configuration
 * change. Launching a screen from the dashboard clears it.
 */
public class NavigationState {
	public static boolean restoring;
	public static int restorePosition;
}
