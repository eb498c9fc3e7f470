/*
 * A free-flying camera stepped in fixed ticks. setRotation and setZoom set turn rates and a target
 * speed. Each snapshot(false) turns the rotation quaternion, eases the speed, moves the position
 * in mode 4 and advances any shot; then it builds the view matrix and, once projection is set, six
 * frustum planes. reset returns all of this to a start pose. hasClick launches one shot at a time,
 * projectile exposes it and clearProjectile ends it, while isStepDue lets a caller run per-tick
 * work once for each batch of ticks.
 */
package com.synolia.render;

import android.content.Context;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * The player's ship, flown as the camera. Each snapshot is one 20 ms physics tick: the heading
 * turns by the steering rates, the ship moves along it and the view and frustum follow.
 */
public class OrbitCamera {
	/**
	 * Units per tick at cruise: level 0's 100 units of rings take 1000 ticks (20 s).
	 */
	private static final float CRUISE = 0.1f;
	/**
	 * Speed change per tick: cruise to the first boost in about 25 ticks.
	 */
	private static final float ACCELERATION = 0.005f;
	/**
	 * A shot flies 25 units, the reach of weapon 6, in 10 ticks.
	 */
	private static final float SHOT_STEP = 2.5f;
	private static final int SHOT_TICKS = 10;

	/**
	 * Position and unit heading ((0,0,1) rotated by range). reset and snapshot change them in
	 * place, so callers may keep the references.
	 */
	public Vector3 position = new Vector3(0, 0, 0), direction = new Vector3(0, 0, 1);
	public Quaternion range = new Quaternion();
	/**
	 * Six planes {a,b,c,d} of projection x view with (a,b,c) unit length; a point p is inside
	 * when a*p.x+b*p.y+c*p.z+d >= 0. Null until projection is set.
	 */
	public float[][] orientation = null;
	public float[] projection = null;
	public int weapon = 6;
	public float radius = 0.15f;
	public int clickedItem = -1;

	/**
	 * snapshot tests only for 4; any other value keeps the ship in place.
	 */
	private int mode = 0;
	private float pitchRate = 0, rollRate = 0;
	private float speed = CRUISE, targetSpeed = CRUISE;
	/**
	 * Set by each real tick and cleared by isStepDue.
	 */
	private boolean stepped = false;
	private Vector3 shot = null, shotDirection = null;
	private int shotTicks = 0;

	/**
	 * The camera loads nothing, so the context is not kept.
	 */
	public OrbitCamera(Context c) {
	}

	/**
	 * Mode 4 flies along the heading; in any other mode the camera only turns.
	 */
	public void setCameraMode(int m) {
		mode = m;
	}

	/**
	 * Moves to p with the given rotation (null: heading (0,0,1)) at the given zoom (0 or less:
	 * cruise), steering released and no shot.
	 */
	public void reset(Vector3 p, Quaternion rotation, float zoom) {
		position.set(p);
		// The earlier range object is replaced rather than edited, then the given rotation is
		// applied to the fresh one.
		range = new Quaternion();
		if(null != rotation)
			range = rotation.multiply(range);
		direction.set(Vector3.rotateByQuaternion(new Vector3(0, 0, 1), range));
		setRotation(0, 0);
		setZoom(zoom);
		// There is no easing after reset: the ship starts at the new target speed at once.
		speed = targetSpeed;
		clearProjectile();
	}

	/**
	 * Sets the speed the ship eases to. A zoom of 0 or less is cruise; a positive zoom scales
	 * cruise by its square root: 0.2 brakes to 0.045, 5 boosts to 0.224 and 8 to 0.283 units per
	 * tick, short enough steps to pass within 0.4 of a ring's centre.
	 */
	public void setZoom(float zoom) {
		targetSpeed = (zoom > 0) ? CRUISE * (float)Math.sqrt(zoom) : CRUISE;
	}

	/**
	 * Turn rates in degrees per tick, as Ship.setSpin: positive pitch turns the heading up,
	 * positive roll turns it left.
	 */
	public void setRotation(float pitch, float roll) {
		pitchRate = pitch;
		rollRate = roll;
	}

	/**
	 * Advances one tick unless still is set, and returns the view matrix (column-major, world to
	 * eye) looking along direction.
	 */
	public float[] snapshot(boolean still) {
		if(!still) {
			// About the local up axis (0,1,0) a positive angle takes (0,0,1) toward +x, the left
			// of the screen; about the local x axis a negative angle takes it toward +y, up.
			range = range.multiply(Quaternion.fromAxisAngle(0, 1, 0, rollRate))
					.multiply(Quaternion.fromAxisAngle(1, 0, 0, -pitchRate));
			// Renormalising every tick keeps the repeated products at unit length; drift would
			// otherwise scale the rotated heading and up vectors.
			float n = (float)Math.sqrt(range.w*range.w + range.x*range.x + range.y*range.y + range.z*range.z);
			range.w /= n;
			range.x /= n;
			range.y /= n;
			range.z /= n;
			direction.set(Vector3.rotateByQuaternion(new Vector3(0, 0, 1), range));

			// Example: from cruise 0.1 to a target of 0.045, the speed drops by 0.005 per tick and
			// lands exactly on 0.045 after 11 ticks, clamped by max rather than overshooting.
			if(speed < targetSpeed)
				speed = Math.min(targetSpeed, speed + ACCELERATION);
			else
				speed = Math.max(targetSpeed, speed - ACCELERATION);

			// In other modes only the heading turns, although the speed still eases.
			if(4 == mode)
				position.add(direction.x*speed, direction.y*speed, direction.z*speed);

			if(null != shot) {
				// The shot moves along the heading captured when it was fired, not the current
				// one.
				shot.add(shotDirection.x*SHOT_STEP, shotDirection.y*SHOT_STEP, shotDirection.z*SHOT_STEP);
				if(--shotTicks <= 0)
					clearProjectile();
			}
			stepped = true;
		}

		// Up is the local y axis turned with the ship, so the view tilts as the ship pitches.
		Vector3 up = Vector3.rotateByQuaternion(new Vector3(0, 1, 0), range);
		// A new array is made on each call, so callers may keep it.
		float[] view = new float[16];
		Matrix.setLookAtM(view, 0, position.x, position.y, position.z, position.x + direction.x,
				position.y + direction.y, position.z + direction.z, up.x, up.y, up.z);

		if(null != projection) {
			// Gribb/Hartmann: the planes are the last row of clip plus or minus each other row.
			float[] clip = new float[16];
			Matrix.multiplyMM(clip, 0, projection, 0, view, 0);
			// A fresh array replaces orientation on each call, so a reference to the old planes
			// stays at the old pose.
			orientation = new float[6][4];
			for(int i=0;i<6;i++) {
				// Even i adds row i/2 and odd i subtracts it: planes 0 and 1 come from row 0 (x),
				// 2 and 3 from row 1 (y), and 4 and 5 from row 2 (near and far).
				float sign = (0 == i%2) ? 1f : -1f;
				int row = i/2;
				float[] plane = orientation[i];
				for(int c=0;c<4;c++)
					plane[c] = clip[c*4+3] + sign*clip[c*4+row];
				// Dividing by the normal's length makes a*x+b*y+c*z+d a true distance, which
				// isVisible compares with a radius.
				float len = (float)Math.sqrt(plane[0]*plane[0] + plane[1]*plane[1] + plane[2]*plane[2]);
				for(int c=0;c<4;c++)
					plane[c] /= len;
			}
		}
		return view;
	}

	/**
	 * True while the speed is still rising toward the one set by setZoom.
	 */
	public boolean isAccelerating() {
		// Also false while braking.
		return speed < targetSpeed;
	}

	/**
	 * True when a tick has run since the last call.
	 */
	public boolean isStepDue() {
		// Read and clear: two ticks between calls report as one.
		boolean due = stepped;
		stepped = false;
		return due;
	}

	/**
	 * Fires a shot along the heading if none is in flight. True when one was fired, with
	 * clickedItem set to the weapon.
	 */
	public boolean hasClick() {
		// Only one shot can fly at a time; fire is ignored until it ends.
		if(null != shot)
			return false;

		shot = new Vector3(position);
		shotDirection = new Vector3(direction);
		// Ten ticks at 2.5 units each: the shot ends 25 units from the firing point unless it is
		// cleared sooner.
		shotTicks = SHOT_TICKS;
		clickedItem = weapon;
		return true;
	}

	/**
	 * True: the camera has no move that must end before fire is released; a shot in flight goes
	 * on by itself.
	 */
	public boolean isFinished() {
		return true;
	}

	/**
	 * @return the shot's position, or null when none is in flight
	 */
	public Vector3 projectile() {
		return shot;
	}

	/**
	 * Ends the shot, so that it hits only once.
	 */
	public void clearProjectile() {
		shot = null;
		shotTicks = 0;
	}

	/**
	 * Nothing draws the camera, so it has no textures to load.
	 */
	public void loadTextures(GL10 gl) {
	}

	/**
	 * Ends any shot; the camera holds no GL resources.
	 */
	public void release(GL10 gl) {
		clearProjectile();
	}

	/**
	 * A uniform random point on the sphere of radius r about the origin.
	 */
	public static Vector3 randomOnSphere(float r) {
		// A uniform z in [-1,1] gives equal area to each band of the sphere, so the point is
		// uniform; s is the radius of the circle at height z, e.g. z = 0 gives the equator with s
		// = r.
		float z = 2f*(float)Math.random() - 1f;
		float angle = 2f*(float)Math.PI*(float)Math.random();
		float s = r*(float)Math.sqrt(1f - z*z);
		return new Vector3(s*(float)Math.cos(angle), s*(float)Math.sin(angle), r*z);
	}
}
