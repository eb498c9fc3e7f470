/*
 * Shared base for textured drawables. It holds a position and the GL texture names, makes textures
 * from bitmaps or drawable ids and deletes them, and keeps liveTextureCount in step with both.
 * Subclasses load on the GL thread, draw with textureIds, and call releaseTextures before
 * reloading so that no names are left behind. The static helpers build the direct buffers that GL
 * pointer calls need, while setMatrix and isVisible serve camera-facing quads and frustum culling.
 */
package com.synolia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of everything drawn with textures: a position, its GL textures and the buffer helpers.
 */
public class TextureSprite {

	/**
	 * Live GL textures: +1 per texture made, -1 per texture deleted.
	 */
	public static int liveTextureCount = 0;

	public Vector3 position = new Vector3(0, 0, 0);
	protected int[] textureIds = null;
	/**
	 * Inverse of the view's rotation (see setMatrix), so that quads can face the camera.
	 */
	protected float[] matrix = null;

	/**
	 * @return a direct, native-order buffer holding values, at position 0; null for null
	 */
	public static FloatBuffer toFloatBuffer(float[] values) {
		if (null == values)
			return null;
		// GL reads client arrays from native memory, so the buffer is direct and in native byte
		// order; position(0) makes reads start at the first value.
		FloatBuffer buffer = allocateFloatBuffer(values.length);
		buffer.put(values).position(0);
		return buffer;
	}

	public static ShortBuffer toShortBuffer(short[] values) {
		if (null == values)
			return null;
		// Two bytes per short, as allocateFloatBuffer uses four per float.
		ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public static FloatBuffer allocateFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Makes one texture from the bitmap and recycles the bitmap.
	 * @return the texture name
	 */
	protected static int makeTexture(GL10 gl, Bitmap bitmap) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		// Nearest sampling when shrinking, linear when enlarging.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// texImage2D copies the pixels, so the bitmap can go at once.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		liveTextureCount++;
		return ids[0];
	}

	/**
	 * One texture per drawable id that is not -1, so textureIds holds 1 or 2 names (null for
	 * none). Textures loaded before are released first.
	 */
	public void loadTextures(GL10 gl, Context context, int first, int second) {
		releaseTextures(gl);
		// Unscaled, so the texture is the image's exact size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		int[] ids = new int[2];
		int count = 0;
		for (int resId : new int[] { first, second })
			if (-1 != resId)
				ids[count++] = makeTexture(gl, BitmapFactory.decodeResource(context.getResources(), resId, options));
		// Trimmed to the names actually made; null when both ids are -1.
		textureIds = (0 == count ? null : Arrays.copyOf(ids, count));
	}

	/**
	 * Deletes the textures; safe to call again.
	 */
	public void releaseTextures(GL10 gl) {
		if (null != textureIds) {
			gl.glDeleteTextures(textureIds.length, textureIds, 0);
			// The decrement matches makeTexture's increment; nulling textureIds afterwards makes a
			// second call do nothing.
			liveTextureCount -= textureIds.length;
		}
		textureIds = null;
	}

	/**
	 * Keeps in matrix the inverse of the view's rotation: the transpose of its upper 3x3,
	 * without translation.
	 */
	public void setMatrix(float[] view) {
		if (null == matrix)
			matrix = new float[16];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				matrix[j * 4 + i] = view[i * 4 + j];
		matrix[15] = 1;
	}

	/**
	 * Each plane {a,b,c,d} is normalised, and a point is inside it when a*x+b*y+c*z+d >= 0.
	 * @return false when the sphere lies wholly outside one plane; true with no frustum yet
	 */
	public boolean isVisible(float[][] frustum, Vector3 centre, float radius) {
		if (null == frustum)
			return true;
		for (float[] p : frustum)
			if (p[0] * centre.x + p[1] * centre.y + p[2] * centre.z + p[3] < -radius)
				return false;
		return true;
	}
}
