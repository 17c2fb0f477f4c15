package com.garrelio.connector.com;

/**
 * Pointer node for the DispatchImpl object.
 * 
 *
 */
final class DispatchPointer extends ComPointerNode {

  /* (non-Javadoc)
   * @see com.garrelio.connector.com.ComPointerNode#ComPointerNode(long)
   */
  public DispatchPointer(long pointer) {
    super(pointer);
  }

  /**
   * Release the pointer to the dispatch object.
   * @param comManager The com manager.
   */
  public final void releasePointer(ComManager comManager) {
    synchronized(this){
      if(pointer!=0L){
        // The field is zeroed under the lock before release. Repeated or concurrent calls
        // therefore release the pointer at most once.
        long tmp = pointer;
        pointer=0L;
        DispatchImpl.release(comManager,tmp);
      }
    }
  }

}
