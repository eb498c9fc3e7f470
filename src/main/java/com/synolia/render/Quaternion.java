package com.synolia.render;

import android.util.FloatMath;

public class Quaternion {

	/**
	 * Quaternion components: scalar part w, vector part x, y, z
	 */
	public float w,x,y,z;

	/**
	 * Creates the identity quaternion
	 */
	public Quaternion() {
		w = 1.f;
		x = 0.f;
		y = 0.f;
		z = 0.f;
	}

	/**
	 * Builds a rotation quaternion from an axis and an angle
	 * @param ax Axis x
	 * @param ay Axis y
	 * @param az Axis z
	 * @param angle Angle in degrees
	 * @return The rotation quaternion
	 */
	public static Quaternion fromAxisAngle(float ax, float ay, 
			float az, float angle) {
		float st;
		Quaternion qt = new Quaternion();

		// Degrees become radians and are then halved: 90 degrees gives w = cos 45° ≈ 0.707. The
		// result is unit length only if the axis is unit length.
		angle = (angle * (float) Math.PI) / 180.f;

		st = FloatMath.sin(angle/2.f);
		qt.w = FloatMath.cos(angle/2.f);
		qt.x = ax * st;
		qt.y = ay * st;
		qt.z = az * st;
		return qt;
	}

	/**
	 * Multiply a Quaternion with another
	 * @param rq
	 * @return
	 */
	public Quaternion multiply(Quaternion rq) {
		Quaternion qt = new Quaternion();
		// Order matters: a.multiply(b) generally differs from b.multiply(a).
		qt.w = w*rq.w - x*rq.x - y*rq.y - z*rq.z;
		qt.x = w*rq.x + x*rq.w + y*rq.z - z*rq.y;
		qt.y = w*rq.y + y*rq.w + z*rq.x - x*rq.z;
		qt.z = w*rq.z + z*rq.w + x*rq.y - y*rq.x;
		return qt;
	}

	/**
	 * Write the Quaternion to the matrix
	 * @param out
	 */
	public void toMatrix(float[] out) {
		if(null != out) {
			// Fills a column-major 4x4 for glMultMatrixf. out needs 16 slots, a null out is
			// ignored, and the quaternion is taken as unit length.
			out[0]  = 1.f - 2.f * (y*y + z*z);
			out[1]  =       2.f * (x*y + z*w);
			out[2]  =       2.f * (x*z - y*w);
			out[3]  = 0.f;

			out[4]  =       2.0f*(x*y - z*w);
			out[5]  = 1.f - 2.f * (x*x + z*z);
			out[6]  =       2.f * (z*y + x*w);
			out[7]  = 0.f;

			out[8]  =       2.f * (x*z + y*w);
			out[9]  =       2.f * (y*z - x*w);
			out[10] = 1.f - 2.f * (x*x + y*y);
			out[11] = 0.f;

			out[12] = 0.f;
			out[13] = 0.f;
			out[14] = 0.f;
			out[15] = 1.f;
		}
	}

}
