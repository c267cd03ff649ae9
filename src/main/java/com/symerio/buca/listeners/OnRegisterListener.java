package com.symerio.buca.listeners;

/**
 * Registration outcome: two login variants, one with the server's status, one with a BUCA ID flag.
 */
public interface OnRegisterListener {
	void onLoginWithSync(String status);
	void onLoginWith(boolean isBUCAID);
	void onFailure(String errorMessage);
}
