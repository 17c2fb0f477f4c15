/*
 * Drives an InvokerThread directly with the four request kinds: instance method, static method,
 * constructor and a plain ExecutionRequest. invokeAndWait returns each request's result to the
 * caller and rethrows whatever the target threw under its own type. A request built from null
 * gives InvalidRequestException. Each test gets a fresh invoker, interrupted afterwards by
 * stopInvoker.
 */
package com.garrelio.util.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

public class InvokerThreadTest {

	/**
	 * JUnit builds a new test object for each test, so each test has its own invoker.
	 */
	private final InvokerThread invoker = new InvokerThread();

	@After
	public void stopInvoker() {
		// interrupt comes from Thread, which InvokerThread extends, as the ExecutionRequest check
		// below shows.
		invoker.interrupt();
	}

	@Test
	public void runsEachKindOfRequestOnItsThreadAndWaits() throws Throwable {
		StringBuilder text = new StringBuilder("a");
		// append returns the builder itself, so the result is the same object and the caller sees
		// the change.
		assertSame(text, invoker.invokeAndWait(new MethodInvocationRequest(text,
				StringBuilder.class.getMethod("append", String.class), new Object[] { "b" })));
		assertEquals("ab", text.toString());
		assertEquals(7, invoker.invokeAndWait(new StaticMethodInvocationRequest(
				Math.class.getMethod("max", int.class, int.class), new Object[] { 3, 7 })));
		assertEquals("xy", invoker.invokeAndWait(new ConstructorInvocationRequest(
				String.class.getConstructor(String.class), new Object[] { "xy" })));
		// The lambda returns the thread it ran on, which is the invoker itself, so requests run on
		// that thread.
		assertSame(invoker, invoker.invokeAndWait(new ExecutionRequest(args -> Thread.currentThread())));
	}

	@Test
	public void aThrowableRaisedByTheTargetComesBackToTheCaller() {
		// The target's own exception type reaches the caller, not a reflection wrapper.
		assertThrows(NumberFormatException.class, () -> invoker.invokeAndWait(new StaticMethodInvocationRequest(
				Integer.class.getMethod("parseInt", String.class), new Object[] { "x" })));
		assertThrows(IndexOutOfBoundsException.class, () -> invoker.invokeAndWait(new MethodInvocationRequest("",
				String.class.getMethod("charAt", int.class), new Object[] { 1 })));
		assertThrows(NegativeArraySizeException.class, () -> invoker.invokeAndWait(new ConstructorInvocationRequest(
				StringBuilder.class.getConstructor(int.class), new Object[] { -1 })));
		assertThrows(IllegalStateException.class, () -> invoker.invokeAndWait(new ExecutionRequest(args -> {
			throw new IllegalStateException();
		})));
	}

	@Test
	public void anInvalidRequestGivesInvalidRequestException() {
		// Each request kind built from null is rejected with InvalidRequestException.
		assertThrows(InvalidRequestException.class, () -> invoker.invokeAndWait(new MethodInvocationRequest(null, null)));
		assertThrows(InvalidRequestException.class, () -> invoker.invokeAndWait(new StaticMethodInvocationRequest(null)));
		assertThrows(InvalidRequestException.class, () -> invoker.invokeAndWait(new ConstructorInvocationRequest(null)));
		assertThrows(InvalidRequestException.class, () -> invoker.invokeAndWait(new ExecutionRequest(null)));
	}
}
