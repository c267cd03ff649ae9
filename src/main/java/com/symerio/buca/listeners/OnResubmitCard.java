/*
 * Callback pair: success passes front and back card strings, failure a message.
 */
package com.symerio.buca.listeners;

public interface OnResubmitCard {
	
	void onSubmitted(String frontCard, String backCard);
	void onFailed(String message);

}
