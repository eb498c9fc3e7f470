/*
 * Tests race rules two ways: on a StarSystem built directly from one row of level data with a
 * shared OrbitCamera, and through a running GameHost race whose private renderer fields are read
 * or set by reflection. touch() pauses the scene and returns the event codes one update adds for a
 * camera placed by hand. finish() moves the camera and ships around the star and sets raceTicks so
 * that the next frame ends the race. The driven tests must call race() first, since it creates
 * host.
 */
package com.synolia.spacerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.content.Context;
import android.text.StaticLayout;
import android.view.MotionEvent;

import com.synolia.render.OrbitCamera;
import com.synolia.render.Planet;
import com.synolia.render.PlainGL;
import com.synolia.render.Ship;
import com.synolia.render.TextSprite;
import com.synolia.render.TextureSprite;
import com.synolia.render.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Rules of the race: level layout (StarSystem.loadSystem), collision events, ranks, ring boost,
 * steering, and the results (score, best result, unlocking) driven through the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceRulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	final GL10 gl = PlainGL.create();
	final OrbitCamera camera = new OrbitCamera(context);
	GameHost host;

	/** A star system at the origin, heading (0,0,1), loaded from one row of level data. */
	StarSystem system(int... row) {
		// The same camera is passed to initialize and loadSystem, and loadSystem lays the row out
		// from its position and heading.
		StarSystem scene = new StarSystem(R.drawable.planet1, 12, R.drawable.skymap1);
		scene.initialize(camera, gl, context, null);
		scene.loadSystem(row, camera, gl, context);
		return scene;
	}

	static Vector3 at(StarSystem scene, int object) {
		return scene.objects.get(object).getPosition();
	}

	static Vector3 star(StarSystem scene) {
		return ((Planet) getField(scene, "primaryStar")).position;
	}

	static void assertNear(Vector3 expected, Vector3 actual) {
		assertEquals(0, expected.distance(actual), 1e-3f);
	}

	/** Events of one collision check with the camera at p heading along d (ships not moved). */
	List<Integer> touch(StarSystem scene, Vector3 p, Vector3 d) {
		camera.position.set(p);
		camera.direction.set(d);
		// Paused so the ships are not moved and the events come from where the camera stands.
		scene.setPaused(true);
		ArrayList<Integer> events = new ArrayList<>();
		scene.update(gl, null, camera, 0, events);
		return events;
	}

	@Test
	public void loadSystemChainsRings20ApartAndPutsTheStar50PastTheLast() {
		// ring, ring, asteroid (10 ahead, no step), a skipped -100, a ring turned by 45 degrees
		StarSystem scene = system(0, 29, 0, 0, -99, -100, 45);
		assertEquals(4, scene.objects.size());
		// ringCount counts the two plain rings and the turned one, not the asteroid.
		assertEquals(3, scene.ringCount);
		assertNear(new Vector3(0, 0, 20), at(scene, 0));
		assertNear(new Vector3(0, 0, 40), at(scene, 1));
		assertNear(new Vector3(0, 0, 50), at(scene, 2));
		assertEquals(R.drawable.asteroid, scene.objects.get(2).textureId);
		// The asteroid sits 10 past the second ring without moving the chain on, so the turned
		// ring is still 20 from the second ring.
		assertEquals(20, at(scene, 1).distance(at(scene, 3)), 1e-3f);
		assertTrue("turned", at(scene, 3).x > 1);
		// the star lies 50 further along the last ring's heading
		Vector3 step = new Vector3(at(scene, 3));
		step.subtract(at(scene, 1));
		assertEquals(45, new Vector3(0, 0, 1).angleDegrees(step), 0.01f);
		// Scaling the 20-unit step by 2.5 gives the 50 units out to the star.
		step.scale(50 / 20f);
		step.addVector(at(scene, 3));
		assertNear(step, star(scene));
	}

	@Test
	public void cargoShipSitsTenUnitsBesideItsRing() {
		// StarSystem.loadSystem: "-97 places the cargo ship 10 units from the current p0, at 90
		// degrees about the y axis from the heading, facing that way."
		StarSystem scene = system(0, 29, 0, -97, 0);
		Ship cargo = getField(scene, "cargoShip");
		Vector3 offset = new Vector3(cargo.position);
		offset.subtract(at(scene, 0));
		assertEquals(10, offset.length(), 1e-3f);
		// A zero dot product means the offset is at right angles to the heading.
		assertEquals("offset along the heading", 0, offset.dot(camera.direction), 1e-3f);
	}

	@Test
	public void ringPassesGiveBoostRecolourAndFinishEvents() {
		StarSystem scene = system(0, 29, 0, 0, 0);
		Vector3 ahead = new Vector3(0, 0, 1);
		// straight through (under 10 degrees): -5, and the ring turns into cloud1
		assertEquals(Arrays.asList(-5), touch(scene, new Vector3(0, 0, 19.8f), ahead));
		assertEquals(R.drawable.cloud1, scene.objects.get(0).textureId);
		// touched again: -4, and it is a ring again
		assertEquals(Arrays.asList(-4), touch(scene, new Vector3(0, 0, 19.8f), ahead));
		assertEquals(R.drawable.ring, scene.objects.get(0).textureId);
		// slanting (10 to 80 degrees): -6; sideways (80 and more) or 0.5 away: nothing
		assertEquals(Arrays.asList(-6), touch(scene, new Vector3(0.3f, 0, 19.9f), ahead));
		assertEquals(Arrays.asList(), touch(scene, new Vector3(0.3f, 0, 20), ahead));
		assertEquals(Arrays.asList(), touch(scene, new Vector3(0, 0, 19.5f), ahead));
		// the last ring ends the race whatever the angle
		assertEquals(Arrays.asList(-14), touch(scene, new Vector3(0.3f, 0, 60), ahead));
	}

	@Test
	public void asteroidsCloudsAndTheCargoShipKnockTheShip() {
		StarSystem scene = system(0, 29, 0, -99, -98, -97, 0);
		Vector3 ahead = new Vector3(0, 0, 1);
		// Object 1 is the asteroid from -99 and object 2 the cloud from -98; object 0 is the first
		// ring.
		Vector3 rock = new Vector3(at(scene, 1));
		rock.add(0.5f, 0, 0);
		// 0.5 to the side touches the asteroid (-11); 0.7 does not.
		assertEquals(Arrays.asList(-11), touch(scene, rock, ahead));
		rock.add(0.2f, 0, 0);
		assertEquals(Arrays.asList(), touch(scene, rock, ahead));
		Vector3 rain = new Vector3(at(scene, 2));
		rain.add(0, 2.9f, 0);
		// 2.9 above the cloud still touches it (-12).
		assertEquals(Arrays.asList(-12), touch(scene, rain, ahead));
		Ship cargo = getField(scene, "cargoShip");
		Vector3 hull = new Vector3(cargo.position);
		hull.add(0, cargo.radius * 0.9f, 0);
		// Checked with contains: the point lies inside the hull at 0.9 of its radius.
		assertTrue(touch(scene, hull, ahead).contains(-13));
	}

	@Test
	public void ranksCountWhoIsCloserToTheStarAndKeepFixedRanks() {
		StarSystem scene = system(0, 29, 0);
		Vector3 s = star(scene);
		// Ships 30, 10 and 30 from the star, and the camera 20 from it.
		float[] distance = { 30, 10, 30 };
		for (int i = 0; i < 3; i++)
			scene.ships.get(i).position.set(new Vector3(s.x + distance[i], s.y, s.z));
		scene.ships.get(0).rank = 4; // fixed at the last ring: kept
		scene.assignRanks(new Vector3(s.x, s.y, s.z - 20));
		assertEquals(4, scene.ships.get(0).rank);
		// Ship 1 at 10 is closer than the camera and every other ship, so it is first.
		assertEquals(1, scene.ships.get(1).rank);
		// ties never raise a rank: ship 2 is behind ship 1 and the camera only
		assertEquals(3, scene.ships.get(2).rank);
	}

	// ---- through the running game ----

	StarSystem scene() {
		return getField(host.renderer, "scene");
	}

	/** Starts the game with the given progress, opens a system and a level, waits for "Go". */
	void race(int unlocked, float systemX, float levelX, float levelY) throws Exception {
		host = new GameHost();
		host.start();
		// The level is set on the live UserInfo before PLAY, so the system and level screens are
		// built from it.
		host.renderer.getUserInfo().level = unlocked;
		host.tap(438, 240);
		host.tap(systemX, 300);
		host.tap(levelX, levelY);
		assertEquals(0, host.renderer.getState());
		waitForGo();
	}

	void waitForGo() throws Exception {
		// Up to 1000 frames until the countdown unpauses the scene.
		for (int i = 0; i < 1000 && scene().isPaused(); i++)
			host.frames(1);
		assertFalse(scene().isPaused());
	}

	/**
	 * Puts the camera the given distance before the star and the three ships at the given
	 * distances past it, sets the tick count, and draws one frame: the race ends (under 49).
	 */
	void finish(long ticks, float camera, float... ships) throws Exception {
		Vector3 s = star(scene());
		OrbitCamera controller = getField(host.renderer, "controller");
		// The camera stands before the star along -z and the ships beside it along +x; ranks
		// compare distances to the star.
		controller.position.set(new Vector3(s.x, s.y, s.z - camera));
		for (int i = 0; i < ships.length; i++)
			scene().ships.get(i).position.set(new Vector3(s.x + ships[i], s.y, s.z));
		// One short of the wanted count, because the frame drawn next adds a tick before the race
		// ends.
		setField(host.renderer, "raceTicks", ticks - 1);
		host.frames(1);
		assertTrue((Boolean) getField(host.renderer, "finished"));
	}

	String resultText() {
		MessagePanel panel = getField(host.renderer, "resultPanel");
		// secondaryLayout holds the ranks and the score line.
		return ((StaticLayout) getField(panel, "secondaryLayout")).getText().toString();
	}

	void tapButton(String name) throws Exception {
		TextSprite button = getField(host.renderer, name);
		// Taps the centre of the button as laid out, so no screen coordinates are fixed here.
		host.tap(button.bounds.centerX(), button.bounds.centerY());
	}

	@Test
	public void aWinScoresByTimeUnlocksTheNextLevelAndKeepsOnlyTheBest() throws Exception {
		// Level 0 of system 1, with nothing unlocked yet.
		race(0, 184, 96, 160);
		String best = context.getString(R.string.best_result);
		// 1500 ticks = 60 half-seconds: 29 * 1000 / 60 = 483
		finish(1500, 20);
		assertEquals(483, host.renderer.getUserInfo().scores[0]);
		assertTrue(resultText().contains("Score: 483 " + best));
		assertEquals(1, host.renderer.getUserInfo().level);
		assertNotNull(getField(host.renderer, "nextButton"));
		// the same time again (483) is no better: kept, not "best"
		tapButton("restartButton");
		waitForGo();
		finish(1500, 20);
		assertEquals(483, host.renderer.getUserInfo().scores[0]);
		assertFalse(resultText().contains(best));
		// a faster one (40 half-seconds: 725) replaces it
		tapButton("restartButton");
		waitForGo();
		finish(1000, 20);
		assertEquals(725, host.renderer.getUserInfo().scores[0]);
		assertEquals(1, host.renderer.getUserInfo().level);
	}

	@Test
	public void losingShowsNextOnlyOnAPassedLevelAndUnlocksNothing() throws Exception {
		race(0, 184, 96, 160);
		// The camera 45 before the star and the ships 5, 6 and 7 past it: the player ranks fourth.
		finish(1500, 45, 5, 6, 7);
		assertEquals(0, host.renderer.getUserInfo().level);
		assertEquals(0, host.renderer.getUserInfo().scores[0]);
		assertTrue(resultText().contains("4. " + context.getString(R.string.you)));
		assertTrue(resultText().contains(context.getString(R.string.only_first).substring(4)));
		assertNull(getField(host.renderer, "nextButton"));
		assertNotNull(getField(host.renderer, "restartButton"));
		// the same loss on a level already passed offers Next, and still unlocks nothing more
		host.renderer.getUserInfo().level = 1;
		tapButton("restartButton");
		waitForGo();
		finish(1500, 45, 5, 6, 7);
		assertNotNull(getField(host.renderer, "nextButton"));
		assertEquals(1, host.renderer.getUserInfo().level);
		assertEquals(0, host.renderer.getUserInfo().scores[0]);
	}

	@Test
	public void ringBoostEnergyIsCappedAtTheEnergyBarsFullScale() throws Exception {
		race(0, 184, 96, 160);
		List<Integer> queue = getField(host.renderer, "queue");
		// -6 is a slanting ring pass, which one frame turns into 43 ticks of boost.
		queue.add(-6);
		host.frames(1);
		assertEquals(43, (int) (Integer) getField(host.renderer, "autoPilotTicks"));
		queue.addAll(Arrays.asList(-5, -6, -6));
		host.frames(1);
		// 150 is the cap; more passes in one frame never push it past that.
		assertEquals(150, (int) (Integer) getField(host.renderer, "autoPilotTicks"));
	}

	@Test
	public void aSurfaceChangeMidRaceLeavesNoTexturesBehind() throws Exception {
		race(0, 184, 96, 160);
		host.renderer.onSurfaceChanged(host.gl, 800, 480); // GLSurfaceView does so on a resize
		host.view.setMode(4);
		host.frames(1); // the race is released; the level screen comes on the next frame
		assertEquals(7, host.renderer.getState());
		assertEquals(0, TextureSprite.liveTextureCount);
	}

	@Test
	public void aRaceWhoseMusicCannotBeCreatedStillStarts() throws Exception {
		// Every MediaPlayer created from here on throws, as when a player cannot be made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			throw new IllegalStateException("no player");
		});
		race(0, 184, 96, 160); // the music starts at "Go"
		host.frames(5);
		// musicPlayer stays null while frames keep being drawn without error.
		assertNull(getField(host.renderer, "musicPlayer"));
	}

	float roll() {
		return (Float) getField(host.renderer, "roll");
	}

	@Test
	public void steeringStepsUpPerPressToTheTopAndReleaseStops() throws Exception {
		// BaseRenderer.handleTouch: "Roll levels start at 0.232 and rise by 1.16 per touch, up to
		// 0.232x1.16^5"; a held finger that moves is one more press (RenderView, ACTION_MOVE).
		race(0, 184, 96, 160);
		host.touch(MotionEvent.ACTION_DOWN, 200, 240); // left half: positive roll
		assertEquals(0.232f, roll(), 1e-4f);
		host.touch(MotionEvent.ACTION_MOVE, 390, 240); // within 20 px of the centre: kept
		assertEquals(0.232f, roll(), 1e-4f);
		host.touch(MotionEvent.ACTION_MOVE, 200, 240);
		assertEquals("one level up", 0.232f * 1.16f, roll(), 1e-4f);
		// Five more presses would reach 0.232 x 1.16^6, but the level stops at the fifth power.
		for (int press = 0; press < 5; press++)
			host.touch(MotionEvent.ACTION_MOVE, 200, 240);
		assertEquals("the top level stays", 0.232f * 1.16f * 1.16f * 1.16f * 1.16f * 1.16f, roll(), 1e-4f);
		host.touch(MotionEvent.ACTION_MOVE, 600, 240); // right half: negative
		assertTrue(roll() < 0);
		host.touch(MotionEvent.ACTION_UP, 600, 240);
		// Release sets the roll back to exactly zero.
		assertEquals(0, roll(), 0);
	}
}
