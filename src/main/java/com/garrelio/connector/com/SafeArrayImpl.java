package com.garrelio.connector.com;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * Wraps one native SAFEARRAY pointer. The SAFEARRAY belongs to the VARIANT that holds it, so the
 * pointer is registered with the ComManager's memory manager as a ClearedPointer: disposing of
 * the manager clears it without releasing anything.
 */
public class SafeArrayImpl implements SafeArray {

	// Factory

	/*
	 * Factory method to create an object from a <code>SAFEARRAY</code> pointer.
	 */
	protected static SafeArrayImpl create(ComManager comManager, long impl) {
		return new SafeArrayImpl(comManager, impl);
	}

	// Constructors and related methods

	// Held SAFEARRAY.
	private ClearedPointer handle;

	// Owning COM comManager.
	private ComManager comManager;

	private SafeArrayImpl(ComManager comManager, long impl) {
		this.comManager = comManager;
		// The pointer is registered before any other use, so the manager can clear it when it is
		// disposed.
		this.handle = (ClearedPointer) comManager.getMemoryManager().addNode(
				new ClearedPointer(impl));
	}

	public SafeArrayImpl(ComManager comManager, boolean[] values) {
		this(comManager, createImpl(VariantImpl.VT_BOOL, new int[] { values.length }, values));
	}

	public SafeArrayImpl(ComManager comManager, byte[] values) {
		this(comManager, createImpl(VariantImpl.VT_UI1, new int[] { values.length }, values));
	}

	public SafeArrayImpl(ComManager comManager, int[] values) {
		this(comManager, createImpl(VariantImpl.VT_I4, new int[] { values.length }, values));
	}

	public SafeArrayImpl(ComManager comManager, double[] values) {
		this(comManager, createImpl(VariantImpl.VT_R8, new int[] { values.length }, values));
	}

	/**
	 * The values are currencies, scaled by 10,000.
	 */
	public SafeArrayImpl(ComManager comManager, long[] values) {
		// Each value is the amount times 10,000; for example, 1.25 is passed as 12500.
		this(comManager, createImpl(VariantImpl.VT_CY, new int[] { values.length }, values));
	}

	public SafeArrayImpl(ComManager comManager, Date[] values) {
		// Dates reach native code as OLE date doubles, converted here one by one, as VT_DATE
		// expects.
		this(comManager, createImpl(VariantImpl.VT_DATE, new int[] { values.length }, toOleDates(values)));
	}

	public SafeArrayImpl(ComManager comManager, String[] values) {
		this(comManager, createImpl(VariantImpl.VT_BSTR, new int[] { values.length }, values));
	}

	public SafeArrayImpl(ComManager comManager, boolean[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_BOOL, values, boolean.class));
	}

	public SafeArrayImpl(ComManager comManager, byte[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_UI1, values, byte.class));
	}

	public SafeArrayImpl(ComManager comManager, int[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_I4, values, int.class));
	}

	public SafeArrayImpl(ComManager comManager, double[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_R8, values, double.class));
	}

	public SafeArrayImpl(ComManager comManager, long[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_CY, values, long.class));
	}

	public SafeArrayImpl(ComManager comManager, String[][] values) {
		this(comManager, createMatrix(VariantImpl.VT_BSTR, values, String.class));
	}

	/*
	 * The rows of a matrix are passed to native code one after the other; values[i][j] is the
	 * element at (i, j). Every row has the length of the first.
	 */
	private static long createMatrix(int type, Object[] rows, Class elementType) {
		// A matrix with no rows has zero columns, which gives bounds {0, 0}.
		int columns = (rows.length == 0) ? 0 : Array.getLength(rows[0]);
		Object values = Array.newInstance(elementType, rows.length * columns);
		for (int i = 0; i < rows.length; i++) {
			// The rows are laid end to end, so {{1, 2, 3}, {4, 5, 6}} becomes {1, 2, 3, 4, 5, 6}
			// with bounds {2, 3}. A row longer than the first is cut to the first row's length. A
			// shorter row makes arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(rows[i], 0, values, i * columns, columns);
		}
		return createImpl(type, new int[] { rows.length, columns }, values);
	}

	/*
	 * Creates a SAFEARRAY of the given element type and bounds from a Java array of the matching
	 * kind: boolean[], byte[], int[], double[] (R8 and DATE), long[] (CY) or String[].
	 */
	private static native long createImpl(int type, int[] bounds, Object values);

	private static double[] toOleDates(Date[] dates) {
		double[] values = new double[dates.length];
		for (int i = 0; i < dates.length; i++) {
			values[i] = VariantImpl.toOleDate(dates[i]);
		}
		return values;
	}

	public ComManager getComManager() {
		return comManager;
	}

	public long getPointer() {
		// The pointer is read from the registered handle in Java; no native call is made.
		return handle.getPointer();
	}

	// Values, each element converted to the requested type

	public boolean[] getBooleanValues() {
		return (boolean[]) getValuesImpl(getPointer(), VariantImpl.VT_BOOL, 1);
	}

	public byte[] getByteValues() {
		return (byte[]) getValuesImpl(getPointer(), VariantImpl.VT_UI1, 1);
	}

	public int[] getIntValues() {
		return (int[]) getValuesImpl(getPointer(), VariantImpl.VT_I4, 1);
	}

	public double[] getDoubleValues() {
		return (double[]) getValuesImpl(getPointer(), VariantImpl.VT_R8, 1);
	}

	public long[] getCurrencyValues() {
		return (long[]) getValuesImpl(getPointer(), VariantImpl.VT_CY, 1);
	}

	public Date[] getDateValues() {
		// VT_DATE elements come back as OLE date doubles and are turned into Date objects here.
		double[] values = (double[]) getValuesImpl(getPointer(), VariantImpl.VT_DATE, 1);
		Date[] dates = new Date[values.length];
		for (int i = 0; i < values.length; i++) {
			dates[i] = VariantImpl.toDate(values[i]);
		}
		return dates;
	}

	public String[] getStringValues() {
		return (String[]) getValuesImpl(getPointer(), VariantImpl.VT_BSTR, 1);
	}

	public boolean[][] getBoolean2DValues() {
		return (boolean[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_BOOL, 2), boolean[].class);
	}

	public byte[][] getByte2DValues() {
		return (byte[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_UI1, 2), byte[].class);
	}

	public int[][] getInt2DValues() {
		return (int[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_I4, 2), int[].class);
	}

	public double[][] getDouble2DValues() {
		return (double[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_R8, 2), double[].class);
	}

	public long[][] getCurrency2DValues() {
		return (long[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_CY, 2), long[].class);
	}

	public String[][] getString2DValues() {
		return (String[][]) toMatrix(getValuesImpl(getPointer(), VariantImpl.VT_BSTR, 2), String[].class);
	}

	/*
	 * Cuts the elements, given row after row, into the rows of the array's bounds.
	 */
	private Object[] toMatrix(Object values, Class rowType) {
		int[] bounds = getBoundsImpl(getPointer());
		// bounds[0] is the number of rows and bounds[1] the number of columns.
		Object[] rows = (Object[]) Array.newInstance(rowType, bounds[0]);
		for (int i = 0; i < rows.length; i++) {
			// getComponentType turns the row type into the element type; for example, int[]
			// becomes int.
			rows[i] = Array.newInstance(rowType.getComponentType(), bounds[1]);
			// Row i starts at element i * bounds[1]. With bounds {2, 3}, row 1 is elements 3 to 5.
			System.arraycopy(values, i * bounds[1], rows[i], 0, bounds[1]);
		}
		return rows;
	}

	/*
	 * Returns copies of the elements of an array of the given number of dimensions, converted
	 * to the given type, row after row, in the Java array kind that createImpl takes.
	 */
	private static native Object getValuesImpl(long impl, int type, int dimensions);

	private static native int[] getBoundsImpl(long impl);

	public int getVariantType() {
		return getVariantTypeImpl(getPointer());
	}

	private static native int getVariantTypeImpl(long impl);
}
