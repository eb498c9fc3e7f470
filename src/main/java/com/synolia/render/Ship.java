package com.synolia.render;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.FloatMath;
import android.util.Log;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Ships within the game, steered by a simple state machine
 */
public class Ship extends TextureSprite {
	
	/**
	 * Steering state read by steer: 2 makes update return true, 3 may engage the exhaust and 8
	 * sets health to -1. Other values only choose spin rules.
	 */
	public int state = 0;
	public int rank = 0;
	private final boolean disabled = false;
	private float roll = 0;
	private float maxRoll = 0;
	/**
	 * Each boosted update spends one point. addEnergy caps it at 150, and passing 0 resets it.
	 */
	private float energy = 150;
	private float lastDelta = 0;
	public Context context = null;
	public float radius = 0.2f;
	private float damageScale = 1.0f;
	private float trailOffset = 0.2f;
	public int weapon = 6;
	private int lifetime = 125;
	private int effectId = -1;
	public float range = 25.0f;
	private ParticleSystem exhaust = null;
	ParticleSystem wakeEffect = null;
	ParticleSystem smokeEffect = null;
	/**
	 * Sentinels: any negative value means destroyed and plays the wake effect. -10 means finished,
	 * and draw and update then skip the ship.
	 */
	public float health = 100;
	public Vector3 forward = null;
	private Vector3 target = null;
	private final Vector3 smokePosition = new Vector3(0,0,0);
	private final Vector3 wakeNear = new Vector3(0,0,0);
	private final Vector3 wakeFar = new Vector3(0,0,0);
	
	/** 
	 * Model data
	 */
	//Buffers hold data directly passed to GL
	private FloatBuffer vertexBuffer;
	protected ShortBuffer indexBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer normalBuffer;
	private int indexCount = 0;
	
	
	private Quaternion orientation = new Quaternion();
	private Quaternion yawQuat = new Quaternion();
	private Quaternion pitchQuat = new Quaternion();
	private float yawSpeed = 0;
	private float pitchSpeed = 0;
	private float speedScale = 1.0f;
	public float lastAngle = 0;
	
	public int kind = 0;
	
	private float aggroRadius = 0;

	private int delay = 0;

	private int textureResId = -1;
	private int boostTextureResId = -1;
	
	private float attackRange = 9.0f;
	
	public boolean engaged = false;
	
	private boolean firing = false;
	
	private boolean boosting = false;

	private int xmlResId = -1;
	public int nearCount;
	
	/**
	 * @param kind
	 * @param xmlModelId
	 * @param texture
	 * @param weapon
	 * @param effect
	 * @param boostTexture
	 */
	public Ship(int kind, int xmlModelId, int texture, int weapon, int effect, int boostTexture) {
		this.kind = kind;
		xmlResId = xmlModelId;
		textureResId = texture;
		boostTextureResId = boostTexture;
		this.weapon = weapon;
		effectId = effect;
		// Weapon 7 shortens range, lifetime and attack range, and weapon 8 lengthens range and
		// lifetime. Other sizes keep the field defaults.
		if(7 == this.weapon) {
			range = 12.0f;
			lifetime = 60;
			attackRange = 4.5f;
		} else if(8 == this.weapon){
			range = 32.5f;
			lifetime = 160;
		}
		if(3 == this.kind) {
			attackRange = 0;
		}
	}

	/**
	 * Places the wake endpoints ahead of the ship along dir
	 * @param dir
	 * @param dist
	 */
	private void updateWake(Vector3 dir, float dist) {
		// This runs only while engaged and while the exhaust is idle or absent. For a unit dir,
		// wakeFar sits 2 units ahead; wakeNear sits range ahead for weapon 7, else 1.1 * dist, so
		// dist 10 gives 11.
		if(engaged && isDone()) {
			wakeNear.set(position);
			wakeFar.set(position);
			Vector3 step = new Vector3(dir);
			Vector3 farStep = new Vector3(dir);
			farStep.scale(2);
			wakeFar.addVector(farStep);
			step.scale((7 == weapon ? range : (1.1f * dist)));
			wakeNear.addVector(step);
		}
	}
	
	/**
	 * Chooses the next state from the distances to the target and the landing point
	 * @param target
	 * @param threat
	 */
	private void updateState(Vector3 target, boolean threat) {
		if(5 == kind) {
			state = 7;
		} else {
			if(3 != kind) {
				// This reads this.target, not the parameter, so every kind except 3 and 5 needs a
				// stored target here. intersectsPath also needs forward to be set.
				float distanceRoot = position.distance(this.target);
				boolean danger = intersectsPath(null);
				if(distanceRoot < (attackRange + aggroRadius)) {
					if((threat || (2 == kind)) && (null == target)) {
						state = 2;
						return;
					}
					if(distanceRoot < (radius + aggroRadius)) {
						state = 8;
						return;
					}
					if(danger) {
						state = 1;
						return;
					}
					// There is no return here, so a non-null target below can still replace state
					// 7.
					state = 7;
				}
				if(null == target) {
					state = (danger ? 7 : 5);
					return;
				}
			}
			if(null != target) {
				float distanceRoot = position.distance(target);
				boolean intersects = isNear(target);
				if(threat) {
					if(distanceRoot < (radius * 2)) {
						nearCount++;
					}
					state = 6;
				} else {
					state = 4;
				}
				if(intersects) {
					state = 7;
					if(!threat) {
						if((distanceRoot < attackRange) && (3 != kind)) {
							state = 1;
						} else if(distanceRoot < range) {
							state = 3;
							if((null == exhaust) || (exhaust.idle)) {
								firing = true;
							}
						}
					}
				}
			}
			// Only kind 3 reaches this with no target, and then a 4 or 6 can only be left over
			// from an earlier update.
			if(((6 == state) || (4 == state)) && (null == target)) {
				state = 5;
			}
		}
	}
	
	/**
	 * Angle in degrees between a heading and the direction from the ship to target
	 * @param desiredHeading
	 * @param target
	 * @return
	 */
	private float angleBetween(Vector3 desiredHeading, Vector3 target) {
		// Gives the angle in degrees between the heading and the line to target; it is NaN if
		// target equals position.
		Vector3 forward = new Vector3(target);
		forward.subtract(position);
		
		return desiredHeading.angleDegrees(forward);
	}
	
	/**
	 * Sets the spin speeds for the current state
	 * @param heading
	 */
	private void steer(Vector3 heading) {
		switch(state) {
		case 0:
			pitchSpeed = randomSign();
			yawSpeed = 0;
			setSpin(yawSpeed,pitchSpeed);
			break;
		case 1:
			if(0 == pitchSpeed) {
				pitchSpeed = randomSign();
			}
			if((4 != kind) && (0 == yawSpeed)) {
				yawSpeed = randomSign();
			}
			setSpin(yawSpeed,pitchSpeed);
			break;
		case 2:
		case 3:
		case 7:
			yawSpeed = 0f;
			pitchSpeed = 0f;
			setSpin(yawSpeed, pitchSpeed);
			break;
		case 6:
			float nextAngle = angleBetween(forward,heading);
			float deltaAngle = nextAngle - lastAngle;
			lastAngle = nextAngle;
			// If the angle grows faster than last update, pitch is reversed and halved. If pitch
			// is still 0, a new pitch of at least deltaAngle/10 degrees starts.
			if((deltaAngle > 0) && (deltaAngle > lastDelta)) {
				if(0 != pitchSpeed) {
					pitchSpeed/= -2;
				} else {
					pitchSpeed = randomSign() * Math.max(Math.abs(deltaAngle/10),(0 == roll ? 0 : 1.4f/(roll*16)));
				}
			}
			setSpin(yawSpeed, pitchSpeed);
			lastDelta = deltaAngle;
			// Near alignment, pitch is halved for the next update; setSpin above already used the
			// undamped value.
			if(nextAngle < 1) {
				pitchSpeed /= 2;
			}
			break;
		case 4:
		case 5:
			float angle;
			// State 4 aims at the given heading and state 5 at the stored target. Kind 4 never
			// starts a yaw here.
			if(4 == state) {
				angle = angleBetween(forward,heading);
			} else {
				angle = angleBetween(forward,target);
			}
			float delta = angle - lastAngle;
			lastAngle = angle;
			if(delta > 0) {
				if(delta > lastDelta) {
					if(0 != yawSpeed) {
						yawSpeed = 0;
					} else if(4 != kind) {
						yawSpeed = randomSign() * 1.1f;
					}
				} else {
					if(0 != pitchSpeed) {
						pitchSpeed = -pitchSpeed;
					} else {
						pitchSpeed = randomSign() * Math.max(Math.abs(delta/14),(0 == roll ? 0 : 1.1f/(roll*16)));
					}
				}
			}
			setSpin(yawSpeed, pitchSpeed);
			lastDelta = delta;
			break;
		case 8:
			health = -1;
			break;
		}
	}
	
	/**
	 * 
	 * @return 1 or -1 at random
	 */
	public static float randomSign() {
		return (Math.random() > 0.5 ? 1 : -1);
	}
	
	/**
	 * Will it land on this area?
	 * @param target Target coords
	 * @return Predicts if it intersects
	 */
	private boolean intersectsPath(Vector3 target) {
		// Ray-sphere test: the ray runs from position along forward, and the sphere is centred on
		// this.target with radius aggroRadius. With position at the origin, forward (0,0,1),
		// target (0,0,10) and radius 2, entry is at 8, so a landing point 12 away gives true.
		boolean intersects = false;
		// Squared aggro radius
		float height = (aggroRadius * aggroRadius);
		// Offset from the ship to its target
		Vector3 step = new Vector3(this.target);
		step.subtract(position);
		float dotProduct = step.dot(step);
		float dotProductForward = step.dot(forward) / forward.length();
		if(!(dotProduct > height) || !(dotProductForward < 0)) {
			// This is the squared distance from this.target to the forward line; above the squared
			// radius the ray misses.
			float dotProductParallel = dotProduct - (dotProductForward * dotProductForward);
			if(!(dotProductParallel > height)) {
				// Outside the sphere the near crossing is used, and inside it the far one.
				float sign = (((height - dotProduct) < 0) ? -1 : 1);
				float offset = FloatMath.sqrt(height - dotProductParallel) * sign;
				float dotProductCombined = dotProductForward + offset;
				// A null argument skips the distance check and accepts any hit.
				intersects = ((null == target) || (dotProductCombined < position.distance(target)));
			}
		}
		return intersects;
	}
	
	/**
	 * Counts down the delay
	 * @return -1 while delayed, 0 with a target, 1 without one
	 */
	public int updateDelay() {
		// The count drops on every call, past zero too: with delay 3 the calls return -1, -1, then
		// 0 or 1. update runs only on 0.
		delay--;
		return ((delay > 0) ? -1 : ((null != this.target) ? 0 : 1));
	}

	/**
	 * 
	 * @param val
	 */
	public void addEnergy(float val) {
		// Passing 0 resets energy to 0 rather than adding; there is no lower bound.
		if(0 == val) {
			energy = val;
		} else {
			energy += val;
			if(energy > 150){
				energy = 150;
			}
		}
	}
	
	/**
	 * 
	 * @param yaw
	 * @param pitch
	 */
	public void setSpin(float yaw, float pitch) {
		// Both quaternions are rebuilt on each call. Speeds are degrees per update scaled by
		// speedScale, so pitch 1 with scale 1.6 turns 1.6 degrees. Yaw turns about X and pitch
		// about Y.
		yawSpeed = yaw;
		pitchSpeed = pitch;
		yawQuat = Quaternion.fromAxisAngle(1,0,0, yawSpeed * speedScale);
		pitchQuat = Quaternion.fromAxisAngle(0,1,0, pitchSpeed * speedScale);
	}
	
	/**
	 * 
	 * @param delay
	 * @param gl
	 */
	public void reset(int delay, GL10 gl) {
		health = 100; 
		engaged = false; 
		// Kind 2 waits half the delay, truncated, so 5 becomes 2. setTarget then clears both
		// target and aggroRadius.
		this.delay = (2 != kind ? delay : delay / 2);
		releaseTextures(gl); 
		setTarget(null, 0,false);
	}
	
	/**
	 * 
	 * @param context
	 * @param gl
	 * @param copy
	 */
	public void init(Context context, GL10 gl, Ship copy) {
		this.context = context;
		// Reset and texture release happen only when a GL context is given.
		if(null != gl) {
			reset(0,gl);
		}
		// Kinds outside 0 to 5 keep their previous stats, and kind 3 keeps its previous
		// trailOffset.
		switch(kind) {
		case 0:
			setMaxRoll(0.044999998f);
			radius = 0.15f;
			this.trailOffset = 0.4f;
			speedScale = 1.2f;
			this.damageScale = 1.0f;
			break;
		case 1:
			setMaxRoll(.06f);
			radius = 0.25f;
			this.trailOffset = radius + 0.05f;
			speedScale = 1.4f;
			this.damageScale = 1.0f;
			break;
		case 2:
			setMaxRoll(.03f);
			radius = 0.3f;
			this.trailOffset = radius + 0.0f;
			this.damageScale = 0.5f;
			speedScale = 1.0f;
			break;
		case 3:
			setMaxRoll(.0f);
			radius = 0.2f;
			this.damageScale = 0.7f;
			speedScale = 1.6f;
			break;
		case 4:
			setMaxRoll(.03f);
			radius = 0.2f;
			this.trailOffset = radius + -0.015f;
			this.damageScale = 0.7f;
			speedScale = 1.6f;
			break;
		case 5:
			setMaxRoll(.0105f);
			radius = 0.8f;
			this.trailOffset = radius + 0.6f;
			speedScale = 1.0f;
			this.damageScale = 1.0f;
			break;
		}
		// This must follow setMaxRoll so that roll takes the new maxRoll.
		applyRoll(-1);
		if(null != exhaust) {
			if(null != gl) {
				exhaust.release(gl);
			}
			exhaust = null;
		}
		// Without a copy source the model is parsed from XML; otherwise the buffers are shared
		// with copy, which must already be loaded.
		if(null == copy) {
			XmlResourceParser xml = context.getResources().getXml(xmlResId);
			loadModel(xml); 
		} else {
			copyFrom(copy);
		}
	}

	/**
	 * Parse and load a .mesh model (xml version)
	 * @param xml XML file with meta data about vertexes
	 */
	public void loadModel(XmlResourceParser xml) {
		float v[] = null;
		int vCount = 0;
		short f[] = null;
		int fCount = 0;
		float uv[] = null;
		int uvCount = 0;
		float norm[] = null;
		int normCount = 0;

		try{			
			while (xml.getEventType() != XmlResourceParser.END_DOCUMENT){
				if (xml.getEventType() == XmlResourceParser.START_TAG) {
					String tagName = xml.getName();
					if (tagName.equals("faces")) {
						int count = xml.getAttributeIntValue(null,"count",0);

						// Several faces tags add up: the array grows and earlier indexes are kept.
						if(null == f) {
							f = new short[count * 3];
							indexCount = count * 3;
						} else {
							indexCount += count * 3;
							short[] temp = f.clone();
							f = new short[indexCount];
							System.arraycopy(temp, 0, f, 0, temp.length);							
						}
					}
					// sharedgeometry must come before the position and texcoord tags, whose values
					// are dropped while their arrays are null.
					if (tagName.equals("sharedgeometry")) {
						int vertexcount = xml.getAttributeIntValue(null, "vertexcount", 0);
						v = new float[vertexcount * 3];
						uv = new float[vertexcount * 2];
					}			
					if (tagName.equals("position")) {
						float x = xml.getAttributeFloatValue(null, "x", 0);
						float y = xml.getAttributeFloatValue(null, "y", 0);
						float z = xml.getAttributeFloatValue(null, "z", 0);
						if(null != v) {
							v[vCount++] = x;v[vCount++] = y;v[vCount++] = z;
						}
					}

					if (tagName.equals("normal")) {
						float x = xml.getAttributeFloatValue(null, "x", 0);
						float y = xml.getAttributeFloatValue(null, "y", 0);
						float z = xml.getAttributeFloatValue(null, "z", 0);
						if(null != norm) {
							norm[normCount++] = x;norm[normCount++] = y;norm[normCount++] = z;
						}
					}
					if (tagName.equals("face")) {
						// Indexes pass through short but are drawn as GL_UNSIGNED_SHORT, so values
						// up to 65535 read back intact.
						short v1 = (short)xml.getAttributeIntValue(null, "v1", 0);
						short v2 = (short)xml.getAttributeIntValue(null, "v2", 0);
						short v3 = (short)xml.getAttributeIntValue(null, "v3", 0);
						if(null != f) {
							f[fCount++] = v1;f[fCount++] = v2;f[fCount++] = v3;
						}
					}
					if (tagName.equals("texcoord")) {
						float u = xml.getAttributeFloatValue(null, "u", 0);
						float vtex = xml.getAttributeFloatValue(null, "v", 0);
						if(null != uv) {
							uv[uvCount++] = u;uv[uvCount++] = vtex;
						}
					}
				}
				xml.next();
			}
			xml.close();
		} catch(XmlPullParserException xppe) {
			Log.e("TAG", "Failure of .getEventType or .next, probably bad file format");
		} catch (IOException e) { 
			Log.e("TAG", "Unable to read resource file");
			e.printStackTrace();
		}
		// The buffers are built from whatever was read, even after a parse error.
		vertexBuffer = toFloatBuffer(v);
		if(0 != normCount) {
			normalBuffer = toFloatBuffer(norm);
		}
		indexBuffer = toShortBuffer(f);
		texCoordBuffer = toFloatBuffer(uv);
	}

	/**
	 * 
	 * @param newTarget
	 * @param delta
	 * @param entrance
	 */
	public void setTarget(Vector3 newTarget, float delta, boolean entrance) {
		this.target = newTarget;
		aggroRadius = delta;
		// If there was no parameter passed, the ship will not move.
		if(null != newTarget) {
			// Entrance, positioned
			if(entrance) {
				Random rand = new Random();
				// Kind 3 spawns aggroRadius + 9 away, and other kinds at an odd distance from 75
				// to 123.
				float distance = (3 == kind ? aggroRadius + 9f : (rand.nextInt(25) * 2) + 75);

				Vector3 start = OrbitCamera.randomOnSphere(distance);
				start.addVector(newTarget);
				position.set(start);
			}
		}
	}
	
	/**
	 * 
	 * @param hover
	 * @param facing
	 */
	public void setPosition(Vector3 hover, Vector3 facing) {
		position.set(hover);
		// forward is a copy, so later changes to facing do not turn the ship.
		forward = new Vector3(facing);
	}

	/**
	 * 
	 * @param rhs
	 */
	public void copyFrom(Ship rhs) {
		// Share the model buffers of the other ship through duplicates
		indexBuffer = rhs.indexBuffer.duplicate();
		// Each duplicate shares content with rhs but keeps its own position and limit, so clearing
		// one leaves the others intact. The index, vertex and texcoord buffers of rhs must be
		// non-null.
		vertexBuffer = rhs.vertexBuffer.duplicate();
		if(null != rhs.normalBuffer) {
			normalBuffer = rhs.normalBuffer.duplicate();
		}
		texCoordBuffer = rhs.texCoordBuffer.duplicate();
		indexCount = rhs.indexCount;
	}

	/**
	 * Release the model buffers and textures
	 * @param gl
	 */
	public void release(GL10 gl) {
		// clear only resets position and limit; the data stays, and shared duplicates are
		// unaffected.
		if(null != indexBuffer) {
			indexBuffer.clear();
		}
		indexBuffer = null;
		if(null != texCoordBuffer) {
			texCoordBuffer.clear();
		}
		texCoordBuffer = null;
		
		if(null != vertexBuffer) {
			vertexBuffer.clear();
		}
		vertexBuffer = null;
		if(null != normalBuffer) {
			normalBuffer.clear();
		}
		normalBuffer = null;
		releaseTextures(gl);
	}

	/**
	 * Load an asset which this ship uses with OpenGL
	 * @param gl
	 * @param context
	 */	
	public void load(GL10 gl, Context context) {
		loadTextures(gl, context, textureResId, boostTextureResId);
	}

	/**
	 * 
	 * @param gl
	 * @param mvMatrix
	 * @param frustum
	 * @param lightSource
	 */
	public void draw(GL10 gl, float[] mvMatrix, float[][] frustum, Vector3 lightSource) {
		// Finished ships (-10) are skipped, and so are ships outside the frustum, tested with a
		// bounding radius twice the collision radius.
		if ((null != mvMatrix) && isVisible(frustum,position,radius * 2) && (-10.0f != health)) {
			// A destroyed ship draws only its wake; once the wake idles, health becomes -10 and
			// the ship is gone.
			if ((health < 0) && (wakeEffect != null)){
				wakeEffect.render(gl, mvMatrix, frustum, null, null);
				if (wakeEffect.idle) {
					health = -10.0f;
				}
			} else {
				// Load matrix
				gl.glLoadMatrixf(mvMatrix,0);

				// Translate position
				gl.glTranslatef(position.x, position.y, position.z);

				// Rotation
				if(5 == kind) {
					// Kind 5 is tilted -15 degrees about X before its orientation is applied.
					gl.glRotatef(-15, 1, 0, 0);
				}
				float matrix[] = new float[16];
				orientation.toMatrix(matrix);
				gl.glMultMatrixf(matrix,0);

				// Bind to the texture
				if(null != textureIds) {
					// The second texture shows while boosting, if it was loaded.
					if(boosting && (1 != textureIds.length)) {
						// if boosting
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
					} else {
						// not boosting
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
					}
				} else {
					Log.e("Textures", "Missing ship texture");
				}

				// Point to our buffers
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

				// Draw the element buffers
				gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);

				if(engaged || !isDone()) {
					updateExhaust(gl, mvMatrix, frustum, lightSource);
				} else {
					stopExhaust();
				}
				if(null != smokeEffect) {
					smokeEffect.render(gl, mvMatrix, frustum, forward, smokePosition);
				}
			}
		}
	}

	/**
	 * @param landing
	 * @return
	 */
	public boolean isNear(Vector3 landing) {
		// Copy so the parameter is not modified
		Vector3 facing = new Vector3(landing);
		facing.subtract(position);

		float dist = facing.dot(facing);
		float dotProduct = facing.dot(forward) / forward.length();

		// Same ray test as intersectsPath, with a fixed squared radius of 0.16. It is true when
		// forward passes within 0.4 of landing and landing lies ahead, or when the ship is already
		// within 0.4.
		return (!(dist > 0.16000001f) || !(dotProduct < 0)) && !(dist - (dotProduct * dotProduct) > 0.16000001f);
	}
	
	/**
	 * Advance the ship 
	 * @param gl The GL version
	 * @return true when the ship is in state 2
	 */
	public boolean update(GL10 gl, float[] mvMatrix, Vector3 landingPoint, boolean threat) {
		boolean idle = false;
		// This runs only once the delay is over with a target set, and never after health reaches
		// -10.
		if((0 == updateDelay()) && (-10.0f != health)) {
			if((health < 0f) && (-10.0f != health)) {
				if((null != mvMatrix) && (null != landingPoint)) {
					if(null == wakeEffect) {
						wakeEffect = new ParticleSystem(Drawables.cloud, 0, -1);
						wakeEffect.loadTexture(gl, context, -1);
					}
					if(wakeEffect.idle) {
						wakeEffect.start(position, landingPoint, -1);
					}
				} else {
					// With no view matrix or landing point there is nowhere to play the wake, so
					// the ship finishes at once.
					health = -10.0f;
				}
			} else {
				Quaternion rotation = yawQuat.multiply(pitchQuat);
				// Right-multiplying turns yaw and pitch about the ship's own axes.
				orientation = orientation.multiply(rotation);
				// forward must be refreshed before updateState and steer, which both read it.
				forward = Vector3.rotateByQuaternion(new Vector3(0,0,1), orientation);
				updateState(landingPoint, threat);
				steer(landingPoint);
				if(!engaged && (null != landingPoint)) {
					// The ship engages only on entering state 3, and only if the path does not hit
					// the aggro sphere before the landing point.
					engaged = (3 == state);
					if(engaged) {
						if(intersectsPath(landingPoint)) {
							engaged = false;
						}
					}
					if(engaged) {
						updateWake(forward, landingPoint.distance(position));
					}
				}

				if(3 != kind) {
					// Kind 3 ships stay in place
					Vector3 rollVec = new Vector3(forward);
					// The ship moves roll units per update: kind 1 moves 0.06, or 0.3 while a
					// threat boosts roll fivefold.
					rollVec.scale(roll);
					position.addVector(rollVec);
				}

				if(null != mvMatrix) {
					smokePosition.set(forward);
					smokePosition.scale(-this.trailOffset);
					smokePosition.addVector(position);
					if(null == smokeEffect) {
						smokeEffect = new ParticleSystem(Drawables.cloud, 2, 90);
						smokeEffect.loadTexture(gl, context, -1);
					}
					if(smokeEffect.idle) {
						smokeEffect.start(smokePosition, landingPoint, -1);
					}					
					// The boosting flag set by applyDamage lasts until the next update with a view
					// matrix.
					if(boosting) {
						boosting = false;
					}
					if(threat) {
						// Each boosted update costs 1 energy, so a full 150 gives 150 boosted
						// updates before roll falls back to maxRoll.
						if(energy > 0) {
							applyRoll(5.0f);
							energy--;
						} else {
							applyRoll(-1);
						}
					}					
					if(2 == state) {
						idle = true;
					}
				} else if(2 == state){
					idle = true;
				}
			}
		}
		return idle;
	}

	/**
	 * Returns the position where this ship is being exhausted
	 * @return Position where ship is exhausting (not the ship itself)
	 */
	public Vector3 getExhaustPosition() {
		Vector3 cloudCenter = null;
		// isDone is true when exhaust is null, so exhaust is always set when it is read here.
		if(!this.isDone()) {
			cloudCenter = exhaust.position;
		}
		return cloudCenter;
	}
	
	/**
	 * 
	 * @param delta
	 */
	public void applyRoll(float delta) {
		// -1 selects plain maxRoll, so a factor of -1 cannot be applied.
		if(-1.0f == delta) {
			this.roll = maxRoll;
		} else {
			roll = maxRoll * delta;
		}
	}
	
	/**
	 * Unbind from openGL the textures being used for particles
	 * @param gl The GL object that knows these ids
	 */
	@Override
	public void releaseTextures(GL10 gl) {
		super.releaseTextures(gl);
		// Each particle system is released and dropped, so the next use recreates it.
		if(null != exhaust) {
			exhaust.release(gl);
		}
		exhaust = null;
		if(null != wakeEffect) {
			wakeEffect.release(gl);
		}
		wakeEffect = null;
		if(null != smokeEffect) {
			smokeEffect.release(gl);
		}
		smokeEffect = null;
	}

	/**
	 * 
	 * @param gl
	 * @param mvMatrix
	 * @param frustum
	 * @param lightSource
	 */
	public void updateExhaust(GL10 gl, float[] mvMatrix, float[][] frustum, Vector3 lightSource) {
		// The exhaust is created lazily and restarted between wakeNear and wakeFar each time it
		// goes idle.
		if(null == exhaust) {
			exhaust = new ParticleSystem( effectId, weapon, lifetime);
			exhaust.loadTexture(gl, context, -1);
		}

		if (exhaust.idle) {
			exhaust.start(wakeNear, wakeFar, -1);
		}
		if(null != mvMatrix) {
			exhaust.render(gl, mvMatrix, frustum, null, lightSource);
		}
		// Idle after this render means the run has ended, so engagement and firing stop.
		if (exhaust.idle) {
			engaged = false;
			firing = false;
		}
	}
	
	/**
	 * 
	 * @param maxRoll
	 */
	public void setMaxRoll(float maxRoll) {
		this.maxRoll = maxRoll;
	}

	/**
	 * 
	 * @param phaseAmount
	 */
	public void applyDamage(float phaseAmount) {
		health = health - (damageScale * phaseAmount);
		// Health is clamped to -1 so heavy damage still plays the wake instead of landing on the
		// -10 sentinel. Health 5 with damageScale 1 and amount 40 gives -35, then -1.
		if(health <= -10) {
			health = -1;
		} else if(health > 0) {
			// Surviving damage flips pitch at random and shows the boost texture.
			pitchSpeed = randomSign();
			boosting = true;
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public boolean isDone() {
		return (null != exhaust ? exhaust.idle : true);
	}
	
	/**
	 * 
	 */
	public void stopExhaust() {
		if(null != exhaust) {
			// Marking the exhaust idle makes isDone true without releasing the particle system.
			exhaust.idle = true;
		}
		engaged = false;
	}
}
