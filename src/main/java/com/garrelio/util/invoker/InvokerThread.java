/*
 * Runs queued requests one at a time on this single worker thread, which starts on first use,
 * while each caller blocks until its own request has a result.
 */
package com.garrelio.util.invoker;

import com.garrelio.util.thread.InterruptThread;

public class InvokerThread extends InterruptThread {
	
	private RequestQueue queue = new RequestQueue();
	
	public InvokerThread()
	{
		super();
	}
	
	public synchronized Object invokeAndWait(InvokeRequest request) throws InvalidRequestException, Throwable {
		if (!this.isAlive())
			start();
		return queue.submit(request);
	}

	public void runProcess() throws InterruptedException {
		while (true) {
			InvokeRequest request = queue.take();
			if ( request != null )
			{
				request.setResult(request.invoke());
				// The result is stored before the wake-up so that the submitter's isFinished loop
				// can exit.
				synchronized(request) {
					request.notifyAll();
				}
			}
		}
	}
}
