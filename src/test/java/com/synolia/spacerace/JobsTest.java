/*
 * Drives the whole game through GameHost as a user would: each test starts MainActivity with
 * chosen saved preferences, taps fixed screen points, sends touches and draws frames. It then
 * checks renderer state, private fields read by reflection, saved preferences, started intents,
 * toasts and whether the ad banner is visible. start() wraps the host's GL10 in a proxy that
 * records which texture each glDrawArrays used, so drawn() can tell whether a sprite reached the
 * screen since the set was last cleared. The shared steps expect an order: start() first, then
 * race() from the start screen, then countdown() before steering or firing.
 */
package com.synolia.spacerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.media.SoundPool;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.synolia.render.OrbitCamera;
import com.synolia.render.Ship;
import com.synolia.render.SpriteQuad;
import com.synolia.render.TextureSprite;
import com.synolia.render.Trigger;
import com.synolia.render.Vector3;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * One test per job of JOBS.md, each from MainActivity through GameHost and the game's own joins.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Each button as {x, y} in screen points. LIKE on the start screen and BACK on the system and
	 * level screens share one corner, which works because only one of those screens takes taps at
	 * a time.
	 */
	static final float[] PLAY = { 438, 240 }, SOUND = { 44, 44 }, CLOSE = { 766, 34 }, LIKE = { 44, 436 },
			BACK = { 44, 436 }, BRAKE = { 742, 439 }, RESTART = { 204, 372 }, NEXT = { 596, 372 };

	/**
	 * Replaced by every start(), so a test that calls start() twice, as the results test does,
	 * drives the second game through the new host.
	 */
	GameHost host;
	/** The textures that glDrawArrays drew with, since the last clear. */
	final Set<Integer> drawn = new HashSet<>();

	@Test
	public void startShowsMenuAndHidesBanner() throws Exception {
		MainActivity a = start();
		// State 1 is the start screen; the BACK steps in later tests return to it.
		assertEquals(1, host.renderer.getState());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(host.view, a.findViewById(R.id.mainRace));
		assertEquals(0, host.renderer.getUserInfo().level);
		assertTrue(host.renderer.soundEnabled && host.renderer.musicEnabled);
		// startScreen is private to the renderer, so field() reads it by reflection.
		StartScreen menu = (StartScreen) field(host.renderer, "startScreen");
		assertEquals("play, sound, close, like", 4, menu.buttons.length);
		for (int i = 0; i < 4; i++)
			assertEquals(i, menu.buttons[i].zIndex);
		assertEquals(R.drawable.name_l, ((SpriteQuad) field(menu, "nameLabel")).getResId());
		assertNull("no score yet, so no total", field(menu, "scoreLabel"));
		// Cleared first so that only textures drawn by the next frame count, not those drawn while
		// the game started.
		drawn.clear();
		host.frames(1);
		assertTrue("the game's name is drawn", drawn(field(menu, "nameLabel")));
		for (Object button : menu.buttons)
			assertTrue("each button is drawn", drawn(button));
		// The banner is hidden on the start screen; systemsOpenPerTenLevelsWithBanner shows it
		// appearing on the system and level screens.
		assertFalse(bannerShown(a));
	}

	@Test
	public void soundSwitchIsSaved() throws Exception {
		start();
		// One tap on SOUND switches sound and music together.
		tap(SOUND);
		assertFalse(host.renderer.soundEnabled || host.renderer.musicEnabled);
		host.activity.pause();
		// The values reach the preferences on pause(); each getBoolean default is the opposite of
		// the expected value, so a missing key also fails.
		assertFalse(prefs().getBoolean("sound", true) || prefs().getBoolean("music", true));
		host.activity.resume();
		host.frames(3);
		// After resume the menu is rebuilt over a few frames, so the button is read from the new
		// startScreen, not a kept reference.
		assertFalse("the rebuilt menu shows sound off", ((StartScreen) field(host.renderer, "startScreen")).buttons[1].isActive());
		tap(SOUND);
		assertTrue(host.renderer.soundEnabled && host.renderer.musicEnabled);
		host.activity.pause();
		assertTrue(prefs().getBoolean("sound", false) && prefs().getBoolean("music", false));
	}

	@Test
	public void likeOpensMarketOrToasts() throws Exception {
		MainActivity a = start();
		tap(LIKE);
		// getNextStartedActivity removes the intent it returns, so the null that follows shows
		// that no second intent was queued.
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.synolia.spacerace"), market.getData());
		host.frames(10);
		assertNull("one intent per tap", shadowOf(a).getNextStartedActivity());
		tap(LIKE);
		assertNotNull("a second tap opens it again", shadowOf(a).getNextStartedActivity());
		assertNull(shadowOf(a).getNextStartedActivity());
		// With checkActivities(true) Robolectric refuses intents that no activity resolves, so the
		// market intent fails and the game falls back to a toast.
		shadowOf(a.getApplication()).checkActivities(true); // now no app takes the intent
		tap(LIKE);
		assertEquals("Market not found", ShadowToast.getTextOfLatestToast());
		// shownToastCount counts every toast of the test, and the two earlier taps showed none.
		assertEquals("one toast per tap", 1, ShadowToast.shownToastCount());
	}

	@Test
	public void closeFinishesActivity() throws Exception {
		MainActivity a = start();
		tap(CLOSE);
		// State 5 follows CLOSE; renderViewCallsSteerFireCloseAndSetMode reaches the same state
		// and finishing activity through resetState().
		assertEquals(5, host.renderer.getState());
		assertTrue(a.isFinishing());
	}

	@Test
	public void systemsOpenPerTenLevelsWithBanner() throws Exception {
		// Saved level 10 opens two systems, one for levels below 10 and one more per ten levels,
		// as MenuRulesTest checks case by case.
		MainActivity a = start("level", 10);
		tap(PLAY);
		assertEquals(8, host.renderer.getState());
		assertTrue(bannerShown(a));
		Screen systems = (Screen) field(host.renderer, "systemPanel");
		// Systems are counted from index 1 in buttons; with level 10 only the first two are
		// active.
		for (int k = 1; k <= 4; k++)
			assertEquals("system " + k, k <= 2, systems.buttons[k].isActive());
		tap(system(3));
		assertEquals("a locked system stays closed", 8, host.renderer.getState());
		tap(system(2));
		// State 7 is the level screen, and the banner stays shown there as on the system panel
		// (state 8).
		assertEquals(7, host.renderer.getState());
		assertTrue(bannerShown(a));
		// BACK steps back one screen at a time: levels to systems, systems to the start screen,
		// which hides the banner again.
		tap(BACK);
		assertEquals(8, host.renderer.getState());
		tap(BACK);
		assertEquals(1, host.renderer.getState());
		assertFalse(bannerShown(a));
	}

	@Test
	public void levelsStartWhenUnlockedAndShowBonus() throws Exception {
		// Level 1 unlocked and 800 points on level 0: the first button shows bonus2 for its 800,
		// the second is open with no score, the third is past the saved level and locked.
		MainActivity a = start("level", 1, "lev0", 800);
		tap(PLAY);
		tap(system(1));
		Screen levels = (Screen) field(host.renderer, "levelScreen");
		assertEquals(R.drawable.bonus2, field(levels.buttons[1], "icon"));
		assertEquals(R.drawable.level_ico, field(levels.buttons[2], "icon"));
		assertEquals(R.drawable.level_locked_ico, field(levels.buttons[3], "icon"));
		tap(level(3));
		assertEquals("a locked level does nothing", 7, host.renderer.getState());
		tap(BACK);
		assertEquals(8, host.renderer.getState());
		tap(system(1));
		tap(level(2));
		// State 0 is the race; the renderer's level is zero-based, so the second button starts
		// level 1, and the banner hides for the race.
		assertEquals(0, host.renderer.getState());
		assertEquals(1, field(host.renderer, "level"));
		assertFalse(bannerShown(a));
	}

	@Test
	public void raceCountsDownThenSteersAndBrakes() throws Exception {
		// Saved level 10 opens system 2, whose first button is level index 10.
		start("level", 10);
		race(2, 1);
		StarSystem scene = (StarSystem) field(host.renderer, "scene");
		assertEquals(3, scene.ships.size());
		assertEquals("levelData[10]: 12 rings, 2 asteroids", 14, scene.objects.size());
		// pending holds the queued on-screen messages: the brakes hint comes first and the
		// countdown's Go fifth.
		List<?> messages = (List<?>) field(host.renderer, "pending");
		assertEquals(R.string.use_brakes, ((Trigger) messages.get(0)).index);
		assertEquals(R.string.countGo, ((Trigger) messages.get(4)).index);
		for (String hud : new String[] { "positionLabel", "levelLabel", "rightHud", "radar", "leftArrow", "rightArrow" })
			assertNotNull(hud, field(host.renderer, hud));
		// The label is one-based, so level index 10 reads Level 11.
		assertEquals("Level 11", text(field(host.renderer, "levelLabel")));
		OrbitCamera cam = camera();
		// A copy, since cam.position is changed in place as the ship flies.
		Vector3 waiting = new Vector3(cam.position);
		assertTrue("the countdown takes frames", countdown() > 100);
		// countdown() draws over a hundred frames, and through all of them the camera stays where
		// it was, because the scene is paused until Go.
		assertEquals("the ship waits for Go", 0, waiting.distance(cam.position), 1e-4);
		drawn.clear();
		host.frames(1);
		// radarShips lives on the radar object itself, one marker per ship.
		for (Object marker : (List<?>) field(field(host.renderer, "radar"), "radarShips"))
			assertTrue("each radar marker is drawn", drawn(marker));
		// A finger held on the left half for 20 frames turns the heading toward +x, which
		// heading() counts as left.
		host.touch(MotionEvent.ACTION_DOWN, 200, 240);
		host.frames(20);
		host.touch(MotionEvent.ACTION_UP, 200, 240);
		assertTrue("left half turns left", cam.direction.x > 0.05);
		// flown() is distance per frame, so the cruise value and the braked value compare
		// directly: braking must cut it below 70 percent.
		float cruise = flown(30);
		host.touch(MotionEvent.ACTION_DOWN, BRAKE[0], BRAKE[1]);
		host.frames(20);
		assertTrue("brakes slow the ship", flown(30) < 0.7f * cruise);
	}

	@Test
	public void ringsBoostShipsKnockAndFireHits() throws Exception {
		start();
		race(1, 1);
		countdown();
		float cruise = flown(20);
		// Flies straight for up to 600 frames until a ring pass sets autoPilotTicks.
		for (int i = 0; i < 600 && 0 == (int) field(host.renderer, "autoPilotTicks"); i++)
			host.frames(1);
		assertTrue("a ring gives boost energy", (int) field(host.renderer, "autoPilotTicks") > 0);
		host.frames(30);
		assertTrue("and speed", flown(20) > 1.5f * cruise);
		List<Ship> ships = ((StarSystem) field(host.renderer, "scene")).ships;
		SoundPool sounds = (SoundPool) field(host.renderer, "soundPool");
		// reticleLife stays at 100 until a knock; aimAt steers into the first rival each frame
		// until the collision sets it to -1 and plays the explosion sound.
		for (int i = 0; i < 200 && 100 == (int) field(host.renderer, "reticleLife"); i++)
			aimAt(ships.get(0));
		assertEquals("flying into a ship knocks the ship", -1, field(host.renderer, "reticleLife"));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.explosion));
		// Waits up to 300 frames for reticleLife to come back to 100 before firing at the next
		// ship.
		for (int i = 0; i < 300 && 100 != (int) field(host.renderer, "reticleLife"); i++)
			host.frames(1);
		// queueRunning(true) holds fire; settle() is called after every queued view call so that
		// it has run before frames are drawn.
		host.view.queueRunning(true);
		host.settle();
		// At most five aimed frames of fire must take the second ship's health below 100.
		for (int i = 0; i < 5 && ships.get(1).health >= 100; i++)
			aimAt(ships.get(1));
		assertTrue("fire hits the ship in front", ships.get(1).health < 100);
	}

	@Test
	public void resultsScoreUnlockRestartNextAndGameOver() throws Exception {
		start();
		race(1, 1);
		finishRace();
		UserInfo progress = host.renderer.getUserInfo();
		// A win on level 0 raises progress to level 1 and stores a positive score for it.
		assertEquals("a win unlocks the next level", 1, progress.level);
		assertTrue(progress.scores[0] > 0);
		MessagePanel results = (MessagePanel) field(host.renderer, "resultPanel");
		assertEquals("drawn at the bounds it is centred by", 1f, results.textScale, 0);
		// The bounds are centred on the 800 by 480 screen: 144 to 656 across and 48 to 432 down,
		// drawn at scale 1.
		assertEquals(new RectF(144, 48, 656, 432), results.bounds);
		String panel = text(results);
		// The panel lists the player and the three rival crews by name.
		assertTrue(panel, panel.contains("1. You") && panel.contains("Whites") && panel.contains("Reds") && panel.contains("Blues"));
		assertTrue(panel, panel.contains("Score: " + progress.scores[0] + " (best result!)"));
		SpriteQuad bonus = (SpriteQuad) field(host.renderer, "bonusIcon");
		// The icon starts at bonus0 and steps toward the one getBonusDrawable gives for the score;
		// the loop sleeps between frames and gives up after four seconds.
		assertEquals(R.drawable.bonus0, bonus.getResId());
		int earned = LevelScreen.getBonusDrawable(progress.scores[0]);
		for (long end = System.currentTimeMillis() + 4000; earned != bonus.getResId() && System.currentTimeMillis() < end; Thread.sleep(20))
			host.frames(1); // the icon steps every 600 ms of wall-clock time
		assertEquals(earned, bonus.getResId());
		// RESTART closes the panel and replays level 0; NEXT after a second finish starts level 1.
		tap(RESTART);
		assertNull(field(host.renderer, "resultPanel"));
		assertEquals(0, field(host.renderer, "level"));
		finishRace();
		tap(NEXT);
		assertEquals(0, host.renderer.getState());
		assertEquals(1, field(host.renderer, "level"));
		// A fresh game with level 40 saved races level index 39, the tenth of system 4; NEXT after
		// it shows game over instead of a race, and 200 frames later the system panel is back.
		start("level", 40);
		race(4, 10);
		finishRace();
		tap(NEXT);
		assertEquals(R.string.game_over, ((Trigger) ((List<?>) field(host.renderer, "pending")).get(0)).index);
		host.frames(200);
		assertEquals("after game over the systems show", 8, host.renderer.getState());
	}

	@Test
	public void pauseReleasesRaceAndResumeReturnsToMenus() throws Exception {
		start();
		tap(PLAY);
		// A pause moves the renderer to state 2 on the next frame, whatever screen was open.
		host.activity.pause();
		host.frames(1);
		assertEquals(2, host.renderer.getState());
		host.activity.resume();
		host.frames(2);
		// Resuming from the system panel reopens it.
		assertEquals("the open menu comes back", 8, host.renderer.getState());
		race(1, 1);
		host.activity.pause();
		host.frames(1);
		assertEquals(2, host.renderer.getState());
		// liveTextureCount counts textures not yet freed; a pause in mid-race must leave none.
		assertEquals("the race is released", 0, TextureSprite.liveTextureCount);
		host.activity.resume();
		host.frames(2);
		// A race is not resumed: the game comes back at the level screen.
		assertEquals("a race comes back at level choice", 7, host.renderer.getState());
	}

	@Test
	public void progressIsSavedAndRead() throws Exception {
		// Saved progress: level 12, scores on levels 0 and 11, sound and music off, control mode
		// 2.
		start("level", 12, "lev0", 500, "lev11", 1000, "sound", false, "music", false, "control", 2);
		assertEquals(12, host.renderer.getUserInfo().level);
		assertEquals("the saved control mode", 2, field(host.renderer, "mode"));
		StartScreen menu = (StartScreen) field(host.renderer, "startScreen");
		// The total adds every saved level score: 500 + 1000.
		assertEquals("Total score: 1500", text(field(menu, "scoreLabel")));
		assertFalse("sound off", menu.buttons[1].isActive());
		host.activity.pause();
		SharedPreferences saved = prefs();
		assertEquals(12, saved.getInt("level", -1));
		// weapons is written as 1 although it was never saved beforehand.
		assertEquals(1, saved.getInt("weapons", -1));
		assertEquals(2, saved.getInt("control", -1));
		assertFalse(saved.getBoolean("sound", true) || saved.getBoolean("music", true));
		// pause() writes a score key for each of the 40 levels, 0 where none was earned.
		for (int i = 0; i < 40; i++)
			assertEquals("lev" + i, 0 == i ? 500 : 11 == i ? 1000 : 0, saved.getInt("lev" + i, -1));
	}

	@Test
	public void renderViewCallsSteerFireCloseAndSetMode() throws Exception {
		MainActivity a = start();
		// setMode(8) opens the system panel within two frames without tapping PLAY.
		host.view.setMode(8);
		host.frames(2);
		assertEquals(8, host.renderer.getState());
		tap(system(1));
		tap(level(1));
		countdown();
		OrbitCamera cam = camera();
		double before = heading(cam);
		host.view.queueMove(0, 30);
		host.settle();
		host.frames(1);
		// A frame runs one 20 ms physics tick or more (a slow one runs more), each turning by the roll.
		double turned = heading(cam);
		// IEEEremainder folds the change into -180 to 180 so a wrap past 180 degrees is not
		// counted as a turn; the quotient must be a whole number of 30-degree ticks, at least one.
		double steps = Math.IEEEremainder(turned - before, 360) / 30;
		assertTrue("queueMove turns left by its roll, steps: " + steps,
				steps > 0.99 && Math.abs(steps - Math.rint(steps)) < 0.02);
		// A drag from the left half into the right half turns the other way from the queued move.
		host.touch(MotionEvent.ACTION_DOWN, 200, 240);
		host.touch(MotionEvent.ACTION_MOVE, 600, 240);
		host.frames(20);
		host.touch(MotionEvent.ACTION_UP, 600, 240);
		host.frames(1);
		assertTrue("a drag to the right turns right", Math.IEEEremainder(heading(cam) - turned, 360) < 0);
		host.view.queueRunning(true);
		host.settle();
		host.frames(5);
		assertNotNull("fire held: a shot flies", cam.projectile());
		assertTrue(shadowOf((SoundPool) field(host.renderer, "soundPool")).wasResourcePlayed(R.raw.laser));
		host.view.queueRunning(false);
		host.settle();
		host.frames(20);
		// Read before resetState(), which ends the game with state 5 and finishes the activity.
		boolean firing = (Boolean) field(host.renderer, "pressed");
		host.view.resetState();
		host.frames(2);
		assertEquals(5, host.renderer.getState());
		assertTrue(a.isFinishing());
		assertFalse("queueRunning(false) releases fire", firing);
	}

	// Shared steps

	/** Saves the given key/value pairs as earlier progress, then starts the game. */
	MainActivity start(Object... saved) throws Exception {
		// Arguments go in key, value pairs; Booleans are stored as booleans and every other value
		// must be an Integer or the cast throws.
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < saved.length; i += 2) {
			if (saved[i + 1] instanceof Boolean)
				editor.putBoolean((String) saved[i], (Boolean) saved[i + 1]);
			else
				editor.putInt((String) saved[i], (Integer) saved[i + 1]);
		}
		// commit writes synchronously, so the values are stored before GameHost starts the
		// activity.
		editor.commit();
		host = new GameHost();
		// The proxy forwards every call to the host's own GL10 and only watches two of them.
		GL10 plain = host.gl;
		int[] bound = { 0 };
		host.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// glBindTexture(target, texture): args[1] is the texture id, remembered as the
					// one bound.
					if ("glBindTexture".equals(method.getName()))
						bound[0] = (Integer) args[1];
					else if ("glDrawArrays".equals(method.getName()))
						drawn.add(bound[0]);
					return method.invoke(plain, args);
				});
		return host.start();
	}

	/** Whether the sprite's texture was drawn since the last clear. */
	boolean drawn(Object sprite) throws Exception {
		// A sprite with no textureIds counts as not drawn; only its first texture id is checked.
		int[] ids = (int[]) field(sprite, "textureIds");
		return null != ids && drawn.contains(ids[0]);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void tap(float[] xy) throws InterruptedException {
		host.tap(xy[0], xy[1]);
	}

	static float[] system(int k) {
		// Systems sit in one row at y 300, 172 apart from x 184; system(3) is at (528, 300).
		return new float[] { 184 + (k - 1) * 172, 300 };
	}

	static float[] level(int n) {
		// Levels sit five to a row, 152 apart, from (96, 169); level(7) is the second button of
		// the second row, at (248, 321).
		return new float[] { 96 + (n - 1) % 5 * 152, 169 + (n - 1) / 5 * 152 };
	}

	/** From the start screen: play, star system k, level n of it. */
	void race(int k, int n) throws Exception {
		tap(PLAY);
		tap(system(k));
		tap(level(n));
		// Fails at once if the level was locked, since a tap on a locked level leaves state 7.
		assertEquals(0, host.renderer.getState());
	}

	/** Draws frames until the countdown is over; returns how many. */
	int countdown() throws Exception {
		int frames = 0;
		// Draws at least five frames even before the scene pauses for its countdown, then up to
		// 500 while it stays paused.
		for (StarSystem scene = (StarSystem) field(host.renderer, "scene"); frames < 5 || scene.isPaused() && frames < 500; frames++)
			host.frames(1);
		return frames;
	}

	void finishRace() throws Exception {
		// Up to 3000 frames for the race to end by itself.
		for (int i = 0; i < 3000 && null == field(host.renderer, "resultPanel"); i++)
			host.frames(1);
		assertNotNull("the race ends", field(host.renderer, "resultPanel"));
	}

	/** Distance flown per frame over the next frames. */
	float flown(int frames) throws Exception {
		// Copied because the camera's position changes in place.
		Vector3 from = new Vector3(camera().position);
		host.frames(frames);
		return from.distance(camera().position) / frames;
	}

	/** The ship's heading in degrees in the plane y = 0, positive to the left (+x). */
	static double heading(OrbitCamera cam) {
		// atan2(x, z) puts 0 degrees on +z and 90 on +x.
		return Math.toDegrees(Math.atan2(cam.direction.x, cam.direction.z));
	}

	/** Turns the ship toward the other one (all ships fly in the plane y = 0) for one frame. */
	void aimAt(Ship ship) throws Exception {
		OrbitCamera cam = camera();
		// The bearing to the target in the same degrees; the difference is queued as the roll,
		// which renderViewCallsSteerFireCloseAndSetMode shows is turned per tick.
		double want = Math.toDegrees(Math.atan2(ship.position.x - cam.position.x, ship.position.z - cam.position.z));
		host.view.queueMove(0, (float) (want - heading(cam)));
		host.settle();
		host.frames(1);
	}

	OrbitCamera camera() throws Exception {
		return (OrbitCamera) field(host.renderer, "controller");
	}

	static boolean bannerShown(MainActivity a) {
		// The banner counts as shown when any AdView child of mainLayout is VISIBLE.
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof AdView && View.VISIBLE == layout.getChildAt(i).getVisibility())
				return true;
		return false;
	}

	/** The text a panel shows. */
	static String text(Object panel) throws Exception {
		// secondaryLayout may be null; when present its text follows the first on a new line.
		Object primary = field(panel, "primaryLayout"), secondary = field(panel, "secondaryLayout");
		return ((android.text.Layout) primary).getText()
				+ (null == secondary ? "" : "\n" + ((android.text.Layout) secondary).getText());
	}

	/** A field the game keeps private, where nothing public shows it. */
	static Object field(Object owner, String name) throws Exception {
		// Walks up the class chain, since getDeclaredField only sees fields declared by that class
		// itself.
		for (Class<?> c = owner.getClass(); null != c; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name, so a renamed field fails the
		// test.
		throw new NoSuchFieldException(name);
	}
}
