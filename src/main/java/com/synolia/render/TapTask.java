/*
 * Delivers a queued touch to the renderer's onTouch, with tapped true for a press and false for a
 * release.
 */
package com.synolia.render;

class TapTask implements Runnable {
	final RenderView view;
	final float dx, dy;
	final boolean tapped;
	
	TapTask(RenderView v, float dx, float dy, boolean tapped) {
		this.view = v;
		this.dx = dx;
		this.dy = dy;
		this.tapped = tapped;
	}
	
	@Override
	public void run() {
		view.renderer.onTouch(dx,dy,tapped);
	}
}
