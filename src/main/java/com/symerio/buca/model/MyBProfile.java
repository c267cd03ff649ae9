/*
 * Plain holder for a profile's ID, name, sharing flags, contacts text and contact count; isPublic
 * starts true, other flags false.
 */
package com.symerio.buca.model;

public class MyBProfile {
	
	public String _ID = "";
	public String name= "";
	public boolean isPending;
	public boolean isPublic = true;
	public boolean isShare= false;
	public String contacts = "";
	public boolean tickers = false;
	public boolean isSelected = false;
	public int totalContact = 0;

}
