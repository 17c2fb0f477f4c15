package com.garrelio.connector.com;

/**
 * A native handle to a Variant.
 */
final class VariantHandle extends NativeHandle {

	public VariantHandle(long handle) {

		super(handle);
	}

	public final void release(ComManager comManager) {
		
		// The handle is read and cleared under the lock before the native release, so two
		// concurrent release calls free the native VARIANT at most once.
		synchronized (this) {
			if (handle != 0) {
				long h = handle;
				handle = 0;
				VariantImpl.release(comManager, h);
			}
		}
	}
	
}
