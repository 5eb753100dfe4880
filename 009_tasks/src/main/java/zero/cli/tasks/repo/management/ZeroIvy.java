package zero.cli.tasks.repo.management;

import org.apache.ivy.Ivy;

/**
 * Ivy, whose resolve can be interrupted from another thread without stopping that thread by force.
 */
public class ZeroIvy extends Ivy {
	private volatile boolean interruptedSafely = false;

	/**
	 * Interrupts the thread and marks the operation interrupted, so that Ivy ends it at its next
	 * check; unlike Ivy.interrupt, neither waits nor stops the thread.
	 */
	public void interruptSafely(Thread operatingThread) {
		if (operatingThread != null && operatingThread.isAlive()) {
			interruptedSafely = true;
			operatingThread.interrupt();
		}
	}

	@Override
	public boolean isInterrupted() {
		return interruptedSafely || super.isInterrupted();
	}
}
