/*
 * Each test builds its objects fresh with the application context and the shared gl field, then
 * checks rules through public results or, by reflection, private buffers. The camera test feeds a
 * real projection into OrbitCamera and reads its planes back through TextureSprite.isVisible.
 */
package com.synolia.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.synolia.spacerace.R;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the render library: the shipped meshes, ship damage, the drawable ids it hard-codes,
 * sprite layout from the screen edges and frustum culling with the camera's planes.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	final GL10 gl = PlainGL.create();

	Ship ship(int kind, int mesh) {
		// Every ship gets the same drawables and other arguments; only kind and mesh vary between
		// tests.
		Ship ship = new Ship(kind, mesh, R.drawable.ship3, 6, R.drawable.laser, -1);
		ship.init(context, null, null);
		return ship;
	}

	static FloatBuffer buffer(Ship ship, String name) {
		// Reads a private field by name, so renaming it in Ship breaks these tests only at run
		// time.
		return getField(ship, name);
	}

	@Test
	public void loadModelReadsTheShippedMeshes() {
		Ship ship3 = ship(0, R.xml.ship3);
		// Capacities are counts times components: 5 vertices of 3 floats, 5 texture coordinates of
		// 2 and 6 triangles of 3 indices.
		assertEquals(5 * 3, buffer(ship3, "vertexBuffer").capacity());
		assertEquals(5 * 2, buffer(ship3, "texCoordBuffer").capacity());
		assertEquals(6 * 3, ship3.indexBuffer.capacity());
		assertEquals(6 * 3, (int) (Integer) getField(ship3, "indexCount"));
		// Index 2 is the z of vertex 0; index 13 is the y of vertex 4, the last of five.
		assertEquals(0.15f, buffer(ship3, "vertexBuffer").get(2), 0); // first vertex z
		assertEquals(-0.03f, buffer(ship3, "vertexBuffer").get(13), 0); // last vertex y
		assertEquals(0.5f, buffer(ship3, "texCoordBuffer").get(0), 0);
		assertEquals(3, ship3.indexBuffer.get(17)); // last face 1 2 3

		Ship cargo = ship(5, R.xml.cargo);
		assertEquals(8 * 3, buffer(cargo, "vertexBuffer").capacity());
		assertEquals(8 * 2, buffer(cargo, "texCoordBuffer").capacity());
		assertEquals(12 * 3, (int) (Integer) getField(cargo, "indexCount"));
		assertEquals(-0.40f, buffer(cargo, "vertexBuffer").get(0), 0);
		assertEquals(0.8f, cargo.radius, 0);

		// a resource without a mesh leaves the model empty instead of failing
		Ship none = ship(0, R.layout.activity_main);
		assertEquals(null, buffer(none, "vertexBuffer"));
		assertEquals(null, none.indexBuffer);
		assertEquals(0, (int) (Integer) getField(none, "indexCount"));
	}

	@Test
	public void heavyDamageDestroysTheShipWithAWakeNeverStraightToFinished() {
		// Ship.applyDamage: "Health is clamped to -1 so heavy damage still plays the wake
		// instead of landing on the -10 sentinel."
		for (float damage : new float[] { 105, 110, 150 }) {
			Ship ship = ship(0, R.xml.ship3);
			ship.applyDamage(damage);
			// Health starts at 100 here, as the 40-damage case leaving 60 shows; the loop requires
			// every heavier hit to end strictly between -10 and 0.
			assertTrue("damage " + damage + ": health " + ship.health, ship.health < 0 && ship.health > -10);
		}
		Ship hit = ship(0, R.xml.ship3);
		hit.applyDamage(40);
		assertEquals(60, hit.health, 0);
	}

	@Test
	public void aShipThatCannotMoveStillTurnsTowardATargetAside() {
		Ship turret = ship(3, R.xml.ship3); // kind 3: no roll
		turret.setTarget(new Vector3(0, 0, 10), 0, false);
		for (int i = 0; i < 3; i++)
			turret.update(gl, null, new Vector3(10, 0, 0), true);
		// A NaN heading is caught by the x check; the z check then requires the heading to have
		// left (0,0,1).
		assertFalse("forward x " + turret.forward.x, Float.isNaN(turret.forward.x));
		assertTrue("turned", turret.forward.z < 1);
	}

	@Test
	public void aParticleWithoutVelocityMovesOneUnitPerStepAlongItsOffset() {
		Particle particle = new Particle(null);
		particle.setMotion(new Vector3(3, 0, 4), null);
		particle.move(1);
		// The offset (3,0,4) has length 5, so one unit along it is (0.6,0,0.8); the particle ends
		// at the offset plus that step.
		assertEquals(0, new Vector3(3.6f, 0, 4.8f).distance(particle.position), 1e-5f);
	}

	@Test
	public void anEnergyBarWithoutAnIconStillBuildsItsTexture() {
		BarTexture bar = new BarTexture(new RectF(0, 0, 100, 48), R.drawable.energy_progress_bg, -1);
		bar.setContext(context);
		// liveTextureCount is static and shared by all tests, so only the change is compared.
		int before = TextureSprite.liveTextureCount;
		bar.buildTexture(5, 10, gl);
		assertEquals(before + 1, TextureSprite.liveTextureCount);
	}

	@Test
	public void drawablesMatchTheGamesResourceIds() {
		assertEquals(R.drawable.athmos, Drawables.athmos);
		assertEquals(R.drawable.cloud, Drawables.cloud);
	}

	@Test
	public void layoutCountsNegativeCoordinatesFromTheRightAndBottomEdges() {
		SpriteQuad brake = new SpriteQuad(-10, -9, R.drawable.brakes, 2, 1);
		brake.load(gl, context);
		assertTrue(brake.width > 0 && brake.height > 0);
		brake.layout(800, 480);
		// Anchors -10 and -9 on an 800 x 480 screen put the right edge at 790 and the bottom edge
		// at 471.
		assertEquals(new RectF(790 - brake.width, 471 - brake.height, 790, 471), brake.bounds);
		SpriteQuad corner = new SpriteQuad(12, 8, R.drawable.brakes, 2, 2);
		corner.load(gl, context);
		corner.layout(800, 480);
		// The same drawable at scale 2 is twice brake's size, placed directly at 12, 8.
		assertEquals(new RectF(12, 8, 12 + 2 * brake.width, 8 + 2 * brake.height), corner.bounds);
	}

	@Test
	public void isVisibleCullsSpheresOutsideTheCamerasFrustumAndFollowsItsTurns() {
		TextureSprite sprite = new TextureSprite();
		OrbitCamera camera = new OrbitCamera(context);
		assertTrue(sprite.isVisible(camera.orientation, new Vector3(0, 0, -5), 0)); // no frustum yet
		// the game's projection (BaseRenderer.setupProjection at 800x480): 60 degrees wide
		float top = 0.01f * (float) Math.tan(Math.toRadians(30));
		camera.projection = new float[16];
		Matrix.frustumM(camera.projection, 0, -top, top, -top * 0.6f, top * 0.6f, 0.01f, 351);
		// still=true builds the planes without moving the camera, which looks along +z from the
		// origin.
		camera.snapshot(true);
		assertTrue(sprite.isVisible(camera.orientation, new Vector3(0, 0, 5), 0.1f));
		assertFalse(sprite.isVisible(camera.orientation, new Vector3(0, 0, -5), 0.1f));
		// z = 360 is 9 past the far plane at 351, more than the radius 5; z = 353 is only 2 past
		// it, so that sphere overlaps.
		assertFalse(sprite.isVisible(camera.orientation, new Vector3(0, 0, 360), 5));
		assertTrue(sprite.isVisible(camera.orientation, new Vector3(0, 0, 353), 5)); // across far
		// The side plane's distance for (10,0,5) is 5 sin 30 - 10 cos 30, about -6.2: beyond a
		// radius of 1 but within a radius of 8.
		assertFalse(sprite.isVisible(camera.orientation, new Vector3(10, 0, 5), 1));
		assertTrue(sprite.isVisible(camera.orientation, new Vector3(10, 0, 5), 8)); // reaches in
		camera.setRotation(0, 90); // one tick: a quarter turn toward +x
		camera.snapshot(false);
		// 90 degrees about the local up axis in one tick turns (0,0,1) to (1,0,0), so the frustum
		// now faces +x.
		assertEquals(1, camera.direction.x, 1e-5f);
		assertTrue(sprite.isVisible(camera.orientation, new Vector3(5, 0, 0), 0.1f));
		assertFalse(sprite.isVisible(camera.orientation, new Vector3(0, 0, 5), 0.1f));
	}
}
