package com.cyvotor.antsinmypants;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The GL thread's part in tests: a GL10 that records each call by name with its arguments. */
class RecordingGL {
	final List<Object[]> calls = new ArrayList<Object[]>();
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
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
		calls.clear();
		view.onDrawFrame(gl);
		return args("glDrawArrays").size();
	}
}
