/*
 * Holds one race through a star system: two Planet stars sharing a random color, a star backdrop,
 * the course objects (rings, asteroids, clouds) as ParticleSystems, the opponent ships and an
 * optional cargo ship. loadSystem builds the course from a level array by walking along the camera
 * heading, then places the primary star 50 units past the last point. initialize creates the
 * backdrop, the star spheres and three opponents. Each frame, update checks camera collisions,
 * steers ships toward their next ring and appends negative integer event codes to the caller's
 * list. Textures are loaded and released apart from geometry, and loadTextures stores the Context
 * that addShip later uses.
 */
package com.synolia.spacerace;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.synolia.render.OrbitCamera;
import com.synolia.render.ParticleSystem;
import com.synolia.render.Planet;
import com.synolia.render.Ship;
import com.synolia.render.Vector3;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creates the environment (planets and backdrop) and keeps track of
 * the objects within a star system.
 */
class StarSystem {
	private Context context = null;
	/**
	 * Counts only ring entries of the level array; it is reset by initialize and increased by
	 * loadSystem.
	 */
	public int ringCount = 0;
    private boolean paused = false;
    private Planet primaryStar = null; 
    private Planet secondaryStar = null;
    private ParticleSystem starBackground = null;
    /**
     * Objects are kept in the order loadSystem placed them. findNextTarget scans them by index,
     * and several checks treat the last index as the final ring.
     */
    final ArrayList<ParticleSystem> objects = new ArrayList<>();  
    final ArrayList<Ship> ships = new ArrayList<>();
    
    /**
     * Set from level[0]; a higher value raises the energy given for a ring passed off-centre.
     */
    private int difficulty = 0;
    private boolean warned = false; // message passed to player only once
    /**
     * Non-null only after loadSystem meets a -97 entry.
     */
    private Ship cargoShip = null;
    
	/**
	 * Each color channel is drawn from 80 to 229 (nextInt(150) + 80). The primary star's size is
	 * given, while the secondary's is fixed at 350.
	 */
	public StarSystem(int primary, int size, int secondary) {
        Random mRand = new Random();
        int r = mRand.nextInt(150) + 80;
        int g = mRand.nextInt(150) + 80;
        int b = mRand.nextInt(150) + 80;
        primaryStar = new Planet(size, new Vector3(0, 0, 0), Color.rgb(r, g, b), primary);
        secondaryStar = new Planet(350, new Vector3(0, 0, 0), Color.rgb(r, g, b), secondary);
	}
	 
	/** Inverse product of the distance to the field and the distance by which the heading misses it, or 0 when out of range */ 
	private float gravityFactor(Vector3 deceleration, float radius, Vector3 vector, Vector3 pos, float maxDistance) 
	{
		float factorNum = deceleration.distance(pos);
		float factor = 0;
		if (factorNum < maxDistance) {
			Vector3 vFactor = new Vector3(deceleration);
			vFactor.subtract(pos);
			// The length of the cross product is the perpendicular distance from the target to the
			// heading line when vector is unit length. For example, the target 5 away, within
			// maxDistance 25, with a 0.5 miss and radius 1 gives 1/(5*0.5) = 0.4.
			float factorDenom = vFactor.cross(vector).length();
			if (factorDenom < radius) {
				factor = 1 / (factorNum * factorDenom);
			}
		}
		return factor;
	}

	/** Compute the effect of the weapon of a ship or the camera on another ship or the camera. Returns its strength, 0 for none */
	private float computeInfluence(Ship source, Ship affected, OrbitCamera camera) { 
		float g = 0.f;
		int type = 0;
		Vector3 p = null;
		Vector3 d = null;
		boolean stranded = false;

		// A null source means the camera is the shooter. stranded starts true here, so only a ship
		// target can clear it.
		if (null == source) { // the camera
			type = camera.weapon; 
			p = camera.position;
			d = camera.direction;
			stranded = true;
		} else {
			type = source.weapon; 
			p = source.position;
			d = source.forward;
			stranded = source.health < 0;
		}
		Vector3 deceleration;
		float radius;
		// A null affected means the camera is the target. Otherwise the target ship's health alone
		// decides stranded, so a camera shooting the camera always yields 0.
		if (null == affected) { 
			deceleration = camera.position;
			radius = camera.radius;
		} else {
			deceleration = affected.position;
			radius = affected.radius;
			stranded = affected.health < 0;
		}
		if (!stranded) {
			// Weapon type 6 uses range 25. Type 8 uses range 32.5 and scales the factor by 8. Any
			// other type tests the shot position: within 4 radii of the target the shot is
			// cleared, so it hits once, and the strength is a fixed 40.
			if (6 == type) { 
				g = gravityFactor(deceleration, radius, d, p, 25);  
			} else if (8 == type) {
				float value = gravityFactor(deceleration, radius, d, p, 32.5f);
				g = (-1==value) ? 0 : value * 8.f;
			} else { 
				Vector3 t = null;
				if (null == source) {
					t = camera.projectile();
				} else {
					t = source.getExhaustPosition();
				}
				if (t != null) {
					float distance = deceleration.distance(t);     
					if (distance < radius * 4.f) {
						if (null == source) {
							camera.clearProjectile();
						} else {
							source.stopExhaust();
						}
						g = 40.f;
					}
				}
			}
		}
		return g;
	}

	/** Compute the next ring that the ship must pass through */ 
	private int findNextTarget(Ship ship) {
		// Stays -1 for dead ships, once nearCount is past the last object, or when no ring is near
		// enough.
		int bestKey = -1;
		if (ship.health>=0 && ship.nearCount < objects.size()) {
			float distance = 1000;  
			// The scan starts at nearCount, so objects already passed or skipped are never looked
			// at again. Rings 1000 or more away are never chosen.
			for (int i=ship.nearCount; i<objects.size(); ++i) {
				ParticleSystem object = objects.get(i);
				if (!object.idle && R.drawable.ring == object.textureId) {
					float dist = ship.position.distance(object.getPosition());
					// The ring at nearCount counts as passed when it is within 10 units and
					// angleDegrees gives more than 130 degrees from the heading.
					if (ship.nearCount == i 
						&& Math.abs(ship.forward.angleDegrees(object.getPosition()))>130
						&& dist < 10.f) {
						++ship.nearCount; // rings won't be revisited
						// Setting dist to the current best makes the passed ring neither the new
						// best nor a reason to break, so the scan moves on to the next ring.
						dist = distance; 
						bestKey = -1;
					}
					if (dist < distance) {
						distance = dist;
						bestKey = i;
					} else if (dist>distance) {
						break; // distances grow again past the nearest ring
					}
				} else if (ship.nearCount==i) { 
					// An inactive or non-ring object at nearCount is skipped for good.
					++ship.nearCount; 
				} 
			}
		}
		return bestKey;
	}

	/** Compute ship's rank (place) */
	private int computeRank(Ship ship, Vector3 cameraPosition) { 
		// Place is 1 plus the number of other ships, and the camera, that are nearer the primary
		// star. The ship itself never counts, because its distance is not greater than itself. For
		// example, a ship at 30 with others at 20 and 40 and the camera at 10 gets rank 3.
		int rank = 1;
		float distance = distanceToPrimary(ship.position);
		for (int i = ships.size()-1; i>=0; --i) {
			Ship other = ships.get(i);
			rank += (distance>distanceToPrimary(other.position)) ? 1 : 0;
		}
		rank += (distance>distanceToPrimary(cameraPosition)) ? 1 : 0; 
		return rank;
	}
	
	/** Update positions, headings and velocities of ships and some other events. 
	 * Returns the rank of the camera */
	private int updateShips(GL10 gl, float[] m, OrbitCamera camera, ArrayList<Integer> events) { 
		Vector3 p = null; // camera position
		// With no camera, cd stays 0, so no ship counts as nearer than it.
		float cd = 0; // camera distance to primary star, 0=camera not active
		if (null != camera) {
			p = camera.position;
			cd = distanceToPrimary(p);
			if (cd < 49.f && !warned) { // Don't get too close to a star
				events.add(-14);
				warned = true;
			}
		}
		if (null != cargoShip) {
			cargoShip.update(gl, m, p, false);
		}
		int cameraRank = 1; // Update ship positions and other gameplay things
		for (int i = ships.size()-1; i>=0; --i) {
			Ship ship = ships.get(i);
			Vector3 target = null;
			float distanceToStar = distanceToPrimary(ship.position);
			if (distanceToStar < cd) {
				++cameraRank;
			}
			// A ship already ranked 3 or worse that comes within 49 of the star forces cameraRank
			// to 4 and uses up the one-time warning.
			if (3<=ship.rank && distanceToStar < 49.f && !warned) {
				cameraRank = 4;
				events.add(-14);
				warned = true;
			}
			if (null==ship || ship.health<=0) {
				continue; // dead, don't update
			}
			// With no camera the distance is exactly 0.3, which fails the < 0.3 test below, so no
			// camera collision is reported.
			float distance = (null==p) ? 0.3f : ship.position.distance(p);
			if (null!=cargoShip) {
				float cargoDistance = ship.position.distance(cargoShip.position);
				// Event -15 is appended on every frame a ship stays inside the cargo ship's
				// radius.
				if (cargoDistance < cargoShip.radius) {
					ship.addEnergy(0.f);
					ship.setSpin(0, Ship.randomSign() * 25.f);
					events.add(-15);
				} else if (cargoDistance < 9.f) {
					// Within 9 units the cargo ship becomes the target, and a target set here
					// keeps the ring object below from being used.
					if (ship.isNear(cargoShip.position)) {
						target = cargoShip.position;
					}
				}
			}
			if (distance < 0.3f) { // collision with the camera
				ship.addEnergy(0.f);
				ship.setSpin(0, Ship.randomSign() * 3.f);
				events.add(-10);
			} else {
				int bestKey = findNextTarget(ship);
				ParticleSystem object = null;
				if (null == target && bestKey >= 0) { 
					object = objects.get(bestKey); 
				}
				if (null != object) {
					target = object.getPosition();
					float radius = ship.radius;
					float dist = ship.position.distance(target);
					// Within 2.4 radii of a ring the ship scores it. Only the last ring recomputes
					// its rank.
					if (dist < radius * 2.4f && R.drawable.ring == object.textureId) {  
						if (objects.size()-1 == bestKey) {
							ship.rank = computeRank(ship, p);
							if (3<=ship.rank) {
								events.add(-14);
							}
						}
						if (dist < radius * 1.5f) {
							ship.addEnergy(112.5f);
						} else {
							// The off-centre reward depends on difficulty. For example, difficulty
							// 0 gives 150/6 = 25, and difficulty 3 gives 150/5 = 30.
							ship.addEnergy(150.f / (6-difficulty/3.f));
						}
						events.add(-7); // ring
					}
				}
				// The last argument tells the ship whether it is heading for a course object
				// rather than the cargo ship or nothing.
				ship.update(gl, m, target, null!=object);

			}
		}
		return cameraRank;
	}
	
	/** Add an object to the system. */ 
	private void spawnObject(int id, Vector3 p1, Vector3 p2) {
        // Id -99 makes an asteroid, -98 a cloud, and any other id a ring. Clouds are built with 11
        // and 150, the others with 10 and 1.
        int drawable = R.drawable.ring;
        if (-99 == id) {
        	drawable = R.drawable.asteroid;
        } else if (-98 == id) {
        	drawable = R.drawable.cloud;
        }
		ParticleSystem newObject = new ParticleSystem(drawable, 
				(-98 == id) ? 11 : 10, 
				(-98 == id) ? 150 : 1);
		newObject.start(p1, p2, -1);
		objects.add(newObject);
	}

	/** Adds events for the objects the camera is colliding with */ 
	private void checkCollisions(Vector3 cameraPosition, Vector3 cameraVector, ArrayList<Integer> events) {
		for (int i=0; i<objects.size(); ++i) {
			ParticleSystem object = objects.get(i);
			Vector3 p = object.getPosition();
			float distance = cameraPosition.distance(p);
			// Only active objects closer than 4.5 units can report an event.
			if (object.idle || distance >= 4.5f) {
				continue; // inactive or out of range 
			}
			int event = -1; // undefined event 
			// Inside 0.4 of a ring, the last ring reports -14. Any other ring is judged by the
			// angle between the camera heading and the ring: under 10 degrees reports -5 and swaps
			// its texture, under 80 reports -6, and anything else reports nothing.
			if (R.drawable.ring == object.textureId && distance < 0.4f) { 
				if (objects.size()-1 == i) {
					event = -14;
				} else {
					Vector3 offset = new Vector3(object.getPosition());
					offset.subtract(cameraPosition);
					float angle = Math.abs(cameraVector.angleDegrees(offset)); 
					if (angle < 10.f) {
						object.textureId = R.drawable.cloud1;
						event = -5;
					} else if (angle < 80.f) {
						event = -6;
					} else {
						event = -1;
					}	
				}
			} else if (R.drawable.cloud1 == object.textureId && distance < 0.4f) {
				// A ring swapped to cloud1 that is still within 0.4 on the next check is swapped
				// back and reports -4.
				object.textureId = R.drawable.ring;
				event = -4;
			} else if (11 == object.effectType && distance < 3.f) {
				event = -12;
			} else if (R.drawable.asteroid == object.textureId && distance < 0.6f) {
				event = -11;
			}
			if (-1 != event) {
				events.add(event);
			}
		}
		if (null != cargoShip) {
			float distance =  cargoShip.position.distance(cameraPosition); 
			if (distance < cargoShip.radius) { 
				events.add(-13);
			}
		}
	}

	/** Distance of position to the primary star */
	private float distanceToPrimary(Vector3 vectorA) {
		return vectorA.distance(primaryStar.position);
	}

	/** Update scene positions and extract events. Returns the rank of the camera, or -1 when paused. */
	public int update(GL10 gl, float[] m, OrbitCamera camera, int renderThread, ArrayList<Integer> events) {
		Vector3 position = null;
		if (camera != null) {
			position = camera.position;
		}
		// Only render thread 0 spins the star and checks camera collisions. Ships are updated on
		// any thread unless the system is paused.
		if (0 == renderThread) {
			primaryStar.spin();
			if (null != camera) {
				checkCollisions(position, camera.direction, events);
			}
		}
		// While paused, ships are neither moved nor ranked, and -1 is returned instead of a rank.
		return (!paused) ? updateShips(gl, m, camera, events) : -1;
	}

	/** Apply the effect of the camera's weapon to the ships */ 
	void applyGravity(OrbitCamera camera) {
		for (Ship ship : ships) {
			// The camera is the source here, so only the camera's weapon type and position decide
			// each ship's damage.
			float gv = computeInfluence(null, ship, camera);
			if (0.f != gv) {
				ship.applyDamage(gv);
			}
		}
	}
	
	/** Create infrequently changing scene objects except planets & load their textures */ 
	public void initialize(OrbitCamera camera, GL10 gl,
			Context context, Ship mainShip) {
		// The warning flag and ring count are reset so that a new race can warn and count again.
		warned = false;
		ringCount = 0;
		Vector3 p0 = new Vector3(0,0,0);
		starBackground = new ParticleSystem(R.drawable.star1, 3, 300);
		starBackground.start(p0, p0, 200.f);
		primaryStar.buildSphere(null, null, true);
		secondaryStar.buildSphere(null, null, false);

		ShipSpec mShip = new ShipSpec(4);
		for (int i=0; i<3; ++i) {
			Vector3 rp = new Vector3(camera.position); 
			Ship ship = new Ship(mShip.shipType, mShip.configResId, 
					ShipSpec.getShipDrawable(i), mShip.shipCategory, mShip.laserResId, -1);
			ship.init(context, gl, mainShip);
			// The roll limit is drawn from 0.042 to 0.0486, since 0.22*0.03 = 0.0066.
			float size = 0.042f + (float) Math.random()*0.22f*0.03f;
			ship.setMaxRoll(size);
			// Offsets along x from the camera are -5, -2 and +3 for the three ships, with a random
			// 0 to 2 added along z.
			rp.x += (2!=i) ? (i*3 - 5.f) : 3.0f;
			rp.z += 2.f*(float) Math.random();
			ship.setPosition(rp, camera.direction);
			// sync is false, so these ships are not loaded here. loadTextures loads them later.
			addShip(gl, ship, false);
		}	
	}
	
	/** Update places of all ships. Note, camera isn't added to ships */ 
	public void assignRanks(Vector3 cameraPosition) {
		for (int i = ships.size()-1; i>=0; --i) {
			Ship ship = ships.get(i); 
			// Only ships whose rank is still 0 are ranked. Ranks set when crossing the final ring
			// are kept.
			if (0==ship.rank) {
				ship.rank = computeRank(ship, cameraPosition);
			}
		}
	}

	public void freeResources(GL10 gl) {
		unloadTextures(gl);
		if (primaryStar != null) {
			primaryStar.release(gl);
		} 
		// Each reference is nulled after release, so later calls to freeResources, unloadTextures
		// or loadTextures skip these parts.
		primaryStar = null;
		if (secondaryStar != null) {
			secondaryStar.release(gl);
		}
		secondaryStar = null;
		if (starBackground != null) {
			starBackground.release(gl);
		} 
		starBackground = null;
		if (cargoShip != null) {
			cargoShip.release(gl);
		} 
		cargoShip = null;
	}
	
	/** Load textures of the objects */ 
	void loadObjectTextures(GL10 gl, Context context) {
        if (objects != null) {
	        for (ParticleSystem object : objects) {
		        object.loadTexture(gl, context, -1);
	        }
        }	
	}
	
	public boolean isPaused() {
		return paused;
	} 
	
    void addShip(GL10 gl, Ship ship, boolean sync) {
    	// Loading on the spot uses the Context stored by loadTextures, so that method must have
    	// run first.
    	if (sync) {
    		ship.load(gl, context);
    	}
    	ship.addEnergy(0.f);
        ships.add(ship);
    }
    
	/** Draw scene using a view transformation */ 
	public void draw(GL10 gl, float[] view, float[][] orientation, 
			Vector3 pos, Vector3 cameraPos) {
		// Drawing goes from far to near: the secondary star, the backdrop, the primary star, the
		// course objects, and then the ships only while not paused.
		if (null!=secondaryStar) {
			secondaryStar.drawPlanet(gl, view, orientation, pos);
		}
		starBackground.render(gl, view, orientation, null, cameraPos);
		primaryStar.drawPlanet(gl, view, orientation, pos);  
        for (ParticleSystem object : objects) {
        	object.render(gl, view, orientation, cameraPos, pos);
        }
        if (!paused) {
			if (cargoShip != null) {
				cargoShip.draw(gl, view, orientation, null);
			}
			for (int i = ships.size()-1; i>=0; --i) {
	        	Ship ship = ships.get(i); 
				ship.draw(gl, view, orientation, null);
	        }        
        }
	}
	
	public void setPaused(boolean on) {
		paused = on;
	}
	
	/** Removes the current system and creates a new one from scratch, level fields 
	 * containing configuration data of the system */ 
	public void loadSystem(int[] level, OrbitCamera camera, 
			GL10 gl, Context context) {
		// level[0] holds the difficulty, and course entries are read from index 2 on. Values of
		// -100 and below are ignored. For example, entries 0, 30, -99 place a ring 20 ahead, turn
		// 30 degrees and place a second ring 20 further on, then put an asteroid 10 beyond that.
		// The star ends up 50 past the second ring.
		difficulty = level[0];
		Vector3 p0 = new Vector3(camera.position);
		Vector3 heading = new Vector3(camera.direction);
		Vector3 savedHeading = new Vector3(heading);
		objects.clear();
		for (int i=2; i<level.length; ++i) {
			int loc = level[i];
			if(-97 == loc) {  
				ShipSpec mShip = new ShipSpec(5);
               	cargoShip = new Ship(5, 
						R.xml.cargo, R.drawable.cargo, mShip.shipCategory, mShip.laserResId, -1);
               	cargoShip.init(context, gl, null);
               	cargoShip.setTarget(primaryStar.position, primaryStar.radius, false);
               	Vector3 siblingPosition = new Vector3(heading);
               	// The heading is turned a quarter turn about the y axis. The cargo ship sits 10
               	// units to that side of the start and faces that way.
               	siblingPosition = siblingPosition.rotateAroundAxis(new Vector3(0,1,0), (float) Math.PI/2);
               	Vector3 leftDirection = new Vector3(siblingPosition);
               	leftDirection = leftDirection.normalized();
               	siblingPosition.scale(10.f);
               	siblingPosition.addVector(p0);
               	cargoShip.setSpin(0.f, -90.f);
               	cargoShip.setPosition(siblingPosition, leftDirection);
			} else if (-100 < loc) { 
				float semiAxes = 20.f;
				boolean reposition = false;
				int angle = loc;
				if(-99 == loc) { 
					semiAxes = 10.f;
					reposition = true;
					angle = (int) (Math.round(Math.random()-2.) * 0.1f);
				} else if (-98 == loc) { 
					reposition = true;
					savedHeading.set(heading);
					Vector3 v = new Vector3(1,1,0);
	               	v = v.normalized(); 
	               	// A cloud is placed along a heading tilted 45 degrees about the normalized
	               	// (1,1,0) axis, and the heading is restored right after the offset is taken.
	               	heading = heading.rotateAroundAxis(v, (float) -Math.PI/4);
					angle = 0;
					semiAxes = 10.f;
				} else  {
					// Any other value is a ring, and loc is the turn in degrees about the y axis
					// applied before it is placed.
					++ringCount;
				}
				if (0 != angle) {
					heading = heading.rotateAroundAxis(new Vector3(0,1,0), 
							angle * (float) Math.PI / 180.f);  
				}
				Vector3 offset = new Vector3(heading);
               	offset.scale(semiAxes);
               	if (-98 == loc) {
               		heading.set(savedHeading);
               	}
               	p0.addVector(offset);
        		spawnObject(loc, p0, camera.position);
               	// Asteroids and clouds do not advance the course point, so the next ring is
               	// measured from the previous ring.
               	if (reposition) {
               		p0.subtract(offset);
               	}
			}
        }
		// The primary star is set 50 units along the final heading from the last course point, and
		// every ship is given it as target.
		heading.scale(50.f);
		p0.addVector(heading);
		primaryStar.setPosition(p0);
		for (Ship ship : ships) {
           	ship.setTarget(primaryStar.position, primaryStar.radius, false);
		}
	}

	public void moveBackdrop(Vector3 position) {
		// Only the secondary star and the backdrop follow the given position; the primary star and
		// the course objects stay where they are.
		secondaryStar.position.set(position);
		starBackground.position.set(position);
	}
	
	/** Unassign textures */ 
	void unloadTextures(GL10 gl) {
		if (primaryStar != null) {
			primaryStar.releaseTextures(gl);
		}
		if (secondaryStar != null) {
			secondaryStar.releaseTextures(gl);
		}
		if (cargoShip != null) {
			cargoShip.releaseTextures(gl);
		}
		if (starBackground != null) {
			starBackground.releaseTextures(gl);
		} 
		for (Ship ship : ships) {
			ship.releaseTextures(gl);
        }               
		for (ParticleSystem object : objects) {
			object.releaseTextures(gl);
        }               
	}

	/** Assign textures */ 
	public void loadTextures(GL10 gl, Context context) {
		Log.d("Textures", "StarSystem SetTextures");
		// The stored context is what addShip uses when asked to load a ship on the spot.
		this.context = context;
		loadObjectTextures(gl, context);
		if (starBackground != null) {
			starBackground.loadTexture(gl, context, -1);
		}
		if (primaryStar != null) {
			primaryStar.loadTextures(gl, context);
		} 
		if (cargoShip != null) {
			cargoShip.load(gl, context);
		}
		for (Ship ship : ships) {
			ship.load(gl, context);
        }               
		if (null!=secondaryStar) {
			secondaryStar.loadTextures(gl, context);
		}
		
	}

	
}
