package com.garrelio.connector.com;

/**
 * Base class for the native handles used by Connector.
 */
abstract class NativeHandle {

	public NativeHandle(long handle) {

		// Handles form a doubly linked list through prev and next; this class only stores the
		// links, and whoever keeps the list must update both sides.
		super();
		this.handle = handle;
	}

	public final long getHandle() {
		
		return handle;
	}
	public final NativeHandle getPrev() {
		
		return prev;
	}
	
	public final void setPrev(final NativeHandle prev) {
		
		this.prev = prev;
	}
	
	public final NativeHandle getNext() {
		
		return next;
	}
	
	public final void setNext(final NativeHandle next) {
		
		this.next = next;
	}
	
	public abstract void release(ComManager comManager);
	
	/**
	 * Zero marks a handle that holds nothing or has already been released.
	 */
	protected long handle = 0L;
	
	private NativeHandle prev = null;

	private NativeHandle next = null;
	
}
