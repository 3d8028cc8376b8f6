/*
 * Stand-in for the device's GL, which the game's GL thread hands to SnapshotRenderer. Not a
 * renderer: a GL10 proxy whose glReadPixels fills the buffer with a frame it computes from x and
 * y, in GL's order (rows from the bottom, each pixel R, G, B, A in memory, so an int read on a
 * little-endian device holds A, B, G, R from the top byte down). Every other call does nothing.
 */
package cn.solvenor.socialgamesdk.stubs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlStub {

	/**
	 * The frame as it looks, y from the top: red on the left half, blue on the right, with green
	 * added in the upper half. Its quarters are yellow, cyan, red and blue, so a lost flip or
	 * channel swap shows.
	 */
	public static int frameColor(int x, int y, int width, int height) {
		int red = x < width / 2 ? 255 : 0;
		int green = y < height / 2 ? 255 : 0;
		return 0xff000000 | red << 16 | green << 8 | (255 - red);
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glReadPixels")) {
						// Uses only width, height and the buffer; x, y, format and type are
						// ignored, whereas real glReadPixels reads at x, y in the given format and
						// type.
						int w = (Integer) args[2], h = (Integer) args[3];
						IntBuffer buffer = (IntBuffer) args[6];
						for (int row = 0; row < h; row++) {
							for (int col = 0; col < w; col++) {
								// GL's row 0 is the bottom one.
								int argb = frameColor(col, h - 1 - row, w, h);
								int abgr = argb & 0xff00ff00 | (argb >> 16) & 0xff | (argb & 0xff) << 16;
								buffer.put(row * w + col, abgr);
							}
						}
					}
					return null;
				});
	}
}
