package com.synolia.spacerace;

/**
 * Callbacks from the game renderer to its host; ActivityReporter implements them.
 */
public interface Reporter {

	void finishActivity();
	
	void onStateChange(int state);
	
	void setRendering(boolean isRendering);
	
	void requestRedraw();
	
	void rateApp();
}
