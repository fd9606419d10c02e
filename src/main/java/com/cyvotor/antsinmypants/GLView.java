/*
 * Animates ant sprites over a translucent OpenGL ES 1.x surface, with the view acting as its own
 * renderer. The constructor builds the shared quad and sprite-sheet coordinate buffers and the
 * ants, then registers the renderer. onSurfaceCreated loads the sprite texture and
 * onSurfaceChanged sets an orthographic projection and the wall limits. onDrawFrame paces itself
 * to refresh_rate, advances every active ant through updateView and draws each with drawAnt. Each
 * ant alternates a walking phase with random turns and a stop phase with head animation, and
 * optional collision checks make an ant heading into another wait and then turn around. The public
 * setters change the ranges, frame period, limits and flags those steps read; in test mode they
 * also rewrite the first three ants directly.
 */
package com.cyvotor.antsinmypants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView implements Renderer {
	private AntsFactory antsFactory;
	/**
	 * Holds every ant created at start-up; its length never changes, and loops run only to nbAnts,
	 * which testOn3ants can set below that length.
	 */
	private Ant[] antsTab;
	private ArrayList<Ant> tmpAntsTab;
	private int nbAnts = 0;
	private static final int SPRITES = 16;
	private static final int VERTS = 4;
	private FloatBuffer mFVertexBuffer;
	private FloatBuffer mTexBuffer;
	private Random rand;
	private int mTextureID; // texture
	private static final float pi_2 = (float) (Math.PI / 2);
	private static final float pi3_2 = (float) (3 * Math.PI / 2);
	private static final float pi = (float) (Math.PI);
	private static final float pi2 = (float) (2 * Math.PI);
	private static final float rad2deg = (float) (1 / (Math.PI / 180));
	/**
	 * Frames 0 to antsMoveMax loop while walking; frames antsHeadMin to antsHeadMax loop while the
	 * head moves.
	 */
	private static final int antsHeadMin = 12, antsHeadMax = 15;
	private static final int antsMoveMax = 11;
	private float downFactor = 0;
	private boolean testMode = false;
	private long startTime;
	/**
	 * Frame period in milliseconds: onDrawFrame sleeps to it, and updateView adds it to each ant's
	 * timers, so ant timing counts one period per frame.
	 */
	private long refresh_rate = 100;
	private long dec_inc_max = 10;
	private int switchToNbAnts = 3;
	private float limitRight;
	private float limitLeft;
	private float limitUp;
	private float limitDown;
	/**
	 * Range for a new per-frame step in world units, before the refresh_rate / 50 scaling;
	 * setSpeed rewrites it.
	 */
	private float speedMin = 3F / 1000;
	private float speedMax = 6F / 1000;
	/**
	 * Loop counters kept as fields and shared by updateView, refresh, setSpeed, setSize and
	 * setFPS.
	 */
	private int i, j;
	private Float sizeMin = 1f;
	private Float sizeMax = 1f;
	private Float radiusMin = 1f;
	private Float radiusMax = 1f;

	/**
	 * Screen size in pixels, used to turn a 32-pixel wall margin into world units.
	 */
	private int Xpx;
	private int Ypx;
	/**
	 * Visible world width and height; the walls sit at plus and minus half of each.
	 */
	private float resX;
	private float resY;
	private boolean collision_detection;

	private int antsMax;
	/**
	 * Last values passed to setSpeed and setSize in test mode, reused when a later call passes -1
	 * for that value.
	 */
	private Float oldSpeed;
	private Float oldSpeedRandomize;
	private Float oldSize;
	private Float oldSizeRandomize;

	/**
	 * Order matters: createAnts reads resX and resY, which are computed here only in the non-test
	 * branch, and initGL comes last because setRenderer starts the render thread, which uses the
	 * buffers and ants built before it.
	 */
	public GLView(Context context, int Xpx, int Ypx, int nrAnts,
			int downSizeRatio, boolean colision) {
		super(context);
		// Without a downsize ratio the longer pixel side spans 2 world units; for 480 x 800 the
		// ratio is 0.6, giving resX 1.2 and resY 2.
		if (downSizeRatio == 0) {
			float ratio = (float) Xpx / Ypx;
			if (ratio < 1) {
				resX = 2 * ratio;
				resY = 2;
			} else {
				resX = 2;
				resY = 2 / ratio;
			}
		} else {

			// Test mode shrinks the visible height: downFactor is the requested pixel height as a
			// fraction of the screen height, and the ant count is forced to switchToNbAnts.
			testMode = true;
			downFactor = (float) downSizeRatio / Ypx;
			nrAnts = switchToNbAnts;
		}

		this.Xpx = Xpx;
		this.Ypx = Ypx;
		this.collision_detection = colision;
		antsMax = nrAnts;
		initEnv();
		loadBuffers();
		createAnts();
		initGL();

	}

	/**
	 * Scales the current vertical walls; onSurfaceChanged rewrites both limits from scratch, so
	 * this holds only until the next surface change, and repeated calls compound.
	 */
	public void limitUpAndDown(float up, float down) {
		limitUp = limitUp * up;

		limitDown = limitDown * down;

	}

	/**
	 * Changes only how many ants are updated and drawn; antsTab keeps all of them, so hidden ants
	 * resume where they stopped.
	 */
	public void testOn3ants(boolean ants3or1) {
		if (ants3or1)
			nbAnts = switchToNbAnts;
		else
			nbAnts = 1;

	}

	/**
	 * Builds one 0.2 by 0.2 quad shared by all ants, with vertices in triangle-strip order, and
	 * the coordinates of all 16 sprites one after another, so drawAnt picks a sprite only by
	 * moving the buffer position.
	 */
	private void loadBuffers() {

		float vertexArray[] = { -0.1f, -0.1f, 0.0f, -0.1f, 0.1f, 0.0f, 0.1f,
				-0.1f, 0.0f, 0.1f, 0.1f, 0.0f }; // mapped to 2d screen
		float textureArray[] = {
				// 16 sprites in a 4x4 sheet, four (u, v) corners per sprite;
				// sprites 0-11 are the walk cycle, 12-15 the head movement
				// row 1
				0f, 63f / 255f, 0f, 0f, 63f / 255f, 63f / 255f, 63f / 255f, 0f,
				64f / 255f, 63f / 255f, 64f / 255f, 0f, 127f / 255f, 63f / 255f, 127f / 255f, 0f,
				128f / 255f, 63f / 255f, 128f / 255f, 0f, 191f / 255f, 63f / 255f, 191f / 255f, 0f,
				192f / 255f, 63f / 255f, 192f / 255f, 0f, 1f, 63f / 255f, 1f, 0f,
				// row 2
				0f, 127f / 255f, 0f, 64f / 255f, 64f / 255f, 127f / 255f, 64f / 255f, 64f / 255f,
				64f / 255f, 127f / 255f, 64f / 255f, 64f / 255f, 127f / 255f, 127f / 255f, 127f / 255f, 64f / 255f,
				128f / 255f, 127f / 255f, 128f / 255f, 64f / 255f, 191f / 255f, 127f / 255f, 191f / 255f, 64f / 255f,
				192f / 255f, 127f / 255f, 192f / 255f, 64f / 255f, 1f, 127f / 255f, 1f, 64f / 255f,
				// row 3
				0f, 191f / 255f, 0f, 128f / 255f, 64f / 255f, 191f / 255f, 64f / 255f, 128f / 255f,
				64f / 255f, 191f / 255f, 64f / 255f, 128f / 255f, 127f / 255f, 191f / 255f, 127f / 255f, 128f / 255f,
				128f / 255f, 191f / 255f, 128f / 255f, 128f / 255f, 191f / 255f, 191f / 255f, 191f / 255f, 128f / 255f,
				192f / 255f, 191f / 255f, 192f / 255f, 128f / 255f, 1f, 191f / 255f, 1f, 128f / 255f,
				// row 4
				0f, 1f, 0f, 192f / 255f, 64f / 255f, 1f, 64f / 255f, 192f / 255f,
				64f / 255f, 1f, 64f / 255f, 192f / 255f, 127f / 255f, 1f, 127f / 255f, 192f / 255f,
				128f / 255f, 1f, 128f / 255f, 192f / 255f, 191f / 255f, 1f, 191f / 255f, 192f / 255f,
				192f / 255f, 1f, 192f / 255f, 192f / 255f, 1f, 1f, 1f, 192f / 255f

		};
		// OpenGL ES pointer calls need direct buffers in native byte order; the size is 4 bytes
		// per float.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();
		ByteBuffer tbb = ByteBuffer.allocateDirect(textureArray.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTexBuffer = tbb.asFloatBuffer();

		// put leaves the position at the end, so it is reset to 0 for GL to read from the first
		// value.
		mFVertexBuffer.put(vertexArray);
		((Buffer) mFVertexBuffer).position(0);

		mTexBuffer.put(textureArray);
		((Buffer) mTexBuffer).position(0);
	}

	private void initGL() {
		// Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; GLSurfaceView
		// requires this before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		// A translucent surface together with the zero-alpha clear colour lets whatever lies
		// behind the view show through where no ant is drawn.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	private void initEnv() {
		rand = new Random();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		// disable dithering
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		// set clear color
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		// enable face culling
		gl.glEnable(GL10.GL_CULL_FACE);

		// set shading model
		gl.glShadeModel(GL10.GL_SMOOTH);

		// enable depth testing
		gl.glEnable(GL10.GL_DEPTH_TEST);

		// enable 2D textures
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// holds the generated texture name
		int p[] = new int[1];
		// Generate one texture name...
		gl.glGenTextures(1, p, 0);
		// Kept so onDrawFrame can rebind the same texture every frame.
		mTextureID = p[0];

		// ...and bind it
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

		// Create Linear Filtered Texture
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		// Texture the wrap command
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		// texture environment mode
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		// Get our pic from the resource directory
		InputStream is = this.getResources().openRawResource(R.raw.sprites);
		// The stream is closed in all cases; once texImage2D has handed the pixels to GL, the
		// bitmap's own memory is recycled.
		Bitmap bitmap;
		try {
			// bitmap can read our file
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
		// upload the bitmap as a two dimensional texture
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// release the resources we used for bitmap
		bitmap.recycle();

	}

	/**
	 * Sets an orthographic view in which the longer screen side spans 2 units, then stores the
	 * world size and the four walls that updateView bounces ants off.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Test mode takes the horizontal extent from the constructor's pixel height and scales the
		// vertical one by downFactor; for Ypx 800 and a downsize ratio of 200, y runs from -0.25
		// to 0.25.
		if (testMode) {
			ratio = (float) width / Ypx;
			gl.glOrthof(-ratio, ratio, -1.0f * downFactor, 1.0f * downFactor,
					0, 2);
			resX = 2 * ratio;
			resY = 2 * downFactor;

		} else if (ratio < 1) {
			// Portrait, e.g. 480 x 800: ratio 0.6, so x runs from -0.6 to 0.6 and y from -1 to 1.
			gl.glOrthof(-ratio, ratio, -1.0f, 1.0f, 0, 2);
			resX = 2 * ratio;
			resY = 2;
		} else {
			// Landscape, e.g. 800 x 480: ratio becomes 0.6, so x runs from -1 to 1 and y from -0.6
			// to 0.6.
			ratio = 1 / ratio;
			gl.glOrthof(-1.0f, 1.0f, -ratio, ratio, 0, 2);
			resX = 2;
			resY = 2 * ratio;
		}
		limitLeft = -resX / 2;
		limitRight = resX / 2;
		limitUp = resY / 2;
		limitDown = -resY / 2;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// If less than refresh_rate ms have passed since the previous frame began, sleep for the
		// rest; startTime starts at 0, so the first frame never sleeps.
		long endTime = System.currentTimeMillis();
		long dt = endTime - startTime;
		if (dt < refresh_rate) {
			if (dt > 0) {
				try {
					Thread.sleep(refresh_rate - dt);
				} catch (InterruptedException e) {
				}
			}
		}
		// Taken after the sleep so the next frame's wait is measured from this frame's start.
		startTime = System.currentTimeMillis();
		gl.glDisable(GL10.GL_DITHER);
		// Depth testing from surface creation is switched off, so overlapping ants are blended in
		// array order, later ants over earlier ones.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// MODULATE here and REPEAT wrapping below override the REPLACE mode and edge clamping set
		// in onSurfaceCreated.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Looking from z = -1 toward the origin with +y up mirrors world x on screen, so the quad
		// strip, wound clockwise in world coordinates, shows counter-clockwise and survives the
		// face culling enabled at creation; the 0 to 2 depth range covers world z from -1 to 1.
		GLU.gluLookAt(gl, 0, 0, -1, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

		// Enable the vertex array state
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_BLEND);

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// bind the texture

		gl.glActiveTexture(GL10.GL_TEXTURE0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
		gl.glFrontFace(GL10.GL_CCW);

		// update
		updateView();

		// draw triangles

		for (int i = 0; i < (nbAnts); i++) {
			// Each ant's translate, rotate and scale are undone after drawing, so the next ant
			// starts from the camera matrix.
			gl.glPushMatrix();
			drawAnt(gl, i);
			gl.glPopMatrix();
		}
		gl.glDisable(GL10.GL_BLEND);
		// Disable the client state before leaving
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	private float sizeDist;
	private double diffD;
	private float diffY, diffX;

	/**
	 * Advances each active ant one frame: optional pairwise collision checks may set it waiting,
	 * then it walks and turns, sits in its stop phase or counts down its wait, and its sprite
	 * frame advances.
	 */
	public void updateView() {
		for (j = 0; j < nbAnts; j++) {
			if (collision_detection) {

				boolean jCollides = false, kCollides = false;
				// Each unordered pair is checked once, with j as the lower index.
				for (int k = j + 1; k < nbAnts; k++) {
					diffY = antsTab[k].posY - antsTab[j].posY;
					// A size-1 quad is 0.2 wide, so the threshold is half the two half-widths
					// added: two size-1 ants touch when their centres are under 0.1 apart. Box
					// tests on y and x come before the square root.
					sizeDist = (antsTab[j].size + antsTab[k].size) / 20;
					if ((Math.abs(diffY) < (sizeDist))) {
						diffX = antsTab[k].posX - antsTab[j].posX;
						if ((Math.abs(diffX) < (sizeDist))) {
							diffD = Math.sqrt(diffX * diffX + diffY * diffY);
							if (diffD < (sizeDist)) {
								float alfa = 0, beta = 0;
								// Ants on the same spot keep alfa and beta at 0, so both stop.
								if (diffD != 0) {
									// alfa is the angle between ant j's heading and the direction
									// to ant k, from the dot product over both lengths; beta is
									// the same for k looking toward j.
									alfa = (float) Math
											.acos((diffX * antsTab[j].speedX + diffY
													* antsTab[j].speedY)
													/ (diffD * Math
															.sqrt(antsTab[j].speedX
																	* antsTab[j].speedX
																	+ antsTab[j].speedY
																	* antsTab[j].speedY)));
									beta = (float) Math
											.acos((-diffX * antsTab[k].speedX - diffY
													* antsTab[k].speedY)
													/ (diffD * Math
															.sqrt(antsTab[k].speedX
																	* antsTab[k].speedX
																	+ antsTab[k].speedY
																	* antsTab[k].speedY)));
								}

								// An ant waits only if the other lies within 80 degrees of its
								// heading, so one moving away keeps walking; the wait is 1000 to
								// 1999 ms.
								if (alfa < Math.toRadians(80)) {
									antsTab[j].waitForMove = true;
									antsTab[j].moveHead = true;
									antsTab[j].maxWaitingForMove = 1000 + rand
											.nextInt(1000);
									jCollides = true;
								}
								if (beta < Math.toRadians(80)) {
									antsTab[k].waitForMove = true;
									antsTab[k].moveHead = true;
									antsTab[k].maxWaitingForMove = 1000 + rand
											.nextInt(1000);
									kCollides = true;
									// If ant k is already stopped, adding stopTime pushes its
									// clock past timeForStop + stopTime, so its next free update
									// starts a new walking cycle.
									if (antsTab[k].timeElapsed > antsTab[k].timeForStop)
										antsTab[k].timeElapsed += antsTab[k].stopTime;
								}
							}
						}
					}
					// kCollides is declared before the k loop and never reset in it, so this reset
					// is skipped for every k after the first one flagged; it only touches ants
					// that are not waiting.
					if (!(kCollides || antsTab[k].waitForMove)) {
						antsTab[k].waitForMove = false;
						antsTab[k].moveHead = false;
						antsTab[k].waitingForMove = 0;
					}
				}
				if (!(jCollides || antsTab[j].waitForMove)) {
					antsTab[j].waitForMove = false;
					antsTab[j].moveHead = false;
					antsTab[j].waitingForMove = 0;
				}
			}
			// Walking or stopped ants advance their clock one frame period; waiting ants do not.
			if (!antsTab[j].waitForMove) {
				antsTab[j].timeElapsed += refresh_rate;
				if (antsTab[j].timeElapsed < antsTab[j].timeForStop) {
					// After the previous turn window ends, a new one is scheduled: it starts 0 to
					// 1499 ms later, lasts 500 to 2999 ms and turns left or right at random.
					if (antsTab[j].timeElapsed > (antsTab[j].nextTurnAt + antsTab[j].turnDuration)) {
						antsTab[j].turnDuration = 500 + rand.nextInt(2500);
						antsTab[j].nextTurnAt = antsTab[j].timeElapsed
								+ rand.nextInt(1500);
						antsTab[j].nextDirIsRight = (rand.nextFloat() < 0.5);
						// Angle change in radians per frame: speed 0.009 and turnDuration 1000
						// give (0.046 / 3000) * 3272, about 0.050 rad (2.9 degrees); faster ants
						// and shorter turns turn harder.
						antsTab[j].turnRadius = ((0.037f + antsTab[j].speed) / (2000 + antsTab[j].turnDuration))
								* 3272;

					} else {
						// Inside the window the heading rotates each frame, wraps into 0 to 2 pi,
						// and the velocity is rebuilt from it.
						if (antsTab[j].timeElapsed > antsTab[j].nextTurnAt) {
							if (antsTab[j].nextDirIsRight) {
								antsTab[j].angle += antsTab[j].turnRadius;
								if (antsTab[j].angle >= pi2)
									antsTab[j].angle -= pi2;
								antsTab[j].speedX = (float) (antsTab[j].speed * Math
										.cos(antsTab[j].angle));
								antsTab[j].speedY = (float) (antsTab[j].speed * Math
										.sin(antsTab[j].angle));
							} else {
								antsTab[j].angle -= antsTab[j].turnRadius;
								if (antsTab[j].angle < 0)
									antsTab[j].angle += pi2;
								antsTab[j].speedX = (float) (antsTab[j].speed * Math
										.cos(antsTab[j].angle));
								antsTab[j].speedY = (float) (antsTab[j].speed * Math
										.sin(antsTab[j].angle));
							}
						}
					}
					// Walls are inset by 32 pixels times the ant's size in world units; at a wall
					// the ant is placed on the margin and given a random heading from the
					// half-circle pointing back inside.
					if ((antsTab[j].posX) <= (limitLeft + (32.0f / Xpx)
							* antsTab[j].size)) {

						// 3 pi / 2 to 5 pi / 2 keeps cos non-negative, so the ant moves right; the
						// other walls use the matching half-circles.
						antsTab[j].angle = pi3_2 + rand.nextFloat() * pi;
						antsTab[j].speedX = (float) (antsTab[j].speed * Math
								.cos(antsTab[j].angle));
						antsTab[j].speedY = (float) (antsTab[j].speed * Math
								.sin(antsTab[j].angle));
						antsTab[j].posX = limitLeft + (32.0f / Xpx)
								* antsTab[j].size;
					} else if (antsTab[j].posX >= (limitRight - (32.0f / Xpx)
							* antsTab[j].size)) {
						antsTab[j].angle = pi_2 + rand.nextFloat() * pi;
						antsTab[j].speedX = (float) (antsTab[j].speed * Math
								.cos(antsTab[j].angle));
						antsTab[j].speedY = (float) (antsTab[j].speed * Math
								.sin(antsTab[j].angle));
						antsTab[j].posX = limitRight - (32.0f / Xpx)
								* antsTab[j].size;
					}
					if ((antsTab[j].posY) <= (limitDown + (32.0f / Ypx)
							* antsTab[j].size)) {

						antsTab[j].angle = rand.nextFloat() * pi;
						antsTab[j].speedX = (float) (antsTab[j].speed * Math
								.cos(antsTab[j].angle));
						antsTab[j].speedY = (float) (antsTab[j].speed * Math
								.sin(antsTab[j].angle));
						antsTab[j].posY = limitDown + (32.0f / Ypx)
								* antsTab[j].size;
					} else if (antsTab[j].posY >= (limitUp - (32.0f / Ypx)
							* antsTab[j].size)) {
						antsTab[j].angle = pi + rand.nextFloat() * pi;
						antsTab[j].speedX = (float) (antsTab[j].speed * Math
								.cos(antsTab[j].angle));
						antsTab[j].speedY = (float) (antsTab[j].speed * Math
								.sin(antsTab[j].angle));
						antsTab[j].posY = limitUp - (32.0f / Ypx)
								* antsTab[j].size;
					}
					// The step comes after the wall clamp, so a turned ant leaves the wall at
					// once.
					antsTab[j].moveHead = false;
					antsTab[j].posX += antsTab[j].speedX;
					antsTab[j].posY += antsTab[j].speedY;
				} else {
					// Once timeForStop + stopTime has passed, a new cycle starts: stop point 5000
					// to 9999 ms, stop length 1000 to 4999 ms, a speed from the current range,
					// first turn 500 to 1499 ms in.
					if (antsTab[j].timeElapsed > antsTab[j].timeForStop
							+ antsTab[j].stopTime) {
						antsTab[j].stopTime = 1000 + rand.nextInt(4000);
						antsTab[j].timeForStop = 5000 + rand.nextInt(5000);
						antsTab[j].timeElapsed = 0;
						antsTab[j].texId = 0;
						antsTab[j].speed = speedMin + rand.nextFloat()
								* (speedMax - speedMin);
						// Keeps distance per second the same at any frame rate: a base step of
						// 0.0045 at 100 ms becomes 0.009 per frame, times 10 frames is 0.09 units
						// per second, as at 50 ms.
						antsTab[j].speed *= (((float) refresh_rate) / 50);
						antsTab[j].speedX = (float) (antsTab[j].speed * Math
								.cos(antsTab[j].angle));
						antsTab[j].speedY = (float) (antsTab[j].speed * Math
								.sin(antsTab[j].angle));
						antsTab[j].nextTurnAt = 500 + rand.nextInt(1000);
					} else {
						// During the stop the ant stands still and plays the head frames.
						if (antsTab[j].timeElapsed > antsTab[j].timeForStop) {
							antsTab[j].moveHead = true;
						}
					}
				}
			} else { // ELSE for waitFor move
				// Waiting uses its own clock; past maxWaitingForMove the ant turns around by pi
				// and walks again.
				antsTab[j].waitingForMove += refresh_rate;

				if (antsTab[j].waitingForMove > antsTab[j].maxWaitingForMove) {
					antsTab[j].angle += pi;
					antsTab[j].speedX = (float) (antsTab[j].speed * Math
							.cos(antsTab[j].angle));
					antsTab[j].speedY = (float) (antsTab[j].speed * Math
							.sin(antsTab[j].angle));
					antsTab[j].moveHead = false;
					antsTab[j].waitingForMove = 0;
					antsTab[j].waitForMove = false;
				}
			}
			// check animation frames
			if (antsTab[j].moveHead) {
				// Head frames loop 12, 13, 14, 15, 12; an ant coming from a walk frame jumps to
				// 12.
				if ((antsTab[j].texId < antsHeadMax)
						&& (antsTab[j].texId >= antsHeadMin)) {
					antsTab[j].texId += 1;
				} else {
					antsTab[j].texId = antsHeadMin;
				}
			} else {
				// Walk frames loop 0 to 11; an ant coming from a head frame (12 to 15) also
				// restarts at 0.
				if (antsTab[j].texId >= antsMoveMax) {
					antsTab[j].texId = 0;
				} else {
					antsTab[j].texId += 1;
				}
			}
		}
	}

	public void setColision(boolean col) {
		collision_detection = col;
	}

	/**
	 * Places the shared quad at the ant's position, turns and scales it, and points the texture
	 * coordinates at its current sprite.
	 */
	public void drawAnt(GL10 gl, int nr) {

		gl.glTranslatef(antsTab[nr].posX, antsTab[nr].posY, antsTab[nr].posZ);
		// Rotating by angle - 90 degrees carries the quad's +y axis onto the movement direction,
		// since angle 0 means motion along +x.
		gl.glRotatef(antsTab[nr].angle * rad2deg - 90, 0, 0, 1);
		// A z scale of 0 flattens the quad onto the ant's z plane.
		gl.glScalef(antsTab[nr].size, antsTab[nr].size, 0.0f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// select the current sprite: 4 (u, v) pairs per sprite
		((Buffer) mTexBuffer).position(antsTab[nr].texId * 8);
		// The position was moved to texId * 8 floats (four corners of two coordinates), so sprite
		// 3 starts at float 24.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		// Draw the quad as a triangle strip
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTS);
	}

	/**
	 * Rolls a new speed and size from the current ranges for each active ant, keeping its heading;
	 * in non-test mode this is the only place sizes change, and speeds otherwise change only when
	 * a new walking cycle starts.
	 */
	public void refresh() {
		for (i = 0; i < nbAnts; i++) {
			antsTab[i].speed = speedMin + rand.nextFloat()
					* (speedMax - speedMin);
			antsTab[i].speed *= (((float) refresh_rate) / 50);
			antsTab[i].speedX = (float) (antsTab[i].speed * Math
					.cos(antsTab[i].angle));
			antsTab[i].speedY = (float) (antsTab[i].speed * Math
					.sin(antsTab[i].angle));
			antsTab[i].size = sizeMin + rand.nextFloat()
					* (sizeMax - sizeMin);
		}
	}

	/**
	 * Builds a speed range around recountSpeed(fSpeed), widened by half of
	 * recountRandomize(fSpeedR) as a fraction each way; in test mode ants 0, 1 and 2 get its
	 * middle, top and bottom at once.
	 */
	public void setSpeed(float fSpeed, float fSpeedR) {
		if (testMode) {
			// -1 for either value keeps the previous one and pushes the stop point to
			// Integer.MAX_VALUE so the ants keep walking; otherwise a random 5000 to 9999 ms stop
			// point returns.
			if (fSpeed == -1 || fSpeedR == -1) {
				for (i = 0; i < nbAnts; i++) {
					antsTab[i].timeForStop = Integer.MAX_VALUE;
				}
			} else {
				for (i = 0; i < nbAnts; i++) {
					antsTab[i].timeForStop = 5000 + rand.nextInt(5000);
				}
			}
			if (fSpeed == -1)
				fSpeed = oldSpeed;
			if (fSpeedR == -1)
				fSpeedR = oldSpeedRandomize;
			oldSpeed = fSpeed;
			oldSpeedRandomize = fSpeedR;

			// fSpeed 1 and fSpeedR 2 give speed 0.007 and spread 0.2, so speedMax 0.0077 and
			// speedMin 0.0063.
			fSpeed = recountSpeed(fSpeed);
			fSpeedR = recountRandomize(fSpeedR);
			speedMax = (fSpeed + fSpeedR / 2 * fSpeed);
			speedMin = (fSpeed - fSpeedR / 2 * fSpeed);
			// reassign speeds
			antsTab[0].speed = fSpeed;
			// Indexes 1 and 2 need three created ants, which the constructor's test branch
			// provides through switchToNbAnts.
			antsTab[1].speed = speedMax;
			antsTab[2].speed = speedMin;
			for (i = 0; i < nbAnts; i++) {
				antsTab[i].speed *= (((float) refresh_rate) / 50);
				antsTab[i].speedX = (float) (antsTab[i].speed * Math
						.cos(antsTab[i].angle));
				antsTab[i].speedY = (float) (antsTab[i].speed * Math
						.sin(antsTab[i].angle));
			}

		} else {
			fSpeed = recountSpeed(fSpeed);
			fSpeedR = recountRandomize(fSpeedR);
			// With no spread both ends of the range are the same value.
			speedMax = speedMin = fSpeed;
			if (fSpeedR > 0) {
				speedMax = (fSpeed + fSpeedR / 2 * fSpeed);
				speedMin = (fSpeed - fSpeedR / 2 * fSpeed);
			}

		}
	}

	/**
	 * Slider value to per-frame step before frame-rate scaling: 0 gives 0.003, 1 gives 0.007.
	 */
	private float recountSpeed(float fSpeed) {
		return 4 * fSpeed / 1000 + 3F / 1000;
	}

	/**
	 * Slider value to scale factor: 0 gives 0.5, 5 gives 1.0.
	 */
	private float recountSize(float fSize) {
		return 5f / 10f + fSize / 10f;
	}

	/**
	 * Slider value to fraction: 2 becomes 0.2.
	 */
	private float recountRandomize(float fRand) {
		return fRand / 10f;
	}

	/**
	 * Mirrors setSpeed for sizes, without frame-rate scaling; in test mode -1 for either value
	 * sets stopTime to the ant's current clock and timeForStop to 2000, otherwise random stop
	 * timings return.
	 */
	public void setSize(float fSize, float fSizeR) {
		if (testMode) {
			if (fSize == -1 || fSizeR == -1) {
				for (i = 0; i < nbAnts; i++) {
					antsTab[i].stopTime = antsTab[i].timeElapsed;
					antsTab[i].timeForStop = 2000;
				}
			} else {
				for (i = 0; i < nbAnts; i++) {
					antsTab[i].stopTime = 1000 + rand.nextInt(4000);
					antsTab[i].timeForStop = 5000 + rand.nextInt(5000);
				}
			}
			if (fSize == -1)
				fSize = oldSize;
			if (fSizeR == -1)
				fSizeR = oldSizeRandomize;
			oldSize = fSize;
			oldSizeRandomize = fSizeR;

			// fSize 5 and fSizeR 2 give size 1.0 and spread 0.2, so sizeMax 1.1 and sizeMin 0.9.
			fSize = recountSize(fSize);
			fSizeR = recountRandomize(fSizeR);
			sizeMax = (fSize + fSizeR / 2 * fSize);
			sizeMin = (fSize - fSizeR / 2 * fSize);
			// reassign sizes
			antsTab[0].size = fSize;
			antsTab[1].size = sizeMax;
			antsTab[2].size = sizeMin;
		} else {
			// Non-test mode stores only the range; refresh applies it.
			fSize = recountSize(fSize);
			fSizeR = recountRandomize(fSizeR);
			sizeMax = sizeMin = fSize;
			if (fSizeR > 0) {
				sizeMax = (fSize + fSizeR / 2 * fSize);
				sizeMin = (fSize - fSizeR / 2 * fSize);
			}

		}
	}

	/**
	 * Maps 10, 15 and 20 FPS to 100, 75 and 50 ms per frame; any other value leaves the period
	 * unchanged.
	 */
	public void setFPS(int FPS) {
		// Test-mode speeds already hold the old frame period, so they are rescaled by the change.
		float oldRate = refresh_rate;
		if (FPS == 10)
			refresh_rate = 100;
		else if (FPS == 15)
			refresh_rate = 75;
		else if (FPS == 20)
			refresh_rate = 50;

		if (testMode) {
			for (i = 0; i < nbAnts; i++) {
				// Going from 100 to 50 ms halves each step, so distance per second stays the same.
				antsTab[i].speed *= refresh_rate / oldRate;
				antsTab[i].speedX = (float) (antsTab[i].speed * Math
						.cos(antsTab[i].angle));
				antsTab[i].speedY = (float) (antsTab[i].speed * Math
						.sin(antsTab[i].angle));
			}
		}
		// Frames per second by integer division: 100 gives 10, 75 gives 13, 50 gives 20.
		dec_inc_max = 1000 / refresh_rate;
	}

	/**
	 * Asks AntsFactory for antsMax ants built for the world extents, counting them into nbAnts,
	 * then keeps them in a fixed array and drops the list and factory.
	 */
	private void createAnts() {
		antsFactory = new AntsFactory(resX, resY);
		tmpAntsTab = new ArrayList<Ant>();
		for (int i = 0; i < antsMax; i++) {
			tmpAntsTab.add(antsFactory.getAnt());
			nbAnts++;
		}
		antsTab = new Ant[nbAnts];
		tmpAntsTab.toArray(antsTab);
		tmpAntsTab.clear();
		tmpAntsTab = null;
		antsFactory = null;
	}
}
