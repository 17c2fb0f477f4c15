package com.garrelio.connector.com;

/**
 * The <code>ComManager</code> class provides support for COM operations.
 * 
 * <tt>ComManager</tt> instances can be created manually and disposed
 * of at any time. Disposing of an instance directly will dispose
 * of all objects created by that instance.
 * 
 * <p>The following example demonstrates how a <tt>ComManager</tt> can be used.
 * 
 * <blockquote><pre>
 * ComManager comManager = new ComManager();
 * try {
 *    // Use COM comManager...
 * } finally {
 *    comManager.dispose();
 * }
 * </pre></blockquote></p>
 *
 * <table border="1">
 *   <tr><td><b>Platform</b></td><td><b>Support</b></td></tr>
 *   <tr><td>Microsoft Windows</td><td>Supported</td></tr>
 * </table>
 * 
 * @see Dispatch
 * @see Variant
 * @see SafeArray
 */
public class ComManager {
	
	static {
		ConnectorLibrary.ensureLoaded();
	}
	
	// Thread manager. 
	private ComManagerFactory threadManager = new ComManagerFactory(this);
	
	// Memory manager.
	private ComPointerList memoryManager = new ComPointerList(this);
	
	// Disposal flag.
	private boolean disposed = false;
	
	/*
	 * Returns the <code>ThreadManager</code>.
	 */
	protected ComManagerFactory getThreadManager() {
		// Every ComUtil and DispatchImpl call reaches the COM layer through this getter, so a
		// disposed manager fails here rather than in native code.
		if (disposed) {
			throw new ComponentObjectModelException("The object has been disposed");
		} else {
			return threadManager;
		}
	}
	
	/*
	 * Returns the <code>MemoryManager</code>.
	 */
	protected ComPointerList getMemoryManager() {
		if (disposed) {
			throw new ComponentObjectModelException("The object has been disposed");
		} else {
			return memoryManager;
		}
	}
	
	/**
	 * Disposes of all objects created by this instance.
	 */
	public void dispose() {
		// The memory manager is emptied before the thread manager is shut down, so releases it
		// triggers can still be routed through the thread manager.
		memoryManager.releaseAll();
		threadManager.stopInvokerThread();
		// Set last so the getters above keep working while disposal runs; afterwards every getter
		// throws ComponentObjectModelException.
		disposed = true;
	}
}
