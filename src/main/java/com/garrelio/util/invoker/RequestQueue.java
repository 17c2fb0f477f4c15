package com.garrelio.util.invoker;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a simple queue that places requests waiting to be executed.
 */

final class RequestQueue {

	private List requests = new ArrayList();
	
	/**
	 * Wakes the worker blocked in take.
	 */
	private synchronized void enqueue(InvokeRequest request) {
		requests.add(request);
		notifyAll();
	}
	
	/**
	 * Blocks while empty; requests are handed out first in, first out.
	 */
	protected final synchronized InvokeRequest take() throws InterruptedException {
		while (requests.isEmpty())
			wait();
		InvokeRequest request = (InvokeRequest) requests.get(0);
		requests.remove(0);
		return request;
	}
	
	/**
	 * Submits a request to be executed asynchronously and waits for the result
	 * @param request request to be executed or invoked.
	 * @return returns Object as a result of the execution
	 * @throws Throwable 
	 * @throws InvalidRequestException 
	 */
	public final Object submit(InvokeRequest request) throws Throwable, InvalidRequestException {
		// The request monitor is held while enqueuing, so the worker cannot notify before this
		// thread starts waiting; wait releases it.
		synchronized(request) {
			enqueue(request);
			// Looped to guard against spurious wakeups.
			while (!request.isFinished()) {
				request.wait();	
			}
			
			InvokeResult result = request.getResult();
			if (result.isSuccess()) {
				return result.getValue();
			} else if (result.getCode() == -2) {
				throw result.getThrowable();
			} else if (result.getCode() == -1) {
				throw new InvalidRequestException();
			}
		}
		// Reached only for a result code other than 1, -1 or -2, such as 0.
		throw new InvalidRequestException();
	}
}
