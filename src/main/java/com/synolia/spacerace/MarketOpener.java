/*
 * Runnable that calls openMarket on the owner's activity, run on the UI thread.
 */
package com.synolia.spacerace;

class MarketOpener implements Runnable {

	final ActivityReporter owner;
	
	MarketOpener(ActivityReporter owner) {
		
		this.owner = owner;
	}
	
	@Override
	public void run() {

		owner.activity.openMarket();
	}
}
