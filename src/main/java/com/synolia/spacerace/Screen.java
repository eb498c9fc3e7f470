package com.synolia.spacerace;

import android.content.Context;
import android.graphics.RectF;

import com.synolia.render.RectSprite;
import com.synolia.render.TextSprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * A basic screen with layout, controls and touch logic.
 *
 */
class Screen {
	
	private int screenId = 0;
	MessagePanel titleLabel = null;
	private MessagePanel scoreLabel = null;
	private RectSprite background = null;
	Context context = null;
	public TextSprite[] buttons = null;
	int mode = 1;
	int margin = 1;
	int padding = 2;
	int labelSize = 3;
	float width = 0;
	float height = 0;
	/**
	 * -1 means nothing selected; render returns this value.
	 */
	int selectedIndex = -1;
	int spacing = 50;
	
	Screen(int id, Context ctx, int surfaceSetting) {
		screenId = id;
		context = ctx;
		mode = surfaceSetting;
	}
	
	public void resetSelection() {
		selectedIndex = -1;
	}
	
	/**
	 * Sets up the screen size, background and the total score label.
	 * @param width
	 * @param height
	 * @param backgroundId
	 * @param userInfo
	 */
	void layout(float width, float height, int backgroundId, UserInfo userInfo) {

		int totalScore = 0;
				
		// With no user info or no scores the total stays 0, and no score label is built.
		if (null != userInfo && null != userInfo.scores)
			for (int i = 0; i < userInfo.scores.length; i++) 
				totalScore += userInfo.scores[i]; 								
		
		this.width = width;
		this.height = height;
		
		// Default gap is a third of the width. Mode 0 overrides it: width 800 gives 400 - 24 =
		// 376.
		spacing = (int) (this.width / 3);
		
		// 12 px inset in modes 1 and 2, 2 px in mode 0.
		int inset = (mode > 0 ? 12 : 2);
		
		if (0 == mode) {
			margin = 0;
			padding = 0;
			labelSize = 1;
			spacing = (int) ((this.width/2) - (2 * 12));
		} else if (2 == mode) {
			margin = 1;
			padding = 3;
			labelSize = 3;	
		}	
		
		// Built only once, so later layouts with another backgroundId keep the first background.
		if (null == background)
			background = new RectSprite(new RectF(0, 0, this.width, this.height), backgroundId);
		
            	// Created once, and only for a nonzero total; later layouts do not change its
            	// text.
            	if (0 != totalScore && null == scoreLabel) {
            		
            		scoreLabel = new MessagePanel(context, -2, -1, labelSize);  
            		scoreLabel.setDimensions((int) this.width / 2, -1, 0);
            		String score = context.getString(R.string.total_score, totalScore);
            		scoreLabel.setTextColor(context.getResources().getColor(R.color.whitetext));
            		scoreLabel.layoutText(score, null, null, false, true, mode);
            		// Lower right quarter: with width 800, height 480 and inset 12, x = 424 and y
            		// = 456 minus the label height.
            		scoreLabel.setPosition(this.width / 2 + inset * 2, this.height - scoreLabel.height - inset * 2);
            	}
	}
	
	/**
	 * Updates the selected index from a touch at the given point.
	 * @param x
	 * @param y
	 * @param down
	 * @param press
	 */
	public void onTouch(float x, float y, boolean down, boolean press) {
		
		// -10 marks "no hit" and keeps the previous selection.
		int selected = -10;
		
		// Requires buttons to be set; unlike draw, this does not check for null.
		for (TextSprite f : buttons) {
			
			if (null != f && f.bounds.contains(x, y)) {
				
				// With press, any hit selects, and a release toggles the button's active state.
				// Without press, only active buttons select, on touch down, and they switch to
				// their alternate image.
				if (press) {
					
					selected = f.zIndex;
				
					if (!down)
						//To allow two states of an image
						f.setActive(!f.isActive());
					
				} else if (f.isActive() && down) {	
					
					selected = f.zIndex;
					
					f.setAlternate(true);
				}
			}
		}			
		
		if (-10 != selected)
			selectedIndex = selected;	
	}
	
	/**
	 * Creates the back button and, if a title is given, the title label.
	 * @param titleId string resource id, or -1 for no title
	 */
	void showTitle(int titleId) {
		
		String title = null;
		
		// -1 skips the title, and any earlier titleLabel is kept.
		if (-1 != titleId)
			title = context.getString(titleId);
		
		int inset = (mode > 0 ? 12 : 2);
		
		// Slot 0 always becomes the back button, 64 px, at the bottom left.
		if (null != buttons) {
			//Setup Buttons
			buttons[0] = new TextSprite(0, null, R.drawable.ico_prev, R.drawable.button_top, R.drawable.button_top_press, 64);
			buttons[0].setPosition(inset, height - inset - 64);		
		}
		
		if (null != title) {
			
        	titleLabel = new MessagePanel(context, -1, -1, labelSize);
        	titleLabel.setTextColor(context.getResources().getColor(R.color.yellowtext));
        	// A third of the width in modes 1 and 2, half in mode 0.
        	titleLabel.setDimensions((mode > 0 ? (int) width/3 : (int) width/2), -1, 0);
        	titleLabel.layoutText(title, null, null, false, false, mode);
        	titleLabel.setPosition(inset, inset);        	
		}
	}
	
	/**
	 * 
	 * @param gl
	 */
	public void draw(GL10 gl) {
				
		// Any pending selection is dropped before drawing.
		resetSelection();
		
		if (null != background)
			background.release(gl);
		
		if (null != titleLabel)
			titleLabel.release(gl);
		
		if (null != scoreLabel)
			scoreLabel.release(gl);
		
		if (null != buttons)
			for (TextSprite f : buttons) 
				if (null != f) 					
					f.release(gl);
	}

	/**
	 * 
	 * @param gl
	 * @param context
	 */
	void loadResources(GL10 gl, Context context) {
		
		if (null != background)
			background.load(gl, context);
		
		// Requires buttons to be set.
		for (TextSprite f : buttons) 
			if (null != f) 
				f.load(gl, context);
		
		if (null != titleLabel)
			titleLabel.load(gl, context);
		
		if (null != scoreLabel)
			scoreLabel.load(gl, context);
	}
	
	/**
	 * To allow subclasses to skip direct gl implementations
	 * @param gl
	 * @param clear
	 */
	void beginDraw(GL10 gl, boolean clear) {
		
		if (clear)
		{
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        if (null != background)
        	background.draw(gl);
        
        gl.glEnable(GL10.GL_BLEND);        
        
		if (null != titleLabel)
			titleLabel.draw(gl);		
	}
	
	void endDraw(GL10 gl) {
		
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_BLEND);        		
	}
	/**
	 * 
	 * @param gl
	 */
	void drawButtons(GL10 gl) {
		
		if (null != scoreLabel)
			scoreLabel.draw(gl);
		
		if (null != buttons)
			for (TextSprite f : buttons) 
				if (null != f) 
					f.draw(gl);
	}
		
	/**
	 * 
	 * @param gl
	 * @return the selected button index, or -1
	 */
	public int render(GL10 gl) {
		
		beginDraw(gl, true);
		
		drawButtons(gl);
		
		endDraw(gl);
		
		return selectedIndex;
	}

}
