/*
 * Builds and draws the start screen: a large centered play button, a sound toggle and a like
 * button in a dark left column, a close button at the top right, and a name image. layoutStart
 * creates and loads the sprites, render draws them in order, and draw frees their GL resources.
 * Screen's onTouch sets the index that render returns.
 */
package com.synolia.spacerace;

import android.content.Context;
import android.graphics.RectF;

import com.synolia.render.RectSprite;
import com.synolia.render.SpriteQuad;
import com.synolia.render.TextSprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * Game start screen with play, sound, close and like buttons.
 *
 */
public class StartScreen extends Screen {	

	private SpriteQuad nameLabel = null;
	/**
	 * This dark side panel is separate from Screen's own background; it is built once, so its size
	 * comes from the first layout.
	 */
	private RectSprite background = null;
	
	/**
	 * Read only by layoutStart, where false starts the sound button inactive.
	 */
	public boolean soundOn = true;
		
	public StartScreen (Context context, int surfaceSetting) {
		super(0, context, surfaceSetting);
	}
	
	@Override
	public void draw(GL10 gl) {
		
		if (null != nameLabel)
			nameLabel.release(gl);
		
		if (null != background)
			background.releaseTextures(gl);				
		
		super.draw(gl);
	}
	
	/**
	 * 
	 * @param gl
	 * @param ctx
	 */
	@Override
	public void loadResources(GL10 gl, Context ctx) {
		
		super.loadResources(gl, ctx);
		
		if (null != nameLabel) {
			nameLabel.load(gl, ctx);
			
			// The position depends on the label's width and on spacing, which is 64 or 96 after
			// layoutStart; with width 800 and spacing 64 the label centers at x 432.
			nameLabel.setPosition((((width + spacing)-nameLabel.width)/2), 12);
		}
		
		if (null != background)
			background.load(gl, ctx);
	}
	
	/**
	 * 
	 * @param gl
	 * @param width
	 * @param height
	 * @param userInfo
	 */
	public void layoutStart(GL10 gl, float width, float height, UserInfo userInfo) {
		
		layout(width,  height, (mode > 1 ? R.drawable.start_bk_l : R.drawable.start_bk), userInfo);
		
		// Replaces the width / 3 spacing from layout; the play button uses this large size, then
		// spacing shrinks for the small buttons.
		spacing = (mode > 1 ? 160 : 128);

		if (0 == mode)
			spacing = 96;		
		
		if (null == nameLabel)
			nameLabel = new SpriteQuad(0, 0, (mode > 0 ? R.drawable.name_l : R.drawable.name), -1, 1);		
		
		float ypos = (height - spacing)/2;
		
		float xpos = (width - spacing)/2;
		
		buttons = new TextSprite[4];
		
		//Setup Buttons
		//0 - Main
		buttons[0] = new TextSprite(0, null, R.drawable.ico_start_play, R.drawable.button_top, R.drawable.button_top_press, spacing);		
		spacing = (mode > 1 ? 96 : 64);
		// With width 800, height 480 and mode 1: ypos 176, xpos 336, spacing 64, so the play
		// button sits at x 374.
		buttons[0].setPosition(xpos + (12 + spacing)/2 , ypos);
		
		//Sound on/off
		buttons[1] = new TextSprite(1);		
		buttons[1].setImageResources(R.drawable.ico_start_sound, R.drawable.button_blue, R.drawable.button_top_press, R.drawable.button_top_disabled, true);

		buttons[1].setSize(spacing, spacing, true);
		buttons[1].setPosition(12, 12); 
		
		if (!soundOn)
			buttons[1].setActive(false);
		
		//Close Button
		buttons[2] = new TextSprite(2, null, R.drawable.ico_start_close, R.drawable.button_blue, R.drawable.button_top_press, 64);
		buttons[2].setPosition(width - 64 - 2, 2);
		
		//Like Button
		float topy = (height - spacing - 2 * 6);
		

		buttons[3] = new TextSprite(3, null, R.drawable.ico_start_like, R.drawable.button_blue, R.drawable.button_top_press, spacing);
		// The like button sits near the bottom: height 480 and spacing 64 give y 404.
		buttons[3].setPosition(12, topy);
		
		if (null == background) {
			// The panel width spacing + 24 spans the 12-unit margin, the small buttons and a
			// 12-unit gap.
			RectF area = new RectF(0, 0, (spacing+24), height);
			
			background = new RectSprite(area, R.drawable.dark);
		}
		
		//Load any resources we just built...and setup positions...
		loadResources(gl, context);
	}

	/**
	 * 
	 * @param gl
	 * @return the selected button index, or -1
	 */
	@Override
	public int render(GL10 gl) {
		
		//bind context of layout
		this.beginDraw(gl, true);
		
		if (null != nameLabel)
			nameLabel.draw(gl);
		
		// The panel is drawn after the name image and before the buttons, so the buttons appear
		// over it.
		if (null != background)
			background.draw(gl);
		
		this.drawButtons(gl);
		
		this.endDraw(gl);
		
		return selectedIndex;
	}	
}
