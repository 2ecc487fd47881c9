/*
 * Drives MainActivity through Robolectric as a player would. The constructor creates the activity
 * on its splash, menu brings it to resumed and idles 5 seconds of looper time, and open taps a
 * mode button and brings up the game surface. After open, view, thread and surface point at the
 * game screen, and tap, lit and ornament act on the real thread's ornaments. waitFor polls in
 * wall-clock time, because the game thread runs on its own clock, not the looper's.
 */
package com.calvidor.christmastree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the game as a player does: from the menu, with taps, waiting for what the game shows */
final class Play
{
	/**
	 * Holds every MediaPlayer created since construction, in order, and music() takes the last.
	 */
	final List<MediaPlayer> players = new ArrayList<>();
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	GameView view;
	GameThread thread;
	Phone.Surface surface;

	/** starts the game, on its splash screen */
	Play()
	{
		Phone.giveMedia();
		// The listener is registered before the activity is built, so the splash player is caught
		// too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
	}

	/** lets the splash run out into the menu */
	Play menu()
	{
		controller.start().resume().visible();
		// Five seconds of looper time lets the splash run out into the menu.
		idle(5);
		return this;
	}

	void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** the music played last */
	MediaPlayer music()
	{
		return players.get(players.size() - 1);
	}

	Button button(int id)
	{
		return (Button) activity.findViewById(id);
	}

	void click(int id)
	{
		button(id).performClick();
		// Runs the tasks the click posted, without advancing time.
		idle(0);
	}

	/** taps a menu button that opens the game screen, whose surface then comes up */
	void open(int button)
	{
		click(button);
		view = (GameView) activity.findViewById(R.id.game);
		thread = view.getGameThread();
		// This cast holds only when the Phone shadow is configured on the test class.
		surface = (Phone.Surface) view.getHolder();
		surface.create();
	}

	/** lets the game thread's messages reach the views until the condition holds */
	void waitFor(BooleanSupplier condition)
	{
		// The limit is 30 seconds of wall-clock time, and fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while(true)
		{
			// Runs the messages the game thread posted to the main thread before each check, so
			// the views reflect them.
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
			{
				return;
			}
			if(System.currentTimeMillis() > end)
			{
				fail("the game never got there" + (thread == null ? "" : ", state " + thread.state));
			}
			try
			{
				// The short sleep gives the game thread time to run between checks.
				Thread.sleep(2);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** the text a view shows, or null while it is hidden */
	String shown(int id)
	{
		TextView text = (TextView) activity.findViewById(id);
		// INVISIBLE and GONE views both read as null.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	void tap(float x, float y)
	{
		// Both events carry times of 0 and the same position, and are delivered one after the
		// other.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** the index of a lit ornament, or -1 */
	int lit()
	{
		for(int i = 0; i < thread.ornaments.size(); i++)
		{
			// Returns the first lit ornament in list order. isActive also puts out expired
			// ornaments as it goes.
			if(((Ornament) thread.ornaments.get(i)).isActive())
			{
				return i;
			}
		}
		return -1;
	}

	Ornament ornament(int i)
	{
		return (Ornament) thread.ornaments.get(i);
	}

	/** taps the centre of ornament i */
	void tap(int i)
	{
		tap(ornament(i).x, ornament(i).y);
	}

	/** stops the game thread, which would run on after the test */
	void stop()
	{
		// The null check covers tests that never called open, which leave thread null.
		if(thread != null && thread.isAlive())
		{
			thread.stopThread();
		}
	}
}
