package com.garrelio.connector.com;

/**
 * Pointer management class.
 * 
 *
 */
final class ComPointerList {

  /**
   * Doubly linked list of nodes. head and tail are changed only while holding lock.
   */
  private ComPointerNode head;
  private ComPointerNode tail;
  private ComManager manager;
  private Object lock;

  /**
   * Constructor.
   * @param manager The com manager.
   */
  public ComPointerList(ComManager manager) {
    head = null;
    tail = null;
    lock=new Object();
    this.manager = manager;
  }

  /**
   * Add a pointer node.
   */
  public final ComPointerNode addNode(ComPointerNode node) {
    if(node == null){
      return null;
    }
    appendNode(node);
    return node;
  }

  /**
   * Remove a pointer node.
   * @param node The node to be removed.
   */
  public final void removeNode(ComPointerNode node) {
    if(node == null){
      return;
    }
    unlinkNode(node);
  }

  /**
   * Release the pointers of all nodes.
   */
  public final void releaseAll() {
    detachAndReleaseAll();
  }

  /**
   * Append a node to the tail.
   * @param node The node.
   */
  protected final void appendNode(ComPointerNode node) {
    synchronized(lock) {
      // If either end is null, the list is treated as empty and the node starts a new list.
      if((head == null) || (tail == null)){
        head = node;
        tail = head;
        node.setNext(null);
        node.setPrevious(null);
      } else {
        node.setNext(null);
        node.setPrevious(tail);
        tail.setNext(node);
        tail = node;
      }
    }
  }

  /**
   * Release the pointer of a given node and unlink it from the linked list.
   * @param node The node.
   */
  protected final void unlinkNode(ComPointerNode node) {
    // The pointer is released before the list lock is taken, so the release call never holds it.
    // The node must currently be in this list; a node with no links resets head and tail to null.
    node.releasePointer(manager);
    synchronized(lock) {
      ComPointerNode prev = node.getPrevious();
      ComPointerNode next = node.getNext();
      if((prev == null) && (next == null)) {
        head = null;
        tail = null;
      } else if(prev == null){
        next.setPrevious(null);
        head = next;
      } else if(next == null) {
        prev.setNext(null);
        tail = prev;
      } else {
        next.setPrevious(prev);
        prev.setNext(next);
      }
    }
  }

  /**
   * Detach all nodes from the list and release their pointers.
   */
  protected final void detachAndReleaseAll() {
    ComPointerNode oldHead;
    ComPointerNode next;
    synchronized(lock) {
      // The list is detached under the lock and released outside it. Nodes added after the detach
      // are kept and not released here.
      oldHead = head;
      head = null;
      tail = null;
    }
    for(next = oldHead; next != null; next = next.getNext()){
      next.releasePointer(manager);
    }
  }
}
