/*
 * Screen-space sprites: a position and size, a quad built from them and one texture, with layout
 * resolving edge-relative anchors. Callers construct or size the sprite and call load on the GL
 * thread to make the texture and geometry. Then they call layout or setPosition to place it. draw
 * does nothing until load and after release. bounds is rebuilt by every setPosition from the size
 * at that moment.
 */
package com.synolia.render;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured 2D quad in screen pixels (ortho projection, y down, origin top-left).
 */
public class SpriteQuad extends TextureSprite {

	public RectF bounds = null;
	public int width = 0, height = 0;
	public int zIndex = 0;
	protected int resId = -1;

	/**
	 * x and y as constructed: a negative one counts from the right or bottom edge (see layout).
	 */
	private float anchorX = 0, anchorY = 0;
	private float scale = 1;
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer texCoordBuffer = null;

	public SpriteQuad() {
	}

	public SpriteQuad(int x, int y, int resId, int zIndex, float scale) {
		anchorX = x;
		anchorY = y;
		position.x = x;
		position.y = y;
		this.resId = resId;
		this.zIndex = zIndex;
		this.scale = scale;
	}

	/**
	 * Loads the texture from resId (when not -1), replacing any earlier one. A sprite with no
	 * size yet takes the image's size times scale.
	 */
	public void load(GL10 gl, Context context) {
		loadTextures(gl, context, resId, -1);
		if (-1 != resId) {
			// Runs only when no size was given: a size set before load is kept and the image is
			// stretched to it. Example: a 40 x 30 image at scale 2 gives an 80 x 60 quad.
			if (0 == width) {
				BitmapFactory.Options size = new BitmapFactory.Options();
				// Reads only the size, without decoding pixels; inScaled false matches the
				// unscaled texture made by loadTextures.
				size.inJustDecodeBounds = true;
				size.inScaled = false;
				BitmapFactory.decodeResource(context.getResources(), resId, size);
				width = (int) (size.outWidth * scale);
				height = (int) (size.outHeight * scale);
			}
		}
		buildGeometry();
	}

	/**
	 * Swaps the image: the old texture is released and the new one loaded.
	 */
	public void loadResource(GL10 gl, Context context, int resId) {
		this.resId = resId;
		load(gl, context);
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}

	public void setPosition(float x, float y) {
		position.x = x;
		position.y = y;
		// Uses the current size, so bounds made before the size was known are refreshed when
		// buildGeometry calls this.
		bounds = new RectF(x, y, x + width, y + height);
	}

	/**
	 * Places the sprite on a screen of the given size: a negative x or y given at construction
	 * counts from the right or bottom edge, so -10 leaves 10 px to the right.
	 */
	public void layout(float screenWidth, float screenHeight) {
		// Example: on an 800 px wide screen, a 50 px sprite with anchor -10 lands at x = 740, with
		// its right edge at 790.
		setPosition(anchorX < 0 ? screenWidth - width + anchorX : anchorX,
				anchorY < 0 ? screenHeight - height + anchorY : anchorY);
	}

	/**
	 * Builds the quad (0,0)-(width,height) as a triangle strip, and the bounds at position.
	 */
	public void buildGeometry() {
		// The strip order (0,0),(0,h),(w,0),(w,h) makes two triangles; texture t runs from 0 at
		// the top to 1 at the bottom, matching the y-down screen so the image is not flipped.
		vertexBuffer = toFloatBuffer(new float[] { 0, 0, 0, height, width, 0, width, height });
		texCoordBuffer = toFloatBuffer(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 });
		setPosition(position.x, position.y);
	}

	public void draw(GL10 gl) {
		draw(gl, 1);
	}

	/**
	 * Draws the quad at position, scaled by s; nothing before load or after release.
	 */
	protected void draw(GL10 gl, float s) {
		if (null == textureIds || null == vertexBuffer)
			return;
		// Push and pop keep the translation and scale from leaking into later sprites; the scaling
		// happens about the top-left corner.
		gl.glPushMatrix();
		gl.glTranslatef(position.x, position.y, 0);
		gl.glScalef(s, s, 1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}

	public void release(GL10 gl) {
		releaseTextures(gl);
		vertexBuffer = null;
		texCoordBuffer = null;
	}
}
