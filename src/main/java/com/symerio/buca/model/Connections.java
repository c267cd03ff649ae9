/*
 * Plain holder for an ID, a name and a selection flag.
 */
package com.symerio.buca.model;

public class Connections {
	
	public String ID = "";
	public String name = "";
	public boolean isSelect = false;

}
