package com.garrelio.connector.com;

/**
 * Proxy for the native IMAPIProp interface.
 */
final class MapiPropProxy implements MapiProp {

	private MapiPropImpl target;
	
	protected MapiPropProxy(final MapiPropImpl target) {
		
		this.target = target;
	}

	/**
	 * Returns a property ID corresponding to a named property.
	 */
	public final int getIdFromName(final byte[] lpCanonicalName, final int size) {
		
		// byte[].class matches the getIdFromName parameter type.
		return ((Integer) target.getMapiManager().getComManager().getThreadManager().invokeNamedMethod(target, "getIdFromName", new Object[] {lpCanonicalName, new Integer(size)}, new Class[] {byte[].class, int.class})).intValue();
	}

	/**
	 * Sets the specified property.
	 */
	public final void setProperty(final int propertyId, final MapiPropertyValue propertyValue) {
		
		target.getMapiManager().getComManager().getThreadManager().invokeNamedMethod(target, "setProperty", new Object[] {new Integer(propertyId), propertyValue}, new Class[] {int.class, MapiPropertyValue.class});
	}

	/**
	 * Returns the proxied property value
	 */
	public final MapiPropertyValue getProperty(final int propertyId) {
		
		// The raw impl result is wrapped before being handed out; a null from the target becomes a
		// null return rather than a wrapper around nothing.
		MapiPropertyValueImpl impl = (MapiPropertyValueImpl) target.getMapiManager().getComManager().getThreadManager().invokeNamedMethod(target, "getProperty", new Object[] {new Integer(propertyId)}, new Class[] {int.class});
		if (impl != null) return new MapiPropertyValueWrapper(impl);
		return null;
	}
}
