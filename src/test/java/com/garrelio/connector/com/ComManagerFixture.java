package com.garrelio.connector.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;

/**
 * A ComManager for each test, disposed after it, and the threads the jobs are tried from.
 */
public abstract class ComManagerFixture {

	static final int VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6, VT_DATE = 7, VT_BSTR = 8,
			VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12, VT_UI1 = 17, VT_ARRAY = 0x2000,
			VT_BYREF = 0x4000;

	protected ComManager comManager;

	@Before
	public void createManager() {
		comManager = new ComManager();
	}

	@After
	public void disposeManager() {
		comManager.dispose();
	}

	/**
	 * Runs a check on a new thread and rethrows what it throws.
	 */
	protected static void onNewThread(ThrowingRunnable check) throws Throwable {
		// A one-element array is used because the lambda can only capture effectively final
		// locals. The thread stores what it throws here.
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				check.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		thread.start();
		// join makes the thread's write to failure visible before it is read below.
		thread.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Runs a check on a new thread that has initialized COM with the model, then uninitializes.
	 */
	protected void onThread(ThreadingModel model, ThrowingRunnable check) throws Throwable {
		onNewThread(() -> {
			ComUtil.initialize(comManager, model);
			try {
				check.run();
			} finally {
				// Uninitializing in finally means a failing check still leaves the thread's COM
				// state balanced.
				ComUtil.uninitialize(comManager, model);
			}
		});
	}

	/**
	 * Runs a check from this plain thread (proxies), then from an apartment-threaded one.
	 */
	protected void onBothKindsOfThread(ThrowingRunnable check) throws Throwable {
		check.run();
		onThread(ThreadingModel.APARTMENTTHREADED, check);
	}

	static ComponentObjectModelException assertHResult(int hResult, ThrowingRunnable call) {
		ComponentObjectModelException e = assertThrows(ComponentObjectModelException.class, call);
		// The codes are compared as hex strings so a failure is readable; for example, -1 shows as
		// ffffffff.
		assertEquals(Integer.toHexString(hResult), Integer.toHexString(e.getHResult()));
		return e;
	}

	/**
	 * Variants of strings and ints, in order.
	 */
	Variant[] args(Object... values) {
		Variant[] variants = new Variant[values.length];
		for (int i = 0; i < values.length; i++) {
			// Any value that is not a String must be an Integer, or a ClassCastException is
			// thrown. A null throws NullPointerException.
			variants[i] = (values[i] instanceof String) ? ComUtil.createVariant(comManager, (String) values[i])
					: ComUtil.createVariant(comManager, ((Integer) values[i]).intValue());
		}
		return variants;
	}

	Dispatch dictionary() {
		return ComUtil.createDispatch(comManager, "Scripting.Dictionary");
	}
}
