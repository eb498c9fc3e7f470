/*
 * Forwards touch gestures to the renderer as Runnables queued with queueEvent, so renderer methods
 * run on the GL thread rather than the UI thread. Taps become TapTask and drags become ScrollTask,
 * while queueMove and queueRunning post MoveTask and ToggleTask. Pausing sets playState 2 and
 * switches to render-on-demand; resuming restores continuous rendering and starts music. The
 * renderer field must be set before touches arrive, since onTouchEvent calls it without a null
 * check.
 */
package com.synolia.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RenderView extends GLSurfaceView {
	protected BaseRenderer renderer;
	protected Context appContext = null;

	public int controlMode = 0;
	private boolean largeScreen=false;
	private float lastX = 0, lastY = 0;
	private boolean dragging = false, paused = false;
	
	/**
	 * Captured on ACTION_DOWN. A tap is forwarded only while getState() still equals it, so
	 * gestures spanning a state change are dropped.
	 */
	private int savedState = 5;
	
	public boolean renderOnDemand = false;

	public RenderView(Context context) {
		super(context);
		appContext = context;
	}
	
	public RenderView(Context c, AttributeSet attrs) {
		super(c, attrs);
		appContext = c;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	int getPointerIndex(MotionEvent e) {
		return e.getActionIndex();
	}
	
	public void queueMove(float dx, float dy) {
		if(null != renderer)
			queueEvent(new MoveTask(this, dx, dy));
	}
	
	public void setRenderOnDemand(boolean c) {
		if(c) {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			requestRender();
		} else
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		renderOnDemand = c;
	}
	
	public boolean isSoundEnabled() {
		return this.renderer.soundEnabled;
	}
	
	public void queueRunning(boolean doRun) {
		if(null != renderer)
			queueEvent(new ToggleTask(this, doRun));
	}
	
	public boolean isMusicEnabled() {
		return this.renderer.musicEnabled;
	}
	
	public void resetState() {
		if(null != renderer)
			renderer.playState = 5;
	}
	
	/**
	 * Only a change of the paused state has an effect, so repeated calls with the same value do
	 * nothing.
	 */
	void setPaused(boolean pause) {
		if(pause && !paused) {
			if(null != this.renderer)
				this.renderer.playState = 2;
			
			setRenderOnDemand(true);
		} else if(!pause && paused) {
			setRenderOnDemand(false);
			
			if(null != renderer)
				renderer.startMusic();
		}

		paused = pause;
	}
	
	public int getControlMode() {
		return this.controlMode;
	}
	
	@Override
	protected void onMeasure(int widthSpecification, int heightSpecification) {
		super.onMeasure(widthSpecification, heightSpecification);
		// Decides the height of the bottom strip that onTouchEvent excludes from dragging.
		largeScreen = Math.max(MeasureSpec.getSize(widthSpecification), MeasureSpec.getSize(heightSpecification)) > 700;
	}
	
	@Override
	public void onPause() {
		this.setPaused(true);

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		this.setPaused(false);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		// 0: no tap, 1: press, 2: release
		int doTap = 0;
		boolean warp = false;
		
		if(paused)
			requestRender();
		
		int action = event.getAction();
		int pointerCount = 1;
		int index = 0;
		float cx = 0, cy = 0;
		
		// From FROYO on, the coordinates are those of the pointer that caused this action; older
		// versions use the first pointer.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			index = getPointerIndex(event);
			pointerCount = event.getPointerCount();
			cx = event.getX(index);
			cy = event.getY(index);
		} else
			warp = true;
		
		float newX = event.getX();
		float newY = event.getY();
		
		if(warp) {
			cx = newX;
			cy = newY;
		}
		
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastX = newX;
				lastY = newY;
				savedState = renderer.getState();
				
				int padding = 40;
				
				if(largeScreen)
					padding = 102;
				
				// Only a single finger above the bottom strip in controlMode 0 starts a drag;
				// every down still sends a press tap.
				if(0 == controlMode && pointerCount < 2 && cy < getHeight()-padding) {
					doTap = 1;
					dragging = true;
				} else
					doTap = 1;
				
				break;
			case MotionEvent.ACTION_UP:
				lastX = newX;
				lastY = newY;
				dragging = false;
				
				doTap = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = newX - lastX;
				// Screen y grows downward, so it is negated to make upward motion positive.
				float dy = -(newY - lastY);
				
				if(renderer.getState() == 0) {
					if(0 == controlMode) {
						if(dragging && (Math.abs(dx) > 2 || Math.abs(dy) > 2)) {
							// Vertical motion goes to pitch and horizontal motion to roll. The
							// last position advances only when a scroll is sent, so small moves
							// accumulate until one exceeds 2 px.
							queueEvent(new ScrollTask(this, dy, dx));
							lastX = newX;
							lastY = newY;
						} else
							doTap = 1;
					} else
						doTap = 1;
				}
				
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				dragging = false;
				
				doTap = 1;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				doTap = 2;
				break;
		}

		if((0 != doTap) && renderer.getState() == savedState)
			queueEvent(new TapTask(this, cx, cy, 1 == doTap));
		
		// Without continuous rendering, a frame is requested so the queued change is drawn.
		if(paused || renderOnDemand)
			requestRender();
		
		return true;
	} 
	
	public void setMode(int m) {
		this.renderer.playState = m;
	}
}
