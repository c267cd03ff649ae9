/*
 * Holds one phone number with its type, both empty by default.
 */
package com.symerio.buca.model;

public class Phones {
	public String phoneType = "";
	public String phoneNumber = "";

}
