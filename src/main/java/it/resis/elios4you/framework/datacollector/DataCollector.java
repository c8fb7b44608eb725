/*
 * Runs the abstract update() on a background thread, sleeping getSleepTime() milliseconds (1000
 * unless overridden) between calls. start() does nothing while a thread is already held. stop()
 * raises the dispose flag and joins the thread. abortThread() lets a subclass end the loop without
 * waiting.
 */
package it.resis.elios4you.framework.datacollector;

import it.resis.elios4you.framework.utilities.LogBridge;

public abstract class DataCollector {

	public enum UpdateSpeed {
		SLOW, FAST
	}

	private volatile UpdateThread updateThread;
	private UpdateSpeed updateSpeed = UpdateSpeed.FAST;
	private String name;

	public DataCollector(String name) {
		this.name = name;
	}
	
	/**
	 * Runs update(true) on the caller's thread, not on the update thread, so it can overlap a
	 * running update().
	 */
	public void forceUpdate() {
		update(true);
	}

	protected abstract void update();

	public abstract void clear();

	protected abstract void update(boolean forceUpdate);
	
	public UpdateSpeed getUpdateSpeed() {
		return updateSpeed;
	}

	public void setUpdateSpeed(UpdateSpeed updateSpeed) {
		this.updateSpeed = updateSpeed;
	}

	protected long getSleepTime() {
		return 1000;
	}

	public void start() {
		if (updateThread != null)
			return;
		
		updateThread = new UpdateThread();
		updateThread.setName("DataCollector." + name);
		updateThread.start();
	}

	public void stop() {
		if (updateThread != null) {
			// The loop checks this flag only before each update, so join can wait for one update
			// plus one full sleep.
			updateThread.threadDispose = true;
			try {
				updateThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared even when join fails, so a later start() creates a fresh thread.
		updateThread = null;
	}

	/**
	 * Keeps the reference, so start() stays a no-op until stop() clears it.
	 */
	protected void abortThread() {
		if (updateThread != null)
			updateThread.threadDispose = true;
	}

	private class UpdateThread extends Thread {

		private volatile boolean threadDispose = false;

		@Override
		public void run() {
			try {
				LogBridge.d("DataCollector." + name, "[V] Update thread created");
				// An InterruptedException from the sleep also ends the loop, through the catch
				// below.
				while (!threadDispose) {
					update();
					Thread.sleep(getSleepTime());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LogBridge.d("DataCollector." + name, "[X] Update thread disposed");
		}
	}
}
