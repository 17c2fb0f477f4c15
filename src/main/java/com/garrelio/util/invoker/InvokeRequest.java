package com.garrelio.util.invoker;

/**
 * Base class for a request that is invoked on a separate thread and holds its result.
 * @see InvokerThread
 *
 */
public abstract class InvokeRequest {
	
	/**
	 * Preset the parameters for this method invocation.
	 */
	private Object[] parameters = null;

	/**
	 * Result of this method invocation
	 */
	private InvokeResult result = null;
	
	/**
	 * Parameters stay null until set; a null array is passed straight to the invocation.
	 */
	public InvokeRequest()
	{
		super();
	}
	
	public InvokeRequest(Object[] parameters)
	{
		this();
		this.parameters = parameters;
	}
	
	public abstract InvokeResult invoke();
	
	/**
	 * Synchronized on the request, the same monitor submit waits on, so the waiting caller sees
	 * the stored result.
	 */
	public synchronized void setResult(InvokeResult result)
	{
		this.result = result;
	}
	
	public synchronized InvokeResult getResult()
	{
		return result;
	}
	
	/**
	 * The request counts as finished once any result is stored, whether success, failure or
	 * invalid.
	 */
	public synchronized boolean isFinished()
	{
		if ( result != null )
			return true;
		return false;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public Object[] getParameters() {
		return parameters;
	}
	
	
	
	
}
