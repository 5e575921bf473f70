/*
 * Renders the launched screen as text and as an image, for a person to look at rather than to
 * assert on. print walks the view tree depth first from the decor view, printing each visible
 * non-empty TextView. The screenshot draws the same root into a bitmap of the root's size and
 * writes it as PNG.
 */
package com.evretec.churchbells.sounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would (see Host), prints the text on its screen and
 * saves a screenshot to target/screen.png. Not part of the test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Host.launch(null).get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle());
		print(root);
		// The class runs in NATIVE graphics mode. If creating, drawing or saving the bitmap throws
		// a runtime exception or linkage error, only the reason is printed and the run still
		// passes.
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		} catch (RuntimeException | LinkageError e) {
			System.out.println("No screenshot: " + e);
		}
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
