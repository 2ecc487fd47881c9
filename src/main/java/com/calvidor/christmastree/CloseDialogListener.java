package com.calvidor.christmastree;

import android.content.DialogInterface;

/** Close dialog class to close a dialog box */
final class CloseDialogListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	
	/**
	 * Constructor of the  CloseDialogListener class
	 * @param act	the activity showing the dialog
	 */
	CloseDialogListener(MainActivity act)
	{
		this.activity = act;
	}

	/**
	 * Left empty because the negative button already closes the dialog.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{		
		
	}
}
