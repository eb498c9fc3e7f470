/*
 * Implements Reporter by forwarding each call to a MainActivity. State changes and market opening
 * are posted to the UI thread as task objects through runOnUiThread, while render-mode and redraw
 * calls go straight to the activity's renderer.
 */
package com.synolia.spacerace;

class ActivityReporter implements Reporter {

	final MainActivity activity;
	
	ActivityReporter(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void finishActivity() {
		activity.finish();
	}
	
	@Override
	public void onStateChange(int state) {
		activity.runOnUiThread(new StateChangeTask(this, state));	
	}
	
	@Override
	public void setRenderOnDemand(boolean onDemand) {
		activity.renderer.setRenderOnDemand(onDemand);		
	}
	
	@Override
	public void requestRedraw() {
		activity.renderer.requestRender();		
	}
	
	@Override
	public void rateApp() {
		activity.runOnUiThread(new MarketOpener(this));		
	}
}
