/*
 * Builds a button texture from its current look and redraws it lazily. setActive and setAlternate
 * mark it dirty, and the next draw on the GL thread reloads it with the context of the last load.
 * compose stacks a dark fill, the frame chosen by state, the centred icon and the text. load turns
 * that bitmap into the quad's single texture. The size must be set by a constructor, setSize or
 * setText before load, since the bitmap is made at that size.
 */
package com.synolia.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import javax.microedition.khronos.opengles.GL10;

/**
 * A menu button: a frame, an icon and an optional text composed into one texture, with a
 * normal, a pressed (alternate) and a disabled (inactive) look.
 */
public class TextSprite extends SpriteQuad {

	private int icon = -1, frame = -1, pressedFrame = -1, disabledFrame = -1;
	private String text = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean active = true, alternate = false;
	/**
	 * Alpha of a dark fill under the frame, 0 for none.
	 */
	private int background = 0;
	/**
	 * The context of the last load; dirty when the look changed since, so draw rebuilds it.
	 */
	private Context context = null;
	/**
	 * Kept because draw has no context of its own to reload with.
	 */
	private boolean dirty = false;

	public TextSprite(int zIndex) {
		this.zIndex = zIndex;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * A square button of side size; its disabled look is its normal frame.
	 */
	public TextSprite(int zIndex, String text, int icon, int frame, int pressedFrame, int size) {
		this(zIndex);
		this.text = text;
		setImageResources(icon, frame, pressedFrame, frame, true);
		setSize(size, size, true);
	}

	/**
	 * Drawable ids, -1 for none. The frame is always stretched to the size and the icon centred;
	 * fit is kept for the callers, which all pass true.
	 */
	public void setImageResources(int icon, int frame, int pressedFrame, int disabledFrame, boolean fit) {
		this.icon = icon;
		this.frame = frame;
		this.pressedFrame = pressedFrame;
		this.disabledFrame = disabledFrame;
	}

	/**
	 * fit as in setImageResources.
	 */
	public void setSize(int width, int height, boolean fit) {
		this.width = width;
		this.height = height;
	}

	/**
	 * A button with no size yet takes the size of the text.
	 */
	public void setText(String text, int colour, int textSize) {
		this.text = text;
		paint.setColor(colour);
		paint.setTextSize(textSize);
		if (0 == width)
			setSize((int) paint.measureText(text) + 2 * textSize, 2 * textSize, true);
	}

	/**
	 * An inactive button shows its disabled look.
	 */
	public void setActive(boolean active) {
		this.active = active;
		dirty = true;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The pressed look.
	 */
	public void setAlternate(boolean alternate) {
		this.alternate = alternate;
		dirty = true;
	}

	/**
	 * A dark fill of the given alpha under the frame, when filled.
	 */
	public void setBackground(int alpha, boolean filled) {
		// Takes effect at the next load or rebuild.
		background = (filled ? alpha : 0);
	}

	@Override
	public void load(GL10 gl, Context context) {
		this.context = context;
		// The old texture is deleted first, so each rebuild leaves exactly one live texture.
		releaseTextures(gl);
		textureIds = new int[] { makeTexture(gl, compose(context.getResources())) };
		buildGeometry();
		dirty = false;
	}

	@Override
	public void draw(GL10 gl) {
		// The look changed since load: rebuild the texture first.
		if (dirty && null != textureIds)
			load(gl, context);
		super.draw(gl);
	}

	/**
	 * The current look: fill, frame stretched to the size, icon centred, then the text near the
	 * bottom edge (centred when there is no icon).
	 */
	private Bitmap compose(Resources res) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The fill goes first so the frame draws over it; an alpha of 0 leaves the new bitmap
		// transparent.
		canvas.drawColor(Color.argb(background, 0, 0, 0));
		// Disabled wins over pressed: an inactive button shows disabledFrame even while alternate
		// is set.
		int look = (!active ? disabledFrame : alternate ? pressedFrame : frame);
		if (-1 != look) {
			Drawable drawable = res.getDrawable(look);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		if (-1 != icon) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoded unscaled, so the icon keeps its pixel size and is not stretched with the
			// frame.
			options.inScaled = false;
			Bitmap image = BitmapFactory.decodeResource(res, icon, options);
			canvas.drawBitmap(image, (width - image.getWidth()) / 2f, (height - image.getHeight()) / 2f, null);
			// The icon's bitmap is freed at once; only the composed bitmap lives on, until
			// makeTexture recycles it.
			image.recycle();
		}
		if (null != text)
			canvas.drawText(text, width / 2f, (-1 == icon ? (height + paint.getTextSize()) / 2f : height - paint.getTextSize() / 2f), paint);
		return bitmap;
	}
}
