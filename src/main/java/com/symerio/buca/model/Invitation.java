/*
 * Plain holder for an invitation's sender details and receiving user ID; ID fields default to "0",
 * text fields to empty.
 */
package com.symerio.buca.model;

public class Invitation {
	
	public String inviteId = "0";
	public String sender_userID = "0";
	public String sender_profileID = "0";
	public String sender_email = "";
	public String sender_name = "";
	public String sender_note = "";
	public String sender_bucaID = "";
	public String myuserID = "0";

}
