/*
 * Holds an ID defaulting to "0", a name and a selection flag.
 */
package com.symerio.buca.model;

public class SyncContact {

	public String id = "0";
	public String name = "";
	public boolean isSelect = false;

}
