/*
 * Checks how the threading model of the calling thread decides which kind of Dispatch and Variant
 * the manager hands out, and how its invoker thread behaves. Threads that have not initialized COM
 * get proxies, while an initialized thread gets direct implementations. Other tests stop and
 * restart the invoker thread, reached through comManager.getThreadManager(). They also dispose the
 * whole manager and check what still works, and follow an error raised on the invoker thread back
 * to the caller.
 */
package com.garrelio.connector.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Test;

public class ThreadingTest extends ComManagerFixture {

	@Test
	public void eachThreadingModelGivesItsKindOfObject() throws Throwable {
		// The fixture's own thread has not initialized COM, so it gets proxies.
		assertKinds(DispatchProxy.class, VariantProxy.class);
		onThread(ThreadingModel.APARTMENTTHREADED, () -> assertKinds(DispatchImpl.class, VariantImpl.class));
		onThread(ThreadingModel.MULTITHREADED, () -> assertKinds(DispatchImpl.class, VariantImpl.class));
		onThread(ThreadingModel.NONE, () -> assertKinds(DispatchImpl.class, VariantImpl.class));
		// The daemon-thread model still gives proxies, unlike the other three models.
		onThread(ThreadingModel.DAEMON_THREAD, () -> assertKinds(DispatchProxy.class, VariantProxy.class));
		// Once a thread uninitializes, it is back to getting proxies.
		onNewThread(() -> {
			ComUtil.initialize(comManager, ThreadingModel.APARTMENTTHREADED);
			ComUtil.uninitialize(comManager, ThreadingModel.APARTMENTTHREADED);
			assertKinds(DispatchProxy.class, VariantProxy.class);
		});
	}

	private void assertKinds(Class<?> dispatchKind, Class<?> variantKind) {
		Dispatch d = dictionary();
		Variant key = ComUtil.createVariant(comManager, "key");
		assertEquals(dispatchKind, d.getClass());
		assertEquals(variantKind, key.getClass());
		// The same variant serves as key and value, so reading Item must give key back.
		d.invokeMethod("Add", new Variant[] { key, key });
		assertEquals("key", d.invokeGetter("Item", new Variant[] { key }).getString());
	}

	@Test
	public void disposeDaemonThreadStopsTheInvokerAndTheNextCallStartsAnother() {
		Variant variant = ComUtil.createVariant(comManager, 1);
		// The invoker thread is found by running Thread.currentThread on it.
		Thread invoker = invokerThread();
		ComUtil.disposeDaemonThread(comManager);
		assertFalse(invoker.isAlive());
		// The variant made before the dispose still works, and the next call starts a new invoker
		// thread that differs from the old one.
		assertEquals(1, variant.getInt());
		assertNotSame(invoker, invokerThread());
	}

	private Thread invokerThread() {
		// Returns the thread the static call ran on, which is the invoker thread.
		return (Thread) comManager.getThreadManager().invokeStaticMethodNoWait(Thread.class, "currentThread",
				new Object[0], new Class[0]);
	}

	@Test
	public void disposeReleasesEverythingTheManagerMade() throws Throwable {
		int dispatches = ComDebug.getDispatchActiveCount();
		int variants = ComDebug.getVariantActiveCount();
		Dispatch proxied = dictionary();
		Variant proxiedVariant = ComUtil.createVariant(comManager, "value");
		// Filled inside the lambda, since a lambda cannot assign a local; these are direct objects
		// made on an apartment-threaded thread.
		Object[] direct = new Object[2];
		onThread(ThreadingModel.APARTMENTTHREADED, () -> {
			direct[0] = dictionary();
			direct[1] = ComUtil.createVariant(comManager, 1);
		});
		Variant disposedTwice = ComUtil.createVariant(comManager, 2);
		// A second dispose does not lower the count again: the totals below rise by two, one
		// proxied and one direct object of each kind.
		disposedTwice.dispose();
		disposedTwice.dispose();
		assertEquals(dispatches + 2, ComDebug.getDispatchActiveCount());
		assertEquals(variants + 2, ComDebug.getVariantActiveCount());
		// Disposing the manager releases every object it made, proxied or direct, and brings both
		// counts back to their starting values.
		comManager.dispose();
		assertEquals(dispatches, ComDebug.getDispatchActiveCount());
		assertEquals(variants, ComDebug.getVariantActiveCount());
		for (Runnable use : Arrays.<Runnable>asList(() -> ComUtil.createVariant(comManager, 1),
				() -> proxied.invokeGetter("Count"), proxiedVariant::getString)) {
			// The manager and its proxies report this message after dispose.
			assertEquals("The object has been disposed", assertThrows(ComponentObjectModelException.class, use::run).getMessage());
		}
		// Direct objects also fail once the manager is disposed; their message is not checked.
		assertThrows(ComponentObjectModelException.class, () -> ((Dispatch) direct[0]).invokeGetter("Count"));
		assertThrows(ComponentObjectModelException.class, ((Variant) direct[1])::getInt);
	}

	@Test
	public void anErrorOnTheInvokerThreadReachesTheCallerAsItIs() {
		Variant text = ComUtil.createVariant(comManager, "abc");
		// Getting an int from a string variant fails with this HRESULT and message.
		ComponentObjectModelException e = assertHResult(0x80020005, text::getInt);
		assertEquals("Type mismatch.", e.getMessage());
		// The stack trace holds a frame of this test class, so the caller's side of the call is in
		// it.
		assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(getClass().getName())));
	}

	/**
	 * The timeout makes the test fail rather than hang if the error never comes back to the
	 * caller.
	 */
	@Test(timeout = 10000)
	public void aLinkErrorWhileTheInvokerThreadStartsReachesTheCaller() throws Exception {
		// In a class loader of its own, ComUtil's native methods are not linked to the library, so
		// the invoker thread fails to initialize COM with a link error.
		try (URLClassLoader loader = new URLClassLoader(
				new URL[] { ComManagerFactory.class.getProtectionDomain().getCodeSource().getLocation() }, null)) {
			// With the null parent above, this class and all it refers to are loaded afresh from
			// the same location rather than shared with the test's classes.
			Class<?> factoryClass = loader.loadClass(ComManagerFactory.class.getName());
			Constructor<?> constructor = factoryClass.getDeclaredConstructor(loader.loadClass(ComManager.class.getName()));
			constructor.setAccessible(true);
			Object factory = constructor.newInstance((Object) null);
			Method invoke = factoryClass.getDeclaredMethod("invokeStaticMethodNoWait", Class.class, String.class,
					Object[].class, Class[].class);
			invoke.setAccessible(true);
			// Reflection wraps whatever the method throws, so the link error appears as the cause.
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> invoke.invoke(factory, Math.class, "abs", new Object[] { -1 }, new Class[] { int.class }));
			assertEquals(UnsatisfiedLinkError.class, e.getCause().getClass());
		}
	}
}
