/*
 * Deletes the file at the first given path off the main thread, then passes File.delete's result
 * to the callback on the main thread; false means nothing was deleted, and further paths are
 * ignored.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread whether it went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
