package com.symerio.buca.model;

import java.io.Serializable;

/**
 *This is for the Events of the user.
 */

public class UserEvents implements Serializable{
	
	/**
	 * Keep unchanged; a different value stops earlier serialized events from deserializing.
	 */
	private static final long serialVersionUID = 67519816691328134L;
	
	public String _ID = "";
	public String title = "";
	public String email = "";
	public String description = "";
	public String date = "";

}
