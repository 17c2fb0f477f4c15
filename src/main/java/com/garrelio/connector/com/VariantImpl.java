package com.garrelio.connector.com;

import java.util.Date;

/**
 * Wraps one native VARIANT pointer, as DispatchImpl wraps an IDispatch pointer. The pointer is
 * registered with the ComManager's memory manager through a VariantHandle, so the VARIANT is
 * released on dispose or when the manager is disposed. The value itself lives in the VARIANT.
 */
public class VariantImpl implements Variant {

	// VARTYPEs of OLE Automation.
	static final int VT_EMPTY = 0;
	static final int VT_NULL = 1;
	static final int VT_I2 = 2;
	static final int VT_I4 = 3;
	static final int VT_R4 = 4;
	static final int VT_R8 = 5;
	static final int VT_CY = 6;
	static final int VT_DATE = 7;
	static final int VT_BSTR = 8;
	static final int VT_ERROR = 10;
	static final int VT_BOOL = 11;
	static final int VT_UI1 = 17;
	/**
	 * Or'ed with a base type, as in VT_I4 | VT_BYREF, this selects the by-reference form of that
	 * type.
	 */
	static final int VT_BYREF = 0x4000;

	// Factory

	/*
	 * Factory method to create an object from a <code>VARIANT</code> pointer.
	 */
	protected static VariantImpl create(ComManager comManager, long impl) {
		return new VariantImpl(comManager, impl);
	}

	/**
	 * Creates an empty VARIANT.
	 */
	public static VariantImpl createEmpty(ComManager comManager) {
		return new VariantImpl(comManager, createImpl());
	}

	// Constructors and related methods

	// Held VARIANT.
	private VariantHandle handle;

	// Owning COM comManager.
	private ComManager comManager;

	private VariantImpl(ComManager comManager, long impl) {
		this.comManager = comManager;
		// Registering with the memory manager lets ComManager.dispose release this VARIANT even
		// if this object is never disposed.
		this.handle = (VariantHandle) comManager.getMemoryManager().addNode(
				new VariantHandle(impl));
	}

	public VariantImpl(ComManager comManager, int value) {
		// The VARIANT must exist and be registered before setInt writes into it through
		// getPointer. The same holds for each constructor below.
		this(comManager, createImpl());
		setInt(value);
	}

	public VariantImpl(ComManager comManager, double value) {
		this(comManager, createImpl());
		setDouble(value);
	}

	public VariantImpl(ComManager comManager, boolean value) {
		this(comManager, createImpl());
		setBoolean(value);
	}

	public VariantImpl(ComManager comManager, String value) {
		this(comManager, createImpl());
		setString(value);
	}

	public VariantImpl(ComManager comManager, Date value) {
		this(comManager, createImpl());
		setDate(value);
	}

	public VariantImpl(ComManager comManager, Dispatch value) {
		this(comManager, createImpl());
		setDispatch(value);
	}

	/**
	 * The VARIANT takes over the SAFEARRAY and frees it when it is cleared.
	 */
	public VariantImpl(ComManager comManager, SafeArray value) {
		this(comManager, createImpl());
		// getPointer is the new VARIANT's pointer, and value.getPointer is the SAFEARRAY handed
		// over to it.
		setSafeArrayImpl(getPointer(), value.getPointer());
	}

	private static native long createImpl();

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

	// Empty and null

	public void setEmpty() {
		setLongImpl(getPointer(), VT_EMPTY, 0);
	}

	public boolean isEmpty() {
		return getVariantType() == VT_EMPTY;
	}

	public void setNull() {
		setLongImpl(getPointer(), VT_NULL, 0);
	}

	public boolean isNull() {
		return getVariantType() == VT_NULL;
	}

	// Integral types; VARIANT_TRUE is -1.

	public void setBoolean(boolean value) {
		setLongImpl(getPointer(), VT_BOOL, value ? -1 : 0);
	}

	public void setBooleanByRef(boolean value) {
		setLongImpl(getPointer(), VT_BOOL | VT_BYREF, value ? -1 : 0);
	}

	public boolean getBoolean() {
		// VT_BOOL is read as is, and any nonzero value counts as true, not just -1.
		return getLongImpl(getPointer(), VT_BOOL, false) != 0;
	}

	public boolean getBooleanByRef() {
		return getLongImpl(getPointer(), VT_BOOL | VT_BYREF, false) != 0;
	}

	public boolean getAsBoolean() {
		// Because convert is set, a value of another type is converted rather than read as is.
		// Every getAs method follows this rule.
		return getLongImpl(getPointer(), VT_BOOL, true) != 0;
	}

	// VT_UI1 is unsigned, so a negative byte is stored as its value from 128 to 255.

	public void setByte(byte value) {
		// For example, -1 is stored as 255; getByte's cast turns 255 back into -1.
		setLongImpl(getPointer(), VT_UI1, value & 0xFF);
	}

	public void setByteByRef(byte value) {
		setLongImpl(getPointer(), VT_UI1 | VT_BYREF, value & 0xFF);
	}

	public byte getByte() {
		// The cast keeps the low 8 bits, so stored values 128 to 255 read as -128 to -1.
		return (byte) getLongImpl(getPointer(), VT_UI1, false);
	}

	public byte getByteByRef() {
		return (byte) getLongImpl(getPointer(), VT_UI1 | VT_BYREF, false);
	}

	public byte getAsByte() {
		return (byte) getLongImpl(getPointer(), VT_UI1, true);
	}

	public void setShort(short value) {
		setLongImpl(getPointer(), VT_I2, value);
	}

	public void setShortByRef(short value) {
		setLongImpl(getPointer(), VT_I2 | VT_BYREF, value);
	}

	public short getShort() {
		return (short) getLongImpl(getPointer(), VT_I2, false);
	}

	public short getShortByRef() {
		return (short) getLongImpl(getPointer(), VT_I2 | VT_BYREF, false);
	}

	public short getAsShort() {
		return (short) getLongImpl(getPointer(), VT_I2, true);
	}

	public void setInt(int value) {
		setLongImpl(getPointer(), VT_I4, value);
	}

	public void setIntByRef(int value) {
		setLongImpl(getPointer(), VT_I4 | VT_BYREF, value);
	}

	public int getInt() {
		// The cast keeps the low 32 bits of the long returned by the native call.
		return (int) getLongImpl(getPointer(), VT_I4, false);
	}

	public int getIntByRef() {
		return (int) getLongImpl(getPointer(), VT_I4 | VT_BYREF, false);
	}

	public int getAsInt() {
		return (int) getLongImpl(getPointer(), VT_I4, true);
	}

	// Currency is a 64-bit integer scaled by 10,000.

	public void setCurrency(long value) {
		// Pass the amount times 10,000; for example, 1.25 is 12500.
		setLongImpl(getPointer(), VT_CY, value);
	}

	public void setCurrencyByRef(long value) {
		setLongImpl(getPointer(), VT_CY | VT_BYREF, value);
	}

	public long getCurrency() {
		return getLongImpl(getPointer(), VT_CY, false);
	}

	public long getCurrencyByRef() {
		return getLongImpl(getPointer(), VT_CY | VT_BYREF, false);
	}

	public long getAsCurrency() {
		return getLongImpl(getPointer(), VT_CY, true);
	}

	public void setError(int value) {
		setLongImpl(getPointer(), VT_ERROR, value);
	}

	public void setErrorByRef(int value) {
		setLongImpl(getPointer(), VT_ERROR | VT_BYREF, value);
	}

	public int getError() {
		return (int) getLongImpl(getPointer(), VT_ERROR, false);
	}

	public int getErrorByRef() {
		return (int) getLongImpl(getPointer(), VT_ERROR | VT_BYREF, false);
	}

	public int getAsError() {
		return (int) getLongImpl(getPointer(), VT_ERROR, true);
	}

	/*
	 * Stores an integral value as the given VARTYPE, VT_BYREF included, or sets VT_EMPTY or
	 * VT_NULL.
	 */
	private static native void setLongImpl(long impl, int type, long value);

	/*
	 * Reads a value of exactly the given VARTYPE or, when convert is set, converts to it.
	 */
	private static native long getLongImpl(long impl, int type, boolean convert);

	// Floating point types and dates

	public void setDouble(double value) {
		setDoubleImpl(getPointer(), VT_R8, value);
	}

	public void setDoubleByRef(double value) {
		setDoubleImpl(getPointer(), VT_R8 | VT_BYREF, value);
	}

	public double getDouble() {
		return getDoubleImpl(getPointer(), VT_R8, false);
	}

	public double getDoubleByRef() {
		return getDoubleImpl(getPointer(), VT_R8 | VT_BYREF, false);
	}

	public double getAsDouble() {
		return getDoubleImpl(getPointer(), VT_R8, true);
	}

	public void setFloat(float value) {
		// A float widens to double without loss, and the native side stores it as VT_R4.
		setDoubleImpl(getPointer(), VT_R4, value);
	}

	public void setFloatByRef(float value) {
		setDoubleImpl(getPointer(), VT_R4 | VT_BYREF, value);
	}

	public float getFloat() {
		// A value stored as VT_R4 fits a float, so this narrowing cast loses nothing.
		return (float) getDoubleImpl(getPointer(), VT_R4, false);
	}

	public float getFloatByRef() {
		return (float) getDoubleImpl(getPointer(), VT_R4 | VT_BYREF, false);
	}

	public float getAsFloat() {
		return (float) getDoubleImpl(getPointer(), VT_R4, true);
	}

	public void setDate(Date value) {
		setDateValue(toOleDate(value));
	}

	public void setDateValue(double value) {
		setDoubleImpl(getPointer(), VT_DATE, value);
	}

	public void setDateByRef(Date value) {
		setDateValueByRef(toOleDate(value));
	}

	public void setDateValueByRef(double value) {
		setDoubleImpl(getPointer(), VT_DATE | VT_BYREF, value);
	}

	public Date getDate() {
		return toDate(getDateValue());
	}

	public double getDateValue() {
		// This reads VT_DATE exactly: a day count with the time of day as the fraction, as
		// described at toOleDate.
		return getDoubleImpl(getPointer(), VT_DATE, false);
	}

	public Date getDateByRef() {
		return toDate(getDateValueByRef());
	}

	public double getDateValueByRef() {
		return getDoubleImpl(getPointer(), VT_DATE | VT_BYREF, false);
	}

	public Date getAsDate() {
		return toDate(getAsDateValue());
	}

	public double getAsDateValue() {
		return getDoubleImpl(getPointer(), VT_DATE, true);
	}

	private static native void setDoubleImpl(long impl, int type, double value);

	private static native double getDoubleImpl(long impl, int type, boolean convert);

	/*
	 * An OLE date counts days from 1899-12-30 (UTC here), the time of day being the fraction.
	 * Before that day the whole days are negative while the fraction still counts forward.
	 */
	static double toOleDate(Date date) {
		// A day is 86400000 ms, and a getTime() of 0 gives 25569.0 days.
		double days = date.getTime() / 86400000.0 + 25569;
		if (days >= 0) {
			return days;
		}
		double whole = Math.floor(days);
		// For example, 6:00 on the day before day 0 is -0.75 days. Its floor is -1 and its
		// fraction 0.25, which gives -1.25.
		return whole - (days - whole);
	}

	static Date toDate(double oleDate) {
		// Whole days round toward zero here. So -1.25 splits into -1 and 0.25 and comes back to
		// -0.75 days, undoing toOleDate.
		double whole = (oleDate < 0) ? Math.ceil(oleDate) : Math.floor(oleDate);
		double days = whole + Math.abs(oleDate - whole);
		// The result is rounded to the nearest millisecond because the fraction of a day is rarely
		// exact in binary.
		return new Date(Math.round((days - 25569) * 86400000.0));
	}

	// Strings

	public void setString(String value) {
		setStringImpl(getPointer(), VT_BSTR, value);
	}

	public void setStringByRef(String value) {
		setStringImpl(getPointer(), VT_BSTR | VT_BYREF, value);
	}

	public String getString() {
		return getStringImpl(getPointer(), VT_BSTR, false);
	}

	public String getStringByRef() {
		return getStringImpl(getPointer(), VT_BSTR | VT_BYREF, false);
	}

	public String getAsString() {
		return getStringImpl(getPointer(), VT_BSTR, true);
	}

	private static native void setStringImpl(long impl, int type, String value);

	private static native String getStringImpl(long impl, int type, boolean convert);

	// Objects and arrays

	public Dispatch getDispatch() {
		long impl;
		// The native call hands out a new reference, owned by the Dispatch made from it.
		if ((impl = getDispatchImpl(getPointer())) != 0) {
			return ComUtil.toDispatch(comManager, impl);
		} else {
			// A zero pointer means the VARIANT holds no object.
			return null;
		}
	}

	private static native long getDispatchImpl(long impl);

	/**
	 * A null Dispatch is stored as a zero pointer.
	 */
	public void setDispatch(Dispatch value) {
		// The VARIANT takes a reference of its own to the object.
		setDispatchImpl(getPointer(), value == null ? 0 : value.getPointer());
	}

	private static native void setDispatchImpl(long impl, long dispatch);

	public long getUnknown() {
		// The caller owns the reference that comes with the pointer.
		return getUnknownImpl(getPointer());
	}

	private static native long getUnknownImpl(long impl);

	public SafeArray getSafeArray() {
		// The SAFEARRAY stays owned by this VARIANT.
		return ComUtil.toSafeArray(comManager, getSafeArrayImpl(getPointer()));
	}

	private static native long getSafeArrayImpl(long impl);

	private static native void setSafeArrayImpl(long impl, long safeArray);

	public int getVariantType() {
		return getVariantTypeImpl(getPointer());
	}

	private static native int getVariantTypeImpl(long impl);

	// Release

	public void dispose() {
		VariantHandle p;
		// The handle is swapped out under lock so that it is handed over only once; a second
		// dispose passes null to removeNode().
		synchronized(this) {
			p = handle;
			handle = null;
		}
		comManager.getMemoryManager().removeNode(p);
	}

	public static void release(ComManager comManager, long impl) {
		// A zero pointer is a VARIANT that holds nothing, so nothing is freed.
		if (impl != 0) {
			ComManagerFactory manager = comManager.getThreadManager();
			// As in DispatchImpl.release, a thread that has not initialized COM hands the release
			// to the invoker thread, if it is still running.
			if (manager.isThreadInitialized()) {
				// On a thread that has initialized COM, the VARIANT is cleared and freed right
				// here.
				releaseImpl(impl);
			} else {
				// This reenters this same method on the invoker thread, with the same manager and
				// pointer.
				manager.invokeStaticMethod(VariantImpl.class, "release", new Object[] { comManager,
						Long.valueOf(impl) }, new Class[] { ComManager.class, long.class });
			}
		}
	}

	/*
	 * Clears and frees a <code>VARIANT</code>.
	 */
	private static native void releaseImpl(long p);
}
