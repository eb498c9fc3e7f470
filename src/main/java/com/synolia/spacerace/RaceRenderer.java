package com.synolia.spacerace;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.synolia.render.BarTexture;
import com.synolia.render.BaseRenderer;
import com.synolia.render.ParticleSystem;
import com.synolia.render.Ship;
import com.synolia.render.SpriteQuad;
import com.synolia.render.TextSprite;
import com.synolia.render.Trigger;
import com.synolia.render.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the menus (states 1, 7, 8), the race (0) and the pause states (2, 5) from onDrawFrame on
 * the GL thread.
 */
public class RaceRenderer extends BaseRenderer {
	/**
	 * -1 means nothing is saved.
	 */
	private int savedState = -1;				// Restored back from exit state

	// Level data
	private int level = 0;
	private long lastRevealTime = 0;

	/**
	 * First level of the chosen group of ten: 0, 10, 20 or 30.
	 */
	private int levelOffset = 0;

	private int score;

	/**
	 * One row per level, 40 in all, indexed by level. Column 1 is the score numerator in
	 * showResults. Each row is passed whole to scene.loadLevel.
	 */
	private final int[][] levelData = {
			
			{0, 29, 00, 00, -1, 00, 01, -100,-100,-100,-100,-100,-100,-100,-100,-100},
			{1, 53, 01, -1, 00, 02, 01, 02, -02, 01, 03, 01, -1, -2, -100,-100},
			{2, 62, 02, 01, -1, 02, 02, 03, 01, -1, -3, -2, 02, 02, 01, -2},
			{2, 58, 00, 04, -4, 02, 02, -2, -2, 03, -1, -4, 00, 02, -4, -100},
			{3, 62, 02, 04, -4, 04, -5, 05, -6, 06, -5, 05, -4, 03, 02, -2},
			{3, 60, 02, 00, -3, 00, 06, 00, -6, -2, 03, 01, 00, -3, 02, -1},
			{4, 60, 03, -2, -2, -3, 03, 02, 01, 04, -1, -99, 00, -4, -3, 04},
			{4, 55, 02, -99, -1, -4, -7, 00, 01, 04, 06, 07, 8, -1, -5},
			{5, 54, 00, 07, -1, 07, -3, -99, -1, 04, -3, -3, -02, -2, -1, -100},
			{6, 58, -1, 01, -2, 03, -4, 04, -6, 07, -4, 05, -3, 06, -3, 07},
			{5, 48, -5, 05, -7, 05, -99, 0, -5, -99, -1, 07, -7, -5, 05, 05},
			{5, 55, -05, 05, -5, 05, -99, 1, -5, 05, -14, -5, -5, 05, 05, 2},
			{5, 38, 2, -1, -2, -99, 0, 2, 5, 0, -2, -100, -100, -100, -100},
			{5, 52, -2, 5, -99, 2, -05, 05, -5, 05, -5, 2, -99, -1, 2, 5},
			{5, 51, 00, -4, 6, -8, 9, -99, -3, -2, -98, 00, 5, 5, 2, 1},
			{6, 49, 0, -98, -1, -2, -99, 2, 1, 0, -2, -98, 0, 1, 0},
			{6, 52, -3, 00, 9, -8, 9, -98, 9, -2, -98, 00, -6, 5, 2, 1},
			{6, 49, 2, -99, -1, -2, -3, 2, -98, 0, -7, -99, 0, 1, 0},
			{6, 45, 2, -7, -1, -2, -99, 2, 1, 0, -98, -1, 6, 1, -100},
			{7, 50, -1, 0, 12, -5, 9, 15 - 1, 9, -2, -98, 0, 5, -99, 2, 1},
			{6, 40, 2, -1, -4, -98, 4, 2, 1, 7, -2, 4, -100, -100, -100},
			{6, 46, 2, -99, -1, -2, -3, 2, 1, -98, -2, -1, 0, 1, 0},
			{6, 54, 2, 0, 7, -8, 4, -97, -4, -2, -5, 00, 5, 5, 2, 1},
			{6, 50, -2, 5, -99, 3, -5, 9, -97, 5, -7, 11, 2, -5, 2, -100},
			
			{7, 49, 02, 00, -1, -4, -98, 2, -99, 0, -2, -1, 0, 1, 0},
			{7, 43, -1, -98, -5, 5, -99, 5, -5, -98, 0, 5, -5, -100, -100, -100},
			{7, 51, -3, 00, 9, -8, -97, -98, 9, -2, -4, 0, 3, 5, 2, 1},
			{7, 54, 1, 3, -4, 6, -99, 0, -7, -5, -2, -9, -1, -98, 2, -4},
			
			{8, 49, -1, 0, 12, -98, 0, -97, 9, -2, -5, 0, 3, -99, 2, 1},
			{8, 49, 2, -5, -14, -1, -98, 1, -6, 0, -99, -1, 0, 13, 0},
			{7, 30, 2, -98, -2, -99, 5, 2, 1, 0, -2, -100, -100, -100, -100},
			{7, 45, -2, 9, -99, 5, -9, 3, -98, -1, -5, 9, -99, -4, 6, 5},
			{7, 45, -9, 0, 12, -98, 9, -99, 9, -2, -99, 0, 5, 5, 2, 1},
			{8, 45, 2, -98, -1, -2, -99, 2, -97, 0, -14, -12, 0, 7, -2},
			{8, 45, 0, -99, 0, 5, -97, 5, -99, 4, -8, 13, 11, 9, -98, 3},
			{8, 55, -1, 0, 11, -8, 0, -98, 4, -97, -8, 4, -99, 2, -98, -6},
			{8, 45, 2, -99, -1, -99, -3, -98, 1, 0, -97, 6, 0, 1, 0},
			{9, 48, -6, 7, -98, 5, -97, 3, -4, 8, -99, 1, -4, -9, 5, -3},
			{10, 52, -1, -98, 3, -12, -98, 14, 9, -5, 4, -97, -11, -11, -98, 1},
			{11, 44, 2, -17, -98, -14, -97, 0, -99, 2, 15, -1, -99, 1, 8}
			
	};
	
	private int lastDrawnEnergy = 0, position = 4,
			lastDisplayedPosition = -1;
	private long startTime = 0, raceTicks = 0, fpsFrames = 0;
	private boolean finished = false;
	private final UserInfo progress = new UserInfo();

	private Ship mainShip = null;
	private int frameCounter = 0, fpsAccumulator = 0, tickCounter = 0;
	private StartScreen startScreen = null;	// Start screen interface
	private LevelScreen levelScreen = null;	// Level select interface
	private SystemSelectPanel systemPanel = null;
	private StarSystem scene = null;

	private MessagePanel 	positionLabel = null, 
							levelLabel = null, 
							countdownLabel = null, 
							resultPanel = null;
	
	private TextSprite		restartButton = null,
							nextButton = null;
	
	private SpriteQuad 		leftArrow = null, 
							rightArrow = null, 
							bonusIcon = null;
	
	private RadarView radar = null;
	
	private Reporter reporter = null;


	public RaceRenderer(Context ctx) {
		super(ctx);
		cruising = true;
		musicResId = R.raw.race;
		if (null == mainShip) {
			ShipSpec ship = new ShipSpec(0);
			mainShip = new Ship(ship.shipType, ship.configResId,
					ShipSpec.getShipDrawable(0), ship.shipCategory,
					ship.laserResId,
					0 - 1);
			mainShip.init(context, null, null);
		}
	}

	/**
	 * Replaces the star system with one themed for the given level.
	 * 
	 * @param level
	 */
	private void loadLevelBackground(GL10 gl, int level) {
		if (soundEnabled)
			initSound();
		if (null != controller) {
			controller.setCameraMode(4);
			controller.reset(new Vector3(0, 0, 0), null, 0);
		}
		if (null != scene) {
			scene.freeResources(gl);
			scene = null;
		}
		// Determines which group of textures to use for planets
		int planet = R.drawable.planet1,
		skymap = R.drawable.skymap1;
		
		// Each group of ten levels shares planet and skymap textures: 0-9, 10-19, 20-29, and 30
		// up.
		if (level >= 30) {
			planet = R.drawable.planet4;
			skymap = R.drawable.skymap4;
		} else if (level >= 20) {
			planet = R.drawable.planet3;
			skymap = R.drawable.skymap3;
		} else if (level >= 10) {
			planet = R.drawable.planet2;
			skymap = R.drawable.skymap2;
		}
		scene = new StarSystem(planet, 12, skymap);
		scene.initialize(controller, gl, context, mainShip);
		scene.moveBackdrop(controller.position);
	}

	/**
	 * Sets up the given level of the race, loads its textures and queues the
	 * hint and countdown messages.
	 * 
	 * @param level
	 */
	private void startLevel(GL10 gl, int where, int level) {
		notifyNewScreen();
		this.level = level;
		// The scene must exist before setState(0), because createHud reads its planets, ships and
		// objects.
		if (null == scene)
			loadLevelBackground(gl, level);
		if (null != scene) {
			scene.loadSystem(levelData[level], controller, gl, context);
			scene.loadTextures(gl, context);
		}
		autoPilotTicks = 0;
		setSpeed(-1);
		// setState must run before the messages are queued. Leaving state 0 calls resetRace, which
		// clears pending, and addMessage drops messages unless the state is 0 or 3.
		setState(where, gl);
		if (0 == level)
			addMessage(R.string.extra_speed, false);
		else if (1 == level)
			addMessage(R.string.avoid_collisions, false);
		else if (6 == level)
			addMessage(R.string.avoid_asteroids, false);
		else if (10 == level)
			addMessage(R.string.use_brakes, false);
		else if (14 == level)
			addMessage(R.string.avoid_rain, false);
		else if (22 == level)
			addMessage(R.string.avoid_cargo, false);
		addMessage(R.string.count3, true);
		addMessage(R.string.count2, true);
		addMessage(R.string.count1, true);
		addMessage(R.string.countGo, true);
	}

	/* Releases the resources of the state being left */
	private void handleStateExit(int exit, GL10 gl) {
		switch (exit) {
		case 0:
			// Leaving a race releases the scene and every HUD texture.
			resetRace(gl);
			break;
		case 1:
			// The exited menu is dropped so the next visit to its state builds a fresh one from
			// current progress.
			if (null != startScreen)
				startScreen.draw(gl);
			startScreen = null;
			break;
		case 7:
			if (null != levelScreen)
				levelScreen.draw(gl);
			levelScreen = null;
			break;
		case 8:
			if (null != systemPanel)
				systemPanel.draw(gl);
			systemPanel = null;
			break;
		}
		if (gl != null)
			gl.glFlush();
	}

	private void addMessage(int resId, boolean success) {
		// Messages are accepted only in states 0 and 3. messageCount counts each one added.
		if (3 == state || 0 == state) {
			pending.add(new Trigger(this, resId, success));
			messageCount++;
		}
	}

	private void updateLevelScreen(GL10 gl) {
		if (null == levelScreen) {
			levelScreen = new LevelScreen(context, screenSize);
			levelScreen.layoutLevels(gl, screenWidth, screenHeight, progress,
					levelOffset);
			// levelOffset + 1 falls in the same group of ten as the listed levels, so the menu
			// shows that group's textures.
			loadLevelBackground(gl, levelOffset + 1);
		}
		setupProjection(gl, false);
		int selection = levelScreen.render(gl);
		switch (selection) {
		case -1:
			break;
		case 0: // Return
			setState(8, gl);
			break;
		default:
			// Now start level >0
			levelScreen.resetSelection();
			// Selection k >= 1 starts level levelOffset + k - 1. Example: levelOffset 10 with
			// selection 3 starts level 12.
			startLevel(gl, 0, levelOffset + (selection - 1));
			break;
		}
	}

	private void updateStartScreen(GL10 gl) {
		setupProjection(gl, false);
		if (null == startScreen) {
			startScreen = new StartScreen(context, screenSize);
			startScreen.soundOn = soundEnabled;
			startScreen.layoutStart(gl, screenWidth, screenHeight, progress);
			notifyNewScreen();
		}
		int selection = startScreen.render(gl);
		switch (selection) {
		case 0:
			startScreen.resetSelection();
			setState(8, gl);
			break;
		case 1:
			startScreen.soundOn = startScreen.buttons[selection].isActive();
			soundEnabled = startScreen.soundOn;
			musicEnabled = startScreen.soundOn;
			break;
		case 2:
			setState(5, gl);
			break;
		case 3:
			startScreen.resetSelection();
			// The press and the release both select like; only the release flips it: rate once,
			// then restore it.
			if (!startScreen.buttons[selection].isActive()) {
				startScreen.buttons[selection].setActive(true);
				if (reporter != null)
					reporter.rateApp();
			}
			break;
		}
	} // end updateStartScreen

	/*
	 * Reacts to the events queued during the last physics tick.
	 */
	private int processEvents(GL10 gl) {
		int event = -1;
		// Walk through all what happened during last tick and react to that
		for (Integer queued : queue) {
			switch (queued) {
			case -6:
			case -5:
				// -5 sets the autopilot to round(600/5) = 120 ticks, and -6 adds round(300/7) = 43
				// to what is left. Both are capped at 150, the full scale of the energy bar built
				// in updateHud.
				if (-5 == queued) 
				    autoPilotTicks = Math.round(600/5f);
				else
				    autoPilotTicks += Math.round(300/7f);
				if (autoPilotTicks > 150)
					autoPilotTicks = 150;
				setSpeed(5);
				playSound(1, true);	
				updateHud(gl); // Redraw speed energy
				break;
			case -4:
				reticleLife += 50;
				if (reticleLife > 100)
					reticleLife = 100;
				updateHud(gl);
				break;
			case -13:
				reticleLife = -1;
				autoPilotTicks = 0;
				playSound(4, true);
				setTilt(0, 6);
				break;
			case -12: // Rain, tilt ship
				reticleLife = -1;
				playSound(7, true);
				setTilt(0, Ship.randomSign());
				break;
			case -11:
				reticleLife = -1;
				playSound(4, true);
				// -11 tilts by 2 to 4 and -10 by 0.5 to 1.5, each with a random sign.
				float sign = 2 + 2.0f * (float) Math.random();
				if (!(Math.random() > 0.5)) // Random left or right
					sign = -sign;
				setTilt(0, sign);
				updateHud(gl);
				break;
			case -10:
				reticleLife = -1;
				autoPilotTicks = 0;
				sign = 0.5f + (float) Math.random();
				if (!(Math.random() > 0.5)) // Random left or right
					sign = -sign;
				setTilt(0, sign);
				playSound(4, true);
				break;
			case -9:
				reticleLife = -1;
				playSound(4, true);
				break;
			case -8:
				playSound(4, true);
				break;
			case -7:
				playSound(3, true);
				break;
			case -14: // Race over
				if (!finished) {
					playSound(6, true);
					showResults(gl); // Show labels
					finished = true;
				}
				break;
			}
		}
		queue.clear();
		return event;
	}

	/** Draws the race scene and the HUD */
	private void drawRace(GL10 gl) {
		if (0 == raceTicks)
			Log.d("Textures", "RaceRenderer First Frame");
		setupProjection(gl, true);

		gl.glDisable(GL10.GL_LIGHTING);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
		if (null != viewMatrix) {
			if (null != scene) {
				scene.draw(gl, viewMatrix, controller.orientation, controller.position, controller.direction);
				if (!scene.isPaused()) {
					if (null != trailEffect) {
						trailEffect.render(gl, viewMatrix, controller.orientation,
								controller.direction,
								controller.position);
						if (!finished)
							drawReticle(gl);
					}
				}
				gl.glEnable(GL10.GL_BLEND);
				// The scene unpauses only after every queued message has played (messageCount 0)
				// and the race is not over. The timers restart here, so the countdown is not
				// counted in raceTime.
				if (scene.isPaused() && 0 == messageCount && !finished) {
					scene.setPaused(false);
					startTime = System.currentTimeMillis();
					raceTicks = 0;
					fpsFrames = 0;
					playSound(0, true);
				}
				drawMessages(gl);
			}
			// reticleLife -1, set by the collision events, plays the cloud intro and returns
			// early. This skips the autopilot countdown and glDisableClientState for this frame.
			// drawCloudIntro sets it back to 100 once the particles go idle. Any other value at or
			// below zero draws neither the intro nor the HUD.
			if ((reticleLife <= 0) && !finished) {
				if (-1 == reticleLife) {
					drawCloudIntro(gl);
					return;
				}
			} else {
				updateHud(gl);
				drawOverlay(gl);
				applyFlags();
			}

			/* Auto pilot */
			if (autoPilotTicks > 0) {
				if (controller.isAccelerating())
					setSpeed(5);
				// autoPilotTicks drops by 3 only on every third frame where isStepDue() holds, so
				// a full 150 drains in 50 steps. Speed is reset when it reaches zero.
				if (tickCounter < 2)
					tickCounter++;
				else if (controller.isStepDue()) {
					autoPilotTicks -= 3;
					tickCounter = 0;
					if (autoPilotTicks <= 0) {
						setSpeed(-1);
					}
				}
			}
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		fpsFrames++;
	}

	/** Updates the race physics for one tick */
	private void updateRace(GL10 gl) {
		if (0 != state) {
			return;			// Don't update race
		}
		int nextState = -1;
		raceTicks++;
		
		if (null != scene && !scene.isPaused()) {
			// The snapshot is refreshed before scene.update, which reads viewMatrix. While paused,
			// the old snapshot is kept.
			refreshSnapshot();
		}
		
		if (null != viewMatrix) {
			if (null != scene) {
				int rank = scene.update(gl, viewMatrix, controller, 0, queue);
				// -1 keeps the last known position.
				if (-1 != rank)
					position = rank;
				/* Collision reactions, etc happen right here */
				if (queue.size() > 0) 
					nextState = processEvents(gl);
				// The radar is rebuilt every tick: opponent ships first, then the player.
				if (null != radar) {
					radar.reset(false);
	    			for (int i = 0; i < scene.ships.size(); i++) {
	    				Ship ship = scene.ships.get(i);
	    				radar.plotShip(ship.position, false, gl, context);
	    			}
	    			radar.plotShip(controller.position, false, gl, context);
	    			radar.scaleToFit(false);
				}
			}
			if (null == trailEffect) {
				trailEffect = new ParticleSystem(R.drawable.cloud1, 1, 25);
				trailEffect.loadTexture(gl, context, R.drawable.star2);
			}
			// The particle system restarts 0.8 units ahead of the camera whenever it goes idle.
			if (trailEffect.idle) {
				Vector3 pos = new Vector3(controller.direction);
				pos.scale(0.8f);
				pos.addVector(controller.position);
				trailEffect.start(pos, controller.position, -1);
			}
		}
		if (-1 != nextState)
			setState(nextState, gl);
	}

	private void drawCloudIntro(GL10 gl) {
		if (null == cloudEffect) {
			cloudEffect = new ParticleSystem(R.drawable.cloud1, 0, 20);
			cloudEffect.loadTexture(gl, context, -1);
			Vector3 pos = new Vector3(controller.direction);
			pos.scale(2.3f);
			pos.addVector(controller.position);
			cloudEffect.start(pos, controller.position, 1.2f);
			playSound(4, true);
		}
		cloudEffect.render(gl, viewMatrix, controller.orientation, controller.direction, controller.position);
		if (cloudEffect.idle) {
			cloudEffect.release(gl);
			reticleLife = 100;
			cloudEffect = null;
		}
	}

	private void resetRace(GL10 gl) {
		stopMusic();

		if (null != countdownLabel)
			countdownLabel.release(gl);
		countdownLabel = null;
		pending.clear();
		messageCount = 0;
		frameCount = 0;
		lastDrawnEnergy = 0;
		finished = false;

		if (null != controller) {
			controller.release(gl);
		}

		if (null != resultPanel)
			resultPanel.release(gl);
		resultPanel = null;

		if (null != restartButton)
			restartButton.release(gl);
		restartButton = null;

		if (null != nextButton)
			nextButton.release(gl);
		nextButton = null;
		
		if (null != radar)
			radar.release(gl);
		radar = null;

		if (null != leftArrow)
			leftArrow.release(gl);
		leftArrow = null;

		if (null != rightArrow)
			rightArrow.release(gl);
		rightArrow = null;

		if (null != trailEffect)
			trailEffect.release(gl);
		trailEffect = null;

		if (null != scene)
			scene.freeResources(gl);
		scene = null;

		if (null != bonusIcon)
			bonusIcon.release(gl);
		bonusIcon = null;

		if (null != rightHud) 
			rightHud.release(gl);
		rightHud = null;

		releasePanel(positionLabel, gl);
		releasePanel(levelLabel, gl);
		releasePanel(resultPanel, gl);

		if (null != buttons) {
			for (SpriteQuad button : buttons) {
				if (null != button) 
					button.release(gl); 
			}
		}

	} // End ReleaseRace()

	/** Builds the HUD when a race starts */
	private void createHud(GL10 gl) {
		int unit =  screenSize > 1 ? 64 : 32;

		if (null == positionLabel) {
			positionLabel = new MessagePanel(context, -2, -1, 3);
			positionLabel.setDimensions(unit, -1, 0);
			positionLabel.setTextColor(context.getResources().getColor(R.color.whitetext));
			positionLabel.setPosition(screenWidth / 2.0f - unit / 2, 4.0f);
		}
		if (null == rightHud) {
			RectF bar = new RectF(4, 4, 4 + texSizeLarge, 4 + texSizeSmall);
			rightHud = new BarTexture(bar, R.drawable.energy_progress_bg, 
					R.drawable.fuel_p);			rightHud.setContext(context);
			
		}
		if (null == levelLabel) {
			levelLabel = new MessagePanel(context,  -2, -1,
					screenSize > 0 ? 1 : 0);
			levelLabel.setDimensions(3*unit, -1, 0);
			levelLabel.setTextColor(context.getResources().getColor(R.color.bluetext));
			levelLabel.setPosition(8, rightHud.height + 8);
		} 
		levelLabel.layoutText(context.getString(R.string.level, level + 1),
				null, null, false, false, screenSize );
		levelLabel.load(gl, context);
		if (null == vertexBuffer)
			initBuffers();
		if (null != trailEffect)
			trailEffect.idle = true;
		// The radar is a square one third of the screen height, in the top-right corner.
		if (null == radar) {
			float radarSrc = (screenHeight/3.0f);
			RectF radarRect = new RectF(screenWidth-radarSrc, 0,
					screenWidth, radarSrc);
			radar = new RadarView(radarRect);
		} else {
			radar.reset(true);
		}
		// Relies on the scene already loaded by startLevel.
		radar.setup(scene.ringCount, scene.ships.size() + 1, controller.range);
		radar.load(gl, context);
		
		/* Ring is always visible on radar */
		for (int i = 0; i < scene.objects.size(); i++) {
			ParticleSystem particle = scene.objects.get(i);
			if (R.drawable.ring == particle.textureId) {
				radar.plotShip(particle.getPosition(), true, gl, context);
			}
		}
		radar.scaleToFit(true);
		controller.loadTextures(gl);
		
		// -1 never equals a real position or tick count, which forces updateHud to rebuild both
		// textures.
		lastDisplayedPosition = -1; // Redraw position
		lastDrawnEnergy = -1;
		updateHud(gl); // Build right energy level bar

		// The extra buttons are loaded only from level index 10 on, matching drawOverlay.
		if (null != buttons && level > 9) {
			for (SpriteQuad button : buttons) {
				if (null != button) {
					button.load(gl, context);
					button.layout(screenWidth, screenHeight);
				}
			}
		}

		if (null == leftArrow) {
			leftArrow = new SpriteQuad(0, 0, R.drawable.left, -1, 1);
			leftArrow.load(gl, context);
			leftArrow.setPosition(12, screenHeight - 12 - leftArrow.height);
		}
		if (null == rightArrow) {
			rightArrow = new SpriteQuad(0, 0, R.drawable.right, -1, 1);
			rightArrow.load(gl, context);
			rightArrow.setPosition(screenWidth - 12 - rightArrow.width, screenHeight - 12
					- rightArrow.height);
		}
		
		// Timers and counters are reset
		startTime = System.currentTimeMillis();
		raceTicks = 0;
		fpsFrames = 0;
	}

	private void updateHud(GL10 gl) {
		if (0 == state) {
			if (null != positionLabel)
				if (lastDisplayedPosition != position) {
					positionLabel.layoutText("" + position, null, null, false, true, 0);
					positionLabel.load(gl, context);
					lastDisplayedPosition = position;
				}
			// Bottom right bar will be redrawn in draw overlay
			if (lastDrawnEnergy != autoPilotTicks) {
				rightHud.buildTexture(autoPilotTicks, 150, gl );
				lastDrawnEnergy = autoPilotTicks;
			}
		}
	}

	/**
	 * Takes a fresh snapshot of the controller state and applies gravity.
	 */
	private void refreshSnapshot() {
		viewMatrix = controller.snapshot(false);
		if (pressed && null != scene) 
			scene.applyGravity(controller);
	}

	/**
	 * Stops the loop, and shows labels for Restart and Next Level
	 * 
	 * @param gl
	 */
	private void showResults(GL10 gl) {
		if (0 == state && null == resultPanel) {
			if (null == context)
				return;
			
			stopMusic();
			scene.setPaused(true);
			// Whole seconds of wall-clock time, used only for the FPS log line.
			float raceTime = (System.currentTimeMillis() - startTime) / 1000L;
			Log.i("SpaceRace", "AverageFPS=" + fpsFrames / raceTime);
			// Each tick is 20 ms, and the result counts 500 ms units, truncated by long division.
			// Example: 1500 ticks (30 s) give 30000 / 500 = 60.
			raceTime = (raceTicks * 20L) / 500L;
			String whoWon = "";
			String places[] = new String[4];
			String racerNames[] = new String[] {
					context.getString(R.string.whites),
					context.getString(R.string.reds),
					context.getString(R.string.blues),
					context.getString(R.string.you),
			};
			scene.assignRanks(controller.position);
			for (int i = 0; i < scene.ships.size(); i++) {
				Ship ship = scene.ships.get(i);
				// rank is 1-based and set by assignRanks. Ship i takes the name at index i, which
				// leaves index 3 ("you") for the player.
				places[ship.rank - 1] = racerNames[i];
			}
			for (int i = 0; i < places.length; i++) {
				// The rank no ship holds is the player's. position is corrected to it if the
				// tick-based value disagrees.
				if (null == places[i]) {
					places[i] = racerNames[3]; // The free place is the player's
					if (position != i + 1) {
						Log.e("Position", "Wrong Position=" + position);
						position = i + 1;
					}
				}
				if (i != 0)
					whoWon += "<br>"; // On new line
				whoWon += "<b>" + (i + 1) + ". " + places[i] + "</b>";
			}
			if (1 == position) {
				// Column 1 of the level's row is divided by raceTime. Example: level 0 (29) with
				// raceTime 60 gives 29 * 1000 / 60 = 483 after truncation to int.
				score = (int) (levelData[level][1] * 1000 / raceTime);
				boolean best = false;
				if (progress.scores[level] < score) {
					progress.scores[level] = score;
					best = true;
				}
				String scoreStr = context.getString(R.string.score_str, score,
						best ? context.getString(R.string.best_result) : "");
				whoWon += context.getString(R.string.race_time, scoreStr,
						raceTime);
			} else if (1 + level > progress.level) {
				whoWon += context.getString(R.string.only_first);
				reporter.setRenderOnDemand(true);
			}

			int styleUnit = screenSize > 0 ? 128 : 64;
			int buttonSize = screenSize > 0 ? 96 : 64;
			// Fill the results panel with text
			int textStyle = screenSize > 0 ? 3 : 1;

			resultPanel = new MessagePanel(context, -3, R.drawable.frame_neon,
					textStyle);
			resultPanel.setDimensions(styleUnit * 4, styleUnit * (screenSize > 0 ? 3 : 4),
					screenSize > 0 ? 40 : 20);

			resultPanel.setTextColor(
					context.getResources().getColor(R.color.whitetext));
			resultPanel.setFrameColor(
					context.getResources().getColor(R.color.whitetext));
			resultPanel.setScale(1.5f);
			resultPanel.layoutText(context.getString(R.string.race_result),
					whoWon, null, false, true, screenSize);
			resultPanel.setPosition((screenWidth - resultPanel.width) / 2.0f,
					(screenHeight - resultPanel.height) / 2.0f);
			resultPanel.load(gl, context);
			if (1 == position) {
				bonusIcon = new SpriteQuad(0, 0, R.drawable.bonus0, -1, 1);
				bonusIcon.load(gl, context);

				if (0 == screenSize) // Top right corner of the panel
					bonusIcon.setPosition((resultPanel.bounds.right - bonusIcon.width - 12),
							resultPanel.bounds.top + 24 );
				else	// Bottom center of the panel
					bonusIcon.setPosition(
							(resultPanel.bounds.centerX() - bonusIcon.width / 2),
							(resultPanel.bounds.bottom - 6 - bonusIcon.height));
			}
			restartButton = new TextSprite(1, null,
					R.drawable.restart, R.drawable.button_activeb,
					R.drawable.button_active, buttonSize);
			restartButton.setPosition(
					resultPanel.bounds.left + 12,
					resultPanel.bounds.bottom - buttonSize - 12); // In corner
			restartButton.load(gl, context);
			// A win, or replaying a level already passed, shows Next and unlocks the following
			// level.
			if (1 == position || progress.level > level) {
				if (progress.level < level + 1)
					progress.level = level + 1;

				nextButton = new TextSprite(1, null,
						R.drawable.next, R.drawable.button_activeb,
						R.drawable.button_active, buttonSize);
				nextButton.setPosition(
						resultPanel.bounds.right - buttonSize - 12,
						resultPanel.bounds.bottom - buttonSize - 12); // In corner
				nextButton.load(gl, context);
			}
		}
	}

	/**
	 * Tells the reporter that a new screen or level is being shown.
	 */
	private void notifyNewScreen() {
		if (null != reporter) 
			reporter.requestRedraw();		
	}

	/* Call only from OpenGL thread */
	private void drawMessages(GL10 gl) { 
		// messageCount holds the number of pending messages, and only the head one is animated.
		// Countdown messages (pressed) advance frameCount by 3 per frame and last 40 frames. The
		// others advance by 1 and last 120.
		if (messageCount > 0) {
			Trigger msg = pending.get(0); // Animate one at a time
			if (frameCount < 120) {
				if (null == countdownLabel && null != context) {
					countdownLabel = new MessagePanel(context, -2, -1, 0);
					countdownLabel.setDimensions(-2, -1, 0);
					countdownLabel.textScale = 0.1f;
					if (msg.pressed) {
						countdownLabel.setTextColor(context.getResources().getColor(
										R.color.greentext));
						// Beeps on 3, 2 and 1. The last countdown message plays the other tone.
						if (messageCount > 1) // 3, 2, 1 beeps
							playSound(5, true);
						else
							playSound(6, true);
					} else {
						countdownLabel.setTextColor(context.getResources().getColor(
										R.color.alerttext));
					}
					// The scene stays paused while a message is shown. drawRace unpauses it once
					// the queue is empty.
					if (level < 40 && null != scene)
						scene.setPaused(true);
				}
				// Text is laid out only on the first frame of each message.
				if (0 == frameCount) {
					countdownLabel.layoutText(context.getString(msg.index),
							null, null, false, true, screenSize);
					countdownLabel.setPosition(0, 0);
					countdownLabel.load(gl, context);
				}
				frameCount++;
				gl.glLoadIdentity();
				gl.glDisable(GL10.GL_DEPTH_TEST); // Show over other planets
				if (msg.pressed) {
					// z rises from -120 toward the camera as frameCount grows.
					gl.glTranslatef(-13, -0.01f, 1.3f * frameCount - 120);
					frameCount+=2; // animate faster
				} else {
					gl.glTranslatef(-13, 6, 0.9f * frameCount - 120f);
				}
				gl.glRotatef(180, 1, 0, 0);
				countdownLabel.draw(gl);
				gl.glEnable(GL10.GL_DEPTH_TEST);
			} else {
				// The message is done: drop it, resync messageCount with the list, and release its
				// label so the next message builds its own.
				frameCount = 0;
				if (messageCount > 0) {
					pending.remove(0);
					messageCount = pending.size();
					countdownLabel.release(gl);
					countdownLabel = null;
				}
				if (R.string.game_over == msg.index)
					setState(8, gl);
			}
		}
	}

	private void notifyPause() {
		if (null != reporter) 
			reporter.finishActivity();
	}

	/** Draws only the 2D HUD or the results panel */
	private void drawOverlay(GL10 gl) {
		{
			setupProjection(gl, false);
			if (!finished) {
				if (null != buttons && level > 9) {
					for (SpriteQuad button : buttons) {
						if (null != button)
							button.draw(gl);
					}
				}
				if (null != rightHud)
					rightHud.draw(gl);

				if (null != positionLabel)
					positionLabel.draw(gl);
				if (null != levelLabel)
					levelLabel.draw(gl);
				if (null != leftArrow)
					leftArrow.draw(gl);
				if (null != rightArrow)
					rightArrow.draw(gl);
				if (null != radar)
					radar.draw(gl);
			} else if (null != resultPanel) {
				resultPanel.draw(gl);
				animateBonus(gl);
				if (null != restartButton)
					restartButton.draw(gl);
				if (null != nextButton)
					nextButton.draw(gl);
			}
		}
	} //end Overlay

	private void animateBonus(GL10 gl) {
		if (null != bonusIcon) {
			bonusIcon.draw(gl);
			long now = System.currentTimeMillis();
			// 0 marks the first frame the icon is shown.
			if (0 == lastRevealTime) {
				lastRevealTime = now;
				playSound(5, true);
			}
			if (now > lastRevealTime + 600) {
				lastRevealTime = now;
				// Every 600 ms the icon steps bonus0, bonus1, bonus2, bonus3 until it matches the
				// drawable for this score. After that the reporter is told at each later interval.
				if (bonusIcon.getResId() == LevelScreen.getBonusDrawable(score)) {
					reporter.setRenderOnDemand(true);
				} else {
					if (R.drawable.bonus0 == bonusIcon.getResId())
						bonusIcon.loadResource(gl, context, R.drawable.bonus1);
					else if (R.drawable.bonus1 == bonusIcon.getResId())
						bonusIcon.loadResource(gl, context, R.drawable.bonus2);
					else if (R.drawable.bonus2 == bonusIcon.getResId())
						bonusIcon.loadResource(gl, context, R.drawable.bonus3);
					playSound(5, true);
				}
			}
		}
	}

	@Override
	protected void update() {
		if (controller.hasClick()) {
			switch (controller.clickedItem) {
			case 6:
				playSound(2, true);
				break;
			}
		}
	}

	@Override
	public void onTouch(float x, float y, boolean touched) {
		if (null != buttons) {
			if (1 == state) {
				if (null != startScreen)
					startScreen.onTouch(x, y, touched, true);
			} else if (7 == state) {
				if (null != levelScreen)
					levelScreen.onTouch(x, y, touched, false);
			} else if (8 == state) { // Chooser view
				if (null != systemPanel)
					systemPanel.onTouch(x, y, touched, false);
			} else if (0 == state) {
				handleTouch(x, y, touched);
				if (null != restartButton && touched
						&& restartButton.bounds.contains(x, y))
					playState = 9; // Outside OpenGl thread
				if (null != nextButton && touched
						&& nextButton.bounds.contains(x, y)) {
					// Levels run 0 to 39. Past the last one, the game_over message is queued and
					// the scene unpaused instead of advancing.
					if (level < 39) // Last level is 39 (40 in total)
						playState = 6;
					else {
						addMessage(R.string.game_over, false);
						if (null != resultPanel) {
							resultPanel.release(gl);
							resultPanel = null;
						}
						if (null != scene) {
							scene.setPaused(false);
							reporter.setRenderOnDemand(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up a different render mode. Must be called only on the OpenGL
	 * thread.
	 * 
	 * @param where
	 * @param gl
	 */
	void setState(int where, GL10 gl) {
		// Falls back to the GL kept by the base class. Without any GL, exit handling is skipped.
		if (null == gl)
			gl = this.gl;
		int prevState = state;
		if (null != gl)
			handleStateExit(prevState, gl);
		state = where;
		// Back navigation: level select (7) goes to the group chooser (8), the chooser to the
		// start screen (1), a race (0) to level select, and anything else to the start screen.
		if (4 == where) { // Exiting to previous screen
			if (prevState == 7)
				state = 8;
			else if (prevState == 8)
				state = 1;
			else if (0 == prevState)
				state = 7;
			else
				state = 1;
			where = state;
		} else if (9 == where) { // Restart
			// Stays on the same level
			startLevel(gl, 0, level);
			// Restart and next level return here without telling the reporter. startLevel calls
			// setState(0), which does. Until then state briefly holds 9 or 6, whose exit only
			// flushes.
			return;
		} 
		else if (6 == where) {
			// Next level
			level++;
			startLevel(gl, 0, level);
			return;
		} 
		else if (0 == where) {
			resetFlags();
			createHud(gl);
		}
		if (null != reporter)
			reporter.onStateChange(where);
	}

	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	public void setUserInfo(UserInfo saved) {
		progress.restore(saved);
	}

	void releasePanel(MessagePanel panel, GL10 gl) {
		if (null != panel)
			panel.release(gl);
	}
	
	@Override
	protected void loadTextures(GL10 gl, Context ctx) {
		if (null != startScreen)
			startScreen.loadResources(gl, ctx);
		if (0 == state) {
			if (null != positionLabel)
				positionLabel.load(gl, ctx);
			if (null != levelLabel)
				levelLabel.load(gl, ctx);
			if (null != leftArrow)
				leftArrow.load(gl, ctx);
			if (null != rightArrow)
				rightArrow.load(gl, ctx);
			if (null != rightHud) 
				rightHud.buildTexture(autoPilotTicks, 150, gl);
			if (null != trailEffect)
				trailEffect.loadTexture(gl, ctx, R.drawable.star2);
			if (null != controller)
				controller.loadTextures(gl);
			if (null != scene)
				scene.loadTextures(gl, ctx);
			if (null != radar)
				radar.loadWithShips(gl, ctx);
			if (null != countdownLabel)
				countdownLabel.load(gl, ctx);
			if (null != buttons) {
				for (SpriteQuad button : buttons) {
					if (null != button) {
						button.load(gl, this.context);
						button.layout(screenWidth, screenHeight);
					}
				}
			}
		}
	}

	/**
	 * Stops frame renderer and sounds
	 * 
	 * @param gl
	 *            To release textures
	 * @param inUiThread
	 *            Whether the reporter is told to pause
	 */
	void pauseRace(GL10 gl, boolean inUiThread) {
		if (musicEnabled)
			stopMusic();
		if (soundEnabled)
			releaseSound();
		// Releases the current state's resources without changing state.
		handleStateExit(state, gl);
		if (inUiThread)
			notifyPause();
	}

	@Override
	public boolean initSound() {
		boolean ok = true;
		if (super.initSound()) {
			// Keys are the ids passed to playSound.
			soundIds.put(4, soundPool.load(context, R.raw.explosion, 1));
			soundIds.put(2, soundPool.load(context, R.raw.laser, 1));
			soundIds.put(3, soundPool.load(context, R.raw.alien_laser, 1));
			soundIds.put(5, soundPool.load(context, R.raw.system, 1));
			soundIds.put(1, soundPool.load(context, R.raw.speed, 1));	
			soundIds.put(6, soundPool.load(context, R.raw.system_hi, 1));
			soundIds.put(7, soundPool.load(context, R.raw.rain, 1));
			soundIds.put(8, soundPool.load(context, R.raw.freeze, 1));
		} else {
			ok = false;
		}
		return ok;
	} // End InitSound

	public UserInfo getUserInfo() {
		return progress;
	}

	@Override
	public void onDrawFrame(GL10 gl) { //Rendering loop
		long frameMillis = System.currentTimeMillis() - lastFrameTime;
		super.onDrawFrame(gl);
		if (frameCounter > 10) {
			frameCounter = 0;
			fpsAccumulator = 0; // Reset periodically, never overflow
		}
		frameCounter++;
		// Zero-length frames add nothing rather than dividing by zero.
		fpsAccumulator += (int) ((frameMillis != 0) ? 100L / frameMillis : 0);
		long nextTick = System.currentTimeMillis() - 1;
		if (0 == state) {
			// Up to 5 physics ticks of 20 ms each, then one drawn frame
			int ticks = 0;
			// Fixed 20 ms physics step. nextTick starts 1 ms in the past, so at least one tick
			// always runs. A further tick runs only if the clock has passed nextTick again, and
			// there are never more than 5 per frame. Example: a first tick lasting 45 ms, followed
			// by a quick one, yields a third tick as well.
			while (System.currentTimeMillis() > nextTick
					&& ticks < 5) {
				updateRace(gl);
				nextTick += 20L;
				ticks++;
			}
			drawRace(gl);
		} else if (1 == state) {
			updateStartScreen(gl);			// Start screen
		} else if (8 == state) { // Select level
			updateSystemPanel(gl);
		} else if (7 == state) {
			updateLevelScreen(gl);
		} else if (5 == state) {
			pauseRace(gl, true);
		} else if (2 == state) {
			pauseRace(gl, false);
			// After a pause, returns to the state saved when the pause was requested. A race
			// resumes at level select because its resources were released.
			if (-1 != savedState) {
				if (savedState == 0) 
					state = 7; // back to level selection
				else
					state = savedState;
				savedState = -1;
			}
		}
		// onTouch sets playState outside the GL thread. Applying it here, after this frame has
		// been drawn, keeps state changes on the GL thread. The state before the switch goes to
		// savedState, which state 2 later restores.
		if (-1 != playState) {
			// Not interfere with on screen actions, change state after it
			savedState = state;
			setState(playState, gl);
			playState = -1;
		}
	}

	private void updateSystemPanel(GL10 gl) {
		if (null == systemPanel) {
			systemPanel = new SystemSelectPanel(context, screenSize);
			systemPanel.layoutLevels(gl, screenWidth, screenHeight, progress.level);
		}
		setupProjection(gl, false);
		int selection = systemPanel.render(gl);
		switch (selection) {
		case 0: // Start screen
			setState(1, gl);
			break;
		case 1: // Groups of ten levels
		case 2:
		case 3:
		case 4:
			// Groups 1 to 4 map to offsets 0, 10, 20 and 30 of the 40 levels.
			levelOffset = 10 * (selection - 1);
			systemPanel.resetSelection();
			setState(7, gl);
			break;
		}
	}
}
