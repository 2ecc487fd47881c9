package com.calvidor.christmastree;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * This is the state handler which updates the buttons and texts of the game view
 * when the game thread reports a change.
 */
final class StateHandler extends Handler
{
	final GameView view;
	
	/**
	 * Constructor of the  StateHandler class
	 * @param view	the game view to update
	 */
	StateHandler(GameView view)
	{
		// call the base renderer class
		super();
		// The no-argument Handler binds to the Looper of the thread that creates it. GameView is
		// built there, so handleMessage runs on that thread and may change views.
		this.view = view;
	}
	
	/**
	 * Handles a message from the game thread
	 */
	public final void handleMessage(Message m)
	{
		// this is a state change of the game play
		if(m.getData().getString("STATE") == "STATE_PAUSED")
		{
			// The checks are separate ifs, so one message can trigger several blocks, such as a
			// state together with a score.
			this.view.showButtons();
			this.view.hideGoalTexts();
			this.view.hideStatusTexts();
			this.view.scoreText.setVisibility(View.INVISIBLE);
			this.view.ornamentText.setVisibility(View.INVISIBLE);
			this.view.loadingText.setVisibility(View.INVISIBLE);
			this.view.adView.setVisibility(View.VISIBLE);
			this.view.requestLayout();
		} 
		if(m.getData().getString("STATE") == "STATE_GAMING")
		{
			// hide the menu and level texts
			this.view.hideButtons();
			this.view.hideGoalTexts();
			this.view.hideStatusTexts();
			this.view.loadingText.setVisibility(View.INVISIBLE);
			
			// convert score to string
			if(this.view.gameThread.getScore() < 10)
			{
				// The score is padded to five digits: 7 gives "00007", 345 gives "00345", and
				// 12345 or more is shown unpadded. A negative score falls into the first branch,
				// so -5 gives "0000-5".
				this.view.scoreString = "0000" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 10 && this.view.gameThread.getScore() < 100)
			{
				this.view.scoreString = "000" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 100 && this.view.gameThread.getScore() < 1000)
			{
				this.view.scoreString = "00" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 1000 && this.view.gameThread.getScore() < 10000)
			{
				this.view.scoreString = "0" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 10000)
			{
				this.view.scoreString = "" + this.view.gameThread.getScore();
			}
			
			this.view.scoreText.setText(this.view.scoreString);
			// In free mode the running score stays hidden.
			if(!this.view.gameThread.freeMode)
			{
				this.view.scoreText.setVisibility(View.VISIBLE);
			}
			this.view.ornamentText.setVisibility(View.VISIBLE);
			this.view.adView.setVisibility(View.VISIBLE);
			this.view.requestLayout();
		} 
		if(m.getData().getString("STATE") == "STATE_GAMING_FREEMODE")
		{
			// hide the menu and level texts
			this.view.hideButtons();
			this.view.hideGoalTexts();
			this.view.hideStatusTexts();
			this.view.loadingText.setVisibility(View.INVISIBLE);
			
			// hide the score texts
			this.view.scoreText.setVisibility(View.INVISIBLE);
			this.view.ornamentText.setVisibility(View.INVISIBLE);
			this.view.adView.setVisibility(View.VISIBLE);
			this.view.requestLayout();
		} 
		// A score update also hides the pause buttons.
		if(m.getData().getString("score") != null)
		{
			// set the score value
			this.view.scoreText.setText(m.getData().getString("score"));
			this.view.scoreText.setVisibility(View.VISIBLE);
			this.view.ornamentText.setVisibility(View.VISIBLE);
			this.view.hideButtons();
			this.view.requestLayout();
		} 
		if(m.getData().getString("ornament") != null)
		{
			// set the ornament value
			this.view.ornamentText.setText("Balls : " + m.getData().getString("ornament"));
			this.view.ornamentText.setVisibility(View.VISIBLE);
			this.view.hideButtons();
			this.view.requestLayout();
		} 
		if(m.getData().getString("STATE") == "STATE_LEVELLING")
		{
			// set text
			this.view.levelText.setText("LEVEL " + m.getData().getString("level") + " ");
			this.view.ballsText.setText("BALLS:   " + m.getData().getString("balls") + " ");
			this.view.goalText.setText("GOAL:   " + m.getData().getString("goal") + "% ");
			this.view.showGoalTexts();
			this.view.hideButtons();
			this.view.loadingText.setVisibility(View.INVISIBLE);
			this.view.scoreText.setVisibility(View.INVISIBLE);
			this.view.ornamentText.setVisibility(View.INVISIBLE);
			this.view.adView.setVisibility(View.VISIBLE);
			this.view.requestLayout();
		} 
		
		// show the result of the level
		if(m.getData().getString("STATE") == "STATE_SCORING")
		{
			// set text
			this.view.ballsText.setText("BALLS:   " + m.getData().getString("balls") + " ");
			this.view.goalText.setText("GOAL:   " + m.getData().getString("goal") + "% ");
			
			this.view.touchedText.setText("TOUCHED:   " + m.getData().getString("touched") + "% ");
			
			// set the score
			if(this.view.gameThread.getScore() < 10)
			{
				this.view.scoreString = "0000" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 10 && this.view.gameThread.getScore() < 100)
			{
				this.view.scoreString = "000" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 100 && this.view.gameThread.getScore() < 1000)
			{
				this.view.scoreString = "00" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 1000 && this.view.gameThread.getScore() < 10000)
			{
				this.view.scoreString = "0" + this.view.gameThread.getScore();
			}
			if(this.view.gameThread.getScore() >= 10000)
			{
				this.view.scoreString = "" + this.view.gameThread.getScore();
			}
			this.view.scoreLevelText.setText("SCORE:   " + this.view.scoreString + " ");
			
			// show the level result texts
			this.view.showLevelTexts();
			this.view.adView.setVisibility(View.VISIBLE);
			this.view.requestLayout();
		}
	}
}
