package com.garrelio.connector.com;

/**
 * A wrapper object for a native MAPI object for property management.
 *
 */
public class MapiPropImpl 
	implements MapiProp {
	
	private MapiManager manager;
	/**
	 * 0 after release.
	 */
	private long pointer  = 0;

	protected MapiPropImpl(MapiManager manager, long pointer) {
		this.manager = manager;
		this.pointer = pointer;
	}

	protected MapiManager getMapiManager() {
		return manager;
	}

	/**
     * Maps a named property to its identifier.
     */
	public int getIdFromName(String propertyName) {
		// Every native call receives both the manager's pointer and this object's pointer.
		return getIdFromNameImpl(manager.getPointer(), pointer, propertyName);
	}
	private native int getIdFromNameImpl(long managerPointer, long propPointer, String propertyName);

    /**
     * Maps a named property to its identifier.
     */
	public int getIdFromName(byte[] lpCanonicalName, int size) {
		return getIdFromNameImpl(manager.getPointer(), pointer, lpCanonicalName, size);
	}
	private native int getIdFromNameImpl(long managerPointer, long propPointer, byte[] lpCanonicalName, int size);
	
	/**
     * Returns the property name mapped to the given identifier.
     */
	public String getNameFromId(int identifier) {
		return getNameFromIdImpl(manager.getPointer(), pointer, identifier);
	}
	private native String getNameFromIdImpl(long managerPointer, long propPointer, int identifier);
	
	/**
     * Does nothing.
     */
	public void deleteProperty(int identifier) {
	}

	/**
     * Sets the value of the property with the given identifier.
     * A null value is passed on as a null pointer.
     */
	public void setProperty(int identifier, MapiPropertyValue propertyValue) {
		// A null value is passed to native code as pointer 0.
		setPropertyImpl(manager.getPointer(), pointer, identifier, propertyValue == null ? 0 : propertyValue.getPointer());
	}
	private native void setPropertyImpl(long managerPointer, long propPointer, int identifier, long propertyValuePointer);
	
    /**
     * Returns the value of the property with the given identifier, or null if there is none.
     */
	public MapiPropertyValue getProperty(int identifier) {
		long propertyValuePointer = 0;
		// A native result of 0 means no value, so null is returned. Any other value is wrapped
		// with this object's manager.
		if ((propertyValuePointer = getPropertyImpl(manager.getPointer(), pointer, identifier)) != 0) {
			return new MapiPropertyValueImpl(manager, propertyValuePointer);
		}
		else {
			return null;
		}
	}
	private native long getPropertyImpl(long managerPointer, long propPointer, int identifier);
	
	/**
	 * Does nothing.
     */
	public void saveChanges() {
	}

	/**
	 * Releases this MAPI object.
	 */
	public void release() {
		if (pointer != 0) {
			ComManagerFactory factory = manager.getComManager().getThreadManager();
			// The native release runs only on an initialized COM thread. Otherwise "release" is
			// invoked by name through the thread manager, so the method name must stay in step.
			if (factory.isThreadInitialized()) {
				releaseImpl(manager.getPointer(), pointer);
				pointer = 0;
			} else {
				factory.invokeNoArgMethod(this, "release");
			}
		}
	}
	private native void releaseImpl(long managerPointer, long propPointer);

	/**
	 * Releases the native object when this object is garbage collected.
	 */
	protected void finalize() {
		// Garbage collection releases the native object, which may be handed to the COM thread
		// from the finalizer thread.
		release();
	}
}
