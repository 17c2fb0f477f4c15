package com.garrelio.connector.com;

/**
 * A wrapper for a native MAPI property object.
 *
 */
public interface MapiProp {
    /**
     * Maps a named property to its identifier.
     */
	public int getIdFromName(byte[] lpCanonicalName, int size);

    /**
     * Sets the value of the property with the given identifier.
     */
	public void setProperty(int identifier, MapiPropertyValue propertyValue);

    /**
     * Returns the value of the property with the given identifier, or null if there is none.
     */
	public MapiPropertyValue getProperty(int identifier);

}
