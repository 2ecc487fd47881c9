package com.calvidor.christmastree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdView;

/**
 * This is the extended view class which will pass it to the controls
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
{
	/** reference ot the main view class */
	public MainActivity activity;
	
	/** this is the thread of the game */
	GameThread gameThread;
	
	/** the buttons */
	public Button resumeButton;
	public Button restartButton;
	public Button menuButton;
	public Button exitButton;
	
	/** the text views */
	public TextView levelText;
	public TextView ballsText;
	public TextView scoreText;
	public TextView ornamentText;
	
	/** This is the score shown at the end of a level */
	public TextView scoreLevelText;
	
	/** The score string */
	public String scoreString;
	
	/** the loading message */
	public TextView loadingText;	
	
	/** this is the touched text */
	public TextView touchedText;
	
	/** this is the goal text */
	public TextView goalText;
	
	/** this is the advert view */
	public AdView adView;
	
	/** has the main game activity started */
	private boolean started;
	
	/**
	 * Constructor for the game view
	 * @param context	the context
	 * @param attrs		the attributes set
	 */
	public GameView(Context context, AttributeSet attrs)
	{
		// call the base renderer class
		super(context, attrs);
		
		// get the holder for the thread
		SurfaceHolder holder = getHolder();
		// Registering this view is what makes surfaceCreated and surfaceDestroyed start, resume
		// and lock the game thread.
		holder.addCallback(this);
		
		// set a touch listener
		setOnTouchListener(this);
		
		// set the activity
		activity = null;
		
		// create the game thread
		gameThread = new GameThread(holder, context, new StateHandler(this));
		
		setFocusable(true); // make sure we get on events
	}
	
	/** gets the game thread */
	public final GameThread getGameThread()
	{
		// return the thread
		return gameThread;
	}
	
	/**
	 * Sets the activity to be used
	 * @param mainActivity	the activity to be used
	 */
	public final void setActivity(MainActivity mainActivity)
	{
		// set internal activity
		activity = mainActivity;
	}
	
	/**
	 * All widget fields start null and are assigned by MainActivity when a game layout is shown,
	 * so none of these show/hide methods may run before that. Every one of them leaves the ad view
	 * visible.
	 */
	public final void hideStatusTexts()
	{
		// Only the level and result texts are hidden here; scoreText and ornamentText keep
		// whatever visibility they had.
		levelText.setVisibility(View.INVISIBLE);
		ballsText.setVisibility(View.INVISIBLE);
		goalText.setVisibility(View.INVISIBLE);
		touchedText.setVisibility(View.INVISIBLE);
		scoreLevelText.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Layout shown after a level: the level result texts appear and the running score and ball
	 * count are hidden.
	 */
	public final void showLevelTexts()
	{
		levelText.setVisibility(View.VISIBLE);
		ballsText.setVisibility(View.VISIBLE);
		goalText.setVisibility(View.VISIBLE);
		touchedText.setVisibility(View.VISIBLE);
		scoreLevelText.setVisibility(View.VISIBLE);
		
		scoreText.setVisibility(View.INVISIBLE);
		ornamentText.setVisibility(View.INVISIBLE);
		
		adView.setVisibility(View.VISIBLE);
	}
	
	/** hid all in game buttons */
	public final void hideButtons()
	{
		resumeButton.setVisibility(View.INVISIBLE);
		restartButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		exitButton.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}
	
	/** shows all in game buttons */
	public final void showButtons()
	{
		resumeButton.setVisibility(View.VISIBLE);
		restartButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.VISIBLE);
		adView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Layout shown before a level: touched and level score stay hidden because they only carry
	 * values after scoring.
	 */
	public final void showGoalTexts()
	{
		levelText.setVisibility(View.VISIBLE);
		ballsText.setVisibility(View.VISIBLE);
		goalText.setVisibility(View.VISIBLE);
		adView.setVisibility(View.VISIBLE);
		touchedText.setVisibility(View.INVISIBLE);
		scoreLevelText.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only the three goal texts are hidden; touched and level score keep their current visibility.
	 */
	public final void hideGoalTexts()
	{
		levelText.setVisibility(View.INVISIBLE);
		ballsText.setVisibility(View.INVISIBLE);
		goalText.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
	}
	
	/** 
	 * Implementation of the OnTouchListener interface. 
	 * Pass the touch event on to the game thread.
	 * 
	 * return true if an error occurred, otherwise what the game thread returned. */	
	public boolean onTouch(View v, MotionEvent event)
	{		
		// This method is called by the operation system, if we have a touch event.
		// We pass this event on to the game thread.
		boolean handled;
		// Any throwable from the thread is printed and reported as handled, so a game error never
		// reaches the system's touch dispatch.
		try
		{
			// call the game event
			handled = gameThread.onTouchEvent(event);
		}
		catch(Throwable t)
		{
			// catch a throwable
			t.printStackTrace();
			handled = true;
		}
		
		return handled;
	}

	/** This is a callback when the surface changes */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}
	
	/** this is called when the surface is created */
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Thread.start may be called only once per thread, so a surface created again after
		// surfaceDestroyed only unlocks drawing and resumes.
		if(!started)
		{				
			// create the thread
			started = true;
			gameThread.startRunning();
			gameThread.start();
			gameThread.resetGame();
		}
		else
		{	
			// unlock the game completely and resume
			gameThread.unlockDrawing();
			
			// enable the music if it was pause or stopped
			if(gameThread.musicEnabled && gameThread.music != null)
			{
				// Music stays stopped while the thread's state is 9.
				if(gameThread.state != 9)
				{
					gameThread.music.start();
				}
			}
			
			// enable thread to start running
			gameThread.startRunning();
		}
	}

	/** this is called when the surface is destroyed */
    public void surfaceDestroyed(SurfaceHolder holder)
    {    	
    	// lock the game
    	gameThread.lockDrawing();
    }
}
