package com.garrelio.connector.com;

import java.util.Date;

/**
 * Wrapper for a native VARIANT value.
 * 
 * @see Dispatch
 */
public final class VariantProxy implements Variant {

	/**
	 * Every Variant call is delegated to this object; the proxy holds no state of its own, so all
	 * reads and writes go through the thread manager that owns the native VARIANT.
	 */
	private VariantImpl impl;
	
	protected VariantProxy(VariantImpl impl) {
		
		this.impl = impl;
	}

	protected VariantProxy(final ComManager comManager) {
		
		// Creation is routed through the thread manager rather than calling VariantImpl directly,
		// so the native VARIANT is built on the thread that manages COM for this ComManager.
		this((VariantImpl) comManager.getThreadManager().invokeStaticMethodNoWait(VariantImpl.class, "createEmpty", new Object[] {comManager}, new Class[] {ComManager.class}));
	}

	/**
	 * Creates an I4 variant.
	 */
	protected VariantProxy(final ComManager comManager, final int value) {
		
		// The Class array must match the VariantImpl constructor signature exactly; int.class here
		// selects the I4 constructor, and a boxed Integer class would select no constructor.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, new Integer(value) }, new Class[] {ComManager.class, int.class}));
	}

	/**
	 * Creates an R8 variant.
	 */
	protected VariantProxy(final ComManager comManager, final double value) {
		
		// double.class selects the R8 constructor; the argument is boxed only so it can travel in
		// the Object array.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, new Double(value) }, new Class[] {ComManager.class, double.class}));
	}

	/**
	 * Creates a BOOL variant.
	 */
	protected VariantProxy(final ComManager comManager, final boolean value) {
		
		// boolean.class selects the BOOL constructor.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, new Boolean(value) }, new Class[] {ComManager.class, boolean.class}));
	}

	/**
	 * Creates a BSTR variant.
	 */
	protected VariantProxy(final ComManager comManager, final String value) {
		
		// The String class entry selects the BSTR constructor. A null value is passed through as
		// given.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, value }, new Class[] {ComManager.class, String.class}));
	}

	/**
	 * Creates a DATE variant.
	 */
	protected VariantProxy(final ComManager comManager, final Date value) {
		
		// The Date class entry selects the DATE constructor.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, value }, new Class[] {ComManager.class, Date.class}));
	}

	/**
	 * Creates a dispatch variant.
	 */
	protected VariantProxy(final ComManager comManager, final Dispatch value) {
		
		// The Dispatch class entry selects the dispatch constructor.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, value }, new Class[] {ComManager.class, Dispatch.class}));
	}

	/**
	 * Creates a VARIANT backed by a SafeArray instance.
	 */
	protected VariantProxy(final ComManager comManager, final SafeArray safeArray) {
		
		// The SafeArray class entry selects the SafeArray constructor.
		this((VariantImpl) comManager.getThreadManager().newInstance(VariantImpl.class, new Object[] { comManager, safeArray }, new Class[] {ComManager.class, SafeArray.class}));
	}

	/**
	 * The pointer to the VARIANT structure.
	 */
	final public long getPointer() {
		
		// Read directly from impl without going through the thread manager.
		return impl.getPointer();
	}

	/**
	 * Sets VT_EMPTY.
	 */
	final public void setEmpty() {
		
		// Each accessor names the VariantImpl method as a string, so renaming a method there
		// breaks the call only at run time.
		impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "setEmpty");
	}

	/**
	 * Whether the type is VT_EMPTY.
	 */
	final public boolean isEmpty() {
		
		// The result comes back boxed; unboxing assumes the call never returns null, otherwise
		// this throws NullPointerException.
		return ((Boolean) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "isEmpty")).booleanValue();
	}
	
	/**
	 * Sets VT_NULL.
	 */
	final public void setNull() {
		
		impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "setNull");
	}

	/**
	 * Whether the type is VT_NULL.
	 */
	final public boolean isNull() {
		
		return ((Boolean) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "isNull")).booleanValue();
	}
	
	/**
	 * Sets VT_BOOL.
	 */
	final public void setBoolean(final boolean b) {
		
		// The parameter type is given as boolean.class, so the primitive overload on VariantImpl
		// is the one looked up.
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setBoolean", new Object[] {b ? Boolean.TRUE : Boolean.FALSE}, new Class[] {boolean.class});
	}
	
	/**
	 * Sets VT_BOOL by reference.
	 */
	final public void setBooleanByRef(final boolean b) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setBooleanByRef", new Object[] {b ? Boolean.TRUE : Boolean.FALSE}, new Class[] {boolean.class});
	}
	
	/**
	 * Returns the value of the VT_BOOL.
	 */
	final public boolean getBoolean() {
		
		return ((Boolean) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getBoolean")).booleanValue();
	}
	
	/**
	 * Returns the value of the VT_BOOL by reference.
	 */
	final public boolean getBooleanByRef() {
		
		return ((Boolean) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getBooleanByRef")).booleanValue();
	}
	
	/**
	 * Returns the value as a VT_BOOL.
	 */
	final public boolean getAsBoolean() {
		
		return ((Boolean) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsBoolean")).booleanValue();
	}
	
	/**
	 * Sets VT_UI1.
	 */
	final public void setByte(final byte b) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setByte", new Object[] {new Byte(b)}, new Class[] {byte.class});
	}
	
	/**
	 * Sets VT_UI1 by reference.
	 */
	final public void setByteByRef(final byte b) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setByteByRef", new Object[] {new Byte(b)}, new Class[] {byte.class});
	}
	
	/**
	 * Returns the value of the VT_UI1.
	 */
	final public byte getByte() {
		
		return ((Byte) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getByte")).byteValue();
	}
	
	/**
	 * Returns the value of the VT_UI1 by reference.
	 */
	final public byte getByteByRef() {
		
		return ((Byte) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getByteByRef")).byteValue();
	}
	
	/**
	 * Returns the value as a VT_UI1.
	 */
	final public byte getAsByte() {
		
		return ((Byte) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsByte")).byteValue();
	}
	
	/**
	 * Sets VT_I2.
	 */
	final public void setShort(final short i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setShort", new Object[] {new Short(i)}, new Class[] {short.class});
	}
	
	/**
	 * Sets VT_I2 by reference.
	 */
	final public void setShortByRef(final short i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setShortByRef", new Object[] {new Short(i)}, new Class[] {short.class});
	}
	
	/**
	 * Returns the value of the VT_I2.
	 */
	final public short getShort() {
		
		return ((Short) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getShort")).shortValue();
	}
	
	/**
	 * Returns the value of the VT_I2 by reference.
	 */
	final public short getShortByRef() {
		
		return ((Short) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getShortByRef")).shortValue();
	}
	
	/**
	 * Returns the value as a VT_I2.
	 */
	final public short getAsShort() {
		
		return ((Short) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsShort")).shortValue();
	}
	
	/**
	 * Sets VT_I4.
	 */
	final public void setInt(final int i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setInt", new Object[] {new Integer(i)}, new Class[] {int.class});
	}
	
	/**
	 * Sets VT_I4 by reference.
	 */
	final public void setIntByRef(final int i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setIntByRef", new Object[] {new Integer(i)}, new Class[] {int.class});
	}
	
	/**
	 * Returns the value of the VT_I4.
	 */
	final public int getInt() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getInt")).intValue();
	}
	
	/**
	 * Returns the value of the VT_I4 by reference.
	 */
	final public int getIntByRef() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getIntByRef")).intValue();
	}
	
	/**
	 * Returns the value as a VT_I4.
	 */
	final public int getAsInt() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsInt")).intValue();
	}
	
	/**
	 * Sets VT_R8.
	 */
	final public void setDouble(final double d) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDouble", new Object[] {new Double(d)}, new Class[] {double.class});
	}
	
	/**
	 * Sets VT_R8 by reference.
	 */
	final public void setDoubleByRef(final double d) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDoubleByRef", new Object[] {new Double(d)}, new Class[] {double.class});
	}
	
	/**
	 * Returns the value of the VT_R8.
	 */
	final public double getDouble() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDouble")).doubleValue();
	}
	
	/**
	 * Returns the value of the VT_R8 by reference.
	 */
	final public double getDoubleByRef() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDoubleByRef")).doubleValue();
	}
	
	/**
	 * Returns the value as a VT_R8.
	 */
	final public double getAsDouble() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsDouble")).doubleValue();
	}
	
	/**
	 * Sets VT_R4.
	 */
	final public void setFloat(final float f) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setFloat", new Object[] {new Float(f)}, new Class[] {float.class});
	}
	
	/**
	 * Sets VT_R4 by reference.
	 */
	final public void setFloatByRef(final float f) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setFloatByRef", new Object[] {new Float(f)}, new Class[] {float.class});
	}
	
	/**
	 * Returns the value of the VT_R4.
	 */
	final public float getFloat() {
		
		return ((Float) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getFloat")).floatValue();
	}
	
	/**
	 * Returns the value of the VT_R4 by reference.
	 */
	final public float getFloatByRef() {
		
		return ((Float) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getFloatByRef")).floatValue();
	}
	
	/**
	 * Returns the value as a VT_R4.
	 */
	final public float getAsFloat() {
		
		return ((Float) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsFloat")).floatValue();
	}
	
	/**
	 * Sets VT_CY.
	 */
	final public void setCurrency(final long c) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setCurrency", new Object[] {new Long(c)}, new Class[] {long.class});
	}
	
	/**
	 * Sets VT_CY by reference.
	 */
	final public void setCurrencyByRef(final long c) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setCurrencyByRef", new Object[] {new Long(c)}, new Class[] {long.class});
	}
	
	/**
	 * Returns the value of the VT_CY.
	 */
	final public long getCurrency() {
		
		return ((Long) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getCurrency")).longValue();
	}
	
	/**
	 * Returns the value of the VT_CY by reference.
	 */
	final public long getCurrencyByRef() {
		
		return ((Long) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getCurrencyByRef")).longValue();
	}
	
	/**
	 * Returns the value as a VT_CY.
	 */
	final public long getAsCurrency() {
		
		return ((Long) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsCurrency")).longValue();
	}
	
	/**
	 * Sets VT_ERROR.
	 */
	final public void setError(final int i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setError", new Object[] {new Integer(i)}, new Class[] {int.class});
	}
	
	/**
	 * Sets VT_ERROR by reference.
	 */
	final public void setErrorByRef(final int i) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setErrorByRef", new Object[] {new Integer(i)}, new Class[] {int.class});
	}
	
	/**
	 * Returns the value of the VT_ERROR.
	 */
	final public int getError() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getError")).intValue();
	}
	
	/**
	 * Returns the value of the VT_ERROR by reference.
	 */
	final public int getErrorByRef() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getErrorByRef")).intValue();
	}
	
	/**
	 * Returns the value as a VT_ERROR.
	 */
	final public int getAsError() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsError")).intValue();
	}
	
	/**
	 * Sets VT_DATE.
	 */
	final public void setDate(final Date date) {
		
		// The Date class entry must match the setDate parameter type in VariantImpl.
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDate", new Object[] {date}, new Class[] {Date.class});
	}
	
	/**
	 * Sets VT_DATE.
	 * @param d is an OLE datetime value.
	 */
	final public void setDateValue(final double d) {
		
		// As in the other primitive setters, double.class selects the method that takes a double.
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDateValue", new Object[] {new Double(d)}, new Class[] {double.class});
	}
	
	/**
	 * Sets VT_DATE by reference.
	 */
	final public void setDateByRef(final Date date) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDateByRef", new Object[] {date}, new Class[] {Date.class});
	}
	
	/**
	 * Sets VT_DATE by reference.
	 * @param d is an OLE datetime value.
	 */
	final public void setDateValueByRef(final double d) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setDateValueByRef", new Object[] {new Double(d)}, new Class[] {double.class});
	}
	
	/**
	 * Returns the value of the VT_DATE.
	 */
	final public Date getDate() {
		
		// Returned without unboxing, so a null result reaches the caller as null.
		return (Date) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDate");
	}
	
	/**
	 * Returns the value of the VT_DATE.
	 * @return an OLE datetime value.
	 */
	final public double getDateValue() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDateValue")).doubleValue();
	}
	
	/**
	 * Returns the value of the VT_DATE by reference.
	 */
	final public Date getDateByRef() {
		
		return (Date) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDateByRef");
	}
	
	/**
	 * Returns the value of the VT_DATE by reference.
	 * @return an OLE datetime value.
	 */
	final public double getDateValueByRef() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getDateValueByRef")).doubleValue();
	}
	
	/**
	 * Returns the value as a VT_DATE.
	 */
	final public Date getAsDate() {
		
		return (Date) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsDate");
	}
	
	/**
	 * Returns the value as a VT_DATE.
	 * @return an OLE datetime value.
	 */
	final public double getAsDateValue() {
		
		return ((Double) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsDateValue")).doubleValue();
	}
	
	/**
	 * Sets the BSTR value.
	 */
	final public void setString(final String s) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setString", new Object[] {s}, new Class[] {String.class});
	}
	
	/**
	 * Sets the BSTR value by reference.
	 */
	final public void setStringByRef(final String s) {
		
		impl.getComManager().getThreadManager().invokeNamedMethod(impl, "setStringByRef", new Object[] {s}, new Class[] {String.class});
	}
	
	/**
	 * Gets the BSTR value.
	 */
	final public String getString() {
		
		return (String) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getString");
	}
	
	/**
	 * Gets the BSTR value by reference.
	 */
	final public String getStringByRef() {
		
		return (String) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getStringByRef");
	}
	
	/**
	 * Gets the value as a BSTR.
	 */
	final public String getAsString() {
		
		return (String) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getAsString");
	}
	
	/**
	 * Gets the IDispatch value.
	 */
	final public Dispatch getDispatch() {
		
		// Called on impl directly, not through the thread manager, unlike the other getters.
		return impl.getDispatch();
	}
	
	/**
	 * Sets the IDispatch value.
	 */
	final public void setDispatch(final Dispatch dispatch) {
		
		// Called on impl directly, not through the thread manager.
		impl.setDispatch(dispatch);
	}
	
	/**
	 * Gets the IUnknown value as a native pointer.
	 */
	final public long getUnknown() {
		
		return ((Long) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getUnknown")).longValue();
	}
	
	/**
	 * Gets the SafeArray value.
	 */
	final public SafeArray getSafeArray() {
		
		return (SafeArray) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getSafeArray");
	}
	
	/**
	 * The current VARIANT type (VARTYPE).
	 */
	final public int getVariantType() {
		
		return ((Integer) impl.getComManager().getThreadManager().invokeNamedMethodNoArgs(impl, "getVariantType")).intValue();
	}
	
	/**
	 * Releases the Variant.
	 */
	final public void dispose() {
		
		// Release is handed straight to impl; after this the proxy still holds impl, and later
		// calls depend on how impl handles a disposed state.
		impl.dispose();
	}
}
