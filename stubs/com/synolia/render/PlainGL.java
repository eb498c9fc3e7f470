package com.synolia.render;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU (a device): a GL10 that hands out texture names from glGenTextures and
 * does nothing else. Every other call returns 0, false or null.
 */
public final class PlainGL {

	private PlainGL() {
	}

	public static GL10 create() {
		// Names count up from 1 per create() call and are never reused, since glDeleteTextures is
		// ignored.
		final int[] next = new int[] { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if ("glGenTextures".equals(method.getName())) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							names[(Integer) args[2] + i] = next[0]++;
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					return null;
				});
	}
}
