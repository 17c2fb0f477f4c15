package com.garrelio.connector.com;

/**
 * A wrapper object for a MAPI property value for property management.
 * 
 *
 */
public class MapiPropertyValueImpl
	implements MapiPropertyValue 
{
	private MapiManager manager;
	/**
	 * 0 after release. The getters and setters pass it on unchecked.
	 */
	private long pointer = 0;
		
	/**
	 * Creates a MAPI property value object with the string value provided.
	 * 
	 * @param stringValue the string value to set on this property value object
	 * 
	 * @return the property value object for the value specified
	 */
	public static MapiPropertyValueImpl create(MapiManager manager, String stringValue) {
		// MapiManager calls this only on an initialized COM thread, because it allocates native
		// memory. Other threads go through MapiPropertyValueWrapper.
		MapiPropertyValueImpl propertyValue = new MapiPropertyValueImpl(manager);
		propertyValue.setString(stringValue);
		return propertyValue;
	}

	/**
	 * Creates a MAPI property value object with the integer value provided.
	 * 
	 * @param intValue the integer value to set on this property value object
	 * 
	 * @return the property value object for the value specified
	 */
	public static MapiPropertyValueImpl create(MapiManager manager, int intValue) {
		MapiPropertyValueImpl propertyValue = new MapiPropertyValueImpl(manager);
		propertyValue.setInt(intValue);
		return propertyValue;
	}
	
	/**
	 * This wraps an existing native value, such as one returned by MapiPropImpl.getProperty, and
	 * does not allocate.
	 */
	protected MapiPropertyValueImpl(MapiManager manager, long pointer) {
		this.manager = manager;
		this.pointer = pointer;
	}

	/**
	 * This allocates a new native value. The object owns it until release.
	 */
	private MapiPropertyValueImpl(MapiManager manager) {
		this.manager = manager;
		allocate();
	}

	// allocate a new native property value
	private void allocate() {
		pointer = createPropertyValue();
	}
	private native long createPropertyValue();
	
	protected MapiManager getMapiManager() {
		return manager;
	}

	/**
	 * Gets the value of this property
	 * 
	 * @return the value of this property
	 */
	public String getString() {
		return getStringImpl(pointer);
	}
	private native String getStringImpl(long pointer);
	
	/**
	 * Sets the value of this property.
	 * 
	 * @param value the value to set
	 */
	public void setString(String value) {
		setStringImpl(pointer, value);
	}
	private native void setStringImpl(long pointer, String value);
	
	/**
	 * Gets the integer value of this property
	 * 
	 * @return the integer value of this property
	 */
	public int getInt() {
		return getIntImpl(pointer);
	}
	private native int getIntImpl(long pointer);
	
	/**
	 * Sets the integer value of this property.
	 * 
	 * @param value the value to set
	 */
	public void setInt(int value) {
		setIntImpl(pointer, value);
	}
	private native void setIntImpl(long pointer, int value);
	
	/**
	 * Returns the native pointer to the MAPI property value data structure.
	 * 
	 * @return the pointer to the MAPI PROPVAL object
	 */
	public long getPointer() {
		return pointer;
	}
	
	/**
	 * Releases this MAPI property value.
	 */
	public void release() {
		if (pointer != 0) {
			ComManagerFactory factory = manager.getComManager().getThreadManager();
			// The same thread rule as MapiPropImpl.release applies: native release only on the COM
			// thread, otherwise a by-name call to "release".
			if (factory.isThreadInitialized()) {
				releaseImpl(manager.getPointer(), pointer);
				pointer = 0;
			} else {
				factory.invokeNoArgMethod(this, "release");
			}
		}
	}
	private native void releaseImpl(long managerPointer, long valuePointer);

	/**
	 * Garbage collection releases the native value through release.
	 */
	protected void finalize() {
		release();
	}
}
