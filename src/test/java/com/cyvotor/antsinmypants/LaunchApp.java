/*
 * Resolves the launch activity from the package manager instead of naming a class, so it opens
 * whatever the manifest marks for the launcher. Native graphics mode lets the decor view draw real
 * pixels into the bitmap that is saved as a PNG.
 */
package com.cyvotor.antsinmypants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric is the host here. It launches the app as the home screen
 * does, prints the settings screen's four buttons and writes target/settings-screen.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The cast is unchecked because Class.forName returns Class<?>; the launcher entry must
		// name an Activity subclass.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		for (int id : new int[] { R.id.conf_count, R.id.conf_size, R.id.conf_speed, R.id.conf_fps }) {
			// Button labels contain line breaks, as in "10\n ants", which are removed so each
			// label prints on one line.
			System.out.println(((Button) activity.findViewById(id)).getText().toString().replace("\n", ""));
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the size that setup() laid the decor view out to; createBitmap throws
		// if either side is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/settings-screen.png");
		// The target directory must already exist, or FileOutputStream throws; try-with-resources
		// closes the stream even if compress fails.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}
