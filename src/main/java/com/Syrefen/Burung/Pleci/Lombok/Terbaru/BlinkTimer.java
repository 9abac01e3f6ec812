/*
 * Calls one task on the main thread every 500 ms: each tick runs the task, then posts itself
 * again, until stop removes it.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		// Clearing first means repeated start calls never run two tick chains; the first tick
		// comes one interval later, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
