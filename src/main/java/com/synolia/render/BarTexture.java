package com.synolia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bar texture: a background drawable plus a filled bar built from one-pixel icon columns.
 */
public class BarTexture extends SpriteQuad {

	private static final String TAG = BarTexture.class.getSimpleName();

	private Context context = null;
	private int iconResId = -1;
	private int padding = 4;
	
	public BarTexture(RectF rect, int faceResId, int resId) {
		
		bounds = rect;
		width = (int) bounds.width();
		height = (int) bounds.height();
		
		// Bars under 40 px tall use padding 3 instead of 4.
		if (height < 40) padding = 3;
		
		position.x = bounds.left;
		position.y = bounds.top;
		this.resId = faceResId;
		iconResId = resId;

	}
	

	public void buildTexture(int bars, int maxBars, GL10 gl) {

		// Release if texture already set
		
		if (textureIds != null) releaseTextures(gl);
		
		// Assign texture
		textureIds = new int[1];
		// Bound before the filter parameters are set, because they apply to the bound texture.
		gl.glGenTextures(1, textureIds, 0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// Nearest filtering when the texture is scaled down
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		// Linear filtering when the texture is scaled up
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		
		Bitmap bitmap = null;
		
		// Create a new drawable board for rendering to
		if (bounds != null) {

				// Create new bitmap for the texture
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);

				bitmap.eraseColor(0x00000000);

				// Create new canvas for rendering
				Canvas canvas = new Canvas(bitmap);

				// Needs setContext first; context is null until then.
				if (-1 != resId) {

					Drawable drawable = context.getResources().getDrawable(resId);

					if (drawable != null) {
						drawable.setBounds(0, 0, width, height);
						drawable.draw(canvas);
						drawable.setCallback(null);
					}

				}
				// The icon columns are drawn only when bars is non-zero.
				if (-1 != iconResId && bars != 0) {

					// Tell the decoder not to scale the image
					// We need our texture to be the exact size of the bitmap
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inPurgeable = true;
					options.inInputShareable = true;

					Bitmap original = BitmapFactory.decodeResource(context
							.getResources(), iconResId, options);

					// The icon is squeezed to a single column. Height 48 with padding 4 gives a 24
					// px column drawn at y 12.
					Bitmap resized = Bitmap.createScaledBitmap(original,
							1, height - (6 * padding), false);

					// Calculate number of bars image to display
					int barSpaces = width - ((4 * padding) + 25);
					int displayBars = barSpaces * bars / maxBars;
					
					// Fill remaining space with resized image
					for (int i = 0; i < displayBars; i++) {

						// Columns sit side by side starting at x = padding + 25.
						canvas.drawBitmap(resized, padding + (25 + i), 3 * padding, null);
						
					}

					// Clear out images
					resized.recycle();
					original.recycle();

				}
				
		 	}

		// Setup bitmap for drawing if needed
		if (bitmap != null) {
			
			// texImage2D copies the pixels into the bound texture, so the bitmap can be recycled
			// right after.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// Clean up texture
			bitmap.recycle();
		}
		
		// Increment texture counter
		liveTextureCount++;

	}
	
	public void setContext(Context context) {
		
		this.context = context;
		// Setting the context also builds the quad geometry.
		buildGeometry();
		
	}

}
