/*
 * Holds one call log entry as four strings, all empty by default.
 */
package com.symerio.buca.model;

public class UserCallLog {
	
	public String phone = "";
	public String callType = "";
	public String callDate = "";
	public String callDuration = "";

}
