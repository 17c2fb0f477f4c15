package com.garrelio.util.invoker;

/**
* Represents a request to run an executable in a thread of execution separate
* from that of the caller.
* 
*/
public class ExecutionRequest extends InvokeRequest {

	private IExecutable executable = null;
	
	public ExecutionRequest(IExecutable executable) {
		super();
		this.executable = executable;
	}
	
	public ExecutionRequest(IExecutable executable, Object[] parameters) {
		super(parameters);
		this.executable = executable;
	}
	
	public IExecutable getExecutable() {
		return this.executable;
	}
	
	/**
	 * A null executable gives an invalid result; any throwable from execute becomes a failure
	 * result and is never thrown on the worker thread.
	 */
	public InvokeResult invoke() {
		
		IExecutable ex = this.getExecutable();
		if (ex == null)
			return InvokeResult.invalid();
		
		Object result = null;
		try {
			result = ex.execute(getParameters());
		} catch (Throwable t) {
			return InvokeResult.failure(t);
		}
		return InvokeResult.success(result);
	}
}
