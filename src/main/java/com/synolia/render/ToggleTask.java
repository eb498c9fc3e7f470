/*
 * Sets the renderer's running flag, index 1 of its control flags, from a queued value.
 */
package com.synolia.render;

class ToggleTask implements Runnable {
	final RenderView view;
	final boolean enabled;
	
	ToggleTask(RenderView v, boolean en) {
		this.view = v;
		this.enabled = en;
	}
	
	@Override
	public void run() {
		view.renderer.setRunning(enabled);
	}
}
