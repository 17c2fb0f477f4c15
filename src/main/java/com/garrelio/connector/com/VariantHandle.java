package com.garrelio.connector.com;

/**
 * A native pointer to a Variant.
 */
final class VariantHandle extends ComPointerNode {

	public VariantHandle(long pointer) {

		super(pointer);
	}

	public final void releasePointer(ComManager comManager) {
		
		// The pointer is read and cleared under the lock before the native release, so two
		// concurrent release calls free the native VARIANT at most once.
		synchronized (this) {
			if (pointer != 0) {
				long h = pointer;
				pointer = 0;
				VariantImpl.release(comManager, h);
			}
		}
	}
	
}
