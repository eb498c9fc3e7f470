/*
 * Lays out a panel's text: up to two HTML messages are parsed and wrapped into StaticLayouts at
 * the panel width minus padding and gap, and their heights are summed into contentHeight. An
 * optional button TextSprite is created below them. The primary message uses a bold, shadowed
 * paint. The secondary one copies that paint, drops bold and shadow, and uses 70% size and
 * primaryColor. A height of -1 is replaced by the computed size, which includes the button and one
 * more padding when a button exists.
 */
package com.synolia.spacerace;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.synolia.render.LabeledSprite;
import com.synolia.render.TextSprite;

/**
 * A panel with formatted messages and an optional button.
 * The primary message is bold and has a shadow.
 */
class MessagePanel extends LabeledSprite {
	@SuppressWarnings("unused")
	private static final String TAG = MessagePanel.class.getSimpleName();

	public MessagePanel(Context context, int zIndex, int frameResId, int textLevel) {
		super(context, zIndex, frameResId, textLevel);
	}

	/**
	 * Any null message or label skips its part. Each call overwrites padding, contentHeight and
	 * the layouts, and it reads width, gap, textSize and the colors, so these must be set before
	 * calling.
	 */
	public void layoutText(String message, String message2, 
			String buttonLabel, boolean enabled, boolean align, 
			int buttonPadding) {
		// Padding defaults to half the text size. zIndex -1 forces 20 and -2 forces 0;
		// otherwise a buttonPadding of 0 gives 8.
		padding = textSize / 2;
		if (-1 == zIndex) {
			padding = 20;
		} else if (-2 == zIndex) {
			padding = 0;
		} else if (0==buttonPadding) {
			padding = 8;
		}
		TextPaint textPaint = new TextPaint(); 
	    textPaint.setTextSize(textSize); 
		textPaint.setColor(secondaryColor);
		textPaint.setAntiAlias(true);
	    textPaint.setFakeBoldText(true);
	    textPaint.setShadowLayer(2.f, -1.f, -1.f, Color.argb(90,255,255,255));
	    textPaint.setSubpixelText(true);
		// contentHeight accumulates: padding, then each layout plus padding. Example:
		// padding 8 with layouts 40 and 20 high gives 8+48+28 = 84.
		contentHeight = padding;
		if (null!=message) {
			Layout.Alignment alignment = 
					(align) ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
			Editable editable = Editable.Factory.getInstance().newEditable(
					Html.fromHtml(message));
			// The wrap width is the panel width less padding on both sides and gap. For example,
			// width 300, padding 8 and gap 10 give 274.
			primaryLayout = new StaticLayout(
					editable, 
					0,
					editable.length(),
	        		textPaint,
	        		width-padding*2-gap, 
	        		alignment,
	        		1.f, 0.f, true);
			contentHeight += primaryLayout.getHeight() + padding; // adapt panel
		}
		if (null!=message2) {
			// The paint is copied rather than rebuilt so that anti-aliasing and subpixel settings
			// carry over while bold and shadow are removed.
			TextPaint secondaryPaint = new TextPaint(textPaint);
			secondaryPaint.setFakeBoldText(false); 
			secondaryPaint.clearShadowLayer(); 
			secondaryPaint.setTextSize(textSize * 0.7f); 
			secondaryPaint.setColor(primaryColor);
			Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
			Editable editable = Editable.Factory.getInstance().newEditable(
					Html.fromHtml(message2));
			secondaryLayout = new StaticLayout(
				editable, 
				0,
				editable.length(),
	        	secondaryPaint,
	        	width-padding*2-gap,
	        	alignment,
	        	1.f, 0.f, true);
			contentHeight += secondaryLayout.getHeight() + padding; // adapt panel
		}
		if (null!=buttonLabel) {
			// A positive buttonPadding gives the button background value 192; zero or negative
			// gives 128.
			int frameBackground = (buttonPadding>0) ? 192 : 128;
			label = new TextSprite(zIndex + 100); 
			label.setBackground(frameBackground, true);
			label.setActive(enabled);
			label.setImageResources(-1, R.drawable.button_disabled, R.drawable.button_active, 
					R.drawable.button_disabled, true);
			// A disabled button is given color -1 instead of primaryColor.
			int color = (enabled) ? primaryColor : -1;
			label.setText(buttonLabel, color, buttonTextSize);
			// Only an unset height is computed. For example, contentHeight 84, label height 30 and
			// padding 8 give 122.
			if (-1 == height) {
				height = contentHeight + label.height + padding;
			}
		} else if (-1 == height) {
			height = contentHeight;
		}
	}

}
