package com.calvidor.christmastree;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** The button touch listener */
public final class ButtonTouchListener implements View.OnTouchListener
{	
	/** constructor for event listener */
	public ButtonTouchListener()
	{
		super();
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		// change the text colour while the button is pressed
	    switch(event.getAction())
	    {
	    // The cast requires the listener to be attached to a TextView or subclass such as Button.
	    case MotionEvent.ACTION_DOWN:
	        ((TextView)v).setTextColor(0xff8b0000);
	        break;
	        
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	((TextView)v).setTextColor(0xffffe4e1);
	        break;
	    
	    default:
	    	break;
	    }
	    // Returning false lets the click still reach its OnClickListener; the colours only mirror
	    // the press.
	    return false;
	}
}
