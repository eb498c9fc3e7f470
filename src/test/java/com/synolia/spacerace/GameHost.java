/*
 * start must run first, since frames, touch and tap all use the view and renderer fields it fills.
 * Each step advances the game by calling onDrawFrame and dispatching MotionEvents, and settle
 * keeps the next frame from running before a touch has finished.
 */
package com.synolia.spacerace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.synolia.render.PlainGL;
import com.synolia.render.RenderView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs MainActivity under Robolectric and plays the part of the host that Robolectric
 * does not, the GL thread. It creates and sizes the surface (800x480) with the GL10 stand-in,
 * draws a frame about every 20 ms and delivers taps to the RaceView. RenderView queues each touch
 * to the GLSurfaceView's own GL thread, which Robolectric leaves running without drawing: a touch
 * here waits until that thread has run it. Steps come from -Dsteps:
 * "x,y" taps there, a plain number draws that many frames. The state is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	GL10 gl = PlainGL.create();
	ActivityController<MainActivity> activity;
	RaceView view;
	RaceRenderer renderer;
	/** The pause after each frame: none in tests, 20 ms when the game is played from -Dsteps. */
	long frameMillis = 0;

	MainActivity start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		view = (RaceView) activity.get().renderer;
		// RenderView keeps the renderer in a private field, so reflection reads it.
		Field field = RenderView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (RaceRenderer) field.get(view);
		// This thread calls the surface callbacks itself, creating the surface and then sizing it,
		// in the order a GL thread would.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		frames(2);
		return activity.get();
	}

	void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(gl);
			// Idling the main looper runs whatever the frame posted to the main thread before the
			// next frame starts.
			shadowOf(Looper.getMainLooper()).idle();
			if (frameMillis > 0)
				Thread.sleep(frameMillis);
		}
	}

	void touch(int action, float x, float y) throws InterruptedException {
		// Down time and event time are 0, with no meta state; settle then waits for the GL thread.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		settle();
	}

	/** Waits until the GL thread has run every event queued so far. */
	void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Queued events run in order, so when this one counts down, every earlier one has run.
		view.queueEvent(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS))
			throw new AssertionError("the GL thread ran no events");
	}

	void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	@Test
	public void play() throws Exception {
		frameMillis = 20;
		start();
		System.out.println("started: state " + renderer.getState());
		// Example: -Dsteps="400,240 50" taps at 400,240 and then draws 50 frames; an unset
		// property splits into one empty step, which is skipped.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty())
				continue;
			if (step.contains(",")) {
				String[] xy = step.split(",");
				tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			} else
				frames(Integer.parseInt(step));
			// level is zero-based, so one is added to report the number of open levels.
			System.out.println(step + ": state " + renderer.getState() + ", levels open "
					+ (renderer.getUserInfo().level + 1));
		}
	}
}
