/*
 * Holds one particle's state for its owning ParticleSystem: position, velocity, a life countdown
 * and an RGBA color. Each update lowers life and nudges alpha by fadeStep, up toward 1 or down
 * toward 0.5. Move adds velocity scaled by curve to position, then updates. setMotion must run
 * before move, since position and velocity start null.
 */
package com.synolia.render;

class Particle {
	
	final ParticleSystem owner;
	public boolean dead;
	Vector3 position;
	Vector3 velocity;
	int life;
	float red, green, blue, alpha;
	private float fadeStep;
	
	public Particle(ParticleSystem owner) {
		this.owner = owner;
		dead = false;
		position = null;
	    velocity = null;
    	// Starting life falls between 15 and 29 updates.
    	life = (int) (15 + (Math.random() * 15));
	    red = blue = green = alpha = 0.5f;
	    fadeStep = 0.01f;
	}
	
	public void reset() {
		
		life = 50;
		dead = false;
		alpha = 1;
	}
	
	public void update(boolean fade) {
		
		if (!dead) {
			
			life--;
			// Death comes one step after zero: life 2 survives two updates and dies on the third.
			if(life < 0) dead = true;
			
			if (fade) {
				if (alpha < 1) alpha += fadeStep;
			}
			else {
				if (alpha > 0.5f) alpha -= fadeStep;
			}
		}
		
	}
	
	public void move(float curve) {
		
		if (!dead) {
			
			Vector3 newMove = new Vector3(velocity);
			newMove.scale(curve);
			position.addVector(newMove);
			update(true);
	
		}
	}
	
	public void setColor(float red, float green, float blue, float alpha) {
		
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	public void setLife(int newLife){
		
		// Keep the current life when -1 is passed
		if (-1 != newLife) life = newLife;
		
		// The fadeStep determines the change in fade per update
		fadeStep = 0.5f / life;
	}
	
	public void setMotion(Vector3 offset, Vector3 velocityVector) {

        position = new Vector3(offset);

        // Update particles velocity
        if (velocityVector != null) {
            velocity = new Vector3(velocityVector);
        }
        else {
            velocity = new Vector3(offset);
            velocity = velocity.normalized();
        }
				
	}

}
