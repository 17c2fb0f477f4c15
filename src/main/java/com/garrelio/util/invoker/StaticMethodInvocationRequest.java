/*
 * Runs a stored static method through reflection with the request's parameters, with no target
 * object. The return value, or the error it raised, is wrapped in an InvokeResult.
 */
package com.garrelio.util.invoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StaticMethodInvocationRequest extends InvokeRequest {
	
	private Method method = null;

	public StaticMethodInvocationRequest(Method method) {
		super();
		this.method = method;
	}
	
	public StaticMethodInvocationRequest(
			Method method,
			Object[] parameters) {
		super(parameters);
		this.method = method;
	}
	
	public Method getMethod() {
		return method;
	}
	
	public InvokeResult invoke() {
		
		Method m = getMethod();
		if (m == null)
			return InvokeResult.invalid();
		
		Object result = null;
		try {
			// Reflection ignores the receiver for static methods, so null is passed.
			result = m.invoke(null, getParameters());
		} catch (InvocationTargetException ite) {
			// The method's own exception is unwrapped so that the submitter rethrows the real
			// cause.
			return InvokeResult.failure(ite.getTargetException());
		} catch (Throwable t) {
			return InvokeResult.failure(t);
		}
		return InvokeResult.success(result);
	}

}
