/*
 * Tests the GLView renderer by calling its GL callbacks directly on RecordingGL, so no GL thread
 * or surface is needed. Each ant is read through drawAnt as x, y, rotation in degrees, scale and
 * sprite number, and updateView advances the animation one frame. Constructor arguments are the
 * context, the width, the height, the ant count, a value that is 0 for an overlay or 800 for the
 * three-ant preview, and the collision flag. The Gpu shadow keeps the last bitmap uploaded, so the
 * sprite sheet can be checked.
 */
package com.cyvotor.antsinmypants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLViewTest.Gpu.class)
public class GLViewTest {

	/** The GPU's part: it keeps the last texture uploaded. */
	@Implements(GLUtils.class)
	public static class Gpu {
		static Bitmap texture;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			texture = bitmap;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingGL gl = new RecordingGL();

	@Test
	public void rendererLoadsSpritesAndDrawsMovingAnts() {
		GLView view = new GLView(ctx, 480, 800, 5, 0, false);
		view.setSize(5, 5);
		view.setSpeed(5, 5);
		view.setFPS(20);
		view.refresh();
		view.onSurfaceCreated(gl.gl, null);
		assertEquals(1, gl.args("glGenTextures").size());
		// The sprite sheet is uploaded as a bitmap 256 pixels wide.
		assertEquals(256, Gpu.texture.getWidth());
		view.onSurfaceChanged(gl.gl, 480, 800);
		// The longer side spans -1 to 1, so the left edge of a 480 × 800 portrait screen is -480 /
		// 800 = -0.6.
		assertEquals(-0.6f, (Float) gl.args("glOrthof").get(0)[0], 1e-6);
		assertEquals(5, gl.antsDrawn(view));
		float[][] before = new float[5][];
		for (int i = 0; i < 5; i++) before[i] = gl.ant(view, i);
		for (int frame = 0; frame < 80; frame++) view.updateView();
		assertEquals(5, gl.antsDrawn(view));
		// After 80 frames every ant's x has changed.
		for (int i = 0; i < 5; i++) assertNotEquals(before[i][0], gl.ant(view, i)[0]);
	}

	/**
	 * The distance one ant moves in one frame.
	 */
	private float step(GLView view, int nr) {
		float[] a = gl.ant(view, nr);
		view.updateView();
		float[] b = gl.ant(view, nr);
		return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
	}

	/** A preview (test mode) view of three ants at the centre, as high as a 480x800 screen. */
	private GLView preview(boolean collision) {
		GLView view = new GLView(ctx, 480, 800, 10, 800, collision);
		view.onSurfaceChanged(gl.gl, 480, 800);
		view.setSize(5, 0);
		view.setSpeed(5, 0);
		return view;
	}

	@Test
	public void landscapeScreenPlacesAntsOnScreen() {
		// On an 800 × 480 landscape screen, x spans ±1 and y spans ±480 / 800 = ±0.6.
		GLView view = new GLView(ctx, 800, 480, 40, 0, false);
		view.onSurfaceChanged(gl.gl, 800, 480);
		for (int i = 0; i < 40; i++) {
			float[] a = gl.ant(view, i);
			assertTrue(Math.abs(a[0]) <= 1 && Math.abs(a[1]) <= 0.6f);
		}
	}

	@Test
	public void antsBounceOffEachWallPointingBackIn() {
		// Ants placed for one orientation meet the other's walls: top and bottom, then the sides.
		bounces(new GLView(ctx, 480, 800, 40, 0, false), 800, 480, 1);
		bounces(new GLView(ctx, 800, 480, 40, 0, false), 480, 800, 0);
	}

	private void bounces(GLView view, int width, int height, int axis) {
		view.onSurfaceChanged(gl.gl, width, height);
		// The half-extent of the new surface along the checked axis: 480 / 800 = 0.6 in both
		// calls. Ants placed for the other orientation can lie beyond it, less an inset of 32 /
		// 800 per unit of scale (0.04 at scale 1).
		float limit = axis == 1 ? (float) height / width : (float) width / height;
		float[][] start = new float[40][];
		int outside = 0;
		for (int i = 0; i < 40; i++) {
			start[i] = gl.ant(view, i);
			if (Math.abs(start[i][axis]) > limit - 32f / 800 * start[i][3]) outside++;
			else start[i] = null;
		}
		assertTrue(outside > 0);
		for (int frame = 0; frame < 40; frame++) {
			view.updateView();
			for (int i = 0; i < 40; i++) {
				float[] a = gl.ant(view, i);
				// Each ant that starts outside is checked once, on the first frame its coordinate
				// along the axis changes.
				if (start[i] == null || a[axis] == start[i][axis]) continue;
				float side = Math.signum(start[i][axis]);
				// Rotation plus 90° gives the heading; an ant on the positive side must head in
				// the negative direction along the axis, which points back in.
				double heading = Math.toRadians(a[2] + 90);
				assertTrue(side * (axis == 0 ? Math.cos(heading) : Math.sin(heading)) < 0);
				// The ant must also be inside the limit after that first move.
				assertTrue(side * a[axis] < limit - 32f / 800 * a[3]);
				start[i] = null;
				outside--;
			}
		}
		// Within 40 frames every ant that started outside has come back in.
		assertEquals(0, outside);
	}

	@Test
	public void collisionHoldsAntsThenReversesThemAfterTimeout() {
		GLView view = preview(true);
		// With collision on, the three preview ants block one another.
		view.testOn3ants(true);
		float[] start = gl.ant(view, 0), a;
		int frames = 0;
		do {
			view.updateView();
			frames++;
			a = gl.ant(view, 0);
			// While blocked, an ant keeps its position.
			assertTrue(a[0] == start[0] && a[1] == start[1]);
			// While its heading is still unchanged it shows a head frame, 12 or higher.
			if (a[2] == start[2]) assertTrue(a[4] >= 12);
		} while (a[2] == start[2] && frames < 30);
		// The turn comes after 11 to 20 frames and is exactly 180°.
		assertTrue(frames > 10 && frames <= 20);
		assertEquals(180, Math.abs(a[2] - start[2]), 1e-3);
	}

	@Test
	public void antsWalkWithWalkFramesThenStopWithHeadFrames() {
		GLView view = new GLView(ctx, 480, 800, 1, 0, false);
		view.onSurfaceChanged(gl.gl, 480, 800);
		float[] prev = gl.ant(view, 0);
		boolean walking = false;
		int run = 0, runs = 0;
		float[] steps = new float[400];
		for (int frame = 0; frame < 400; frame++) {
			view.updateView();
			float[] a = gl.ant(view, 0);
			float step = (float) Math.hypot(a[0] - prev[0], a[1] - prev[1]);
			boolean moved = step > 0;
			int sprite = (int) a[4], last = (int) prev[4];
			// Walking frames cycle from 0 to 11 and wrap back to 0; standing frames are 12 or
			// count up by one to at most 15.
			if (moved) assertEquals(last >= 11 ? 0 : last + 1, sprite);
			else assertTrue(sprite == 12 || (sprite == last + 1 && sprite <= 15));
			if (moved != walking) {
				// Walks last 5 to 10 s and stops 1 to 5 s, at 100 ms a frame.
				if (runs++ > 0) assertTrue(walking ? run >= 49 && run <= 99 : run >= 10 && run <= 51);
				// Each walk, after a stop too, steps 0.003 to 0.006 scaled to 100 ms; the median
				// leaves out the frames where a wall moves the ant.
				if (walking) {
					float[] walk = Arrays.copyOf(steps, run);
					Arrays.sort(walk);
					// The median is used because frames where a wall moves the ant are outliers;
					// 0.003 to 0.006 per 50 ms becomes 0.006 to 0.012 per 100 ms frame.
					assertTrue(walk[run / 2] > 0.006f - 1e-6f && walk[run / 2] < 0.012f + 1e-6f);
				}
				walking = moved;
				run = 0;
			}
			steps[run++] = step;
			prev = a;
		}
		// 400 frames must hold at least four changes between walking and standing.
		assertTrue(runs >= 4);
	}

	@Test
	public void setFpsMapsRatesToFramePeriodAndKeepsItForOthers() {
		GLView view = preview(false);
		int[] fps = { 20, 10, 15, 30 };
		// 20, 10 and 15 fps map to 50, 100 and 75 ms, while 30 is not mapped and keeps the 75 ms
		// set by 15 before it.
		float[] framePeriod = { 50, 100, 75, 75 };
		for (int i = 0; i < fps.length; i++) {
			view.setFPS(fps[i]);
			view.setSpeed(5, 0);
			// Speed 5 covers 0.023 per 50 ms; at 10 fps that is 0.023 × 100 / 50 = 0.046 per
			// frame.
			assertEquals(0.023f * framePeriod[i] / 50, step(view, 0), 1e-5);
		}
		// The refresh-rate radios set the rate alone, again and again: the speed follows the last.
		view.setFPS(10);
		view.setFPS(15);
		assertEquals(0.023f * 75 / 50, step(view, 0), 1e-5);
	}

	@Test
	public void sizeAndSpeedFollowSettingsAndRandomization() {
		GLView view = preview(false);
		view.testOn3ants(true);
		view.setSize(5, 4);
		view.setSpeed(5, 4);
		// Randomization 4 spreads the three test ants to 1, 1.2 and 0.8, and their speed scales
		// with them: 0.046 × 1.2 = 0.0552 for the second ant.
		float[] spread = { 1, 1.2f, 0.8f };
		for (int i = 0; i < 3; i++) {
			assertEquals(spread[i], gl.ant(view, i)[3], 1e-5);
			assertEquals(0.046f * spread[i], step(view, i), 1e-5);
		}
		// -1 keeps the other value as it was last set.
		view.setSize(-1, 0);
		view.setSpeed(7, -1);
		view.setSize(9, -1);
		view.setSpeed(-1, 0);
		for (int i = 0; i < 3; i++) {
			assertEquals(1.4f, gl.ant(view, i)[3], 1e-5);
			assertEquals(0.062f, step(view, i), 1e-5);
		}
		view.testOn3ants(false);
		// Leaving three-ant mode returns the preview to a single ant.
		assertEquals(1, gl.antsDrawn(view));

		// In overlay mode refresh applies the size to all 20 ants: scale exactly 1 with no
		// randomization, and within 1 ± 0.2 (not all equal) with randomization 4.
		GLView overlay = new GLView(ctx, 480, 800, 20, 0, false);
		overlay.setSize(5, 0);
		overlay.refresh();
		for (int i = 0; i < 20; i++) assertEquals(1, gl.ant(overlay, i)[3], 0);
		overlay.setSize(5, 4);
		overlay.refresh();
		for (int i = 0; i < 20; i++) assertEquals(1, gl.ant(overlay, i)[3], 0.2f + 1e-6);
		assertNotEquals(gl.ant(overlay, 0)[3], gl.ant(overlay, 1)[3]);
	}
}
