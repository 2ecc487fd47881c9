package com.calvidor.christmastree;

import android.graphics.Canvas;
import android.util.Log;

/** Explosion class to handle an explosion */
public class Explosion
{
	/** tag to identify log entries */
	private static final String TAG = Explosion.class.getSimpleName();
	
	// array of particles
	private Particle[] particles;
	private int color;
	
	private int state;
	
	/** the number of particles */
	private int count;
	
	/** Explosion exploding or not */
	private static final int EXPLODING = 0;
	
	/** Explosion done */
	private static final int DONE = 1;
	
	public Explosion()
	{
	}
	
	/**
	 * Constructor for the explosion calss
	 * 
	 * @param x		X position to center the explosion
	 * @param y		Y position of the explosion
	 * @param color	Color to use as base
	 */
	public Explosion(int x, int y, int color)
	{
		Log.d(TAG, "Explosion created at " + x + "," + y);
		
		// create the explosion
		state = EXPLODING;
		// Always 40 particles, the same number stored in count.
		particles = new Particle[40];

		// set the color
		this.color = color;
		
		// create particles
		for (int i = 0; i < particles.length; i++)
		{
			// create a particle
			particles[i] = new Particle(x, y, color);
		}
		
		this.count = 40;
	}

	// draw the explosion
	public final void draw(Canvas canvas)
	{
		// loop through each particle
		for (int i = 0; i < particles.length; i++)
		{
			// if it is alive, draw it
			if(particles[i].isAlive())
			{
				particles[i].draw(canvas);
			}
		}
	}
	
	public final boolean isAlive()
	{
		// True for as long as the state is EXPLODING.
		return (this.state == Explosion.EXPLODING) ? true :  false;
	}

	public final boolean isDone()
	{
		return (this.state == Explosion.DONE) ? true :  false;
	}

	public final void update()
	{
		// bail if done
		if(this.state == Explosion.DONE)
		{
			return;
		}
		
		// set the state to done
		boolean done = true;
		// The state switches to DONE on the first update that finds no particle reporting isAlive.
		// After that, update returns at once.
		for (int i = 0; i < particles.length; i++)
		{
			// if the particle is alive, update it
			if(particles[i].isAlive())
			{
				particles[i].update();
				done = false;
			}
		}

		// we are done, no particle is active any more
		if(done)
		{
			state = DONE;
		}
	}
}
