package com.synolia.spacerace;

import android.view.View;

/**
 * Runs on the UI thread and applies a renderer state to screen wake, ads, hint and rendering mode.
 */
class StateChangeTask implements Runnable {

	final ActivityReporter owner;
	final int state;
	
	StateChangeTask(ActivityReporter owner, int state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void run() {
		
		if (null != owner.activity.renderer) {
			
			// The screen is kept awake only in state 0.
			if (0 ==  state)
				owner.activity.renderer.setKeepScreenOn(true);
			else
				owner.activity.renderer.setKeepScreenOn(false);
			//states 5 and 2 leave ads, hint and rendering untouched
			if (5 != state && 2 != state) {
				
				// Ads show only in states 7 and 8; every other handled state hides them.
				if (8 ==  state || 7 ==  state)
					owner.activity.showAd(1);							
				else							
					owner.activity.hideAd();
				
				if (null != owner.activity.hint)
					if (0 == state)
						owner.activity.hint.setVisibility(View.VISIBLE);
					else
						owner.activity.hint.setVisibility(View.GONE);
				
				owner.activity.renderer.setRenderOnDemand(false);
				
				// The menus (states 1, 7 and 8) render on demand; all other handled states end up
				// rendering continuously.
				if (1 == state || 7 == state || 8 ==  state)
					owner.activity.renderer.setRenderOnDemand(true);				
			}
		}
	}

}
