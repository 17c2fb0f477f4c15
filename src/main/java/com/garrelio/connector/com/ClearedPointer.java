package com.garrelio.connector.com;

/**
 * Pointer node whose pointer is cleared without being released.
 * 
 *
 */
final class ClearedPointer extends ComPointerNode {

  /* (non-Javadoc)
   * @see com.garrelio.connector.com.ComPointerNode#ComPointerNode(long)
   */
  public ClearedPointer(long pointer) {
    super(pointer);
  }

  /**
   * Clear the pointer without releasing it.
   * @param comManager The com manager.
   */
  public final void releasePointer(ComManager comManager) {
    // Only zeroes the field; no release call is made for this pointer.
    synchronized(this){
      if(pointer!=0L)
        pointer=0L;
    }
  }

}
