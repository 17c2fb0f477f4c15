/*
 * Checks that loading a connector library under a name that cannot be loaded throws
 * LibraryNotFoundException, and that the exception keeps the name it was asked for.
 */
package com.garrelio.connector.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garrelio.connector.exception.LibraryNotFoundException;

import org.junit.Test;

public class ConnectorLibraryTest {

	@Test
	public void aLibraryThatCannotBeLoadedGivesLibraryNotFoundExceptionWithItsName() {
		LibraryNotFoundException e = assertThrows(LibraryNotFoundException.class,
				() -> ConnectorLibrary.load("no_such_connector"));
		assertEquals("no_such_connector", e.getLibraryName());
	}
}
