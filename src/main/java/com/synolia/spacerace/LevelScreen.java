/*
 * Lays out a level-select screen for the block of levels starting at firstLevel: a back button
 * plus ten level buttons in two rows of five. Each button shows its level number and an icon
 * chosen from the saved score, and levels beyond the user's reached level are locked. Screen
 * supplies the layout, title and resource loading.
 */
package com.synolia.spacerace;

import android.content.Context;
import android.content.res.Resources;

import com.synolia.render.LabeledSprite;
import com.synolia.render.TextSprite;

import javax.microedition.khronos.opengles.GL10;

class LevelScreen extends Screen {

	public LevelScreen(Context context, int surfaceSetting) {		
		super(1, context, surfaceSetting);
	}
	
	/**
	 * The thresholds are strict, so a score of 750 gives bonus1 and 751 gives bonus2.
	 */
	public static int getBonusDrawable(int score) {
		
		return (score > 900 ? R.drawable.bonus3 : score > 750 ? R.drawable.bonus2 : score > 300 ? R.drawable.bonus1 : R.drawable.bonus0);
	}
	
	/**
	 * 
	 * @param gl
	 * @param width
	 * @param height
	 * @param userInfo
	 * @param firstLevel
	 */
	public void layoutLevels(GL10 gl, float width, float height, UserInfo userInfo, int firstLevel) {
		
		layout(width,  height, (mode > 1 ? R.drawable.start_bk_l : R.drawable.start_bk), userInfo);
		
		// showTitle fills slot 0 with the back button, so the array must exist before that call;
		// slots 1 to 10 hold the levels.
		buttons = new TextSprite[11];
		
		final int titleId = (firstLevel < 10 ? R.string.alpha : firstLevel < 20 ? R.string.beta : firstLevel < 30 ? R.string.gamma : R.string.delta);
		
		showTitle(titleId);
		
		final int inset = (mode > 0 ? 24 : 2);
		
		spacing = (mode > 1 ? 160 : 128);

		if (0 == mode)
			spacing = 96;
			
		//Set up 10 levels
		float xpos = (width - spacing)/2 - (spacing + inset) * 2;
		float ypos = titleLabel.height + inset;
		
		// xhome keeps the first column's x, chosen so the middle of five columns is centered:
		// width 800 in mode 1 gives 336 - 2 * 152 = 32.
		float xhome = xpos;
		
		int levelCount = buttons.length;
		
		final Resources res = context.getResources();
		
		for (int i = 1; i < levelCount; i++) {
			
			// With firstLevel 10 and reached level 12, buttons 1 to 3 (labels 11 to 13) are
			// unlocked.
			final boolean active = ((i - 1 + firstLevel) <= userInfo.level);
			
			buttons[i] = new TextSprite(i);
						
			// Reads scores up to index firstLevel + 9, so firstLevel may be at most 30 for 40
			// slots. An unlocked level with score 0 shows the plain icon.
			buttons[i].setImageResources((active ? (0 == userInfo.scores[i+firstLevel-1]) ? R.drawable.level_ico : getBonusDrawable(userInfo.scores[i+firstLevel-1]) : R.drawable.level_locked_ico), 
										 R.drawable.frame_active, R.drawable.frame_neon, R.drawable.frame_disabled, true);			
			buttons[i].setSize(spacing, spacing, true);
			buttons[i].setPosition(xpos, ypos);
			buttons[i].setText("" + (i + firstLevel), 
							   (active ? res.getColor(R.color.whitetext) : res.getColor(R.color.graytext)),
					/* Font Scale  */LabeledSprite.sizeForLevel(labelSize));
			
			if (!active)
				buttons[i].setActive(false);
			
			// After the fifth button the cursor returns to the first column, one row down.
			if (i == (buttons.length/2)) {
				xpos = xhome;
				ypos += spacing + inset;
			}
			else
				xpos += spacing + inset; 
		}
		
		//Load any resources we just built...and setup positions...
		loadResources(gl, context);
		
	}	
}
