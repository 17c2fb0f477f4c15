/*
 * Runs a stored method on a stored object through reflection with the request's parameters. The
 * method's return value, or the error it raised, is wrapped in an InvokeResult that the worker
 * thread stores on the request.
 */
package com.garrelio.util.invoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* Represents a request to invoke a method on an object instance.
*/
public class MethodInvocationRequest extends InvokeRequest {
	
	private Object instance = null;
	private Method method = null;

	public MethodInvocationRequest(Object instance,	Method method) {
		super();
		this.instance = instance;
		this.method = method;
	}
	
	public MethodInvocationRequest(Object instance,	Method method, Object[] parameters) {
		super(parameters);
		this.instance = instance;
		this.method = method;
	}
	
	public Method getMethod() {
		return method;
	}

	public Object getObjectInstance() {
		return this.instance;
	}
	
	public InvokeResult invoke() {
		
		Method m = getMethod();
		Object obj = getObjectInstance();
		
		// A missing method or target object yields an invalid result (code -1) without calling
		// reflection, so a null target cannot be used here.
		if ((m == null) || (obj == null))
			return InvokeResult.invalid();
		
		Object result = null;
		try {
			result = m.invoke(obj, getParameters());
		} catch (InvocationTargetException ite) {
			return InvokeResult.failure(ite.getTargetException());
		} catch (Throwable t) {
			return InvokeResult.failure(t);
		}
		return InvokeResult.success(result);
	}
	
}
