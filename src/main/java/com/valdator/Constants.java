/*
 * Holds one static string constant for other classes to read.
 */
package com.valdator;

public class Constants {
	/** The secret the chat server shares with the app for the X-MCHAT digest; a placeholder. */
	public static final String MCHAT_SECRET = "YOUR_MCHAT_SECRET";
}
