package com.garrelio.util.thread;

/**
 * A helper class that allows interrupted thread to be cleanly shutdown.
*/
public abstract class InterruptThread extends Thread {
	
	protected abstract void runProcess() throws InterruptedException;
	
	protected void threadInterrupted() {
		return;
	}
		
	/**
	 * Only InterruptedException ends the loop quietly; other exceptions propagate out of run.
	 */
	public void run() {
		try
		{
			runProcess();
		} catch (InterruptedException ie) {
			try {
				threadInterrupted();
			} catch (Throwable t) {
				// Errors raised by the interruption handler are ignored.
			}
			// Restores the interrupt flag that throwing InterruptedException cleared.
			Thread.currentThread().interrupt();
			return;
		}
	}
}
