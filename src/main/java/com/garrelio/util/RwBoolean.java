package com.garrelio.util;

/*********************************************************************************************
 * The <code>RwBoolean</code> class is a boolean wrapper providing read and write operations on a boolean value.<br><br>
 * 
 * NOTE: This is not thread safe.
 *
 *********************************************************************************************/
public class RwBoolean {
    
    /**
     * Starts false when built with the no-argument constructor.
     */
    private boolean value = false;
    
    public RwBoolean() {
        // Nothing to do here    
    }
    
    public RwBoolean(boolean value) {
        this.value = value;    
    }
    
    public boolean boolValue() {
        return this.value;    
    }
    
    /**
     * Unsynchronized; callers sharing one instance across threads must coordinate themselves.
     */
    public void setBoolValue(boolean value) {
        this.value = value;
    }
}
