/*
 * Callbacks a renderer uses to reach its host; ActivityReporter implements them for MainActivity.
 */
package com.synolia.spacerace;

public interface Reporter {

	void finishActivity();
	
	void onStateChange(int state);
	
	void setRenderOnDemand(boolean onDemand);
	
	void requestRedraw();
	
	void rateApp();
}
