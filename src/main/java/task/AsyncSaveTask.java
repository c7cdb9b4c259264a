/*
 * Each start runs on a new plain thread, and nothing stops two starts from overlapping. If
 * prepareSave throws, the worker thread ends and onSaveFinished is never posted.
 */
package task;

import android.os.Handler;
import android.os.Looper;

/**
 * start() runs onSaveStarted on the calling (main) thread, prepareSave on a worker thread, then
 * onSaveFinished on the main thread.
 */
public abstract class AsyncSaveTask {

	/**
	 * Bound to the main looper when the task is built, so onSaveFinished runs on the main thread
	 * whichever thread called start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void start() {
		onSaveStarted();
		new Thread(new Runnable() {
			@Override
			public void run() {
				prepareSave();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onSaveFinished();
					}
				});
			}
		}).start();
	}

	protected void onSaveStarted() {
	}

	protected abstract void prepareSave();

	protected void onSaveFinished() {
	}
}
