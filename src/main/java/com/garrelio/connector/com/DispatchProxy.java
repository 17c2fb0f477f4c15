/*
 * Wraps a DispatchImpl and runs each COM call on it through the ComManager's thread manager. For
 * each call, invokeNamedMethod gets the target, the method name, the arguments and their parameter
 * types in the same order. Results that are DispatchImpl or VariantImpl are wrapped again in
 * DispatchProxy or VariantProxy, so later calls on them also go through the thread manager, and
 * null results are passed back as null. Boolean and Integer results are unboxed to primitives.
 * Only getPointer, getComManager and dispose call the wrapped object directly.
 */
package com.garrelio.connector.com;

/**
 * A <code>Dispatch</code> implementation that forwards each call to a
 * <code>DispatchImpl</code> object through the COM thread manager of its
 * <code>ComManager</code>.
 *
 */
public class DispatchProxy
        implements Dispatch {

    /**
     * The wrapped object that every forwarded call targets. Both constructors set it and nothing
     * reassigns it; it is not checked for null.
     */
    private DispatchImpl dispatch;

    /**
     * Wraps an existing DispatchImpl without creating anything new; the queryInterface methods use
     * it to wrap the objects they get back.
     */
    protected DispatchProxy(DispatchImpl dispatch) {
        this.dispatch = dispatch;
    }

    protected DispatchProxy(ComManager comManager, String progId) {
        // The thread manager constructs the DispatchImpl, using the constructor that takes
        // (ComManager, String). The Class array must list those types in the same order as the
        // argument array, or that constructor will not be matched.
        this((DispatchImpl) comManager.getThreadManager().newInstance(DispatchImpl.class,
                                                            new Object[] {
                                                                comManager, progId },
                                                            new Class[] {
                                                                ComManager.class,
                                                                String.class }));
    }


    /**
     * Get the pointer to the COM object associated with this object.
     *
     * @return The pointer to COM object
     */
    public long getPointer() {
        // Reads the pointer straight from the wrapped object, without going through the thread
        // manager.
        return dispatch.getPointer();
    }

    /**
     * Get the <code>ComManager</code> that was used to create the
     * <code>Dispatch</code> instance.
     *
     * @return The com manager.
     */
    public ComManager getComManager() {
        return dispatch.getComManager();
    }

    public Dispatch queryInterface(String interfaceId) {
        DispatchImpl inter;
        // A null result becomes null here. Any other result is wrapped in a new proxy, so calls on
        // the queried interface also go through the thread manager.
        if ((inter = (DispatchImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "queryInterface", new Object[] { interfaceId }, new Class[] { String.class })) != null)
            return new DispatchProxy(inter);
        else
            return null;
    }

    public Dispatch queryInterface(int interfaceId) {
        DispatchImpl inter;
        // The int is boxed for the argument array. Its type is given as int.class so the lookup
        // finds the queryInterface(int) overload and not one taking Integer.
        if ((inter = (DispatchImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "queryInterface", new Object[] { new Integer(interfaceId) }, new Class[] { int.class })) != null)
            return new DispatchProxy(inter);
        else
            return null;
    }

    public boolean isInstanceOf(String interfaceId) {
        // The invocation's result is cast to Boolean and unboxed. The same pattern with Integer is
        // used in getIdOfName.
        return ((Boolean) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "isInstanceOf", new Object[] { interfaceId }, new Class[] { String.class })).booleanValue();
    }

    public boolean isInstanceOf(int interfaceId) {
        return ((Boolean) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "isInstanceOf", new Object[] { new Integer(interfaceId) }, new Class[] { int.class })).booleanValue();
    }

    public int getIdOfName(String name) {
        return ((Integer) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "getIdOfName", new Object[] { name }, new Class[] { String.class })).intValue();
    }

    public int[] getIdsOfNames(String[] names) {
        // String[].class selects the array overload of getIdsOfNames.
        return (int[]) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "getIdsOfNames", new Object[] { names }, new Class[] { String[].class });
    }

    public void invokeSetter(String name, Variant arg) {
        // The setter's result, if any, is discarded. Variant.class selects the single-value
        // overload rather than the array form below.
        dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeSetter", new Object[] { name, arg }, new Class[] {
                                                      String.class, Variant.class });
    }

    public void invokeSetter(String name, Variant[] args) {
        // Variant[].class tells the thread manager to use the array overload of invokeSetter, not
        // the single-Variant one above.
        dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeSetter", new Object[] { name, args }, new Class[] {
                                                      String.class, Variant[].class });
      }

    public void invokeSetterRef(String name, Variant[] args) {
        dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeSetterRef", new Object[] { name, args }, new Class[] {
                                                      String.class, Variant[].class });
      }

    public Variant invokeGetter(String name) {
        VariantImpl variant;
        // A VariantImpl result is wrapped in a VariantProxy, so later calls on the returned value
        // also go through the thread manager.
        if ((variant = (VariantImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeGetter", new Object[] { name }, new Class[] { String.class })) != null)
            return new VariantProxy(variant);
        else
            return null;
    }

    public Variant invokeGetter(String name, Variant[] args) {
        VariantImpl variant;
        if ((variant = (VariantImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeGetter", new Object[] { name, args }, new Class[] {
                                                                                    String.class, Variant[].class })) != null)
            return new VariantProxy(variant);
        else
            return null;
    }

    public Variant invokeMethod(String name) {
        VariantImpl variant;
        if ((variant = (VariantImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeMethod", new Object[] { name }, new Class[] { String.class })) != null)
            return new VariantProxy(variant);
        else
            return null;
    }

    public Variant invokeMethod(String name, Variant[] args) {
        VariantImpl variant;
        if ((variant = (VariantImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invokeMethod", new Object[] { name, args }, new Class[] {
                                                                                    String.class, Variant[].class })) != null)
            return new VariantProxy(variant);
        else
            return null;
    }

    public Variant invoke(String methodName, int flag, Variant[] args) {
        VariantImpl variant;
        // The flag is boxed for the argument array but declared as int.class. For example, the
        // call invoke("Foo", 2, args) passes {"Foo", Integer(2), args} matched to (String, int,
        // Variant[]).
        if ((variant = (VariantImpl) dispatch.getComManager().getThreadManager().invokeNamedMethod(dispatch, "invoke", new Object[] { methodName, new Integer(flag), args }, new Class[] {
                                                                                    String.class, int.class, Variant[].class })) != null)
            return new VariantProxy(variant);
        else
            return null;
    }

    /**
     * Disposes the underlying <code>DispatchImpl</code> object.
     */
    public void dispose() {
        // Calls dispose on the wrapped object directly, on the caller's thread, without going
        // through the thread manager.
        dispatch.dispose();
    }

}
