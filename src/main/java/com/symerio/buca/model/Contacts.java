/*
 * Holds only a selection flag, false until set.
 */
package com.symerio.buca.model;

public class Contacts {
	
	public boolean isSelected = false;

}
