/*
 * Sizes a sprite to a rectangle and places it there; load then stretches the drawable over it.
 */
package com.synolia.render;

import android.graphics.RectF;

/**
 * A drawable stretched over a screen area.
 */
public class RectSprite extends SpriteQuad {

	public RectSprite(RectF area, int resId) {
		this.resId = resId;
		width = (int) area.width();
		height = (int) area.height();
		setPosition(area.left, area.top);
	}
}
