/*
 * Turns a queued drag into tilt by dividing it by 20, so a 40 px move gives 2.
 */
package com.synolia.render;

class ScrollTask implements Runnable {
	final RenderView view;
	final float dx, dy;
	
	ScrollTask(RenderView v, float dx, float dy) {
		this.view = v;
		this.dx = dx;
		this.dy = dy;
	}
	
	@Override
	public void run() {
		view.renderer.setTilt(dx/20f, dy/20f);
	}
}
