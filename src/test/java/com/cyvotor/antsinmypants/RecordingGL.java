/*
 * A dynamic proxy implements every GL10 method by appending the method name and its arguments to
 * calls and returning null, so renderer code runs with no GL context. Helpers clear calls, run one
 * renderer method, then filter the recorded calls by name.
 */
package com.cyvotor.antsinmypants;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread's part in tests: a GL10 that records each call by name with its arguments, a
 * buffer by its position at the time of the call.
 */
class RecordingGL {
	final List<Object[]> calls = new ArrayList<Object[]>();
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				for (int i = 0; args != null && i < args.length; i++) {
					// A buffer is stored as its position at the time of the call, so later moves
					// of the same buffer don't change what was recorded.
					if (args[i] instanceof Buffer) args[i] = ((Buffer) args[i]).position();
				}
				calls.add(new Object[] { method.getName(), args });
				return null;
			});

	/** Arguments of each call of the named method, in order. */
	List<Object[]> args(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls) {
			if (call[0].equals(name)) found.add((Object[]) call[1]);
		}
		return found;
	}

	/** Ants drawn by one frame of the renderer. */
	int antsDrawn(GLView view) {
		// Clearing first makes the count cover this frame only; any earlier records are lost.
		calls.clear();
		view.onDrawFrame(gl);
		return args("glDrawArrays").size();
	}

	/** One ant as the renderer draws it: x, y, rotation in degrees, scale and sprite number. */
	float[] ant(GLView view, int nr) {
		calls.clear();
		// The first glTranslatef, glRotatef, glScalef and glTexCoordPointer calls of drawAnt are
		// read.
		view.drawAnt(gl, nr);
		Object[] at = args("glTranslatef").get(0);
		// Each sprite takes 8 values of the texture-coordinate buffer, so a position of 24 reads
		// as sprite 3.
		return new float[] { (Float) at[0], (Float) at[1], (Float) args("glRotatef").get(0)[0],
				(Float) args("glScalef").get(0)[0], (Integer) args("glTexCoordPointer").get(0)[3] / 8 };
	}
}
