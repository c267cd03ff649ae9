package com.symerio.buca.listeners;

/**
 * Registration outcome: two login variants, one with a string, one with a sync flag.
 */
public interface OnRegisterListener {
	void onLoginWithSync(String in);
	void onLoginWith(boolean syncCard);
	void onFailure(String in);
}
