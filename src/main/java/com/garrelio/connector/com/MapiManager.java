package com.garrelio.connector.com;

/**
 * The manager class for MAPI operations. 
 * Calls made from a thread other than the COM thread are passed on to the
 * thread manager of the associated <code>ComManager</code>.
 *
 */
public final class MapiManager {
    
    /** Indicates unspecified type */
    public static final int PT_UNSPECIFIED = 0;
    
    /** Indicates NULL property */
    public static final int PT_NULL = 0x1;
    
    /** Indicates 16-bit signed integer */
    public static final int PT_I2 = 0x2;
    
    /** Indicates 32-bit signed integer */
    public static final int PT_LONG = 0x3;
    
    /** Indicates floating point (normal precision 32-bit) */
    public static final int PT_R4 = 0x4;
    
    /** Indicates floating point (double precision 64-bit) */
    public static final int PT_DOUBLE = 0x5;
    
    /** Indicates currency value (64-bit) */
    public static final int PT_CURRENCY = 0x6;
    
    /** Indicates application time (64-bit) */
    public static final int PT_APPTIME = 0x7;
    
    /** Indicates 32-bit error value */
    public static final int PT_ERROR = 0xA;
    
    /** Indicates 16-bit Boolean value (1=true, 0=false) */
    public static final int PT_BOOLEAN = 0xB;
    
    /** Indicates embedded object (IMessage/IAttach) */
    public static final int PT_OBJECT = 0xD;
    
    /** Indicates 64-bit integral value */
    public static final int PT_I8 = 0x14;
    
    /** Indicates 8-bit string */
    public static final int PT_STRING8 = 0x1E;
    
    /** Indicates 16-bit string */
    public static final int PT_UNICODE = 0x1F;
    
    /** Indicates system time (64-bit) */
    public static final int PT_SYSTIME = 0x40;
    
    /** Indicates 16-byte GUID (class ID) */
    public static final int PT_CLSID = 0x48;
    
    /** Indicates binary string */
    public static final int PT_BINARY = 0x102;

    private ComManager comManager;
    /**
     * 0 means not initialized or already released. initialize and uninitialize both test it, so
     * calling either twice does nothing the second time.
     */
    private long pointer  = 0;

    public MapiManager(ComManager comManager) {
        this.comManager = comManager;
        // The constructor allocates the native MAPI resources at once, switching to the COM thread
        // if needed.
        initialize();
    }

    public final ComManager getComManager() {
        return comManager;
    }

    /**
     * Initializes this object, allocating native MAPI resources.
     */
    public final void initialize() {
        if (pointer == 0) {
            // The native call is made only on an initialized COM thread. Otherwise the thread
            // manager is asked to call "initialize" by name, so renaming this method breaks that
            // path.
            if (comManager.getThreadManager().isThreadInitialized()) {
                pointer = initializeImpl();
            } else {
                comManager.getThreadManager().invokeNamedMethodNoArgs(this, "initialize");
            }
        }
    }

    private native long initializeImpl();

    public final void uninitialize() {
        if (pointer != 0) {
            if (comManager.getThreadManager().isThreadInitialized()) {
                uninitializeImpl(pointer);
                // The pointer is cleared only after the native release, so a later call cannot
                // release it twice.
                pointer = 0;
            } else {
                // Same by-name re-invocation as in initialize; the name "uninitialize" must match
                // this method.
                comManager.getThreadManager().invokeNamedMethodNoArgs(this, "uninitialize");
            }
        }
    }

    private native void uninitializeImpl(long pointer);

    /**
     * Create a new MapiProp object around the native pointer specified.
     *
     * @param pointer pointer to native IMapiProp object to wrap around
     * @return the MapiProp object created.
     */
    public final MapiProp createProperty(long pointer) {
        // On the COM thread the caller gets the implementation directly. From any other thread it
        // is wrapped in a MapiPropProxy, while the MapiPropImpl itself is built on the calling
        // thread.
        if (comManager.getThreadManager().isThreadInitialized()) {
            return new MapiPropImpl(this, pointer);
        } else {
            return new MapiPropProxy(new MapiPropImpl(this, pointer));
        }
    }

	/**
	 * Creates a MAPI property value object with the string value provided.
	 * 
	 * @param stringValue the string value to set on this property value object
	 * 
	 * @return the property value object for the value specified
	 */
	public final MapiPropertyValue createPropertyValue(String stringValue) {
		// Like createProperty, this returns the implementation only on the COM thread and a
		// wrapper from other threads.
		if (comManager.getThreadManager().isThreadInitialized()) {
			return MapiPropertyValueImpl.create(this, stringValue);
		}
		else {
			return MapiPropertyValueWrapper.createWithString(this, stringValue);
		}
	}

	/**
	 * Creates a MAPI property value object with the integer value provided.
	 * 
	 * @param intValue the integer value to set on this property value object
	 * 
	 * @return the property value object for the value specified
	 */
	public final MapiPropertyValue createPropertyValue(int intValue) {
		if (comManager.getThreadManager().isThreadInitialized()) {
			return MapiPropertyValueImpl.create(this, intValue);
		}
		else {
			return MapiPropertyValueWrapper.createWithInt(this, intValue);
		}
	}

	/**
     * Returns the pointer associated with this MAPI Manager
     * @return the pointer to the MAPI Manager
     */
    protected final long getPointer() {
        return pointer;
    }

    /**
     * Releases the native MAPI resources held by this manager.
     */
    protected final void dispose() {
        uninitialize();
    }

    @Override
	protected final void finalize() {
        // This runs on the finalizer thread, which takes the by-name path through the thread
        // manager unless it is an initialized COM thread.
        dispose();
    }
}
