/*
 * Runs a stored constructor through reflection with the request's parameters, and wraps the new
 * instance, or the error it raised, in an InvokeResult rather than throwing.
 */
package com.garrelio.util.invoker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ConstructorInvocationRequest extends InvokeRequest {

	private Constructor constructor = null;
	
	public ConstructorInvocationRequest(Constructor constructor) {
		super();
		this.constructor = constructor;
	}
	
	public ConstructorInvocationRequest(
			Constructor constructor,
			Object[] parameters) {
		super(parameters);
		this.constructor = constructor;
	}
	
	public InvokeResult invoke() {
		
		Constructor c = constructor;
		if (c == null)
			return InvokeResult.invalid();
		
		Object result = null;
		try {
			result = c.newInstance(getParameters());
		} catch (InvocationTargetException ite) {
			return InvokeResult.failure(ite.getTargetException());
		} catch (Throwable t) {
			return InvokeResult.failure(t);
		}
		return InvokeResult.success(result);
	}

}
