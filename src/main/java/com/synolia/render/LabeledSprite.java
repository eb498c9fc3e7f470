/*
 * Renders two text layouts and an optional frame into a single texture and draws it as a screen
 * quad, with an optional button below. Subclasses fill padding, gap, contentHeight and the
 * layouts. load then draws them at textureScale resolution, rebuilds the quad, and places and
 * loads the button. draw and release cover both the panel and the button.
 */
package com.synolia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;

import javax.microedition.khronos.opengles.GL10;

/**
 * A panel whose texture is drawn from text layouts: an optional frame, then the primary and
 * secondary layouts stacked with padding. Subclasses lay the text out.
 */
public class LabeledSprite extends SpriteQuad {

	/**
	 * Text size in px per level 0..3.
	 */
	private static final int[] TEXT_SIZES = { 14, 18, 22, 28 };

	protected int padding = 0;
	protected int gap = 0;
	/**
	 * Content height, kept by the subclass's layout.
	 */
	protected int contentHeight = 0;
	/**
	 * Text size, and the button's text size.
	 */
	protected int textSize, buttonTextSize;
	/**
	 * setFrameColor sets primaryColor, setTextColor secondaryColor (the main text's colour).
	 */
	protected int primaryColor = Color.WHITE, secondaryColor = Color.WHITE;
	protected StaticLayout primaryLayout = null, secondaryLayout = null;
	/**
	 * Optional button, centred under the content.
	 */
	protected TextSprite label = null;
	/**
	 * Scale of the quad when drawn: 1 for pixels, less when drawn in 3D.
	 */
	public float textScale = 1;
	/**
	 * Resolution of the texture: frame and text are drawn scale times larger into the bitmap,
	 * while the quad stays width x height.
	 */
	private float textureScale = 1;

	/**
	 * @param frameResId the frame drawable, -1 for none
	 * @param textLevel 0..3, see sizeForLevel
	 */
	public LabeledSprite(Context context, int zIndex, int frameResId, int textLevel) {
		this.zIndex = zIndex;
		resId = frameResId;
		textSize = buttonTextSize = sizeForLevel(textLevel);
		// Starts at -1, the fit-content height, until setDimensions or the subclass's layout sets
		// it.
		height = -1;
	}

	/**
	 * Levels outside 0..3 are not in the table and throw ArrayIndexOutOfBoundsException.
	 */
	public static int sizeForLevel(int level) {
		return TEXT_SIZES[level];
	}

	/**
	 * A height of -1 fits the content; a negative width counts 128 px per unit (-2 is 256).
	 */
	public void setDimensions(int width, int height, int gap) {
		// Example: -1 gives 128 px and -2 gives 256; zero and positive widths are kept as they
		// are.
		this.width = (width < 0 ? -128 * width : width);
		this.height = height;
		this.gap = gap;
	}

	public void setScale(float scale) {
		textureScale = scale;
	}

	public void setTextColor(int color) {
		secondaryColor = color;
	}

	public void setFrameColor(int color) {
		primaryColor = color;
	}

	/**
	 * Draws the frame and the layouts into one texture, replacing any earlier one.
	 */
	@Override
	public void load(GL10 gl, Context context) {
		releaseTextures(gl);
		// The bitmap is textureScale times the quad size, e.g. 256 x 100 at scale 2 is 512 x 200
		// px, and the canvas scale below lets all drawing keep using quad units.
		Bitmap bitmap = Bitmap.createBitmap((int) (width * textureScale), (int) (height * textureScale),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(textureScale, textureScale);
		if (-1 != resId) {
			Drawable frame = context.getResources().getDrawable(resId);
			frame.setBounds(0, 0, width, height);
			frame.draw(canvas);
		}
		// The layouts are width - 2 * padding - gap wide: centred.
		canvas.translate(padding + gap / 2f, padding);
		if (null != primaryLayout) {
			primaryLayout.draw(canvas);
			// The secondary layout starts below the primary one, plus another padding.
			canvas.translate(0, primaryLayout.getHeight() + padding);
		}
		if (null != secondaryLayout)
			secondaryLayout.draw(canvas);
		// makeTexture recycles the bitmap; buildGeometry then sizes the quad to width x height,
		// not to the bitmap's size.
		textureIds = new int[] { makeTexture(gl, bitmap) };
		buildGeometry();
		if (null != label) {
			// Centred horizontally: with width 256 and a 100 px button, the button sits 78 px
			// right of the panel's left edge, contentHeight below its top.
			label.setPosition(position.x + (width - label.width) / 2f, position.y + contentHeight);
			label.load(gl, context);
		}
	}

	@Override
	public void draw(GL10 gl) {
		// The panel is drawn at textScale; the button keeps its own scale of 1.
		draw(gl, textScale);
		if (null != label)
			label.draw(gl);
	}

	@Override
	public void release(GL10 gl) {
		super.release(gl);
		if (null != label)
			label.release(gl);
	}
}
