/*
 * Builds the star-system selection screen as a row of four buttons with labels and icons. Systems
 * beyond the reached level are shown disabled with gray text. Button spacing and gaps depend on
 * mode, and the screen's resources are loaded once all buttons exist.
 */
package com.synolia.spacerace;

import android.content.Context;

import com.synolia.render.LabeledSprite;
import com.synolia.render.TextSprite;

import javax.microedition.khronos.opengles.GL10;

/** 
 * A screen for selecting a star system.
 */
class SystemSelectPanel extends Screen {

	public SystemSelectPanel(Context context, int surfaceSetting) {
		super(3, context, surfaceSetting);
	}

	/**
	 * The number of unlocked systems comes from bestLevel/10. For example, bestLevel 25 gives 2,
	 * so systems 1 to 3 are active and system 4 is disabled.
	 */
	public void layoutLevels(GL10 gl, float width, float height, int bestLevel) {
		layout(width, height, (mode > 1) ? R.drawable.start_bk_l : R.drawable.start_bk, null);
		int frameSpacing = (mode > 0) ? 24 : 2;
		spacing = (mode > 1) ? 192 : 160;
		// Mode 0 gives a spacing of 96, mode 1 gives 160, and higher modes give 192.
		spacing = (mode == 0) ? 96 : spacing;
		int systemCount = 4;
		// Index 0 is left empty; buttons 1 to 4 are stored at the index that matches their
		// TextSprite id.
		buttons = new TextSprite[systemCount+1];	      	
		showTitle(R.string.select_system);
		// The row is centred on the spacing alone and then shifted by 24. For example, width 1000
		// with spacing 160 starts at 24 + (1000 - 640)/2 = 204.
		float left = 24.f + (width - systemCount * spacing)/2.f;
		float space = (height - spacing*2) / 2.f;
		float top = space + titleLabel.height/2;
	    for (int i=1; i<buttons.length; ++i) { // one button per system, left to right
	    	boolean disabled = (i-1 > (int)(bestLevel/10.f));
	    	buttons[i] = new TextSprite(i);
			int label = R.string.alpha;
			int icon = disabled ? R.drawable.level_1d : R.drawable.level_1;
			if (2==i) {
	    		label = R.string.beta;
	    		icon = disabled ? R.drawable.level_2d : R.drawable.level_2;
	    	} else if (3==i) {
	    		label = R.string.gamma;
	    		icon = disabled ? R.drawable.level_3d : R.drawable.level_3;
	    	} else if (4==i) {
	    		label = R.string.delta;
	    		icon = disabled ? R.drawable.level_4d : R.drawable.level_4;
	    	}
			buttons[i].setImageResources(icon, 
					R.drawable.frame_active, R.drawable.frame_neon, R.drawable.frame_disabled, true);
			buttons[i].setSize(spacing, (int)(height - top) - frameSpacing, true);
			buttons[i].setPosition(left, top);
	    	buttons[i].setText(context.getString(label), 
	    			disabled ? context.getResources().getColor(R.color.graytext) : context.getResources().getColor(R.color.bluetext), LabeledSprite.sizeForLevel(padding));
	    	if (disabled) {
	    		buttons[i].setActive(false);
	    	}
	    	// Each step adds the spacing and half the frame gap, for example 160 + 12 = 172 in
	    	// mode 1.
	    	left += (spacing+frameSpacing/2);
	    } 
	    loadResources(gl, context);
	}

}
