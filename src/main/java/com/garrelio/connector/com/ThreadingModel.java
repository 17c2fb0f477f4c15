package com.garrelio.connector.com;

import com.garrelio.util.AbstractType;

/**
 * The <code>ThreadingModel</code> class lists the ways a thread can use COM, as passed to
 * {@link ComUtil#initialize(ComManager, ThreadingModel)} and
 * {@link ComUtil#uninitialize(ComManager, ThreadingModel)}.
 * 
 * @see ComUtil
 */
public final class ThreadingModel extends AbstractType {

	/**
	 * The thread uses the objects directly without initializing COM itself.
	 */
	public static final ThreadingModel NONE = new ThreadingModel(0);

	/**
	 * The thread initializes COM in a single-threaded apartment and uses the objects directly.
	 */
	public static final ThreadingModel APARTMENTTHREADED = new ThreadingModel(1);

	/**
	 * The thread initializes COM in the multithreaded apartment and uses the objects directly.
	 */
	public static final ThreadingModel MULTITHREADED = new ThreadingModel(2);

	/**
	 * The thread leaves COM to the daemon invoker thread, reached through proxies.
	 */
	public static final ThreadingModel DAEMON_THREAD = new ThreadingModel(3);

	/**
	 * The constructor is private, so the four constants are the only instances. The number is
	 * passed to AbstractType as the type's value.
	 */
	private ThreadingModel(int typeValue) {
		super(typeValue);
	}
}
