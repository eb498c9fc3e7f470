/*
 * Hosts the race view. At creation it sets a full-screen landscape window, restores progress and
 * settings from the default shared preferences into RaceView, then attaches an ActivityReporter so
 * the renderer can call back. releaseResources writes the same keys back, so both methods must
 * agree on key names and on the 40 score slots.
 */
package com.synolia.spacerace;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.synolia.render.BaseAdActivity;
import com.synolia.render.TextureSprite;

public class MainActivity extends BaseAdActivity {
	final TextView hint = null;

	private void attachReporter() {
		((RaceView) renderer).setReporter(new ActivityReporter(this));
	}
	
	/**
	 * Returns true only when an activity accepted the market intent; otherwise it shows a short
	 * toast and returns false.
	 */
	final boolean openMarket() {
		
		boolean result = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.synolia.spacerace"));
		try {
			startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Market not found", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}

	private void loadSettings() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		
		// Defaults for a first run: level 0, weapon 1, control mode 1, sound and music on. Keys must
		// match those written in releaseResources.
		int level = preferences.getInt("level", 0);
		int selectedWeapon = preferences.getInt("weapons", 1);
		boolean soundEnabled = preferences.getBoolean("sound", true);
		boolean musicEnabled = preferences.getBoolean("music", true);
		int controlMode = preferences.getInt("control", 1);
		// Keys lev0 to lev39 hold the per-level scores, each defaulting to 0.
		int[] progress = new int[40];
		
		for (int i = 0; i < progress.length; i++) {
			progress[i] = preferences.getInt("lev"+i, 0);
		}
		
		UserInfo userInfo = new UserInfo(level, selectedWeapon, progress);
				
		//initiate renderer with the saved control mode
		((RaceView) renderer).initRenderer(controlMode);
		((RaceView) renderer).loadUserInfo(userInfo, soundEnabled, musicEnabled);
	}
	
	@Override
	protected void releaseResources() {
		
		if (null != renderer) {
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			
			//Editor is used for writing shared preferences
			SharedPreferences.Editor editor = preferences.edit();
			
			UserInfo userInfo = ((RaceView) renderer).getUserInfo();
						
			editor.putInt("level", userInfo.level);
			editor.putInt("weapons", userInfo.weapons);
			editor.putInt("control", renderer.getControlMode());
			editor.putBoolean("sound", renderer.isSoundEnabled());
			editor.putBoolean("music", renderer.isMusicEnabled());
			
			//persist progress of each level
			for (int i = 0; i < 40; i++) {
				// Writes the 40 slots that loadSettings reads back, so scores needs at least 40
				// entries.
				editor.putInt("lev" + i, userInfo.scores[i]);
			}
			
			//write to disk
			editor.commit();		
			
		}
	}
	
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// This static counter on TextureSprite is zeroed before super.onCreate, so a new activity
		// starts counting from zero.
		TextureSprite.liveTextureCount = 0;
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	

		setContentView(R.layout.activity_main);
		
		adContainer = findViewById(R.id.mainLayout);		

		// The later casts to RaceView rely on the mainRace view in this layout being a RaceView.
		renderer = findViewById(R.id.mainRace);
		
		if (null != hint)
			hint.setVisibility(View.GONE);				
		
		// The banner is built hidden and is not attached to a layout in this method.
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.BANNER);
	    adView.setVisibility(View.GONE);
		
		//Load Settings
		loadSettings();
		
		// This must follow loadSettings, which creates the renderer that receives the reporter;
		// setReporter ignores a missing renderer.
		attachReporter();
		
	}
}
