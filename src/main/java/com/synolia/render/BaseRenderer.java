/*
 * Shared base for an OpenGL ES 1 renderer that turns touches and tilt into camera motion, plays
 * sound effects and looping music, and draws a crosshair. handleTouch records five on/off control
 * flags beside their previous values, and applyFlags later compares the two arrays and acts only
 * on changes. Tilt reaches the OrbitCamera only through setTilt, and only while state is 0.
 * setupProjection reads the screen size, aspect and frustum extent that onSurfaceChanged sets.
 */
package com.synolia.render;

import android.content.Context;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.SparseIntArray;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
	protected FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	
	/**
	 * Vertex count, not line count: GL_LINES pairs the eight vertices into four segments.
	 */
	private final int segments = 8;
	protected final int maxPointers = 20;
	
	private final float accelLimit = 0.2f;
	
	protected long lastFrameTime = 0;
	protected boolean cruising = false;
	protected SoundPool soundPool = null;
	protected SparseIntArray soundIds = null;
	private MediaPlayer musicPlayer = null;
	
	protected GL10 gl = null;
	protected Context context = null;
	protected OrbitCamera controller = null;
	
	/**
	 * Zero lets tilt reach the camera and lets startMusic play; the constructor starts it at 1.
	 */
	protected int state = 0;

	public boolean soundEnabled=true;
	public boolean musicEnabled=true;
	
	protected int screenSize = 1; 
	protected float screenWidth = 320f;
	protected float screenHeight = 480f;
	private float aspect = 1f;
	private float frustumTop = 1f;
	private final float nearPlane = 0.01f;
	
	protected int mode = 0;
	protected float[] viewMatrix = null;
	
	public int playState = -1;
	
	private float pitchRate = 0f;
	protected float roll = 0f;
	
	/**
	 * Index 0 is steering, 1 running and 2 speed; handleTouch also writes the index given by a hit
	 * button's zIndex. prevFlags holds each flag's previous value.
	 */
	protected final int[] enabledFlags = new int[]{0,0,0,0,0};
	protected final int[] prevFlags = new int[]{0,0,0,0,0};
	
	protected SpriteQuad[] buttons = null;
	protected boolean pressed = false;
	protected ParticleSystem trailEffect = null, rightJoystick = null;
	protected ParticleSystem cloudEffect = null;
	protected BarTexture leftHud = null, rightHud = null;
	
	protected int texSizeSmall = 32;
	protected int texSizeLarge = 256;
	
	protected int musicResId = -1;
	protected int reticleLife = 100;
	protected int autoPilotTicks = 150;
	
	protected final ArrayList<Trigger> pending = new ArrayList<Trigger>();
	protected final ArrayList<Integer> queue = new ArrayList<Integer>();
	
	protected int messageCount = 0;
	protected int frameCount = 0;
	
	public BaseRenderer(Context c) {
		context = c;
		
		state = 1;
		controller = new OrbitCamera(c);
	}
	
	protected abstract void update();
	
	protected void setSpeed(float s) {
		controller.setZoom(s);
	}
	
	/**
	 * Stores the rates in every state, since the step ladders in handleTouch read them back, but
	 * forwards them to the camera only while state is 0.
	 */
	public void setTilt(float pitch, float roll) {
		this.pitchRate = pitch;
		this.roll = roll;

		if(0 == state)
			controller.setRotation(pitch, roll);
	}
	
	/**
	 * Sets fixed rates from a touch in pad rect b: more than 23 px left of center gives roll 0.2,
	 * right gives -0.2, above gives pitch -0.2 and below gives 0.2, while inside that band the old
	 * rate stays. Past (size-23)/2 from center the rate doubles, e.g. width 100, center 50, x=10:
	 * roll 0.2, then 40 > 38.5 makes it 0.4.
	 */
	void steerWithin(float x, float y, RectF b) {
		float centerX = b.centerX();
		float centerY = b.centerY();
		int inset = 23;
		
		if(x < centerX-inset)
			this.roll = accelLimit;
		else if(x > centerX + inset)
			this.roll = -accelLimit;
		
		if(y < centerY-inset)
			this.pitchRate = -accelLimit;
		else if(y > centerY+inset)
			this.pitchRate = accelLimit;
		
		if(Math.abs(x-centerX) > (b.width()-inset)/2f)
			this.roll *= 2;
		
		if(Math.abs(y-centerY) > (b.height()-inset)/2f)
			this.pitchRate *= 2;
		
		this.setTilt(pitchRate, roll);
	}
	
	public abstract void onTouch(float x, float y, boolean touched);
	
	public void setMode(int m) {
		this.mode = m;
	}
	
	/**
	 * res 0 means music only while musicEnabled is true; otherwise, with sound on and playing
	 * true, a pooled effect plays. Volume is the music stream's level over its maximum, e.g. 6 of
	 * 15 gives 0.4.
	 */
	protected void playSound(int res, boolean playing) {
		if(false == (soundEnabled || musicEnabled))
			return;
		
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float effectiveVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		if(musicEnabled && 0 == res) {
			if(null == this.musicPlayer)
				createMusic();
			
			if(null != this.musicPlayer) {
				// Stopping releases the player, so the next start builds a new one through
				// createMusic.
				if(playing) {
					float musicVolume = effectiveVolume / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					musicPlayer.setVolume(musicVolume, musicVolume);
					if(!musicPlayer.isPlaying())
						musicPlayer.start();
				} else
					stopMusic();
			}
		} else if(soundEnabled && playing) {
			float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float vol = effectiveVolume / max;
			
			if(null == this.soundPool)
				initSound();
			soundPool.play(soundIds.get(res), vol, vol, 1, 0, 1f);
		}
	}
	
	/**
	 * Drawn with an identity modelview at z=-1, so it stays fixed in front of the camera;
	 * texturing is switched off for the colored lines and back on afterwards.
	 */
	protected void drawReticle(GL10 gl) {
		if(this.reticleLife > 0) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glShadeModel(GL10.GL_SMOOTH);
			
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			
			gl.glLoadIdentity();
			gl.glDrawArrays(GL10.GL_LINES, 0, segments);
			
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glShadeModel(GL10.GL_FLAT);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}
	
	protected abstract void loadTextures(GL10 gl, Context c);
	
	protected void setupProjection(GL10 gl, boolean perspective) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// The 2D path maps pixels with the origin at top left and y growing down, like touch
		// coordinates.
		if(perspective) {
			// Dividing the vertical extent by aspect makes the 60-degree angle span the width,
			// e.g. aspect 0.6 gives a half-height of about 0.0096 at the near plane.
			gl.glFrustumf(-frustumTop, frustumTop, -frustumTop/aspect, frustumTop/aspect, nearPlane, 351);
			
			// controller.projection is allocated on the first perspective call and refilled on each,
			// so it follows the current aspect.
			if(null == controller.projection)
				controller.projection = new float[16];
			Matrix.frustumM(controller.projection, 0, -frustumTop, frustumTop, -frustumTop/aspect, frustumTop/aspect, nearPlane, 351);
		} else
			gl.glOrthof(0f, screenWidth, screenHeight, 0f, 0f, 1f);
		gl.glViewport(0, 0, (int)screenWidth, (int)screenHeight);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		if(perspective) {
			gl.glShadeModel(GL10.GL_FLAT);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);
			
			gl.glClearColor(0f, 0.02f, 0.08f, 1f);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glCullFace(GL10.GL_BACK);
			
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		} else {
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_ALWAYS);
			gl.glDisable(GL10.GL_CULL_FACE);
		}
	}
	
	public void setRunning(boolean r) {
		this.enabledFlags[1] = r ? 1 : 0;
	}
	
	/**
	 * Four ints make one SpriteQuad; a trailing one to three ints are dropped, e.g. length 10
	 * gives two quads.
	 */
	public void setButtons(int[] textureCoords) {
		if(null == textureCoords)
			return;
		
		this.buttons = new SpriteQuad[textureCoords.length/4];
		
		for(int i=0;i+4<=textureCoords.length;i+=4) {
			buttons[i/4] = new SpriteQuad(textureCoords[i], textureCoords[i+1], textureCoords[i+2], textureCoords[i+3], 1f);
		}
	}
	
	/**
	 * Four crosshair arms, two on y=0 and two on x=0, leave a 0.014 gap at the center; each arm is
	 * half-transparent and shades from green at its outer end to red at its inner end.
	 */
	protected void initBuffers() {
		float[] vertices = new float[] {
			-0.03f, 0f,-1f,
			-0.007f, 0f,-1f,
			 0.007f, 0f,-1f,
			 0.03f, 0f,-1f,
			 
			0f,-0.007f,-1f,
			0f,-0.03f,-1f,
			0f, 0.007f,-1f,
			0f, 0.03f,-1f
		};
		
		vertexBuffer = TextureSprite.toFloatBuffer(vertices);
		
		float[] colors = new float[] {
			0f, 1f, 0f, 0.5f,
			1f, 0f, 0f, 0.5f,
			1f, 0f, 0f, 0.5f,
			0f, 1f, 0f, 0.5f,
			1f, 0f, 0f, 0.5f,
			0f, 1f, 0f, 0.5f,
			1f, 0f, 0f, 0.5f,
			0f, 1f, 0f, 0.5f
		};
		
		colorBuffer = TextureSprite.toFloatBuffer(colors);
	}
	
	/**
	 * Each button's bounds are grown 15 px per side for the hit test. A hit with zIndex 0 is the
	 * steering pad, and any other zIndex is the flag index to set; when hits overlap, the last one
	 * in the array wins.
	 */
	protected void handleTouch(float x, float y, boolean touched) {
		RectF touchRect = null;
		SpriteQuad pad = null;
		
		int slot = -10;
		
		float localX = -1f, localY = -1f; 
		for(SpriteQuad q : this.buttons) {
			if(null != q && null != q.bounds) {
				touchRect = new RectF();
				touchRect.set(q.bounds);
				touchRect.inset(-15f, -15f);
				
				if(touchRect.contains(x, y)) {
					if(0 == q.zIndex) {
						pad = q;
						localX = x;
						localY = y;
					} else 
						slot = q.zIndex;
				}
			}
		}
		
		if(4 == mode && null != pad) {
			int button = 0;
			this.prevFlags[button] = this.enabledFlags[button];

			if(touched) {
				this.enabledFlags[button] = 1;
				
				steerWithin(localX, localY, pad.bounds);
			} else
				this.enabledFlags[button] = 0;
		}

		if(-10 != slot) {
			this.prevFlags[slot] = this.enabledFlags[slot];

			if(touched)
				this.enabledFlags[slot] = 1; 
			else
				this.enabledFlags[slot] = 0;
		} else {
			// A touch that hits nothing clears every flag, so the next applyFlags sees flags 1 and
			// 2 as changed.
			if(null == pad)
				resetFlags();
			
			if(0 == mode) {
				int button = 0;
				this.prevFlags[button] = this.enabledFlags[button];
				
				if(touched)
					this.enabledFlags[button] = 1; 
				else
					this.enabledFlags[button] = 0;
			} else if(1 == mode || 2 == mode) {
				// Modes 1 and 2 steer from the screen center: more than 20 px left gives positive
				// roll, and more than 20 px right gives negative roll. |roll| climbs one x1.16
				// step per touch from 0.232 while it exactly equals a lower step, up to
				// 0.232*1.16^4; any other nonzero roll, that top step included, goes to
				// 0.232*1.16^5, about 0.487.
				int button = 0;
				this.prevFlags[button] = this.enabledFlags[button];
				
				if(touched) {
					float deadZone = 20;
					float accel = accelLimit*1.16f;
					
					float cx = x - screenWidth/2f;
					if(!(Math.abs(cx) < deadZone)) {
						// step the roll rate up one level per touch
						if(accel == Math.abs(roll))
							accel *= 1.16f;
						else if(accel*1.16f == Math.abs(roll))
							accel *= 1.16f*1.16f;
						else if(accel*1.16f*1.16f == Math.abs(roll))
							accel *= 1.16f*1.16f*1.16f;
						else if(accel*1.16f*1.16f*1.16f == Math.abs(roll))
							accel *= 1.16f*1.16f*1.16f*1.16f;
						else if(0f != roll)
							accel *=1.16f*1.16f*1.16f*1.16f*1.16f;
						
						if(cx < 0)
							roll = accel;
						else if(cx > 0)
							roll = -accel;
					}
					
					if(2 == mode) {
						// Pitch uses a three-step ladder capped at 0.232*1.16^3, about 0.362;
						// above center is negative, and inside the 20 px dead zone the old pitch
						// stays.
						float cy = y - screenHeight/2f;
						
						accel = accelLimit*1.16f;
						if(accel == Math.abs(pitchRate))
							accel *= 1.16f;
						else if(accel*1.16f == Math.abs(pitchRate))
							accel *= 1.16f*1.16f;
						else if(0f != pitchRate)
							accel *= 1.16f*1.16f*1.16f;
						
						if(Math.abs(cy) < deadZone)
							cy = 0f;
						
						if(cy < 0)
							pitchRate = -accel;
						else if(cy > 0)
							pitchRate = accel;
					}
					
					setTilt(pitchRate, roll);
				} else
					setTilt(0f, 0f);
				
				if(touched)
					this.enabledFlags[button] = 1; 
				else
					this.enabledFlags[button] = 0;
			}
		}
	}
	
	/**
	 * Does nothing without music, a context or a musicResId other than -1; on failure the field is
	 * left null and playSound skips music.
	 */
	void createMusic() {
		if(this.musicEnabled && null != context && -1 != this.musicResId) {
			try {
				musicPlayer = MediaPlayer.create(context, musicResId);
			} catch(IllegalStateException e) {
				if(null != musicPlayer)
					musicPlayer.reset();
				musicPlayer = null;
				
				e.printStackTrace();
			}
			
			if(null != musicPlayer)
				musicPlayer.setLooping(true);
		}
	}
	
	protected void releaseSound() {
		if(null != soundPool)
			soundPool.release();
		soundPool = null;
	}
	
	protected void stopMusic() {
		if(null != musicPlayer) {
			if(musicPlayer.isPlaying())
				musicPlayer.stop();
			musicPlayer.release();
		}
		musicPlayer = null;
	}
	
	public void startMusic() {
		if(this.musicEnabled && 0 == state)
			playSound(0, true);
	}
	
	/**
	 * Allows four simultaneous streams on the music stream, and soundIds starts empty. Returns
	 * false without creating a pool when sound is off or there is no context.
	 */
	protected boolean initSound() {
		if(this.soundEnabled && null != context) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			
			soundIds = new SparseIntArray();
			
			return true;
		}
		
		return false;
	}
	
	public int getState() {
		return this.state;
	}
	
	/**
	 * Setting prevFlags to 1 against flags of 0 makes applyFlags treat flags 1 and 2 as just
	 * released.
	 */
	protected void resetFlags() {
		this.enabledFlags[0] = 0;
		this.enabledFlags[2] = 0;
		this.enabledFlags[1] = 0;
		this.enabledFlags[3] = 0;
		this.enabledFlags[4] = 0;
		this.prevFlags[0] = 1;
		this.prevFlags[2] = 1;
		this.prevFlags[1] = 1;
		this.prevFlags[3] = 1;
		this.prevFlags[4] = 1;
	}
	
	/**
	 * Flags 1 and 2 act only on a change from prevFlags, which is then updated; flag 0 is checked
	 * on every call and levels the tilt while it is off.
	 */
	protected void applyFlags() {
		if(this.enabledFlags[1] != this.prevFlags[1]) {
			if(0 == this.enabledFlags[1]) {
				// A release clears pressed only once the camera is finished; otherwise pressed
				// stays true until the flag changes again.
				if(controller.isFinished())
					pressed = false;
			} else {
				pressed = true;
				update();
			}
			
			this.prevFlags[1] = this.enabledFlags[1];
		}
		
		if(this.enabledFlags[2] != this.prevFlags[2]) {
			if(0 == this.enabledFlags[2]) {
				setSpeed(-1f);
			} else if(cruising) {
				setSpeed(accelLimit);
			} else if(autoPilotTicks > 0) {
				setSpeed(8f);
				playSound(1, true);
				autoPilotTicks--;
			} else {
				setSpeed(-1f);
			}
			
			this.prevFlags[2] = this.enabledFlags[2];
		}
		
		if(0 == this.enabledFlags[0])
			setTilt(0f, 0f);
	}
	
	@Override
	public void onDrawFrame(GL10 g) {
		lastFrameTime = System.currentTimeMillis();
	}
	
	@Override
	public void onSurfaceChanged(GL10 g, int w, int h) {
		screenWidth = w;
		screenHeight = h;
		gl = g;
		
		// Buckets by the longer side, e.g. 480x800 gives 1 and 1200x1920 gives 2.
		if(Math.max(w, h) < 700)
			screenSize = 0;
		else if(Math.max(w, h) >= 1024)
			screenSize = 2;
		else
			screenSize = 1;
		
		g.glViewport(0, 0, w, h);
		
		aspect = screenWidth / screenHeight;
		// Near-plane half-width for a 60-degree angle: 0.01*tan 30°, about 0.00577.
		frustumTop = nearPlane * (float)Math.tan(Math.toRadians(60.0)/2f);
		
		if(screenSize < 2) {
			texSizeSmall = 32;
			texSizeLarge = 128;
		}
		
		g.glEnable(GL10.GL_TEXTURE_2D);
		g.glDisable(GL10.GL_BLEND);
		
		g.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		g.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		g.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		loadTextures(g, context);
	}
	
	@Override
	public void onSurfaceCreated(GL10 g, EGLConfig config) {
		gl = g;
		
		// Before the first onSurfaceChanged this uses the 320x480 defaults, an aspect of about
		// 0.667.
		aspect = screenWidth / screenHeight;
		frustumTop = nearPlane * (float)Math.tan(Math.toRadians(60.0) / 2f);
		lastFrameTime = System.currentTimeMillis();
	}
}
