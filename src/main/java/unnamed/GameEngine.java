package unnamed;

public abstract class GameEngine extends ResizableCanvas implements Runnable {
	public volatile boolean running;
	private Thread worker;
	private boolean cancelRequested;
	private volatile int state = 0;
	private byte[] lock = new byte[0];
	private long startTime = -1L;

	public final void suspendTask() {
		synchronized (this.lock) {
			// State 1 means a pause was requested. The worker parks here until resume() sets state
			// 0 and notifies the lock.
			if (this.state == 1) {
				this.beforeSuspend();
				this.state = 2;
				this.onSuspend();

				try {
					this.lock.wait();
				} catch (Exception e) {
					;
				}

				this.recordElapsed(this.startTime, System.currentTimeMillis() - this.startTime);
				this.startTime = -1L;
				this.afterResume();
			} else if (this.state == 3) {
				this.beforeSuspend();
				this.onSuspend();
				this.recordElapsed(this.startTime, System.currentTimeMillis() - this.startTime);
				this.startTime = -1L;
				this.afterResume();
				this.state = 0;
			}

		}
	}

	public abstract void onPrepare();

	public abstract void beforeSuspend();

	public abstract void afterResume();

	public final void start() {
		synchronized (this.lock) {
			if (this.worker != null || !this.running) {
				this.resume();
			} else {
				this.state = 0;
				this.worker = new Thread(this);
				this.worker.start();
			}

		}
	}

	public final void resume() {
		synchronized (this.lock) {
			// A pending pause becomes state 3 rather than being cleared, so that suspendTask still
			// pairs its hooks.
			if (this.state == 1) {
				this.state = 3;
			} else if (this.state != 3) {
				this.state = 0;
				this.lock.notifyAll();
			}

		}
	}

	public final void pause() {
		synchronized (this.lock) {
			// Only the first of repeated pauses sets the start time. suspendTask resets it to -1
			// after reporting.
			if (this.startTime == -1L) {
				this.startTime = System.currentTimeMillis();
			}

			this.onPrepare();
			if (this.running && this.state != 2) {
				this.state = 1;
			}

		}
	}

	public final void halt() {
		this.shutdown(false);
	}

	public final void shutdown(boolean cancel) {
		this.cancelRequested = cancel;
		this.running = false;
		// Wakes a parked worker so it can see that running is false.
		this.resume();
		// The worker must not join itself, which would block forever.
		if (Thread.currentThread() != this.worker) {
			try {

				this.worker.join();
			} catch (Exception e) {
				;
			}
		}
	}

	public final void stopTask() {
		this.onStop();
	}

	public abstract void onSuspend();

	public abstract void recordElapsed(long startTime, long elapsed);

	public abstract void onStop();

	public final void showNotify() {
		this.resume();
	}

	public final void hideNotify() {
		this.pause();
	}

	public abstract void run();
}
