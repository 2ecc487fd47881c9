/*
 * Draws the content root's first child into an ARGB_8888 bitmap of the same size and saves it as a
 * PNG, so the shot shows only that view tree, not the window around it. It then walks the same
 * tree depth-first to print the buttons. The test asserts nothing, so it always passes once the
 * file is written.
 */
package com.calvidor.christmastree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game on Robolectric, the phone here: `mvn -B test -Dtest=Launcher`. It lets the
 * splash run out, writes the screen it reaches to target/screen.png and prints the buttons shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws IOException
	{
		// the layout the activity shows last: Robolectric's view animations leave the splash behind
		// it, as a view that is still fading out and is never drawn again
		ViewGroup content = (ViewGroup) new Play().menu().activity.findViewById(android.R.id.content);
		View screen = content.getChildAt(0);
		// Native graphics mode lets draw produce real pixels. A view with zero width or height
		// would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try(FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printButtons(screen);
		System.out.println("The screen is in target/screen.png");
	}

	private static void printButtons(View view)
	{
		// isShown is false when the view or any ancestor is not visible, so the buttons of hidden
		// layouts are left out.
		if(view instanceof Button && view.isShown())
		{
			System.out.println("Button: " + ((Button) view).getText());
		}
		if(view instanceof ViewGroup)
		{
			// The walk is depth-first in child order, so the buttons print in layout order.
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
