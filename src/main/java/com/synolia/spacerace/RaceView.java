/*
 * Game view that creates a RaceRenderer and feeds it the control mode, default buttons, saved user
 * info, sound flags and reporter. initRenderer must run first, because setControlMode and
 * loadUserInfo use the renderer without a null check.
 */
package com.synolia.spacerace;

import android.content.Context;
import android.util.AttributeSet;

import com.synolia.render.RenderView;

public class RaceView extends RenderView {
	
	private final int[] defaultControls = new int[] { -10, -9, R.drawable.brakes, 2 };

	public RaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}


	public void initRenderer(int mode) {
		// Each call makes a new renderer; its buttons and mode are set before setRenderer hands it
		// to the view.
		renderer = new RaceRenderer(appContext);
		setControlMode(mode);
		setRenderer(renderer);
	}

	public void loadUserInfo(UserInfo userInfo, boolean soundEnabled, boolean musicEnabled) {

		((RaceRenderer) renderer).setUserInfo(userInfo);
		renderer.soundEnabled = soundEnabled;
		renderer.musicEnabled = musicEnabled;
	}

	/**
	 * @return the renderer's user info, or null if there is no renderer
	 */
	public UserInfo getUserInfo() {
		return (null != renderer ? ((RaceRenderer) renderer).getUserInfo() : null);
	}

	void setControlMode(int mode) {

		controlMode = mode;

		//main button set config
		renderer.setButtons(defaultControls);
		renderer.setMode(mode);

	}

	public void setReporter(Reporter reporter) {
		if (null != renderer)
			((RaceRenderer) renderer).setReporter(reporter);
	}

}
