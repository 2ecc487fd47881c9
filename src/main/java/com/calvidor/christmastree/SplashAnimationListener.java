/*
 * Passes the end of the splash animation on to the activity it was built with, which then switches
 * to the menu. Start and repeat events do nothing, so only the end reaches the activity.
 */
package com.calvidor.christmastree;

import android.view.animation.Animation;

/** Splash animation listener which shows the menu once the splash has faded in */
final class SplashAnimationListener implements Animation.AnimationListener
{
	final MainActivity activity;
	
	/**
	 * Constructor of the  SplashAnimationListener class
	 * @param act	the activity showing the splash screen
	 */
	SplashAnimationListener(MainActivity act)
	{
		this.activity = act;
	}

	/** the splash is over: show the menu */
	public final void onAnimationEnd(Animation animation)
	{
		this.activity.showMenu();
	}

	public final void onAnimationRepeat(Animation animation)
	{
		
	}

	public final void onAnimationStart(Animation animation)
	{
		
	}
}
