package com.garrelio.util.thread;

import com.garrelio.util.RwBoolean;

/*********************************************************************************************
 * The <code>ThreadLocalBoolean</code> class maintains a boolean that is local to each thread.<br><br>
 * 
 * In practice it is used as a flag. To that effect it provides some functions that allow
 * access to this value in a self-explanatory manner.
 *********************************************************************************************/

public class ThreadLocalBoolean extends ThreadLocal {
    
    /**
     * Each thread gets its own wrapper starting at false, so set in one thread is invisible to
     * others.
     */
    protected Object initialValue() {
        return new RwBoolean(false);    
    }
    
    /**
     * Mutates the per-thread wrapper rather than replacing it through ThreadLocal.set.
     */
    public void set(boolean value) {
        ((RwBoolean) get()).setBoolValue(value);
    }
    
    public boolean isTrue() {
        return ((RwBoolean) get()).boolValue();    
    }
}
