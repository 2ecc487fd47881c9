/*
 * Checks the screens a player passes through before playing: the splash with its logo sound, and
 * the menu reached after 5 seconds of main looper time. It also covers the settings toggles with
 * their saved values, the credits dialog, leaving the app, and the colour of pressed buttons. Each
 * test builds its own Play. music() reads the last MediaPlayer the shadow saw created, so it
 * always reflects the player made most recently.
 */
package com.calvidor.christmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The start, the menu and the settings screen, as a player uses them */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class MenuTest
{
	/**
	 * Reads a button's current text, since labels change as the toggles flip.
	 */
	private String label(Play play, int id)
	{
		return play.button(id).getText().toString();
	}

	@Test
	public void splashRunsOutIntoTheMenu()
	{
		Play play = new Play();
		assertNotNull(play.activity.findViewById(R.id.splashlayout));
		MediaPlayer logo = play.music();
		// The logo sound plays once, unlike the menu music, which loops.
		assertEquals(R.raw.logo, shadowOf(logo).getSourceResId());
		assertTrue(logo.isPlaying());
		assertFalse(logo.isLooping());

		play.menu();
		// In this code screenState 3 is the menu.
		assertEquals(3, play.activity.screenState);
		assertEquals("Story", label(play, R.id.buttonstory));
		assertEquals("Settings", label(play, R.id.buttonsettings));
		assertEquals("Free mode", label(play, R.id.buttonfreemode));
		assertEquals("Exit", label(play, R.id.buttonexit));
		// The buttons share the one static typeface held by MainActivity, which is checked here by
		// identity.
		assertSame(MainActivity.typeface, play.button(R.id.buttonstory).getTypeface());
		assertEquals(R.raw.menu, shadowOf(play.music()).getSourceResId());
		assertTrue(play.music().isPlaying());
		assertTrue(play.music().isLooping());
	}

	@Test
	public void settingsTogglesFlipTheirLabelAndValue()
	{
		Play play = new Play().menu();
		// Settings are kept in GameSettings, apart from the progress in MyPrefsFile.
		SharedPreferences settings = play.activity.getSharedPreferences("GameSettings", 0);
		play.click(R.id.buttonsettings);
		assertEquals("Sound on", label(play, R.id.buttonsound));
		assertEquals("Music on", label(play, R.id.buttonmusic));
		assertEquals("Vibrate on", label(play, R.id.buttonvibrate));

		MediaPlayer menu = play.music();
		play.click(R.id.buttonsound);
		play.click(R.id.buttonmusic);
		play.click(R.id.buttonvibrate);
		assertEquals("Sound off", label(play, R.id.buttonsound));
		assertEquals("Music off", label(play, R.id.buttonmusic));
		assertEquals("Vibrate off", label(play, R.id.buttonvibrate));
		// getBoolean defaults to true here, so reading false proves that false was written.
		assertFalse(settings.getBoolean("sound", true));
		assertFalse(settings.getBoolean("music", true));
		assertFalse(settings.getBoolean("vibrate", true));
		// This is the player captured before music was turned off, and it must have stopped.
		assertFalse(menu.isPlaying());

		play.click(R.id.buttonmusic);
		assertEquals("Music on", label(play, R.id.buttonmusic));
		// The default here is false, so reading true proves the write.
		assertTrue(settings.getBoolean("music", false));
		assertTrue(play.music().isPlaying());

		// back on the menu, the player it had is let go for the menu's new one
		MediaPlayer shown = play.music();
		play.click(R.id.buttonback);
		assertEquals("Story", label(play, R.id.buttonstory));
		// A shadow player reaches END once it is released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(shown).getState());
	}

	@Test
	public void creditsOpenAndClose()
	{
		Play play = new Play().menu();
		play.click(R.id.buttonsettings);
		play.click(R.id.buttongraphics);
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(credits.isShowing());

		credits.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle(0) runs the main looper's queued tasks so that the dismissal takes effect.
		play.idle(0);
		assertFalse(credits.isShowing());
	}

	@Test
	public void backAndExitLeaveTheMenu()
	{
		Play play = new Play().menu();
		play.activity.onBackPressed();
		// Any of the five farewell texts is accepted.
		assertTrue(Arrays.asList("Enjoy a new version soon.", "Christmas balls are our friends...", "Goodbye...",
				"See you soon ?", "Merry Christmas.").contains(ShadowToast.getTextOfLatestToast()));
		assertTrue(play.activity.isFinishing());

		// A new Play is needed, because the first activity is finishing.
		play = new Play().menu();
		play.click(R.id.buttonexit);
		assertTrue(play.activity.isFinishing());
	}

	@Test
	public void pressedButtonTextTurnsDarkRed()
	{
		Button settings = new Play().menu().button(R.id.buttonsettings);
		// ACTION_DOWN at (5, 5) falls inside the button and presses it. The text colour must
		// change on the press and go back on ACTION_UP.
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(0xff8b0000, settings.getCurrentTextColor());
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(0xffffe4e1, settings.getCurrentTextColor());
	}
}
