package com.garrelio.util.invoker;

/**
 * Represents the result of an execution or an invocation: 1 on success,
 * -1 for an invalid request, -2 when a throwable was raised.
 *
 */
final class InvokeResult {
	/**
	 * Codes: 1 success, -1 invalid, -2 failure with a Throwable in value. isSuccess checks for any
	 * positive code.
	 */
	private int code = 0;
	private Object value = null;

	protected static final InvokeResult invalid() {
		return new InvokeResult(-1, null);
	}

	protected static final InvokeResult failure(Throwable t) {
		return new InvokeResult(-2, t);
	}

	protected static final InvokeResult success(Object obj) {
		return new InvokeResult(1, obj);
	}

	public InvokeResult(int code, Object obj) {
		this.code = code;
		this.value = obj;
	}

	public final int getCode() {
		return this.code;
	}

	public final boolean isSuccess() {
		if ( code > 0)
			return true;
		return false;
	}

	public final Object getValue() {
		return this.value;
	}

	/**
	 * Returns null unless the code is -2, so a success value is never cast to Throwable.
	 */
	public final Throwable getThrowable() {
		if (this.code == -2)
			return (Throwable) this.value;
		return null;
	}

}
