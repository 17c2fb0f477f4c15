package com.garrelio.connector.com;

/**
 * The <code>Dispatch</code> interface provides late-binding support for
 * Automation clients, enabling access to objects at run time.
 * 
 * <p>The following example demonstrates how a Microsoft Excel application can be
 * started and controlled:
 * 
 * <blockquote><pre>
 * ComManager comManager = new ComManager();
 * try {
 *       Dispatch excelDispatch = ComUtil.createDispatch(comManager,"Excel.Application");
 *       try {
 *          Variant variant = excelDispatch.invokeGetter("Version");
 *          System.out.println("Excel version: "+variant);
 *       } finally {
 *          excelDispatch.invokeSetter("Visible",ComUtil.createVariant(excelDispatch,true));
 *          excelDispatch.dispose();
 *       }
 * } finally {
 *       comManager.dispose();
 * }
 * </pre></blockquote></p>
 *
 * <table border="1">
 *   <tr><td><b>Platform</b></td><td><b>Support</b></td></tr>
 *   <tr><td>Microsoft Windows</td><td>Supported</td></tr>
 * </table>
 * 
 * @see Variant
 */
public interface Dispatch {

   /**
    * Retrieves a pointer to a supported interface on an object.
    * 
    * @param iid the string representation of the interface ID.
    * @return the requested <tt>Dispatch</tt> object.
    */
   public Dispatch queryInterface(String iid);

   /**
    * Retrieves a pointer to a supported interface on an object.
    * 
    * @param iid the numeric interface ID.
    * @return the requested <tt>Dispatch</tt> object.
    */
   public Dispatch queryInterface(int iid);

   /**
    * Returns <code>true</code> if the specified interface ID is supported
    * by this object.
    * 
    * @param iid the string representation of the interface ID.
    * @return <tt>true</tt> if the specified interface ID is supported,
    * otherwise <tt>false</tt>.
    */
   public boolean isInstanceOf(String iid);

   /**
    * Returns <code>true</code> if the specified interface ID is supported
    * by this object.
    * 
    * @param iid the numeric interface ID.
    * @return <tt>true</tt> if the specified interface ID is supported,
    * otherwise <tt>false</tt>.
    */
   public boolean isInstanceOf(int iid);

   /**
    * Returns a ID for the specified property, method or parameter name.
    * 
    * @param name a property, method or parameter name.
    * @return the ID of the specified name.
    */
   public int getIdOfName(String name);

   /**
    * Returns IDs for the specified property, method or parameter names.
    * 
    * @param names array of property, method or parameter names.
    * @return an array of IDs corresponding to a set of names.
    */
   public int[] getIdsOfNames(String[] names);

   /**
    * Invokes a property using the DISPATCH_PROPERTYPUT flag.
    * 
    * @param property the property name.
    * @param value the value of the property.
    */
   public void invokeSetter(String property, Variant value);

   /**
    * Invokes a property using the DISPATCH_PROPERTYPUT flag.
    * 
    * @param property the property name.
    * @param arguments the property's arguments.
    */
   public void invokeSetter(String property, Variant[] arguments);

   /**
    * Invokes a property using the DISPATCH_PROPERTYPUTREF flag.
    * 
    * @param property the property name.
    * @param arguments the property's arguments.
    */
   public void invokeSetterRef(String property, Variant[] arguments);

   /**
    * Invokes a property using the DISPATCH_PROPERTYGET flag.
    * 
    * @param property the property name.
    * @return the value of the property.
    */
   public Variant invokeGetter(String property);

   /**
    * Invokes a property using the DISPATCH_PROPERTYGET flag.
    * 
    * @param property the property name.
    * @param arguments the property's arguments.
    * @return the value of the property.
    */
   public Variant invokeGetter(String property, Variant[] arguments);

   /**
    * Invokes a method using <tt>DISPATCH_METHOD</tt> flag.
    * 
    * @param method the method name.
    * @return the method's return value. 
    */
   public Variant invokeMethod(String method);

   /**
    * Invokes a method using <tt>DISPATCH_METHOD</tt> flag.
    * 
    * @param method the method name.
    * @param arguments the method's arguments.
    * @return the method's return value. 
    */
   public Variant invokeMethod(String method, Variant[] arguments);

   /**
    * Invokes a method using the specified flag. This is usefull
    * if there is need to perform both a dispatch put and get
    * using the same invoke call.
    * 
    * @param method the method name.
    * @param flags invokation flags.
    * @param arguments the method's arguments.
    * @return the method's return value.
    */
   public Variant invoke(String method, int flags, Variant[] arguments);

   /**
    * Releases the <b>IDispatch</b> pointer held by this object.
    */
   public void dispose();

   /**
    * Returns the <code>ComManager</code> used by this object.
    * @return the <code>ComManager</code> used by this object.
    *  
    * @see #getPointer() 
    */
   public ComManager getComManager();

   /**
    * Returns the <b>IDispatch</b> pointer held by this object.
    * 
    * @return a pointer to an <b>IDispatch</b> pointer.
    * 
    * @see #getComManager()
    */
   public long getPointer();
}
