/*
 * Holds the service endpoint constants: MAIN_DOMAIN, which AddContactPost posts to, is the private
 * base address plus "index.php".
 */
package com.symerio.buca.util;

public abstract class BUCAKey {
	private static final String DOMAIN = "https://www.app.example/jsonService/";
	public static final String MAIN_DOMAIN = DOMAIN + "index.php";

	public static final String SENDER_ID = "YOUR_SENDER_ID";
}
