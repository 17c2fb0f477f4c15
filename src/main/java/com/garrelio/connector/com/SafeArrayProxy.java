/*
 * Gives a caller on any thread a SafeArray by creating and using a SafeArrayImpl only through the
 * ComManager's thread manager. Each constructor has the thread manager build the SafeArrayImpl
 * with the constructor matching its argument, then wraps the result. Each getter asks the thread
 * manager to call the SafeArrayImpl method of the same name and casts what comes back. The
 * ComManager stored in the wrapped object supplies the thread manager for every later call.
 */
package com.garrelio.connector.com;

import java.util.Date;

/**
 * A <code>SafeArray</code> implementation that forwards each call to a
 * <code>SafeArrayImpl</code> object through the COM thread manager of its
 * <code>ComManager</code>, as VariantProxy does for a Variant.
 */
public final class SafeArrayProxy implements SafeArray {

	/**
	 * The wrapped object. Every call except getPointer reaches it through the thread manager.
	 */
	private SafeArrayImpl impl;

	/**
	 * Wraps an existing SafeArrayImpl as is; impl must not be null, since every method
	 * dereferences it.
	 */
	protected SafeArrayProxy(SafeArrayImpl impl) {

		this.impl = impl;
	}

	protected SafeArrayProxy(final ComManager comManager, final boolean[] values) {

		// The Class array names the parameter types that pick which SafeArrayImpl constructor is
		// run, so it must match one declared there, here (ComManager, boolean[]).
		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, boolean[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final byte[] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, byte[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final int[] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, int[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final double[] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, double[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final long[] values) {

		// The longs are currencies scaled by 10,000, so 12500 stands for 1.25.
		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, long[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final Date[] values) {

		// SafeArrayImpl turns each Date into an OLE date double before making the VT_DATE array.
		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, Date[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final String[] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, String[].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final boolean[][] values) {

		// SafeArrayImpl lays the rows out one after another and uses the first row's length as the
		// column count for every row.
		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, boolean[][].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final byte[][] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, byte[][].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final int[][] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, int[][].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final double[][] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, double[][].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final long[][] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, long[][].class }));
	}

	protected SafeArrayProxy(final ComManager comManager, final String[][] values) {

		this((SafeArrayImpl) comManager.getThreadManager().newInstance(SafeArrayImpl.class, new Object[] { comManager, values }, new Class[] { ComManager.class, String[][].class }));
	}

	public final boolean[] getBooleanValues() {

		// The method is found by its name as a string, so renaming the SafeArrayImpl getter
		// without changing this literal is not caught at compile time.
		return (boolean[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getBooleanValues");
	}

	public final byte[] getByteValues() {

		return (byte[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getByteValues");
	}

	public final int[] getIntValues() {

		return (int[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getIntValues");
	}

	public final double[] getDoubleValues() {

		return (double[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDoubleValues");
	}

	public final long[] getCurrencyValues() {

		return (long[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getCurrencyValues");
	}

	public final Date[] getDateValues() {

		// The conversion from OLE date doubles to Date objects happens inside the SafeArrayImpl
		// call, on the thread manager's side.
		return (Date[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDateValues");
	}

	public final String[] getStringValues() {

		return (String[]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getStringValues");
	}

	public final boolean[][] getBoolean2DValues() {

		// SafeArrayImpl rebuilds the rows from the array's bounds, so each inner array has the
		// length of the second dimension.
		return (boolean[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getBoolean2DValues");
	}

	public final byte[][] getByte2DValues() {

		return (byte[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getByte2DValues");
	}

	public final int[][] getInt2DValues() {

		return (int[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getInt2DValues");
	}

	public final double[][] getDouble2DValues() {

		return (double[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDouble2DValues");
	}

	public final long[][] getCurrency2DValues() {

		return (long[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getCurrency2DValues");
	}

	public final String[][] getString2DValues() {

		return (String[][]) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getString2DValues");
	}

	public final int getVariantType() {

		// The thread manager returns an Object, so the int comes back boxed as an Integer and is
		// unboxed here.
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getVariantType")).intValue();
	}

	/**
	 * The pointer to the SAFEARRAY structure, read directly from impl.
	 */
	public final long getPointer() {

		// This makes no native call and only returns the stored pointer value, so it bypasses the
		// thread manager.
		return impl.getPointer();
	}
}
