/*
 * Plays story and free mode through Play, with Phone shadowing SurfaceView so that the real game
 * thread runs and draws. Each test opens a mode from the menu and polls the thread with waitFor
 * until a state or a shown text appears. It then checks the score, the sounds played, the saved
 * preferences or the music. In these tests state 5 is playing, state 8 follows a lost level and
 * state 6 a won one. The After method stops the thread so that it does not run past its test.
 */
package com.calvidor.christmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Story mode and free mode, played from the menu */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class GameTest
{
	/** the note of each ornament, in the game's order */
	private static final int[] NOTES = {R.raw.c, R.raw.db, R.raw.d, R.raw.eb, R.raw.e, R.raw.f, R.raw.fd, R.raw.g,
			R.raw.gd, R.raw.a, R.raw.bb, R.raw.b};

	private final Play play = new Play().menu();

	@After
	public void stop()
	{
		play.stop();
	}

	@Test
	public void storyShowsTheIntroThenLightsOrnaments()
	{
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.shown(R.id.textlevel) != null);
		// The trailing spaces are part of the expected text. Level 0 expects 5 balls and a 60%
		// goal.
		assertEquals("LEVEL 00 ", play.shown(R.id.textlevel));
		assertEquals("BALLS:   5 ", play.shown(R.id.textballs));
		assertEquals("GOAL:   60% ", play.shown(R.id.textgoal));

		play.waitFor(() -> play.lit() >= 0);
		// Once the ball counter reads 4 the intro is over, so the level text must be hidden by
		// then.
		play.waitFor(() -> "Balls : 4".equals(play.shown(R.id.textornament)));
		assertEquals("00000", play.shown(R.id.textscore));
		assertNull(play.shown(R.id.textlevel));
	}

	@Test
	public void tapsScoreLitOrnamentsInASparkleAndCostUnlitOnes()
	{
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.lit() >= 0);
		int lit = play.lit();
		play.tap(lit);
		// A hit scores 100 and puts the ornament out at once, not when its lit time ends.
		assertEquals(100, play.thread.getScore());
		assertFalse(play.ornament(lit).isActive());
		assertTrue(shadowOf(play.thread.soundPool).wasResourcePlayed(NOTES[lit]));
		Explosion sparkle = (Explosion) play.thread.sparkles.get(0);

		play.tap((lit + 1) % 12);
		// Ornament (lit + 1) % 12 is a different ornament, and the miss costs 50, taking the score
		// from 100 to 50.
		assertEquals(50, play.thread.getScore());
		assertTrue(shadowOf(play.thread.soundPool).wasResourcePlayed(R.raw.error));
		play.waitFor(() -> "00050".equals(play.shown(R.id.textscore)));

		// the sparkles are drawn, stop, and the game lets the explosion go
		play.waitFor(() -> shadowOf(play.surface.canvas).getRectPaintHistoryCount() > 0);
		play.waitFor(() -> play.thread.sparkles.isEmpty());
		assertTrue(sparkle.isDone());
	}

	@Test
	public void levelEndsLostOrWonAndMovesOn()
	{
		play.open(R.id.buttonstory);
		// a tap counts once the result's frames have reset the level's counters
		play.waitFor(() -> play.thread.state == 8 && !play.thread.allPlaced);
		play.waitFor(() -> play.shown(R.id.texttouched) != null);
		assertEquals("TOUCHED:   0% ", play.shown(R.id.texttouched));
		assertEquals("SCORE:   00000 ", play.shown(R.id.scorelevel));

		// lost: a tap plays the same level again, and this time every ball is hit
		play.tap(1, 1);
		play.waitFor(() -> "LEVEL 00 ".equals(play.shown(R.id.textlevel)));
		// This taps each ornament as soon as it lights, inside the polling loop, until the level
		// ends won with its counters reset. Five hits at 100 each give the 00500 score checked
		// below.
		play.waitFor(() ->
		{
			if(play.lit() >= 0)
			{
				play.tap(play.lit());
			}
			return play.thread.state == 6 && !play.thread.allPlaced;
		});
		play.waitFor(() -> "TOUCHED:   100% ".equals(play.shown(R.id.texttouched)));
		assertEquals("SCORE:   00500 ", play.shown(R.id.scorelevel));

		// won: a tap goes on to the next level, which is saved
		play.tap(1, 1);
		play.waitFor(() -> "LEVEL 01 ".equals(play.shown(R.id.textlevel)));
		assertEquals("BALLS:   10 ", play.shown(R.id.textballs));
		// Winning level 0 stores level 1 under MyPrefsFile.
		assertEquals(1, play.activity.getSharedPreferences("MyPrefsFile", 0).getInt("level", 0));
	}

	@Test
	public void storyStartsAtTheSavedLevelAndScore()
	{
		// commit writes synchronously, so the values are saved before the story mode reads them.
		// Level 3 then expects 30 balls and a 70% goal.
		play.activity.getSharedPreferences("MyPrefsFile", 0).edit().putInt("level", 3).putInt("score", 1234).commit();
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.shown(R.id.textlevel) != null);
		assertEquals("LEVEL 03 ", play.shown(R.id.textlevel));
		assertEquals("BALLS:   30 ", play.shown(R.id.textballs));
		assertEquals("GOAL:   70% ", play.shown(R.id.textgoal));
		play.waitFor(() -> "01234".equals(play.shown(R.id.textscore)));
	}

	@Test
	public void freeModePlaysNotesAndScoresNothing()
	{
		play.open(R.id.buttonfreemode);
		// Free mode is ready once the thread is playing and all 12 ornaments are built.
		play.waitFor(() -> play.thread.state == 5 && play.thread.ornaments.size() == 12);
		play.tap(3);
		assertTrue(shadowOf(play.thread.soundPool).wasResourcePlayed(R.raw.eb));
		// The shadow canvas description names the bitmaps drawn, so this proves that ornament 3's
		// touched image appeared.
		play.waitFor(() -> shadowOf(play.surface.canvas).getDescription().contains("drawable/fourtouched"));
		assertEquals(0, play.thread.getScore());
		assertNull(play.shown(R.id.textscore));
		assertTrue(play.thread.music.isPlaying());
		assertTrue(play.thread.music.isLooping());
	}

	@Test
	public void surfaceGoingAwayHoldsTheLoopAndComingBackResumesIt() throws InterruptedException
	{
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.thread.state == 5 && play.thread.music != null);
		play.surface.destroy();
		// WAITING shows that the thread is held rather than ended after the surface goes away.
		play.waitFor(() -> play.thread.getState() == Thread.State.WAITING);
		play.controller.userLeaving();
		assertFalse(play.thread.music.isPlaying());
		// stepCounter is sampled here and checked again after 100 ms, and an unchanged value shows
		// that the loop is really held.
		int step = play.thread.stepCounter;
		Thread.sleep(100);
		assertEquals(step, play.thread.stepCounter);

		play.surface.create();
		// Music resumes within the create callback itself, before the thread takes another step.
		assertTrue(play.thread.music.isPlaying());
		play.waitFor(() -> play.thread.stepCounter > step);
	}

	@Test
	public void leavingPausesTheMenuMusicAndComingBackPlaysIt()
	{
		play.controller.userLeaving();
		assertFalse(play.music().isPlaying());
		// pause, stop and restart replay the lifecycle of coming back to the app.
		play.controller.pause().stop().restart();
		assertTrue(play.music().isPlaying());
	}

	@Test
	public void ornamentGoesOutOnTimeAndATapJustOutsideMissesIt()
	{
		play.open(R.id.buttonstory);
		play.waitFor(() -> play.lit() >= 0);
		Ornament ornament = play.ornament(play.lit());
		// x = left + width is the right edge of the rectangle, and a tap there must not count, so
		// the ornament stays lit.
		play.tap(ornament.getLeft() + ornament.getWidth(), ornament.y);
		assertTrue(ornament.isActive());

		play.waitFor(() -> !ornament.isActive());
		// This uses the same millisecond clock as Ornament, so it proves the ornament went out no
		// earlier than its duration.
		assertTrue(System.nanoTime() / 1000000 - ornament.activeStart >= ornament.activeDuration);
	}
}
