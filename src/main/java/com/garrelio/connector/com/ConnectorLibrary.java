package com.garrelio.connector.com;

import com.garrelio.connector.exception.LibraryNotFoundException;

/**
 * Loads the native library that implements the <code>native</code> methods of this package. The
 * library is loaded once, when this class is initialized by the first ComManager or ComDebug use.
 */
final class ConnectorLibrary {

	/**
	 * The name of the native library, as given to <code>System.loadLibrary</code>.
	 */
	static final String NAME = "garrelioconnector";

	static {
		try {
			// This runs only once. If it fails, the class stays unusable, and every later use
			// throws NoClassDefFoundError.
			load(NAME);
		} catch (LibraryNotFoundException ex) {
			// A static initializer cannot throw a checked exception; the cause keeps it.
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * No instances are made; only the static members are used.
	 */
	private ConnectorLibrary() {
	}

	/**
	 * Makes sure the library is loaded; the work is done by the class initializer.
	 */
	static void ensureLoaded() {
	}

	/**
	 * Loads a native library from <code>java.library.path</code>.
	 * 
	 * @param name the library name.
	 * @throws LibraryNotFoundException if the library cannot be loaded.
	 */
	static void load(String name) throws LibraryNotFoundException {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError ex) {
			// The message of the link error is kept together with the library name.
			throw new LibraryNotFoundException(ex.getMessage(), name);
		}
	}
}
