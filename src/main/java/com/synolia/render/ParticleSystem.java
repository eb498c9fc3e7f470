package com.synolia.render;

import android.content.Context;
import android.util.FloatMath;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Particle class to support all the different particle effects.
 */
public class ParticleSystem extends TextureSprite {
	
	/**
	 * One slot per particle; slots stay null until start() fills them, and every loop runs over
	 * particleCount entries.
	 */
	private Particle particles[];
	private ShortBuffer indexBuffer;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	
	private final float friction = 0.1f;
	public int textureId = -1;
	private Vector3 direction = new Vector3(0, 0, 0);
	private final Vector3 origin = new Vector3(0,0,0);
	
	public boolean idle = true; // Is system currently in use?
	private float scale = 1;
	public int effectType = 0;
	private int particleCount = 50;
	
	public ParticleSystem(int textureId, int effectType, int particleCount) {
		
		// A count of zero or less keeps the default of 50.
		if (particleCount > 0) this.particleCount = particleCount;
		particles = new Particle[this.particleCount];
		
		this.textureId = textureId;
		this.effectType = effectType;
		
		// Create a single default quad for particles
		indexBuffer = toShortBuffer(new short[]{0, 2, 1, 0, 3, 2});
		// Texture corners follow the vertex order built in start(): (-,-), (-,+), (+,+), (+,-).
		// With triangles 0-2-1 and 0-3-2 this maps the whole image onto the quad.
		texCoordBuffer = toFloatBuffer(new float[] {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f});
		
	}
	
	/// <summary>
    /// Reset a particle to its default state
    /// </summary>
	private void resetParticle(Particle p) {
		
		// Move particle forward
		p.update(true);
		
		// When particle dies, reset and let it fly
		if (p.dead) {
			p.reset();
			// A relaunched trail particle lives for particleCount updates, for example 50 with the
			// default count.
			p.life = particleCount;

            // Keep a copy of the velocity vector so it survives the relaunch
			Vector3 launchVector = new Vector3(p.velocity);
						
			// Launch from origin with default spread
			launchParticle(p, origin, 2);
			// Restore the previous velocity
			p.velocity.set(launchVector);

            // Set bluish/gray color on particle
			p.setColor(0.25f, 0.25f, (0.4f * new Random().nextFloat() + 0.25f), 1);
					
		}
		else { 
			// Apply force and move
			p.position.addVector(p.velocity);
		}
		
	}
	
	/**
	 * Places a particle on a sphere of radius spread around the local origin; index only matters
	 * when spread is -1.
	 */
	private void spreadParticle(Particle p, float index, float spread) {

        // Using a normally distributed random number, spread the particle around in the shape of a sphere.
        // Note: This is very costly relative to the other operations.
        Random randomizer = new Random();
        float theta = (float) (2 * Math.PI * randomizer.nextGaussian());
        float rho = (float) (Math.PI * randomizer.nextGaussian());
        float rhoSine = FloatMath.sin(rho);
        float rhoCosine = FloatMath.cos(rho);
        float thetaSine = FloatMath.sin(theta);
        float thetaCosine = FloatMath.cos(theta);

        // Spread grows with the particle index when no spread is given
        if (-1 == spread) spread = 300 * (0.3f + 0.7f * index / particleCount);

        // Expand particle position to 3D random position
        Vector3 move = new Vector3(thetaCosine * (spread * rhoSine), rhoSine * spread * thetaSine, rhoCosine * spread);

        // Update particles location to match the random position and spread factor
        p.setMotion(move, new Vector3(move));

	}
	
	/// <summary>
    /// Modify vertex coordinate to create a random spread 
    /// </summary>
	private void launchParticle(Particle p, Vector3 focus, float spread) {			

        // Default particle size is small
        float particleScale = 0.2f * scale;

        Random random = new Random();

		// Adjust appropriately depending on the effect
		if (1 == effectType) particleScale = scale * 4;	
		else if (11 == effectType) particleScale = scale * 32;
        else if (3 == effectType) particleScale = scale;
		
        // This chain is separate from the one above. Effect 9 draws a factor of 3 to 17, because
        // nextInt(15) gives 0 to 14.
        if (2 == effectType) particleScale = scale * 1.2f;
        else if (9 == effectType) particleScale = scale * (random.nextInt(15) + 3);

		// The z floor depends on the effect: effect 3 stays at 0, effect 1 lies in (-0.5, 0.5] and
		// all others lie in (-1, 0].
		float min = 0.0f;

		// Control direction floor/ceiling
		if (1 == effectType) min = 0.5f - random.nextFloat();
		else if (3 != effectType) min = -random.nextFloat();
		
		// Randomize direction
		Vector3 forceDirection = new Vector3((0.5f - random.nextFloat()) * spread, 
											0.5f - random.nextFloat(),
											min);
		// Copied before scaling, so the velocity stays unscaled and only the start position is
		// multiplied by particleScale.
		Vector3 direction = new Vector3(forceDirection);

		// Scale the force direction vector
		forceDirection.scale(particleScale);

		// Add focus point to force
		if (focus != null) forceDirection.addVector(focus);

		p.setMotion(forceDirection, direction);
		
	}
	
	/// <summary>
    /// Create the motion for a particle using a slingshot effect (or rubberband)
    /// </summary>
	private void applyForce(Particle p, Vector3 source, Vector3 stretch) {

		// Add pull on the "rubber band"
		Vector3 slingPosition = new Vector3(source);
		// The particle starts stretch behind source, and its velocity of -stretch keeps it moving
		// the same way; a longer stretch launches faster.
		slingPosition.subtract(stretch);
		
		// Determine "rubber band" tension
		Vector3 velocity = new Vector3(stretch);
		velocity.scale(-1);
		
		// Set particle to match the effected positions and velocities
		p.setMotion(slingPosition, velocity);
				
	}
	
	/*
	 * Initialize the particle(s)
	 */
	public void start(Vector3 source, Vector3 target, float scaleFactor) {

		// A null source or target leaves the system untouched and still idle.
		if (null != target && null != source) {
			
			idle = false;
			position.set(target);
			
			// Special case of particle trailing
			if (11 == effectType) origin.set(source);
			else origin.set(target);
			
			// direction ends up as a unit vector pointing from target toward source.
			direction.set(source);
			direction.subtract(target);
			direction = direction.normalized();
			
			// Set scale factor for particle dimensions
			scale = 1;
			
			Random random = new Random();
			float sourceDistance = source.distance(target);
				
			switch (effectType) {
			
				case 0: // Resource charge
					
					// A positive scaleFactor wins. Otherwise the scale is 0.25 when source and
					// target are under 5 apart, else 0.5.
					if (scaleFactor > 0) scale = scaleFactor;
					else {
						if (sourceDistance < 5) scale /= 4;
						else scale /= 2;
					}
					break;
					
				case 1: // Supply Trail
				
					scale /= 16.0f;
					break;
					
				case 11: // Cruiser Trail
					
					scale /= 16.0f;
					
					break;
					
				case 2: // Sun effect
					
					position.set(source);
					scale /= 48.0f;
					break;
					
				case 3: // Enemy Charge
					scale *= 1.1f;
					break;

				case 4: // Planet explosion 
					// scaleFactor is used without a check here. The atmosphere passes the planet
					// radius, so radius 10 gives scale 13.
					scale = 1.3f * scaleFactor;
					break;	
					
				case 6: // Exhaust
					scale /= 32.0f;
					break;

				case 7: // Launch trail
					scale /= 16.0f;
					break;
					
                // Black hole
				case 8:
				case 9: 
					scale /= 8.0f;
					break;
					
				case 10: // Warp tunnel
					scale /= 2.0f;
					break;
							
			}
			
			// Create quad for particle to use
            vertexBuffer = toFloatBuffer(new float[] {
                    -scale, -scale, 0.0f,
                    -scale, scale, 0.0f,
                    scale, scale, 0.0f ,
                    scale, -scale, 0.0f});
						
			// Gap between particles along the source-target line, for example distance 10 over 50
			// particles gives 0.2.
			float particleSpacing = sourceDistance / particleCount;
						
			int particleLife = -1; 
			
			Vector3 currentParticlePosition = new Vector3(direction);
			for (int i = 0; i < particleCount; i++) {
				
				particles[i] = new Particle(this);
			
				// Spawn particle
				switch (effectType) {
				
					// Effects that continue skip the shared tail below (life, slingshot placement,
					// white colour). Only effects 6 and 8 break into it.
					case 0: // Resource charges
						
						launchParticle(particles[i], source, 1);						
						// Set brown color on particle
						particles[i].setColor(0.50f, 0.5f * random.nextFloat(), 0, 0.5f);
						continue;
						
					case 1: // Supply Trail
						// Lives are staggered so relaunches spread over frames. With 50 particles,
						// particle 0 lives 25 updates and particle 49 lives 123.
						particleLife = ( ( i * 2) + (particleCount / 2) );
						particles[i].setLife(particleLife);
						
						launchParticle(particles[i], source, 2);						
						particles[i].setColor(0.2f, 0.2f, 0.2f, 1);
						
						continue;
						
					case 11: // Cruiser Trail
						
						// Integer division groups particles in fours; with 50 particles, lives run
						// 1, 1, 1, 1, 2 and so on up to 13.
						particleLife = (i / 4) + 1;
						particles[i].setLife(particleLife);

                        // Reset particle position
                        launchParticle(particles[i], source, 1);
                        
                        // Calculate random vector for trailing particle
                        Vector3 tempVector = new Vector3(origin);
                        tempVector = tempVector.normalized();
                        Vector3 normalVector = new Vector3(1, 1, 0);
                        normalVector = normalVector.normalized();
                        
                        // Rotate 45 degrees around the diagonal axis
                        tempVector = tempVector.rotateAroundAxis(normalVector, 45);
                        // This overwrites the velocity launchParticle just set, so every cruiser
                        // particle shares this drift and only their start positions differ.
                        tempVector.scale(0.1f);
                        particles[i].velocity.set(tempVector);
                        
                        // Set bluish/gray color on particle
                        particles[i].setColor(0.25f, 0.25f, 0.25f + (random.nextFloat() * 0.4f), 1);
						
						continue;
						
					case 2: // Sun Effect
						
						// Integer lives run from 0 up to 19 across the set, so sun particles die
						// and relaunch at staggered times.
						particleLife = ( 20 * i) / particleCount;
						particles[i].setLife(particleLife);

                        // Launch from origin
						launchParticle(particles[i], null, 3);

                        // Set gray color on particle
						particles[i].setColor(0.25f, 0.25f, 0.25f, 0.2f);
						continue;
						
					case 3: // Enemy charge
						
						spreadParticle(particles[i], i, -1);

                        float colorBase = 0.7f + (0.2f * random.nextFloat());

                        // Set a light randomized color on particle
						particles[i].setColor(colorBase, colorBase - 0.1f + (0.1F * random.nextFloat()), 0.6f + (0.4f * random.nextFloat()), 0.1f + (0.2f * random.nextFloat()) );
						continue;
					
					case 4: // Planet explosion
						
						// Start all particles at the source
						particles[i].setMotion(source, source);

                        // Set faint gray-blue color on particle
						particles[i].setColor(0.5f, 0.5f, 0.6f, 0.1f);
						continue;
				
					case 5: // Space ship charge
						
						// Stack particles along the z axis above the source
						particles[i].setMotion( new Vector3(source.x, source.y, source.z + (i * 3)), source);
						// Set random reddish color, 70% alpha
						particles[i].setColor(0.80f * random.nextFloat(), random.nextFloat() * 0.5f, random.nextFloat() * 0.5f, 0.7f);
						continue;
						
				
					case 6: // Duplex exhaust
						
						// The first 70% live 6 updates and the rest 2; with 50 particles the cut
						// is at index 35.
						if (i < (particleCount * 0.7)) particleLife = 6;
						else particleLife = 2;
						
						break;					
						
					
					case 7: // Launch trail
	
						particleLife = 2 + random.nextInt(4);
						particles[i].setLife(particleLife);

						// A fixed spread of 0.05 makes the index argument irrelevant.
						spreadParticle(particles[i], -1, 0.05f);

						// Set bright yellow color on particle
						particles[i].setColor(1, 1, random.nextFloat() * 0.5f, random.nextFloat() * 0.5f);
						continue;
					
				
					case 8: // Black hole - wanderer
						break;

					case 9: // Black hole - avatar

						// Set white color on particle
						particles[i].setColor(1, 1, 1, 1);
						launchParticle(particles[i], source, 2);
						continue;

					case 10: // Space ship warp tunnel

						// Stack particles along the z axis above the source
						// Set white color on particle
						particles[i].setColor(1, 1, 1, 1);
						particles[i].setMotion( new Vector3(source.x, source.y, source.z + (i * 3)), source);
						continue;

					default : 
						
						continue;
				
				}
				
				// Set a life for the particle. The first 70% of particles live longer
				if (6 != effectType) {
															
					// With 50 particles, indices 0 to 34 get 15 updates and 35 to 49 get 5.
					if (i < (particleCount * 0.7)) particleLife = 15;
					else particleLife = 5;
				
				}

				// Set life of the particle
				particles[i].setLife(particleLife);

                // Start effect at a point in the direction vector
                currentParticlePosition.set(direction);
                // applyForce puts particle i at source - direction·i·spacing, i.e. i/particleCount
                // of the way from source to target. Particle 25 of 50 sits halfway.
                currentParticlePosition.scale(i * particleSpacing);
				applyForce(particles[i], source, currentParticlePosition);
					
				// Start white with a random alpha
				particles[i].setColor(1, 1, 1, random.nextFloat());
			}
		
		}
		
	}
	
	/**
	 * Drops the particle array, all three buffers and the textures. start() and render() index
	 * particles, so the system is not usable afterwards.
	 */
	public void release(GL10 gl) {		
		
		particles = null;
		if (indexBuffer != null) indexBuffer.clear();
		indexBuffer = null;
		if (texCoordBuffer != null) texCoordBuffer.clear(); 
		texCoordBuffer = null;
		if (vertexBuffer != null) vertexBuffer.clear(); 
		vertexBuffer = null;
		super.releaseTextures(gl);

	}
	
	public void loadTexture(GL10 gl, Context context, int textureResId) {
		// The system's own textureId is passed along with the resource to load.
		loadTextures(gl, context, textureId, textureResId);
	}
	
	// Render particle around touch target
	public void render(GL10 gl, float[] particleMatrix, float [][] boundingFrustum, Vector3 source, Vector3 target) {
		
		// Render particle
		if (!idle) {
				
			// Stays true when there is no matrix, so the system still advances without drawing.
			boolean doUpdate = true;

			// Crop particles that are not in view
			boolean visible = false;
				
			// Prevent null pointer exceptions
			if (particleMatrix != null) {
					
				// From here it becomes true only if at least one particle is drawn; otherwise most
				// effects go idle at the end.
				doUpdate = false;

				gl.glEnable(GL10.GL_BLEND);
				
				// Get particle texture information
				if (textureIds != null) 
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
				else Log.e("Textures","Missing particles texture");
					
				// Bind texture buffer to system
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
				
				// Bind vertex buffer to system
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
				
				// Reset to renderers orientation matrix
				gl.glPushMatrix();

				// Translate to center of particle system
				gl.glLoadMatrixf(particleMatrix, 0);
				setMatrix(particleMatrix);
				
				// Check to see if center point is in view for fast method to verify visibility of individual particles
				boolean centerVisible = false;
				
				// Test visibility for certain effects
				if (3 == effectType || 7 == effectType || 2 == effectType) {
					
					// These effects draw relative to the system position, and the per-particle
					// translate below is applied on top.
					gl.glTranslatef(position.x, position.y, position.z);
					
					// Test for visible particles from center point
					if (3 != effectType) centerVisible = isVisible(boundingFrustum, position, scale * 2);
				}
				
				Particle p;
				
				/// Do not support depth for this effect
				if (9 != effectType) gl.glDisable(GL10.GL_DEPTH_TEST);
				Vector3 offset = new Vector3(0,0,0);
				
				for (int i = 0; i < particleCount; i++) {

					p = particles[i];
					
					// Update the visible position of the particles
					offset.set(p.position);

					// Update position of particle to match the planet orbit (enemy cruise missiles)
					if (3 == effectType) offset.addVector(position);
					
					if (centerVisible) visible = true;
					else visible = isVisible(boundingFrustum, offset, scale * 2);
					
					// Check if particle is too close to target. If it is, fade out 
					if (visible && target != null && !centerVisible)  {
						
						// A life of -1 makes the particle's next update mark it dead.
						boolean tooClose = offset.distance(target) < 0.16000001f;
						
						if (tooClose) {
							visible = false;									
							p.life = -1;
						}
					}
		
					// Do not draw particles that are dead or outside the URP
					if (!p.dead && visible) {
												
						// Set color based on particle
						gl.glColor4f(p.red, p.green, p.blue, p.alpha);
						
						// Translate to matrix default and apply back
						gl.glPushMatrix();
						gl.glTranslatef(p.position.x, p.position.y, p.position.z);
						
						// Apply back original matrix to re-center particles
						gl.glMultMatrixf(matrix, 0);
						// Draw particle using vertex and element array
						gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
						gl.glPopMatrix();
						
						doUpdate = true;
						
					}											
					else if (!visible && 3 != effectType && 7 != effectType && 11 != effectType){

						// Otherwise update the particle when no rendering is required for the given particle.
						updateParticles(source, target, p);
					}

				}
	
				// Enable if turned off for special cases
				if (9 != effectType) gl.glEnable(GL10.GL_DEPTH_TEST);
				
				gl.glDisable(GL10.GL_BLEND);
				gl.glPopMatrix();
				
			}
		
			// Move particle if particle is outside URP
			// Prevent null pointer exceptions
			if (doUpdate) {
				// reset colors
				if (particleMatrix != null) gl.glColor4f(1, 1, 1, 1);

				// Execute move particle since particle is ready
				if (4 != effectType) updateParticles(source, target, null);
			}
			else if (4 != effectType && 11 != effectType && 9 != effectType && 10 != effectType) idle = true;
				
		}
		
	}

	/**
	 * Effect 11 reports the midpoint of its first and last particles. Returns null before the
	 * first start().
	 */
	public Vector3 getPosition() {
		
		// Average trailing particles to control effect
		if (11 == effectType && particles[0] != null && particles[particleCount - 1] != null) return particles[0].position.midpoint(particles[particleCount - 1].position);
		else if (particles[0] != null) return particles[0].position;
		else return null;
		
	}
	
	/**
	 * Beyond 12 units from origin the particles fly on their own velocities. Inside that range the
	 * whole system slides 0.21 along direction per call.
	 */
	public void moveTowardTarget() {
		
		// If the system is more than 12 units from its origin, move all particles
		if (origin.distance(position) > 12) {
			for (int i = 0; i < particleCount; i++) particles[i].move(1);
		}
		else {
			// Move the system along its direction by a fixed amount
            Vector3 positionVector = new Vector3(direction);
			positionVector.scale(0.21f);
			// Add vector to position of particles
			position.addVector(positionVector);
		}
		
	}
	
	// Update the individual particle in the scene
	private void updateGravity(Particle p, Vector3 source, Vector3 target) {
		
		// Move particle forward
		p.update(false);
		
		// When particle dies, reset and let it fly
		if (p.dead) {
						
			// Position the trajectory origin away from core
			Vector3 newLaunchPoint = new Vector3(source);
			// The relaunch point is 0.8·source + target, built from the vectors render() was
			// given.
			newLaunchPoint.scale(0.8f);
			newLaunchPoint.addVector(target);
			p.reset();
			launchParticle(p, newLaunchPoint, 1);
						
		}
		
	}
		
	// Update the individual particle in the scene
	private void updateParticle(Particle p, Vector3 dampen) {
		
		// Move particle forward
		p.update(false);
		
		// When particle dies, reset and let it fly
		if (p.dead) {

			// Relaunched without reset(), so life is set to 20 here and alpha comes from setColor
			// below.
			p.dead = false;
			p.life = 20;
			launchParticle(p, null, 3);

			// Particles near the core gray, outer particles orange
			if (p.position.length() < 1.4f * scale) p.setColor(0.4f, 0.4f, 0.3f, 0.7f);
			else p.setColor(0.7f, 0.3f, 0.19999999f, 1);

		}
		else if (dampen != null) {
			
			// Pull the particle toward the center once its life drops below 17
			if (p.life < 17) {
				// This starts on the fourth update after a relaunch (life 16). At 15% per update,
				// colour and alpha are near half after four updates (0.85^4 ≈ 0.52).
				p.position.addVector(dampen);			

				// Reduce alpha value by 15%
				p.alpha *= 0.85f;
				// Reduce color by 15%
				p.red *= 0.85f;
				p.green *= 0.85f;
				p.blue *= 0.85f;	
			}		
		}
		
	}

	
	/// <summary>
    /// Allow particle system to have state based upon game play animation and state
    /// </summary>
	private void updateParticles(Vector3 dampen, Vector3 target, Particle p) {
				
		Vector3 blackHoleSuction = null;
		Particle targetParticle;
		
		// Add punch to center for black hole
		if (2 == effectType && p == null) {
						
			// Only for a whole-system update: the pull is 0.035 along position minus target, then
			// the system snaps to target.
			Vector3 newLaunchPoint = new Vector3(position);
			newLaunchPoint.subtract(target);
			
			blackHoleSuction = newLaunchPoint.normalized();
			blackHoleSuction.scale(0.035f);
			position.set(target);
		}
		
		// Add effect for a group of particles
		for (int i = 0; i < particleCount; i++) {
			
			// Grab particle directly to preserve processing when updating the 
			// individual particles
			if (null == p) targetParticle = particles[i];
			else targetParticle = p;
			
			switch (effectType) {
				
				case 0: // Resource charges
					targetParticle.move(0.1f);
					break;
			
				case 1: // Supply trail

					updateGravity(targetParticle, dampen, target);					
					break;	
				
				case 11: // Cruiser trail

					resetParticle(targetParticle);					
					break;	
				
				case 2: // Sun effect

					updateParticle(targetParticle, blackHoleSuction);					
					break;	
				
				case 3: // Enemy charges

					if (null == dampen && p == null) position.set(target);
					break;
				
				case 7: // Launch trail		
					// With p null this runs on every loop pass. With 50 particles the system moves
					// 50 × 0.21 = 10.5 units per call.
					if (p == null) moveTowardTarget();
					break;
			
				case 6: // Exhaust
					targetParticle.move(-0.1f);
					break;							
				
				case 8: // Black hole - wanderer
					targetParticle.move(-0.025f);
					break;
			}
			
			// Quit loop if only one particle needs to be updated
			if (null != p) break;
						
		}
		
	}

}
