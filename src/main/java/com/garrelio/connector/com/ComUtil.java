package com.garrelio.connector.com;

import com.garrelio.util.AbstractType;

import java.util.Date;

/** 
 * The <code>ComUtil</code> class contains static methods that are sometime
 * necessary when working with some COM server.
 * 
 * <table border="1">
 *   <tr><td><b>Platform</b></td><td><b>Support</b></td></tr>
 *   <tr><td>Microsoft Windows</td><td>Supported</td></tr>
 * </table>
 * 
 * @see Dispatch
 */
public final class ComUtil {
	
	// Do not create.
	private ComUtil() {
		
	}
	
	/**
	 * Throws a bare RuntimeException with no message when comManager is null.
	 */
	public static final void check1(ComManager comManager) {
		if (comManager == null) {
			throw new RuntimeException();
		}
	}
	
	/**
	 * Concurrency model value passed to initializeImpl_1 for the multithreaded case.
	 */
	private static int multiThreaded = 0;
	
	/**
	 * Concurrency model value passed to initializeImpl_1 for the apartment-threaded case.
	 */
	private static int apartmentThreaded = 2;
	
	/**
	 * A null comManager is ignored, so this may be called unconditionally during shutdown.
	 */
	public static final void disposeDaemonThread(ComManager comManager) {
		if (comManager != null) {
			comManager.getThreadManager().stopInvokerThread();
		}
	}
	
	public static final void initialize(ComManager comManager, ThreadingModel threadingModel) {
		comManager.getThreadManager().initializeThreading(threadingModel);
	}
	
	public static final void uninitialize(ComManager comManager, ThreadingModel threadingModel) {
		comManager.getThreadManager().uninitializeThreading(threadingModel);
	}
	
	/*
	 * Initializes the COM library for use by the calling thread, sets the
	 * thread's concurrency model, and creates a new apartment for the
	 * thread if one is required.
	 */
	protected static final void initializeMultiThreaded() {
		initializeImpl_1(multiThreaded);
	}
	
	/*
	 * Initializes the COM library for use by the calling thread, sets
	 * the thread's concurrency model, and creates a new apartment
	 * for the thread if one is required.
	 */
	protected static final void initializeApartmentThreaded() {
		initializeImpl_1(apartmentThreaded);
	}
	
	/*
	 * Initializes the COM library for use by the calling thread, sets
	 * the thread's concurrency model, and creates a new apartment
	 * for the thread if one is required.
	 * @param concurrencyModel the concurrency model.
	 */
	private static native void initializeImpl_1(int concurrencyModel);
	
	/*
	 * Uninitializes the COM library on the calling thread.
	 */
	protected static final void uninitializeThread() {
		// Runs a collection first so finalizers of pending Dispatch objects can release their
		// pointers before COM is uninitialized on this thread.
		System.gc();
		uninitializeImpl();
	}
	
	private static native void uninitializeImpl();
	
	/**
	 * <p>
	 * Queries for a running COM object using the name of the object
	 * within the <tt>Running Object Table (ROT)</tt>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param name the item name of an object.
	 * 
	 * @return Dispatch the requested running COM object, or <code>null</code>
	 * if the object was not found.
	 * 
	 * @see #getRunningObjects(ComManager, String) 
	 */
	public static final Dispatch getFirstRunningObject(ComManager comManager, String name) {
		// On an initialized thread the native call is made on this thread; otherwise the call is
		// re-invoked on another thread through the thread manager, using reflection on this same
		// method.
		if (comManager.getThreadManager().isThreadInitialized()) {
			long impl;
			// Zero from native code means the name was not found, which maps to a null result.
			if ((impl = getFirstRunningObjectImpl(name)) != 0) {
				return toDispatch(comManager, impl);
			} else {
				return null;
			}
		} else {
			// The result built on the other thread is wrapped in a DispatchProxy so later calls
			// from this thread are routed back through the proxy; a null result stays null.
			DispatchImpl running = (DispatchImpl) comManager.getThreadManager().invokeStaticMethodNoWait(
					ComUtil.class,
					"getFirstRunningObject", new Object[] {comManager, name},
					new Class[] {
						ComManager.class,
						String.class
					});
			return running == null ? null : new DispatchProxy(running);
		}
	}
	
	/*
	 * Called by the calling thread to queries for a running COM object
	 * using the name of the object within the <tt>Running Object Table (ROT)</tt>.
	 * @param itemName name of the object.
	 * @return Dispatch pointer to the requested running COM object, or 0
	 * if the object was not found.
	 */
	private static native long getFirstRunningObjectImpl(String itemName);
	
	/**
	 * <p>
	 * Queries for a running COM object using the type of the object.
	 * within the <tt>Running Object Table (ROT)</tt>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param typeValue the object's <code>type value</code>.
	 * 
	 * @return Dispatch a free running COM object, <code>null</code> if 
	 * not found.
	 * 
	 * @see #getRunningObjects(ComManager, int) 
	 */
	public static final Dispatch getFirstRunningObject(ComManager comManager, int typeValue) {
		// Same thread routing as the String overload; the int is boxed so it can travel through
		// the reflective call, which is matched against int.class.
		if (comManager.getThreadManager().isThreadInitialized()) {
			long impl;
			if ((impl = getFirstRunningObjectImpl(typeValue)) != 0) {
				return toDispatch(comManager, impl);
			} else {
				return null;
			}
		} else {
			DispatchImpl running = (DispatchImpl) comManager.getThreadManager().invokeStaticMethodNoWait(
					ComUtil.class,
					"getFirstRunningObject", new Object[] {comManager, new Integer(typeValue)},
					new Class[] {
						ComManager.class, int.class
					});
			return running == null ? null : new DispatchProxy(running);
		}
	}
	
	/*
	 * Called by the calling thread to get a free running COM object.
	 * @param typeValue type value of the free running object.
	 * @return Dispatch pointer to the requested running COM object, or 0
	 * if the object was not found.
	 */
	private static native long getFirstRunningObjectImpl(int typeValue);
	
	/**
	 * <p>
	 * Returns all the running COM objects matched using the name of the
	 * object.
	 * </p>
	 *   
	 * @param comManager the COM manager to be used.
	 * @param name the item name of an object.
	 * 
	 * @return Dispatch[] all running COM objects matching <code>name</code>.
	 * 
	 * @see #getFirstRunningObject(ComManager, String)
	 */
	public static final Dispatch[] getRunningObjects(ComManager comManager, String name) {
		if (comManager.getThreadManager().isThreadInitialized()) {
			long[] impls;
			// A null or empty native result is reported as null, never as an empty array.
			if ((impls = getRunningObjectsImpl(name)) != null && impls.length > 0) {
				return toDispatches(comManager, impls);
			} else {
				return null;
			}
		} else {
			// Each element returned from the other thread is wrapped in a DispatchProxy by
			// wrapDispatches.
			return wrapDispatches((Dispatch[]) comManager.getThreadManager().invokeStaticMethodNoWait(
					ComUtil.class,
					"getRunningObjects", new Object[] {comManager, name},
					new Class[] {
						ComManager.class,
						String.class
					}));
		}
	}
	
	/*
	 * Called by the calling thread to returns all the running COM objects
	 * matched using the name of the object.
	 * @param itemName name of the object.
	 * @return Dispatch[] pointers to the requested running COM objects.
	 */
	private static native long[] getRunningObjectsImpl(String itemName);
	
	/**
	 * <p>
	 * Returns all the running COM objects matched using the
	 * type of the object.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param typeValue the <code>type value</code> of the object.
	 * 
	 * @return Dispatch[] all running COM objects matching <code>typeValue</code>.
	 * 
	 * @see #getFirstRunningObject(ComManager, int)
	 */
	public static final Dispatch[] getRunningObjects(ComManager comManager, int typeValue) {
		// Same routing and null-for-empty rule as the String overload.
		if (comManager.getThreadManager().isThreadInitialized()) {
			long[] impls;
			if ((impls = getRunningObjectsImpl(typeValue)) != null && impls.length > 0) {
				return toDispatches(comManager, impls);
			} else {
				return null;
			}
		} else {
			return wrapDispatches((Dispatch[]) comManager.getThreadManager().invokeStaticMethodNoWait(
					ComUtil.class,
					"getRunningObjects", new Object[] {comManager, new Integer(typeValue)},
					new Class[] {
						ComManager.class, int.class
					}));
		}
	}
	
	/*
	 * Called by the calling thread to returns all the running COM objects
	 * matched using the type of the object.
	 * @param typeValue type value of the running objects.
	 * @return Dispatch[] pointers to the requested running COM objects.
	 */
	private static native long[] getRunningObjectsImpl(int typeValue);
	
	/**
	 * Every element is cast to DispatchImpl, so the array must come from the thread-routed call,
	 * where each element is a DispatchImpl.
	 */
	private static Dispatch[] wrapDispatches(Dispatch[] impls) {
		Dispatch[] dispatches;
		// Null or empty input gives null, matching the callers' contract.
		if (impls != null && impls.length > 0) {
			dispatches = new Dispatch[impls.length];
			for (int i = 0; i < impls.length; i++) {
				dispatches[i] = new DispatchProxy((DispatchImpl) impls[i]);
			}
			return dispatches;
		} else {
			return null;
		}
	}
	
	/**
	 * Each pointer becomes its own Dispatch owned by comManager; for example, three pointers give
	 * an array of three Dispatch objects.
	 */
	private static Dispatch[] toDispatches(ComManager comManager, long[] impls) {
		Dispatch[] dispatches;
		if (impls != null && impls.length > 0) {
			dispatches = new Dispatch[impls.length];
			for (int i = 0; i < impls.length; i++) {
				dispatches[i] = toDispatch(comManager, impls[i]);
			}
			return dispatches;
		} else {
			return null;
		}
	}
	
	/**
	 * <p>
	 * Creates the <code>Dispatch</code> object associated with the <code>progID</code>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param progID the progID of the object.
	 * @return the requested Dispatch object.
	 */
	public static final Dispatch createDispatch(ComManager comManager, String progID) {
		// Creation goes through the thread manager, so the object may be built on a different
		// thread than the caller's.
		return comManager.getThreadManager().createDispatch(progID);
	}
	
	/**
	 * <p>
	 * Creates the <code>Dispatch</code> object from a <code>COM IDispatch</code>
	 * pointer.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param impl the COM IDispatch pointer.
	 * @return the requested Dispatch object.
	 * 
	 * @see Dispatch#getPointer()
	 */
	protected static final Dispatch toDispatch(ComManager comManager, long impl) {
		// The resulting object is owned by comManager and is released when that manager is
		// disposed.
		return comManager.getThreadManager().dispatchFromPointer(impl);
	}
	
	/**
	 * <p>
	 * Creates a <code>Variant</code> holding the given <code>Dispatch</code>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be held by the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(Dispatch, AbstractType)
	 * @see #createVariant(Dispatch, int)
	 * @see #createVariant(Dispatch, double)
	 * @see #createVariant(Dispatch, boolean)
	 * @see #createVariant(Dispatch, String)
	 * @see #createVariant(Dispatch, Date)
	 * @see #createVariant(Dispatch, Dispatch)
	 * @see #createVariant(Dispatch, boolean[])
	 * @see #createVariant(Dispatch, byte[])
	 * @see #createVariant(Dispatch, int[])
	 * @see #createVariant(Dispatch, double[])
	 * @see #createVariant(Dispatch, long[])
	 * @see #createVariant(Dispatch, String[])
	 * @see #createVariant(Dispatch, boolean[][])
	 * @see #createVariant(Dispatch, byte[][])
	 * @see #createVariant(Dispatch, int[][])
	 * @see #createVariant(Dispatch, double[][])
	 * @see #createVariant(Dispatch, long[][])
	 * @see #createVariant(Dispatch, String[][])
	 */
	public static final Variant createVariant(Dispatch dispatch) {
		// The new Variant belongs to the same ComManager as dispatch; dispatch must not be null.
		return createVariant(dispatch.getComManager(), dispatch);
	}
	
	/**
	 * <p>
	 * Creates a null <code>Variant</code>, i.e. treated like
	 * a NULL value in Visual Basic.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 * @see Variant#setNull()
	 */
	public static final Variant createNullVariant(Dispatch dispatch) {
		return createNullVariant(dispatch.getComManager());
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> holding the <code>type value</code>
	 * of the given type.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param typeValue the type whose value is stored in the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, int)
	 */
	public static final Variant createVariant(Dispatch dispatch, AbstractType typeValue) {
		// Only the numeric type value is stored; the AbstractType itself is not kept.
		return createVariant(dispatch.getComManager(), typeValue.getTypeValue());
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>int</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, int)
	 */
	public static final Variant createVariant(Dispatch dispatch, int value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>double</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, double)
	 */
	public static final Variant createVariant(Dispatch dispatch, double value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>boolean</b>.
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, boolean)
	 */
	public static final Variant createVariant(Dispatch dispatch, boolean value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>String</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, String)
	 */
	public static final Variant createVariant(Dispatch dispatch, String value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>Date</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, Date)
	 */
	public static final Variant createVariant(Dispatch dispatch, Date value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>Dispatch</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, Dispatch)
	 */
	public static final Variant createVariant(Dispatch dispatch, Dispatch value) {
		return createVariant(dispatch.getComManager(), value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of booleans.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, boolean[])
	 */
	public static final Variant createVariant(Dispatch dispatch, boolean[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of bytes.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, byte[])
	 */
	public static final Variant createVariant(Dispatch dispatch, byte[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of integers.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, int[])
	 */
	public static final Variant createVariant(Dispatch dispatch, int[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of doubles.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, double[])
	 */
	public static final Variant createVariant(Dispatch dispatch, double[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of longs.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, long[])
	 */
	public static final Variant createVariant(Dispatch dispatch, long[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of dates.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, Date[])
	 */
	public static final Variant createVariant(Dispatch dispatch, Date[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of strings.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, String[])
	 */
	public static final Variant createVariant(Dispatch dispatch, String[] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of booleans.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, boolean[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, boolean[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of bytes.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, byte[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, byte[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of integers.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, int[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, int[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of doubles.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, double[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, double[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of longs.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, long[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, long[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param dispatch the Dispatch object to be used.
	 * @param values an array of strings.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, String[][])
	 */
	public static final Variant createVariant(Dispatch dispatch, String[][] values) {
		return createVariant(dispatch.getComManager(), values);
	}
	
	/**
	 * <p>
	 * Creates an empty <tt>Variant</tt>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager, int)
	 * @see #createVariant(ComManager, double)
	 * @see #createVariant(ComManager, boolean)
	 * @see #createVariant(ComManager, String)
	 * @see #createVariant(ComManager, Date)
	 * @see #createVariant(ComManager, Dispatch)
	 * @see #createVariant(ComManager, boolean[])
	 * @see #createVariant(ComManager, byte[])
	 * @see #createVariant(ComManager, int[])
	 * @see #createVariant(ComManager, double[])
	 * @see #createVariant(ComManager, long[])
	 * @see #createVariant(ComManager, String[])
	 * @see #createVariant(ComManager, boolean[][])
	 * @see #createVariant(ComManager, byte[][])
	 * @see #createVariant(ComManager, int[][])
	 * @see #createVariant(ComManager, double[][])
	 * @see #createVariant(ComManager, long[][])
	 * @see #createVariant(ComManager, String[][])
	 */
	public static final Variant createVariant(ComManager comManager) {
		return comManager.getThreadManager().createEmptyVariant();
	}
	
	/**
	 * <p>
	 * Creates a null <code>Variant</code>, i.e. treated like
	 * a NULL value in Visual Basic.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 * @see Variant#setNull()
	 */
	public static final Variant createNullVariant(ComManager comManager) {
		Variant variant = createVariant(comManager);
		variant.setNull();
		return variant;
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>int</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, int value) {
		return comManager.getThreadManager().createIntVariant(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>double</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, double value) {
		return comManager.getThreadManager().createDoubleVariant(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>boolean</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, boolean value) {
		return comManager.getThreadManager().createBooleanVariant(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>String</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, String value) {
		// Strings go through createStringVariant on the thread manager.
		return comManager.getThreadManager().createStringVariant(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>Date</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, Date value) {
		return comManager.getThreadManager().createDateVariant(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>Dispatch</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param value the value of the Variant.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, Dispatch value) {
		return comManager.getThreadManager().createDispatchVariant(value);
	}
	
	/**
	 * Shared by all the array overloads: the array is first converted to a SafeArray, then wrapped
	 * in a Variant.
	 */
	protected static final Variant createVariant(ComManager comManager, SafeArray value) {
		return comManager.getThreadManager().createArrayVariant(value);
	}
	
	/**
	 * Wraps an existing native VARIANT pointer rather than creating a new value.
	 */
	protected static final Variant toVariant(ComManager comManager, long value) {
		return comManager.getThreadManager().variantFromPointer(value);
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of booleans.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, boolean[] values) {
		// Builds two managed objects, the SafeArray and the Variant, both owned by comManager.
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of bytes.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, byte[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of integers.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, int[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of doubles.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, double[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of longs.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, long[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of dates.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, Date[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of strings.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, String[] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of booleans.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, boolean[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of bytes.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, byte[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of integers.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, int[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of doubles.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, double[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <b>SafeArray</b>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of longs.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, long[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates a <tt>Variant</tt> with a value of
	 * type <tt>SafeArray</tt>.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of strings.
	 * @return the requested Variant object.
	 * 
	 * @see #createVariant(ComManager)
	 */
	public static final Variant createVariant(ComManager comManager, String[][] values) {
		return createVariant(comManager, createSafeArray(comManager, values));
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> from a <code>COM SAFEARRAY</code>
	 * pointer.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param impl the <code>COM SAFEARRAY</code> pointer. 
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #createVariant(ComManager, int)
	 * @see #createVariant(ComManager, double)
	 * @see #createVariant(ComManager, boolean)
	 * @see #createVariant(ComManager, String)
	 * @see #createVariant(ComManager, Date)
	 * @see #createVariant(ComManager, Dispatch)
	 * @see #createVariant(ComManager, boolean[])
	 * @see #createVariant(ComManager, byte[])
	 * @see #createVariant(ComManager, int[])
	 * @see #createVariant(ComManager, double[])
	 * @see #createVariant(ComManager, long[])
	 * @see #createVariant(ComManager, String[])
	 * @see #createVariant(ComManager, boolean[][])
	 * @see #createVariant(ComManager, byte[][])
	 * @see #createVariant(ComManager, int[][])
	 * @see #createVariant(ComManager, double[][])
	 * @see #createVariant(ComManager, long[][])
	 * @see #createVariant(ComManager, String[][])
	 * @see SafeArray#getPointer
	 */
	protected static final SafeArray toSafeArray(ComManager comManager, long impl) {
		// Wraps an existing native SAFEARRAY pointer in an object owned by comManager.
		return comManager.getThreadManager().safeArrayFromPointer(impl);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of booleans.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of booleans.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, boolean[] values) {
		return comManager.getThreadManager().createBooleanArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of bytes.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of bytes.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, byte[] values) {
		return comManager.getThreadManager().createByteArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of integers.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of integers.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, int[] values) {
		return comManager.getThreadManager().createIntArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of doubles.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of doubles.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, double[] values) {
		return comManager.getThreadManager().createDoubleArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of longs.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of longs.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, long[] values) {
		return comManager.getThreadManager().createLongArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of dates.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of dates.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, Date[] values) {
		return comManager.getThreadManager().createDateArray(values);
	}
	
	/**
	 * <p>
	 * Creates a <tt>SafeArray</tt> based on a one-dimensional array
	 * of strings.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of strings.
	 * @return the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, String[] values) {
		return comManager.getThreadManager().createStringArray(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array
	 * booleans.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of booleans.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, boolean[][] values) {
		// Two-dimensional input is passed as is; any rules about row lengths are applied by the
		// thread manager.
		return comManager.getThreadManager().createBooleanMatrix(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array
	 * bytes.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of bytes.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, byte[][] values) {
		return comManager.getThreadManager().createByteMatrix(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array
	 * integers.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of integers.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, int[][] values) {
		return comManager.getThreadManager().createIntMatrix(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array
	 * values doubles.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of doubles.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, double[][] values) {
		return comManager.getThreadManager().createDoubleMatrix(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array
	 * longs.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of longs.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, long[][] values) {
		return comManager.getThreadManager().createLongMatrix(values);
	}
	
	/**
	 * <p>
	 * Creates an <tt>SafeArray</tt> based on a two-dimensional of array of
	 * strings.
	 * </p>
	 * 
	 * @param comManager the COM manager to be used.
	 * @param values an array of strings.
	 * @return SafeArray the requested SafeArray object.
	 * 
	 * @see #toSafeArray(ComManager, long)
	 */
	protected static final SafeArray createSafeArray(ComManager comManager, String[][] values) {
		return comManager.getThreadManager().createStringMatrix(values);
	}
}
