package com.garrelio.util;

/*********************************************************************************************
 * The <code>AbstractType</code> class provides the base required for creating constants.
 *********************************************************************************************/
public class AbstractType
{
	/** Numeric value for the type. */
	protected int mTypeValue = 0;

	/**
	 * Parameterized constructor.
	 * 
	 * @param typeValue The numeric value of the type.
	 */
	protected AbstractType(int typeValue)
	{
		// Keep the new value.
		mTypeValue = typeValue;
	}

	/*------------------------------------------------------------------------------------*
	 | PUBLIC METHODS
	 *------------------------------------------------------------------------------------*/

	/**
	 * Checks if this type and the type in parameter are equal.
	 * 
	 * @param type The type to compare with.
	 * @return True if the given type in parameter is equivalent to this type, false otherwise.
	 */
	public boolean equals(AbstractType type)
	{
		// This overloads rather than overrides Object.equals, so collections and Object-typed
		// comparisons still use identity.
		boolean equal = false;

		if (type != null)
		{
			// Equal numeric values alone are not enough; two types of different classes that share
			// a value compare unequal.
			if (mTypeValue == type.mTypeValue)
			{
				// This instance and the given type in parameter are of the same class.
				if (this.getClass().equals(type.getClass()))
				{
					// This instance type and the given type in parameter are equal.
					equal = true;
				}
			}
		}

		return equal;
	}

	/**
	 * Checks if the two types in parameter are equal.<br><br>
	 * 
	 * @param type1 One of the type to compare.  
	 * @param type2 The other type to compare.
	 * @return True if the two given types are equivalent, false otherwise.
	 */
	public static boolean equals(AbstractType type1, AbstractType type2)
	{
		boolean equal = false;

		// A null on either side yields false, so two nulls are not considered equal.
		if ((type1 != null) && (type2 != null))
		{
			// Make use of the instance equals function to perform the comparison.
			equal = type1.equals(type2);
		}

		return equal;
	}

	/**
	 * Gets the type value (the numeric value).
	 * 
	 * @return the type value.
	 */
	public int getTypeValue()
	{
		return mTypeValue;
	}

	/**
	 * Gets a textual representation of this instance.
	 * 
	 * @return a <code>java.lang.String</code> describing this instance.
	 */
	public String toString()
	{
			// Gives only the numeric value, so constants of different classes with the same value
			// print identically.
			return mTypeValue+"";
	}
}
