package com.garrelio.connector.com;

import java.util.Date;

/**
 * Wrapper for a native VARIANT value.
 * 
 * @see Dispatch
 */
public interface Variant {

	/**
	 * Sets VT_EMPTY.
	 */
	void setEmpty();
	
	/**
	 * Whether the type is VT_EMPTY.
	 */
	boolean isEmpty();
	
	/**
	 * Sets VT_NULL.
	 */
	void setNull();

	/**
	 * Whether the type is VT_NULL.
	 */
	boolean isNull();

	/**
	 * Sets VT_BOOL.
	 */
	void setBoolean(boolean value);

	/**
	 * Sets VT_BOOL by reference.
	 */
	void setBooleanByRef(boolean value);

	/**
	 * Returns the value of the VT_BOOL.
	 */
	boolean getBoolean();

	/**
	 * Returns the value of the VT_BOOL by reference.
	 */
	boolean getBooleanByRef();

	/**
	 * Returns the value as a VT_BOOL.
	 */
	boolean getAsBoolean();

	/**
	 * Sets VT_UI1.
	 */
	void setByte(byte value);

	/**
	 * Sets VT_UI1 by reference.
	 */
	void setByteByRef(byte value);

	/**
	 * Returns the value of the VT_UI1.
	 */
	byte getByte();

	/**
	 * Returns the value of the VT_UI1 by reference.
	 */
	byte getByteByRef();

	/**
	 * Returns the value as a VT_UI1.
	 */
	byte getAsByte();

	/**
	 * Sets VT_I2.
	 */
	void setShort(short value);

	/**
	 * Sets VT_I2 by reference.
	 */
	void setShortByRef(short value);

	/**
	 * Returns the value of the VT_I2.
	 */
	short getShort();

	/**
	 * Returns the value of the VT_I2 by reference.
	 */
	short getShortByRef();

	/**
	 * Returns the value as a VT_I2.
	 */
	short getAsShort();

	/**
	 * Sets VT_I4.
	 */
	void setInt(int value);

	/**
	 * Sets VT_I4 by reference.
	 */
	void setIntByRef(int value);

	/**
	 * Returns the value of the VT_I4.
	 */
	int getInt();

	/**
	 * Returns the value of the VT_I4 by reference.
	 */
	int getIntByRef();

	/**
	 * Returns the value as a VT_I4.
	 */
	int getAsInt();

	/**
	 * Sets VT_R8.
	 */
	void setDouble(double value);

	/**
	 * Sets VT_R8 by reference.
	 */
	void setDoubleByRef(double value);

	/**
	 * Returns the value of the VT_R8.
	 */
	double getDouble();

	/**
	 * Returns the value of the VT_R8 by reference.
	 */
	double getDoubleByRef();

	/**
	 * Returns the value as a VT_R8.
	 */
	double getAsDouble();

	/**
	 * Sets VT_R4.
	 */
	void setFloat(float value);

	/**
	 * Sets VT_R4 by reference.
	 */
	void setFloatByRef(float value);

	/**
	 * Returns the value of the VT_R4.
	 */
	float getFloat();

	/**
	 * Returns the value of the VT_R4 by reference.
	 */
	float getFloatByRef();

	/**
	 * Returns the value as a VT_R4.
	 */
	float getAsFloat();

	/**
	 * Sets VT_CY.
	 */
	void setCurrency(long value);

	/**
	 * Sets VT_CY by reference.
	 */
	void setCurrencyByRef(long value);

	/**
	 * Returns the value of the VT_CY.
	 */
	long getCurrency();

	/**
	 * Returns the value of the VT_CY by reference.
	 */
	long getCurrencyByRef();

	/**
	 * Returns the value as a VT_CY.
	 */
	long getAsCurrency();

	/**
	 * Sets VT_ERROR.
	 */
	void setError(int value);

	/**
	 * Sets VT_ERROR by reference.
	 */
	void setErrorByRef(int value);

	/**
	 * Returns the value of the VT_ERROR.
	 */
	int getError();

	/**
	 * Returns the value of the VT_ERROR by reference.
	 */
	int getErrorByRef();

	/**
	 * Returns the value as a VT_ERROR.
	 */
	int getAsError();

	/**
	 * Sets VT_DATE.
	 */
	void setDate(Date value);

	/**
	 * Sets VT_DATE.
	 * @param value is an OLE datetime value.
	 */
	void setDateValue(double value);

	/**
	 * Sets VT_DATE by reference.
	 */
	void setDateByRef(Date value);

	/**
	 * Sets VT_DATE by reference.
	 * @param value is an OLE datetime value.
	 */
	void setDateValueByRef(double value);

	/**
	 * Returns the value of the VT_DATE.
	 */
	Date getDate();

	/**
	 * Returns the value of the VT_DATE.
	 * @return an OLE datetime value.
	 */
	double getDateValue();

	/**
	 * Returns the value of the VT_DATE by reference.
	 */
	Date getDateByRef();

	/**
	 * Returns the value of the VT_DATE by reference.
	 * @return an OLE datetime value.
	 */
	double getDateValueByRef();

	/**
	 * Returns the value as a VT_DATE.
	 */
	Date getAsDate();

	/**
	 * Returns the value as a VT_DATE.
	 * @return an OLE datetime value.
	 */
	double getAsDateValue();

	/**
	 * Sets the BSTR value.
	 */
	void setString(String value);

	/**
	 * Sets the BSTR value by reference.
	 */
	void setStringByRef(String value);

	/**
	 * Gets the BSTR value.
	 */
	String getString();

	/**
	 * Gets the BSTR value by reference.
	 */
	String getStringByRef();

	/**
	 * Gets the value as a BSTR.
	 */
	String getAsString();

	/**
	 * Gets the IDispatch value wrapped in a Dispatch wrapper.
	 */
	Dispatch getDispatch();

	/**
	 * Sets the IDispatch value.
	 */
	void setDispatch(Dispatch value);

	/**
	 * Gets the pointer to the IUnknown value as a long.
	 */
	long getUnknown();

	/**
	 * Gets the SafeArray value.
	 */
	SafeArray getSafeArray();

	/**
	 * The current VARIANT type (VARTYPE).
	 */
	int getVariantType();

	/**
	 * Releases the Variant.
	 */
	void dispose();

	/**
	 * The pointer to the VARIANT structure.
	 */
	long getPointer();

}
