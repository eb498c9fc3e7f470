/*
 * Builds a textured latitude/longitude sphere in two float buffers and draws it with OpenGL ES
 * 1.0. A visible planet is frustum-culled, optionally tinted and spinning, and carries a particle
 * atmosphere; a non-visible one is drawn as an inside-out shell that follows the target. The
 * constructor allocates the buffers, buildSphere fills them and sets the visible flag, setPosition
 * then creates the atmosphere only if that flag is true, and drawPlanet runs each frame. Release
 * frees the atmosphere, buffers and textures.
 */
package com.synolia.render;

import android.content.Context;
import android.graphics.Color;
import android.util.FloatMath;
import android.util.Log;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Planet extends TextureSprite {

	public float radius = 0;
	private int vertexCount = 0;	
	/**
	 * A red of -1 is the no-tint marker that drawPlanet checks before calling glColor4f; passing
	 * color -1 (opaque white as an int) sets it.
	 */
	private float red = 150, green = 150, blue = 150;
	/**
	 * -1 means never spun, so drawPlanet applies the fixed tilt; the first spin() moves it to -0.8
	 * and switches to the spinning path.
	 */
	private float spinAngle = -1;
	private float tiltAngle = -1;
	private FloatBuffer vertexBuffer, texCoordBuffer;
	public int color = Color.rgb(150, 150, 150);  // Default planet color is gray
	public int textureId = -1;
	private ParticleSystem atmosphere = null;
	public String label = "";
	public String info = "";
	private boolean visible = true;
	
	public Planet(int radius, Vector3 location, int color, int textureId) {
		
		this.radius = radius;
		position.set(location);
		
		// Latitude bands * 4 vertices * longitude bands
		vertexCount = 20 * 4 * 40;
		vertexBuffer = allocateFloatBuffer(vertexCount * 3);
		texCoordBuffer = allocateFloatBuffer(vertexCount * 2);
		
		this.color = color;
		
		if (-1 == this.color) red = -1;
		else {
			// Channels scale to 0..1 for glColor4f, for example 150 becomes about 0.588.
			red = Color.red(color) / 255f;
			green = Color.green(color) / 255f;
			blue = Color.blue(color) / 255f;
		}
		
		this.textureId = textureId;
							
		// Tilt planet anywhere from 0 to -90 degrees
		tiltAngle = -(float) Math.random() * 90;	

	}
	
	public void spin() {
		
		// Spin planet at a rate of 0.2 degrees per frame
		if (spinAngle < 360) spinAngle += 0.2f;
		else spinAngle = 0.2f;

	}
	
	public void setPosition(Vector3 target) {
		
		// The vector is stored by reference, so drawPlanet's position.set for hidden planets
		// writes into the caller's object.
		position = target;
		
		
		if (visible) {
			
			// Effect 4 with a single particle; passing radius as the scale factor makes the
			// atmosphere quad 1.3 times the radius, e.g. radius 10 gives half-size 13.
			atmosphere = new ParticleSystem(Drawables.athmos, 4, 1);
			atmosphere.start(position, position, radius);
		}
		
	}
	
	public void buildSphere(String label, String info, boolean visible) {
	
		this.visible = visible;
		if (visible) {
			this.label = label;
			this.info = info;
		}
		
		// Fixed sphere resolution
		double latitudeBands = 20;
		double longitudeBands = 40;
		double deltaLatitude = Math.PI / latitudeBands;
		double deltaLongitude = 2 * Math.PI / longitudeBands;
		
		// Each step emits the four corners of one latitude/longitude cell in strip order, with
		// texture u = longitude / 2π and v = latitude / π so both run from 0 to 1.
		for (double latitude = 0; latitude < Math.PI; latitude += deltaLatitude) {
		    for (double longitude = 0; longitude < 2 * Math.PI; longitude += deltaLongitude) {
		    	
		        // First vertex
		    	vertexBuffer.put(radius * FloatMath.sin((float) latitude) * FloatMath.sin((float) longitude));
				vertexBuffer.put(radius * FloatMath.sin((float) latitude) * FloatMath.cos((float) longitude));
				vertexBuffer.put(radius * FloatMath.cos((float) latitude));
				
				texCoordBuffer.put((float) ((float) longitude / (2 * Math.PI)));
				texCoordBuffer.put((float) ((float) latitude / Math.PI));

				// Second vertex
		    	vertexBuffer.put(radius * FloatMath.sin((float) (latitude + deltaLatitude)) * FloatMath.sin((float) longitude));
				vertexBuffer.put(radius * FloatMath.sin((float) (latitude + deltaLatitude)) * FloatMath.cos((float) longitude));
				vertexBuffer.put(radius * FloatMath.cos((float) (latitude + deltaLatitude)));
				
				texCoordBuffer.put((float) ((float) longitude / (2 * Math.PI)));
				texCoordBuffer.put((float) ((float) (latitude + deltaLatitude) / Math.PI));
		        	
				// Third vertex
				vertexBuffer.put(radius * FloatMath.sin((float) latitude) * FloatMath.sin((float) (longitude + deltaLongitude)));
				vertexBuffer.put(radius * FloatMath.sin((float) latitude) * FloatMath.cos((float) (longitude + deltaLongitude)));
				vertexBuffer.put(radius * FloatMath.cos((float) (latitude)));
				
				texCoordBuffer.put((float) ((float) (longitude + deltaLongitude) / (2 * Math.PI)));
				texCoordBuffer.put((float) ((float) latitude / Math.PI));

				// Fourth vertex
				vertexBuffer.put(radius * FloatMath.sin((float) (latitude + deltaLatitude)) * FloatMath.sin((float) (longitude + deltaLongitude)));
				vertexBuffer.put(radius * FloatMath.sin((float) (latitude + deltaLatitude)) * FloatMath.cos((float) (longitude + deltaLongitude)));
				vertexBuffer.put(radius * FloatMath.cos((float) (latitude + deltaLatitude)));
				
				texCoordBuffer.put((float) ((float) (longitude + deltaLongitude) / (2 * Math.PI)));
				texCoordBuffer.put((float) ((float) (latitude + deltaLatitude) / Math.PI));
			           
		    }
		}
					
		// Reset buffer positions
		vertexBuffer.position(0);
		// Rewinding lets glVertexPointer and glTexCoordPointer read from the first vertex rather
		// than the end of the written data.
		texCoordBuffer.position(0);
			
	}
		
	public void release(GL10 gl) {
		
		if (atmosphere != null) atmosphere.release(gl);
		atmosphere = null;
		
		if (texCoordBuffer != null) texCoordBuffer.clear(); 
		texCoordBuffer = null;
		if (vertexBuffer != null) vertexBuffer.clear();
		vertexBuffer = null;
		releaseTextures(gl);

	}

	public void loadTextures(GL10 gl, Context context) {
		super.loadTextures(gl, context, textureId, -1);
		if (atmosphere != null) atmosphere.loadTexture(gl, context, -1);
	}
	
	public void drawPlanet(GL10 gl, float[] matrix, float boundingFrustum[][], Vector3 target) {		
		
		// Draw planet in view
		boolean visible = !this.visible || isVisible(boundingFrustum, position, radius * 1.3f);
		if (!visible) return;

		// Get planet texture information
		if (textureIds != null) 
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		else Log.e("Textures","Missing planet texture");
			
		// Bind texture buffer to system
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		
		// Bind vertex buffer to system
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// Translate to center of planet
		gl.glLoadMatrixf(matrix, 0);
		gl.glTranslatef(position.x, position.y, position.z);
		
		// Only update rotation and tilt if player planet
		if (this.visible) {

			if (-1 != spinAngle) {

				// Tilt planet's North pole for precession
				gl.glRotatef(-60, 1, 0, 0);

				// Spin planet
				gl.glRotatef(spinAngle, 0, 0, 1);

			}
			else gl.glRotatef(tiltAngle ,1, 0, 0);

			// Change color if provided
			if (-1 != red) gl.glColor4f(red, green, blue, 1);

			// Use triangle vertices to draw surface
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
			
			// Reset to default
			gl.glColor4f(1, 1, 1, 1);

			// Draw atmosphere
			if (atmosphere != null) atmosphere.render(gl, matrix, boundingFrustum, null, target);
		} 
		else {
			
			// Inverse rotation for enemy planet
			gl.glRotatef(-90, 1, 0, 0);
			// Clockwise front faces with front culling keep the inward-facing triangles, so the
			// sphere is seen from inside; the lines below restore the counter-clockwise,
			// back-culling state for later draws.
			gl.glFrontFace(GL10.GL_CW);
			gl.glCullFace(GL10.GL_FRONT);
			
			position.set(target);

			// Draw interior
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glCullFace(GL10.GL_BACK);
		}
		
	}

	/*
	 * Release all textures and frame buffers
	 */
	@Override
	public void releaseTextures(GL10 gl) {
		// Inherit parent class function
		super.releaseTextures(gl);
		
		// Inherit atmosphere function
		if (atmosphere != null) atmosphere.releaseTextures(gl);
	}
}
