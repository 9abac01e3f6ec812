package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import com.Syrefen.Burung.Pleci.Lombok.Terbaru.stubs.StreamHost;

import java.io.IOException;
import java.net.BindException;

/**
 * Starts the stand-in stream host once for all tests, on the port the app's data names.
 */
final class StreamHostRule {
	private static StreamHost host;

	static synchronized StreamHost start() {
		if (host == null) {
			try {
				host = new StreamHost(StreamHost.PORT).start();
			} catch (BindException e) {
				// a host started by the README's command serves already
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return host;
	}

	/** Stops the host until the next start, so that what the app fetches from it fails. */
	static synchronized void stop() {
		host.stop();
		host = null;
	}
}
