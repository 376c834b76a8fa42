/*
 * Runs the Start test through JUnit from a plain main, so the app can be launched without a test
 * task; the exit code is 0 only when the test passes. The test pumps the main looper until the
 * first screen appears, giving up after 30 seconds, then draws the window into a PNG.
 */
package com.bratatix.syhelper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.bratatix.syhelper.ui.StartActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host, Robolectric: StartActivity (with SYApplication from the manifest)
 * against the server that -Dsyhelper.server names, until its first screen (the guide on a first
 * run, else the login page) shows, and writes a PNG of it (-Dsyhelper.png, default target/start.png).
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		// Each failure's stack trace goes to stderr, so a caller seeing exit code 1 also sees why.
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {

		@Test
		public void start() throws Exception {
			StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
			View guide = activity.findViewById(R.id.start_guide_guideView);
			FragmentManager pages = activity.getSupportFragmentManager();
			long end = System.currentTimeMillis() + 30000;
			// Either condition counts as the first screen: the guide made visible, or a page
			// pushed onto the back stack.
			while (guide.getVisibility() != View.VISIBLE && pages.getBackStackEntryCount() == 0) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no first screen: is the server at " + System.getProperty("syhelper.server") + " running?");
				}
				// Idling runs posted main-thread work; the short real sleep lets threads outside
				// the looper make progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			// One more simulated second runs work still posted after the screen appeared, before
			// it is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			View root = activity.getWindow().getDecorView();
			// Under NATIVE graphics mode, drawing into this bitmap produces real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String png = System.getProperty("syhelper.png", "target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("First screen written to " + png);
		}
	}
}
