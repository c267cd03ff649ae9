/*
 * Holds a tag's name and ID with a count starting at zero.
 */
package com.symerio.buca.model;

public class Tags {
	
	public String tagName = "";
	public String tagId  = "";
	public int count = 0;

}
