package com.synolia.spacerace;

import android.content.Context;
import android.graphics.RectF;

import com.synolia.render.RectSprite;
import com.synolia.render.SpriteQuad;
import com.synolia.render.Quaternion;
import com.synolia.render.Vector3;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Radar frame with one marker per ship. setup must run before plotShip, draw or the release
 * methods, because the list is null until then.
 */
public class RadarView extends RectSprite {

	private float scale = 1;
	private float minX = 0;
	private float maxX = 0;
	private float maxAbs = 0;
	private float offsetX = 0;
	
	private ArrayList<SpriteQuad> radarShips = null; 
		
	private Vector3 axisX = null;
	private Vector3 axisY = null;
	private int shipIndex = 0;
	private int ringCount = 0;
	private int shipCount = 0;
	
	public RadarView(RectF area) {
		super(area, R.drawable.frame_neon_dark);
	}

	/**
	 * Moves the write cursor back to the first ship slot; ring slots come first.
	 */
	private void rewind() {
		
		//place cursor at proper anchor point
		shipIndex = ringCount;
	}
	
	/**
	 * Creates rings + ships markers: rings in slots 0 to rings-1, then ships.
	 */
	public void setup(int rings, int ships, Quaternion q) {
		
		ringCount = rings;
		shipCount = ships;
		
		radarShips = new ArrayList<>();
		
		for (int i = 0; i < rings+ships; i++)
			radarShips.add(new SpriteQuad(0, 0, -1, -1, 1));
		
		shipIndex = 0;
		
		//radar axes rotated by the given orientation
		axisX = Vector3.rotateByQuaternion(new Vector3(0, 0, 1), q);
		axisY = Vector3.rotateByQuaternion(new Vector3(1, 0, 0), q);
	}
	
	public void plotShip(Vector3 shipPos, boolean ring, GL10 gl, Context context) {
		
		Vector3 newPos = new Vector3(shipPos);

		//project onto the radar axes
		float x = -newPos.dot(axisX);
		
		float y = -newPos.dot(axisY);

		// Each call fills the next slot. More calls than slots, without reset or setup, go past
		// the end of the list.
		SpriteQuad ship = radarShips.get(shipIndex);			
		// The projection on axisY becomes the marker's x and the projection on axisX its y.
		ship.setPosition(y, x);
			
		if (ring) {
			
	    	ship.setResId(R.drawable.radar_ring);
			
	    	// 0 doubles as "unset" here. Only a ring widens the horizontal range and the vertical
	    	// extent.
	    	maxX = (0 == maxX ? y : Math.max(maxX, y));
	    	minX = (0 != minX ? Math.min(minX, y) : y);
	    	maxAbs = Math.max(Math.abs(x), maxAbs);
			
		} else if ((ringCount + shipCount - 1) == shipIndex) {
					
			ship.setResId(R.drawable.radar_ship_g);
			
		} else
			ship.setResId(R.drawable.radar_ship_r);

		ship.load(gl, context);
		
		shipIndex++;			
	
	}	
	
	@Override
	public void release(GL10 gl) {

		for (SpriteQuad ship : radarShips)
			ship.release(gl);
				
		super.release(gl);
	}
	
	public void reset(boolean clear) {
		
		//reset remaining count
		rewind();
		
		// A clearing reset empties the list, so setup must run again before the next plotShip.
		if (clear) {
			radarShips.clear();
			
			minX = maxX = 0;
			maxAbs = 0;		
			shipIndex = 0;
		}
	}
	
	@Override
	public void releaseTextures(GL10 gl) {
		
		for (SpriteQuad ship : radarShips)
			ship.releaseTextures(gl);
		
		super.releaseTextures(gl);				
	}
	
	public void loadWithShips(GL10 gl, Context context) {
		super.load(gl, context);
		
		for (SpriteQuad ship : radarShips)
			ship.load(gl, context);		
	}
	
	/**
	 * Scales ship positions to fit the radar area. With all set, the scale and offset
	 * are recomputed and every marker is scaled, otherwise only the ship markers.
	 * @param all
	 */
	public void scaleToFit(boolean all) {
		
		// Example: width 210, height 120, minX -50, maxX 150, maxAbs 40. Then dx = 200, scaleX =
		// 1, scaleY = 2.5, scale = 1, offsetX = left + 105 - 50.
		if (all) {
			
			//set minimum limits of x and y
			maxX = (0 == maxX ? width - 10 : maxX);
			
			maxAbs = (0 == maxAbs ? height - 20 : maxAbs);
			
			//Offset by relative center
			offsetX = bounds.left + width/2;
			
			float dx = Math.abs(maxX - minX);
			
			dx = (0 == dx ? width - 10 : dx);
			
			float scaleX = (width - 10)/dx;
			float scaleY = (height - 20)/maxAbs;
			
			scale = Math.min(scaleX, scaleY);
			
			if (0 == scale)
				return;			
			
			offsetX -= (scale * (maxX + minX)/2);
		}
		
		if (0 != scale) {
			
			// Scales positions in place, so each call multiplies them again by scale.
			for (int i = (all ? 0 : ringCount); i < (ringCount+shipCount); i++) {
				SpriteQuad ship = radarShips.get(i);	
				ship.setPosition(ship.position.x * scale, ship.position.y * scale);
			}
			
			rewind();
		}
		
	}
	
	@Override
	public void draw(GL10 gl) {

		super.draw(gl);
			
		gl.glPushMatrix();
		
		// Markers are drawn relative to offsetX, 10 px above the bottom edge; glPopMatrix restores
		// the caller's matrix.
		gl.glTranslatef(offsetX, bounds.bottom - 10, 0);
		
		for (SpriteQuad marker : radarShips)
		{
			marker.draw(gl);
		}
		
		gl.glPopMatrix();		
	}
}
