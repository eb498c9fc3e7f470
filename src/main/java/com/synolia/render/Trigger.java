/*
 * Holds a renderer, a button index and a pressed state as one plain record.
 */
package com.synolia.render;

public class Trigger {
	public int index=-1;
	public boolean pressed=false;
	final BaseRenderer renderer;
	
	public Trigger(BaseRenderer r, int idx, boolean press) {
		this.renderer = r;
		this.index = idx;
		this.pressed = press;
	}
}
