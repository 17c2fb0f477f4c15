package com.garrelio.connector.exception;

/**
 * The <code>LibraryNotFoundException</code> class represents an exception being thrown when an
 * attempt at loading a native library failed.
 */
public class LibraryNotFoundException extends Exception
{
	/** Name of the library that has not been found. */
	private String libraryName = null;
	
	/**
	 * Default Constructor.
	 */
	public LibraryNotFoundException()
	{
		// No message and no library name; getLibraryName returns null for exceptions built this
		// way.
		super();
	}
	
	/**
	 * Parameterized constructor.
	 * 
	 * @param reason The reason why the exception is raised.
	 */
	public LibraryNotFoundException(String reason)
	{
		// The library name stays null here; only the two-argument constructor sets it.
		super(reason);
	}
	
	/**
	 * Parameterized constructor.
	 * 
	 * @param reason The reason why the exception is raised.
	 * @param libraryName The name of the missing native library.
	 */
	public LibraryNotFoundException(String reason, String libraryName)
	{
		super(reason);
		
		// Keep the name of the missing library.
		this.libraryName = libraryName;
	}
	
	/*------------------------------------------------------------------------------------*
	 | PUBLIC METHODS
	 *------------------------------------------------------------------------------------*/
	
	/**
	 * Gets the name of the missing native library that raised the exception.
	 * 
	 * @return The name of the missing native library, <b>null</b> if not set.
	 */
	public String getLibraryName()
	{
		// Null unless the exception was built with the two-argument constructor.
		return this.libraryName;
	}
}
