/*
 * Models one spark that starts at a point and moves in a straight line in a random direction, at 1
 * to 9 pixels per update. It is drawn as a 6-pixel square whose alpha falls with age. It lives for
 * 30 updates, and the caller should drop it once isAlive turns false.
 */
package com.calvidor.christmastree;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A sparkle of an explosion, which flies outward and fades out */
public class Particle
{
	/** the number of updates a particle flies */
	private static final int LIFETIME = 30;
	
	/** the fastest speed, in pixels an update */
	private static final double MAX_SPEED = 8;
	
	/** the size of a particle, in pixels */
	private static final float SIZE = 3;
	
	// position and velocity
	private float x;
	private float y;
	private float xv;
	private float yv;
	
	/** the number of updates so far */
	private int age;
	
	/** the paint in the particle's colour */
	private Paint paint;
	
	/**
	 * Constructor for the particle
	 * 
	 * @param x		X position to start from
	 * @param y		Y position to start from
	 * @param color	the colour of the particle
	 */
	public Particle(int x, int y, int color)
	{
		this.x = x;
		this.y = y;
		this.paint = new Paint();
		this.paint.setColor(color);
		
		// its own direction and speed
		double angle = Math.random() * 2 * Math.PI;
		// Math.random is below 1, so the speed lies in [1, 9).
		double speed = 1 + Math.random() * MAX_SPEED;
		this.xv = (float)(Math.cos(angle) * speed);
		this.yv = (float)(Math.sin(angle) * speed);
	}
	
	/** true while the particle is still flying */
	public final boolean isAlive()
	{
		return this.age < LIFETIME;
	}
	
	/** moves the particle one step and ages it */
	public final void update()
	{
		this.x += this.xv;
		this.y += this.yv;
		this.age++;
	}
	
	/** paints the particle at its place, fading out with age */
	public final void draw(Canvas canvas)
	{
		// This is integer arithmetic, and multiplying before dividing keeps the steps even.
		// Example: at age 15 the alpha is 255 - 3825 / 30 = 255 - 127 = 128, and at age 30 it
		// would reach 0.
		this.paint.setAlpha(255 - 255 * this.age / LIFETIME);
		canvas.drawRect(this.x - SIZE, this.y - SIZE, this.x + SIZE, this.y + SIZE, this.paint);
	}
}
