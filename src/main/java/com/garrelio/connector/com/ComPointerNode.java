/*
 * Base for a native pointer held as a node in a doubly linked list through its previous and next
 * references. Each subclass decides what releasing the pointer means for a given ComManager.
 */
package com.garrelio.connector.com;

/**
 * Base class for the native handles used by Connector.
 */
abstract class ComPointerNode {

	public ComPointerNode(long pointer) {

		super();
		this.pointer = pointer;
	}

	public final long getPointer() {
		
		return pointer;
	}
	public final ComPointerNode getPrevious() {
		
		return previous;
	}
	
	public final void setPrevious(final ComPointerNode previous) {
		
		this.previous = previous;
	}
	
	public final ComPointerNode getNext() {
		
		return next;
	}
	
	public final void setNext(final ComPointerNode next) {
		
		this.next = next;
	}
	
	/**
	 * SafeArrayImpl registers a ClearedPointer, whose release only clears, while VariantImpl
	 * registers a VariantHandle.
	 */
	public abstract void releasePointer(ComManager comManager);
	
	/**
	 * The field is protected and not final, so subclasses can change it.
	 */
	protected long pointer = 0L;
	
	private ComPointerNode previous = null;

	private ComPointerNode next = null;
	
}
