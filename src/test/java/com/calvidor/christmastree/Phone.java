/*
 * Shadows SurfaceView so that every view gets a holder that draws into a bitmap the size of the
 * screen and hands out frames at a display's pace. This lets the game thread run its real loop in
 * tests. Tests call create and destroy to fire the holder callbacks the game view registered, as a
 * window would when it makes or drops the surface. giveMedia must run before any
 * MediaPlayer.create.
 */
package com.calvidor.christmastree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part that Robolectric lacks, for the launcher and the tests: a SurfaceView whose
 * holder locks a Canvas on a Bitmap of the screen's size, and media info for MediaPlayer.
 */
@Implements(SurfaceView.class)
public class Phone extends ShadowSurfaceView
{
	/**
	 * There is one holder per shadowed view, and getHolder always returns this same one, so the
	 * registered callbacks and the canvas persist.
	 */
	private final Surface surface = new Surface();

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return surface;
	}

	/** gives every sound a phone would play its length, so that MediaPlayer.create succeeds */
	public static void giveMedia()
	{
		// Every source gets a duration of 500 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** a holder whose canvas draws on a bitmap, and whose callbacks the phone's part calls */
	public static class Surface extends ShadowSurfaceView.FakeSurfaceHolder
	{
		public final Bitmap bitmap;
		public final Canvas canvas;
		private long nextFrame;

		Surface()
		{
			DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
			// The bitmap is sized from the system display metrics rather than from the view.
			bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas()
		{
			return lockCanvas(null);
		}

		/** as on a phone, the canvas is handed out at the display's pace, a frame each 16 ms */
		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			// nextFrame starts at 0, so the first lock never waits. Example: after a post at 1000
			// ms, a lock at 1005 ms sleeps 11 ms.
			long wait = nextFrame - System.nanoTime() / 1000000;
			if(wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch(InterruptedException e)
				{
					// Sets the interrupt flag again so the stopping thread can still see it. The
					// canvas is handed out anyway.
					Thread.currentThread().interrupt();
				}
			}
			// The same canvas and bitmap are returned every time and never cleared here, so each
			// frame draws over the last one.
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// The pacing counts from the post: the next lock waits until 16 ms after this point.
			nextFrame = System.nanoTime() / 1000000 + 16;
		}

		/** the surface is there: the game view starts or resumes its thread */
		public void create()
		{
			for(SurfaceHolder.Callback callback : getCallbacks())
			{
				callback.surfaceCreated(this);
			}
		}

		/** the surface goes away: the game view holds its thread */
		public void destroy()
		{
			for(SurfaceHolder.Callback callback : getCallbacks())
			{
				callback.surfaceDestroyed(this);
			}
		}
	}
}
