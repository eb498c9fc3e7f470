package com.synolia.render;

import android.util.FloatMath;

/**
 * Three-component float vector.
 */
public class Vector3 {

	/**
	 * Vector components
	 */
	public float x, y, z;

	/**
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * 
	 * @param v
	 */
	public Vector3(Vector3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;		
	}
	
	/**
	 * Rotates a vector by a quaternion
	 * @param v
	 * @param q
	 * @return
	 */
	public static Vector3 rotateByQuaternion(Vector3 v, Quaternion q) {
		// Extract the vector part of the quaternion
		Quaternion u = new Quaternion();
		// Only x, y and z are copied; u.w keeps 1 and is never read.
		u.x = q.x;
		u.y = q.y;
		u.z = q.z;

		// Extract the scalar part of the quaternion
		float s = q.w;

		// Do the math
		float t0 = u.x * 2f;
		float t1 = u.y * 2f;
		float t2 = u.z * 2f;
		
		// With t = 2*(x,y,z) this gives u0 = 2x², u01 = 2xy and su2 = 2wz, so the rows below equal
		// Quaternion.toMatrix. q must be unit length, or the result is scaled.
		float u0 = u.x * t0;
		float u01 = u.x * t1;
		float u02 = u.x * t2;
		float u1 = u.y * t1;
		float u12 = u.y * t2;
		float u2 = u.z * t2;
		
		float su0 = s * t0;
		float su1 = s * t1;
		float su2 = s * t2;
		
		float x = v.x * (1 - u1 - u2) + v.y * (u01 - su2) + v.z * (u02 + su1);
		float y = v.x * (u01 + su2) + v.y * (1 - u0 - u2) + v.z * (u12 - su0);
		float z = v.x * (u02 - su1) + v.y * (u12 + su0) + v.z * (1 - u0 - u1);
		
		return new Vector3(x,y,z);
	}
	
	/**
	 * Arbitrary Axis Rotation
	 * @param a Rotation axis
	 * @param radians Angle in radians
	 * @return The rotated vector
	 */
	public Vector3 rotateAroundAxis(Vector3 a, float radians) {
		// Rotates about a by the given radians. a must be unit length, or the result is skewed.
		// Returns a new vector and leaves this one unchanged.
		float c2 = FloatMath.cos(radians);
		float s2 = FloatMath.sin(radians);
		float c1 = 1-c2;
		
		float xx = c1 * a.x * a.x + c2;
		float xy = c1 * a.x * a.y - s2*a.z;
		float xz = c1 * a.z * a.x + s2*a.y;
		
		float yx = c1 * a.x * a.y + s2*a.z;
		float yy = c1 * a.y * a.y + c2;
		float yz = c1 * a.y * a.z - s2*a.x;
		float zx = c1 * a.z * a.x - s2*a.y;
		float zy = c1 * a.y * a.z + s2*a.x;
		float zz = c1 * a.z * a.z + c2;
		
		float x = this.x * xx + this.y * xy + this.z * xz;
		float y = this.x * yx + this.y * yy + this.z * yz;
		float z = this.x * zx + this.y * zy + this.z * zz;
		
		return new Vector3(x,y,z);
	}
	
	

	/**
	 * 
	 * @return
	 */
	private float lengthSquared() {
		return x * x + y * y + z * z;
	}

	/**
	 * Scale the vector by -1
	 */
	public void negate() {
		x = -x;
		y = -y;
		z = -z;
	}

	/**
	 * 
	 * @param scalar
	 */
	public void scale(float scalar) {
		// Changes this vector in place, as negate, add, addVector, subtract and set also do; copy
		// it first to keep the original.
		x *= scalar;
		y *= scalar;
		z *= scalar;
	}

	/**
	 * 
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public void add(float dx,float dy,float dz) {
		x+=dx;
		y+=dy;
		z+=dz;
	}
	
	/**
	 * Set the vector to the parameter
	 * @param v
	 */
	public void set(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}
	
	/**
	 * Returns the length (magnitude) of the vector
	 * @return
	 */
	public float length() {
		return FloatMath.sqrt(lengthSquared());
	}

	/**
	 * Perform the dot product of two vectors.
	 * Used in collision detection
	 * @param v
	 * @return
	 */
	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Return a new vector which is the normalized version of this vector (unit length).
	 * Does not modify vector
	 * @return
	 */
	public Vector3 normalized() {
		Vector3 v = new Vector3(this);
		float len = v.length();
		// A zero vector has no direction, so it comes back as a zero copy instead of being divided
		// by zero.
		if ( (0 != len)) {
			v.scale(1 / len);
		}
		return v;
	}

	/**
	 * Returns the midpoint between this vector and the parameter
	 * @param v
	 * @return
	 */
	public Vector3 midpoint(Vector3 v) {
		return new Vector3( (x + v.x) / 2f, ( y + v.y) / 2f, ( z + v.z) / 2f);
	}

	/**
	 * Returns a perpendicular vector to two other vectors
	 * @param v
	 * @return
	 */
	public Vector3 cross(Vector3 v) {
		// The result is right-handed: (1,0,0) cross (0,1,0) gives (0,0,1). Parallel or zero
		// vectors give (0,0,0).
		return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}
	
	/**
	 * Angle between this vector and v, in degrees
	 * @param v
	 * @return
	 */
	public float angleDegrees(Vector3 v) {
		return (float) (angleRadians(v) * 180f / Math.PI);
	}
	

	/**
	 * Angle between this vector and v, in radians
	 * @param v
	 * @return
	 */
	public float angleRadians(Vector3 v) {
		// If either vector has zero length, the division gives NaN and so does the result.
		return (float) Math.acos(dot(v) / (length() * v.length()) ); 
	}
	
	/**
	 * 
	 * @param v
	 */
	public void addVector(Vector3 v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
	}
	
	/**
	 * 
	 * @param v
	 */
	public void subtract(Vector3 v) {
		this.x = this.x - v.x;
		this.y = this.y - v.y;
		this.z = this.z - v.z;
	}
	
	/**
	 * Returns the distance between this vector and the passed in vector
	 * @param v The end of the Euclidean distance
	 * @return Returns the distance of the two vectors
	 */
	public float distance(Vector3 v) {
		return FloatMath.sqrt(((v.x - this.x) * (v.x - this.x)) + 
				((v.y - this.y) * (v.y - this.y)) + 
				((v.z - this.z) * (v.z - this.z)));
	}
}
