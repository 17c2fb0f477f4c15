package com.garrelio.connector.com;

/**
 * A wrapper object for a MAPI property value.
 *
 */
public interface MapiPropertyValue 
{
	/**
	 * Gets the value of this property
	 * 
	 * @return the value of this property
	 */
	public String getString();

	/**
	 * Sets the value of this property.
	 * 
	 * @param stringValue the value to set
	 */
	public void setString(String stringValue);
	
	/**
	 * Gets the integer value of this property
	 * 
	 * @return the integer value of this property
	 */
	public int getInt();

	/**
	 * Sets the integer value of this property.
	 * 
	 * @param intValue the value to set
	 */
	public void setInt(int intValue);
	
	/**
	 * Returns the native pointer to the MAPI property value data structure.
	 * 
	 * @return the pointer to the MAPI PROPVAL object
	 */
	public long getPointer();
}
