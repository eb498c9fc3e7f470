/*
 * Applies a queued pitch and roll to the renderer's setTilt unchanged, on the GL thread.
 */
package com.synolia.render;

class MoveTask implements Runnable {
	final RenderView view;
	final float dx, dy;
	
	MoveTask(RenderView v, float dx, float dy) {
		this.view = v;
		this.dx = dx;
		this.dy = dy;
	}
	
	@Override
	public void run() {
		view.renderer.setTilt(dx,dy);
	}
}
