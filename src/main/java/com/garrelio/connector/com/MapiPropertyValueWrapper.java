/*
 * Each call on this wrapper is passed by method name through the com manager's thread manager, so
 * the wrapped MapiPropertyValueImpl is created and used by reflection on that manager's invoker
 * thread. The two factories call the static "create" and wrap its result; the getters and setters
 * forward to the like-named methods.
 */
package com.garrelio.connector.com;

/**
 * Wrapper class for implementation of a MapiPropertyValue interface object.
 * 
 *
 */
final class MapiPropertyValueWrapper implements MapiPropertyValue {
	  private MapiPropertyValueImpl impl;
	  
	  protected static final MapiPropertyValue createWithString(MapiManager mm,String value)
	  {
		   // The lookup uses the exact types MapiManager and String; a missing method or a null
		   // from create gives a null wrapper.
		   MapiPropertyValueImpl pvalue   =(MapiPropertyValueImpl)mm.getComManager().getThreadManager().invokeStaticMethodNoWait(MapiPropertyValueImpl.class,"create",
			      new Object[] {mm,value},new Class[] {MapiManager.class, String.class});
	    
	    if (pvalue==null)return null;
	    return new MapiPropertyValueWrapper(pvalue);
	  }
	  
	  protected static final MapiPropertyValue createWithInt(MapiManager mm,int value)
	  {
		  // The lookup type is int.class, not Integer.class, so create(MapiManager, int) matches;
		  // reflection unboxes the Integer argument.
		  MapiPropertyValueImpl pvalue   =(MapiPropertyValueImpl)mm.getComManager().getThreadManager().invokeStaticMethodNoWait(MapiPropertyValueImpl.class,"create",
			      new Object[] {mm,new Integer(value)},new Class[] {MapiManager.class, int.class});
	    if (pvalue==null)return null;
	    return new MapiPropertyValueWrapper(pvalue);
	  }
	  /*
	   * Constructor.
	   */
	  protected MapiPropertyValueWrapper(MapiPropertyValueImpl impl) {
		    this.impl = impl;
		  }
	  public final String getString()
	  {
		  return (String)impl.getMapiManager().getComManager().
		  	getThreadManager().invokeNamedMethodNoArgs(impl,"getString");
	  }
	  
	  public final void setString(String value)
	  {
		   impl.getMapiManager().getComManager().
		  	getThreadManager().invokeNamedMethod(impl,"setString",
		  		new Object[]{value},new Class[] {String.class});
	  }
	  
	  public final int getInt()
	  {
		  return ((Integer)impl.getMapiManager().getComManager().
			  	getThreadManager().invokeNamedMethodNoArgs(impl,"getInt")).intValue();
	  }
	  
	  public final void setInt(int value)
	  {
		  impl.getMapiManager().getComManager().
		  	getThreadManager().invokeNamedMethod(impl,"setInt",
		  		new Object[]{new Integer(value)},new Class[] {int.class});
		
	  }
	  
	  public final long getPointer()
	  {
		  // The pointer is read directly on the calling thread.
		  return this.impl.getPointer();
	  }
}
