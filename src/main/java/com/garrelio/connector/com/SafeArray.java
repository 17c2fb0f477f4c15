package com.garrelio.connector.com;

import java.util.Date;

/**
 * A wrapper for a COM SAFEARRAY, giving access to its values as Java arrays.
 *
 */
public interface SafeArray {

	public boolean[] getBooleanValues();

	public byte[] getByteValues();

	public int[] getIntValues();

	public double[] getDoubleValues();

	/**
	 * COM currency is a 64-bit integer scaled by 10,000, so 1.5 comes back as 15000.
	 */
	public long[] getCurrencyValues();

	public Date[] getDateValues();

	public String[] getStringValues();

	public boolean[][] getBoolean2DValues();

	public byte[][] getByte2DValues();

	public int[][] getInt2DValues();

	public double[][] getDouble2DValues();

	public long[][] getCurrency2DValues();

	public String[][] getString2DValues();

	public int getVariantType();

	public long getPointer();

}
