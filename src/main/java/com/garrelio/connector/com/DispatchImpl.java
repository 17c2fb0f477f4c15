package com.garrelio.connector.com;

/**
 * Wraps one IDispatch pointer. The handle is registered with the ComManager's memory manager so
 * the pointer is released on dispose, on finalization, or when the manager is disposed.
 */
public class DispatchImpl implements Dispatch {

	// Factory

	/*
	 * Factory method to create an object from an <code>IDispatch</code>
	 * pointer.
	 */
	protected static DispatchImpl create(ComManager comManager, long impl) {
		return new DispatchImpl(comManager, impl);
	}

	// Constructors and related methods

	// Held IDispatch.
	private DispatchPointer handle;

	// Owning COM comManager.
	private ComManager comManager;

	private DispatchImpl(ComManager comManager, long impl) {
		this.comManager = comManager;
		// Registering with the memory manager lets ComManager.dispose release this pointer even if
		// this object is never disposed.
		this.handle = (DispatchPointer) comManager.getMemoryManager().addNode(
				new DispatchPointer(impl));
	}

	public DispatchImpl(ComManager comManager, String progID) {
		this.comManager = comManager;
		// Native creation from a progID happens on the constructing thread.
		long impl = createDispatch(progID);
		this.handle = (DispatchPointer) comManager.getMemoryManager().addNode(
				new DispatchPointer(impl));
	}

	private native long createDispatch(String progID);

	public ComManager getComManager() {
		return comManager;
	}

	public long getPointer() {
		// Once released, the pointer reads as 0 and is passed to native calls as 0.
		if (handle == null) {
			return 0;
		} else {
			return handle.getPointer();
		}
	}

	// Query interface

	public Dispatch queryInterface(String iid) {
		long impl;
		if ((impl = queryInterfaceImpl(getPointer(), iid)) != 0) {
			// The queried interface becomes a separately owned DispatchImpl, with its own release.
			return new DispatchImpl(comManager, impl);
		} else {
			return null;
		}
	}

	private native long queryInterfaceImpl(long impl, String iid);

	public Dispatch queryInterface(int iid) {
		long impl;
		if ((impl = queryInterfaceImpl(getPointer(), iid)) != 0) {
			return new DispatchImpl(comManager, impl);
		} else {
			return null;
		}
	}

	private native long queryInterfaceImpl(long impl, int iid);

	public boolean isInstanceOf(String iid) {
		return isInstanceOfImpl(getPointer(), iid);
	}

	private native boolean isInstanceOfImpl(long impl, String iid);

	public boolean isInstanceOf(int iid) {
		return isInstanceOfImpl(getPointer(), iid);
	}

	private native boolean isInstanceOfImpl(long impl, int iid);

	// Getters

	public int getIdOfName(String name) {
		int[] ids;
		// 2048 is the locale ID passed to the native dispatch calls
		if ((ids = getIdsOfNamesImpl(getPointer(), 2048,
				new String[] { name })) != null && ids.length == 1) {
			return ids[0];
		} else {
			throw new ComponentObjectModelException("Unable to get the ID for '"
					+ name + "'");
		}
	}

	public int[] getIdsOfNames(String[] names) {
		return getIdsOfNamesImpl(getPointer(),
				2048, names);
	}

	private native int[] getIdsOfNamesImpl(long impl, int localeId,
			String[] names);

	// Setter

	public void invokeSetter(String propertyName, Variant arg) {
		invoke(propertyName, 4 /* DISPATCH_PROPERTYPUT */,
				new Variant[] { arg });
	}

	public void invokeSetter(String propertyName, Variant[] args) {
		invoke(propertyName, 4 /* DISPATCH_PROPERTYPUT */, args);
	}

	public void invokeSetterRef(String propertyName, Variant[] args) {
		invoke(propertyName, 8 /* DISPATCH_PROPERTYPUTREF */, args);
	}

	// Invoke methods

	public Variant invokeGetter(String propertyName) {
		return invoke(propertyName, 2 /* DISPATCH_PROPERTYGET */,
				null);
	}

	public Variant invokeGetter(String propertyName, Variant[] args) {
		return invoke(propertyName, 2 /* DISPATCH_PROPERTYGET */,
				args);
	}

	public Variant invokeMethod(String methodName) {
		return invoke(methodName, 1 /* DISPATCH_METHOD */, null);
	}

	public Variant invokeMethod(String methodName, Variant[] args) {
		return invoke(methodName, 1 /* DISPATCH_METHOD */, args);
	}

	public Variant invoke(String methodName, int flag, Variant[] args) {
		// Each call resolves the name to an ID first, costing one extra native round trip per
		// invocation.
		return invoke(getIdOfName(methodName), flag, args);
	}

	protected Variant invoke(int memberId, int flag, Variant[] args) {
		long impl;
		// Zero from native code means no result value, so null is returned; for example, a void
		// method returns null.
		if ((impl = invokeImpl(getPointer(), memberId,
				2048, flag, args)) != 0) {
			return VariantImpl.create(comManager, impl);
		}
		return null;
	}

	private native long invokeImpl(long impl, int memberId, int localeId,
			int flag, Variant[] args);

	protected void finalize() {
		release();
	}

	public void dispose() {
		release();
	}

	public void release() {
		DispatchPointer p;
		// The handle is swapped out under lock so that dispose and finalize running at the same
		// time hand it over only once; the second caller passes null to removeNode().
		synchronized(this) {
			p = handle;
			handle = null;
		}
		// This runs outside the lock, so the memory manager's release does not hold this object's
		// monitor.
		comManager.getMemoryManager().removeNode(p);
	}

	public static void release(ComManager comManager, long impl) {
		if (impl != 0) {
			ComManagerFactory manager = comManager.getThreadManager();
			// On an uninitialized thread the release is repeated elsewhere by reflective re-entry
			// into this same method.
			if (manager.isThreadInitialized()) {
				releaseImpl(impl);
			} else {
				manager.invokeStaticMethod(DispatchImpl.class, "release", new Object[] { comManager,
						new Long(impl) }, new Class[] {
						ComManager.class, long.class });
			}
		}
	}

	/*
	 * Releases an <code>IDispatch</code> interface.
	 * 
	 * @param p an <code>IDispatch</code> pointer.
	 */
	private static native void releaseImpl(long p);
}
