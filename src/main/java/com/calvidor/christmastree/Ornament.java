/*
 * Keeps one tree ornament, placed in a 600 by 1024 design frame and scaled onto the screen, with
 * three images for its plain, touched and lit states. The constructor fixes the screen rectangle
 * and its centre. activate starts a lit period of a given length, and touch starts a 200 ms
 * touched period. draw picks the image from both timers, and being lit wins over being touched.
 * Both timers read the same millisecond clock, so any code that compares against activeStart must
 * use System.nanoTime divided by 1000000.
 */
package com.calvidor.christmastree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/** An ornament of the tree, which lights up, is touched and is drawn */
public class Ornament
{
	/** the frame in which the positions and sizes of the ornaments are given */
	private static final float FRAME_WIDTH = 600;
	private static final float FRAME_HEIGHT = 1024;
	
	/** how long the touched image shows, in milliseconds */
	private static final long TOUCH_DURATION = 200;
	
	// the images of the three states
	private Bitmap bitmap;
	private Bitmap touchedBitmap;
	private Bitmap targetBitmap;
	
	/** the rectangle on the screen */
	private RectF rect;
	
	/** the centre on the screen */
	public float x;
	public float y;
	
	/** lit or not, since when and for how long, in milliseconds */
	public boolean active;
	public long activeStart;
	public long activeDuration;
	
	/** when the ornament was last touched, in milliseconds */
	private long touchedStart;
	
	/**
	 * Constructor for the ornament
	 * 
	 * The position and size are given in the 600 x 1024 frame and scaled to the screen.
	 */
	public Ornament(Bitmap bitmap, Bitmap touchedBitmap, Bitmap targetBitmap, int x, int y, int width, int height, int screenWidth, int screenHeight, String name)
	{
		this.bitmap = bitmap;
		this.touchedBitmap = touchedBitmap;
		this.targetBitmap = targetBitmap;
		
		// scale to the screen
		float scaleX = screenWidth / FRAME_WIDTH;
		float scaleY = screenHeight / FRAME_HEIGHT;
		// X and Y are scaled separately, so the shape follows the screen's aspect. Example: on a
		// 1200 x 2048 screen both scales are 2, and an ornament at (100, 200) sized 50 x 60 covers
		// (200, 400) to (300, 520), with its centre at (250, 460).
		this.rect = new RectF(x * scaleX, y * scaleY, (x + width) * scaleX, (y + height) * scaleY);
		this.x = this.rect.centerX();
		this.y = this.rect.centerY();
		
		// not touched yet
		this.touchedStart = now() - TOUCH_DURATION;
	}
	
	/** the time in milliseconds, on the clock the game thread paces itself with */
	private static long now()
	{
		// nanoTime has an arbitrary origin, so these values mean something only as differences
		// between two calls.
		return System.nanoTime() / 1000000;
	}
	
	public final float getLeft()
	{
		return this.rect.left;
	}
	
	public final float getTop()
	{
		return this.rect.top;
	}
	
	public final float getWidth()
	{
		return this.rect.width();
	}
	
	public final float getHeight()
	{
		return this.rect.height();
	}
	
	/** lights the ornament from now for duration milliseconds */
	public final void activate(long duration)
	{
		this.active = true;
		this.activeStart = now();
		this.activeDuration = duration;
	}
	
	/** true while the ornament is lit; it goes out once its time has passed */
	public final boolean isActive()
	{
		// The lit flag is cleared lazily by this query, not by a timer, so active stays true until
		// isActive or draw is called. With a duration of 0, the first query already turns the
		// ornament off.
		if(this.active && now() - this.activeStart >= this.activeDuration)
		{
			this.active = false;
		}
		return this.active;
	}
	
	/** shows the touched image for a short moment */
	public final void touch()
	{
		this.touchedStart = now();
	}
	
	/** draws the target image while lit, the touched image after a touch, else the plain one */
	public final void draw(Canvas canvas)
	{
		Bitmap image = this.bitmap;
		if(now() - this.touchedStart < TOUCH_DURATION)
		{
			image = this.touchedBitmap;
		}
		if(this.isActive())
		{
			image = this.targetBitmap;
		}
		// With a null source rectangle and a null paint, the whole bitmap is stretched to fill
		// rect.
		canvas.drawBitmap(image, null, this.rect, null);
	}
}
