/*
 * Wraps one int resource ID, set by constructor or setter; the no-argument constructor leaves it
 * 0.
 */
package com.symerio.buca.model;

public class Imagedata {
	
	private int setResourceId;
	
	public Imagedata(){}
	
	public Imagedata(int rid){
		this.setResourceId=rid;
	}

	public int getSetResourceId() {
		return setResourceId;
	}

	public void setSetResourceId(int setResourceId) {
		this.setResourceId = setResourceId;
	}

}
