/*
 * Copies everything left in the input to the output in 8 KB chunks and returns the same output; it
 * closes neither stream.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to its end.
 */
final class Streams {
	private Streams() {}

	static <T extends OutputStream> T copy(InputStream in, T out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out;
	}
}
