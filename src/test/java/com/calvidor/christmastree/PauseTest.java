/*
 * Checks the story mode pause menu. Back or the menu key pauses the game thread, and the menu key
 * resumes it. Resume and Restart work from the pause buttons, Menu ends the thread and returns to
 * the menu, and Exit finishes the activity with progress saved. In these tests state 9 is paused
 * and 5 is playing. The shared Play reaches the menu before each test, and the After method stops
 * any game thread left running.
 */
package com.calvidor.christmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The pause menu of story mode */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class PauseTest
{
	private final Play play = new Play().menu();

	@After
	public void stop()
	{
		play.stop();
	}

	/**
	 * Presses Back, or the menu key, between two frames: a score message that a frame has on its
	 * way would hide the pause buttons again.
	 */
	private void press(int key)
	{
		synchronized(play.surface)
		{
			if(key == KeyEvent.KEYCODE_BACK)
			{
				play.activity.onBackPressed();
			}
			else
			{
				// The key code is passed both as the argument and inside a freshly built
				// ACTION_DOWN event.
				play.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			}
		}
	}

	private boolean pauseMenuShown()
	{
		// All four buttons must be visible, and a single hidden one means the menu does not count
		// as shown.
		for(int id : new int[] {R.id.buttonresume, R.id.buttonrestart, R.id.buttonmenu, R.id.buttonexit})
		{
			if(play.button(id).getVisibility() != View.VISIBLE)
			{
				return false;
			}
		}
		return true;
	}

	@Test
	public void pauseResumesAndRestartsTheLevelFromItsFirstBall()
	{
		play.open(R.id.buttonstory);
		// Two placed balls show the level is under way, so Restart later has progress to reset.
		play.waitFor(() -> play.thread.placedCount >= 2);
		// The pool is read by reflection before Back replaces it, so that its state can be checked
		// afterwards.
		SoundPool sounds = ReflectionHelpers.getField(play.activity, "soundPool");
		press(KeyEvent.KEYCODE_BACK);
		play.waitFor(this::pauseMenuShown);
		assertEquals(9, play.thread.state);
		// Back loads the click sound again, in a new pool: the old one is let go
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(sounds, "mState"));
		// The menu key toggles: this press resumes, and the next one pauses again.
		press(KeyEvent.KEYCODE_MENU);
		play.waitFor(() -> !pauseMenuShown());
		assertEquals(5, play.thread.state);
		press(KeyEvent.KEYCODE_MENU);
		play.waitFor(this::pauseMenuShown);
		play.click(R.id.buttonresume);
		assertFalse(pauseMenuShown());
		assertEquals(5, play.thread.state);

		press(KeyEvent.KEYCODE_BACK);
		play.waitFor(this::pauseMenuShown);
		play.click(R.id.buttonrestart);
		// Balls : 5 shows the counter is back at the level's full count after the restart.
		play.waitFor(() -> "Balls : 5".equals(play.shown(R.id.textornament)));
		play.waitFor(() -> play.thread.state == 6 || play.thread.state == 8);
	}

	@Test
	public void pauseLeadsBackToTheMenuOrExitsSavingProgress()
	{
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.thread.state == 5);
		press(KeyEvent.KEYCODE_BACK);
		play.waitFor(this::pauseMenuShown);
		GameThread first = play.thread;
		play.click(R.id.buttonmenu);
		assertEquals(3, play.activity.screenState);
		assertEquals("Story", play.button(R.id.buttonstory).getText().toString());
		// Going to the menu ends the thread outright rather than holding it.
		assertFalse(first.isAlive());

		play.open(R.id.buttonstory);
		play.waitFor(() -> play.lit() >= 0);
		play.tap(play.lit());
		press(KeyEvent.KEYCODE_BACK);
		play.waitFor(this::pauseMenuShown);
		play.click(R.id.buttonexit);
		assertTrue(play.activity.isFinishing());
		SharedPreferences progress = play.activity.getSharedPreferences("MyPrefsFile", 0);
		// The one hit is saved as score 100 at level 0, so Exit writes progress even in the middle
		// of a level.
		assertEquals(0, progress.getInt("level", -1));
		assertEquals(100, progress.getInt("score", -1));
	}
}
