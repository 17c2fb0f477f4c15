/*
 * Checks what Variant and SafeArray hold and give back: values made by each createVariant
 * overload, one- and two-dimensional arrays, each setter with its by-reference form, conversions
 * through the getAs methods, wrong-type and range errors, and the active variant count. typed and
 * array assert the variant type before a value is read, so each check covers the type tag as well
 * as the value. Conversion tests run only on an apartment-threaded thread; the rest run on both
 * kinds of thread or on the fixture's thread.
 */
package com.garrelio.connector.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class VariantTest extends ComManagerFixture {

	/**
	 * HRESULTs the conversion and getter errors are expected to carry.
	 */
	private static final int DISP_E_TYPEMISMATCH = 0x80020005, DISP_E_OVERFLOW = 0x8002000A;

	/**
	 * A fixed instant made of whole seconds, which the date round trips below compare exactly.
	 */
	private final Date date = new Date(1700000000000L);

	@Test
	public void variantsHoldWhatTheyAreMadeWith() throws Throwable {
		onBothKindsOfThread(() -> {
			Dispatch dictionary = dictionary();
			assertEquals(42, typed(ComUtil.createVariant(comManager, 42), VT_I4).getInt());
			assertEquals(1.5, typed(ComUtil.createVariant(comManager, 1.5), VT_R8).getDouble(), 0);
			assertTrue(typed(ComUtil.createVariant(comManager, true), VT_BOOL).getBoolean());
			assertEquals("text", typed(ComUtil.createVariant(comManager, "text"), VT_BSTR).getString());
			assertEquals(date, typed(ComUtil.createVariant(comManager, date), VT_DATE).getDate());
			assertEquals(2, typed(ComUtil.createVariant(dictionary, ThreadingModel.MULTITHREADED), VT_I4).getInt());
			// The variant holds the dictionary itself: an Add through the Dispatch read back shows
			// in the original's Count.
			Dispatch held = typed(ComUtil.createVariant(comManager, dictionary), VT_DISPATCH).getDispatch();
			held.invokeMethod("Add", args("key", 1));
			assertEquals(1, dictionary.invokeGetter("Count").getInt());
			// Type 1 is a null variant and type 0 an empty one; isNull and isEmpty tell them
			// apart.
			Variant nullVariant = typed(ComUtil.createNullVariant(comManager), 1);
			assertTrue(nullVariant.isNull());
			assertFalse(nullVariant.isEmpty());
			assertTrue(typed(ComUtil.createVariant(comManager), 0).isEmpty());
		});
	}

	private static Variant typed(Variant variant, int type) {
		// Checks the type tag first, so a wrong type fails here before any value is read.
		assertEquals(type, variant.getVariantType());
		return variant;
	}

	@Test
	public void safeArraysGiveTheirValuesBack() throws Throwable {
		onBothKindsOfThread(() -> {
			assertArrayEquals(new boolean[] { true, false }, array(ComUtil.createVariant(comManager, new boolean[] { true, false }), VT_BOOL).getBooleanValues());
			assertArrayEquals(new byte[] { 1, -1 }, array(ComUtil.createVariant(comManager, new byte[] { 1, -1 }), VT_UI1).getByteValues());
			assertArrayEquals(new int[] { 1, 2, 3 }, array(ComUtil.createVariant(comManager, new int[] { 1, 2, 3 }), VT_I4).getIntValues());
			assertArrayEquals(new double[] { 0.5, 2 }, array(ComUtil.createVariant(comManager, new double[] { 0.5, 2 }), VT_R8).getDoubleValues(), 0);
			// Currency arrays carry the raw scaled longs, so 15000 comes back as 15000.
			assertArrayEquals(new long[] { 15000 }, array(ComUtil.createVariant(comManager, new long[] { 15000 }), VT_CY).getCurrencyValues());
			assertArrayEquals(new Date[] { date }, array(ComUtil.createVariant(comManager, new Date[] { date }), VT_DATE).getDateValues());
			// An empty string element round trips as empty.
			assertArrayEquals(new String[] { "a", "" }, array(ComUtil.createVariant(comManager, new String[] { "a", "" }), VT_BSTR).getStringValues());
			assertArrayEquals(new boolean[][] { { true }, { false } }, array(ComUtil.createVariant(comManager, new boolean[][] { { true }, { false } }), VT_BOOL).getBoolean2DValues());
			assertArrayEquals(new byte[][] { { 1, 2 } }, array(ComUtil.createVariant(comManager, new byte[][] { { 1, 2 } }), VT_UI1).getByte2DValues());
			assertArrayEquals(new int[][] { { 1, 2, 3 }, { 4, 5, 6 } }, array(ComUtil.createVariant(comManager, new int[][] { { 1, 2, 3 }, { 4, 5, 6 } }), VT_I4).getInt2DValues());
			assertArrayEquals(new double[][] { { 0.5 }, { 1 } }, array(ComUtil.createVariant(comManager, new double[][] { { 0.5 }, { 1 } }), VT_R8).getDouble2DValues());
			assertArrayEquals(new long[][] { { 1, 2 }, { 3, 4 } }, array(ComUtil.createVariant(comManager, new long[][] { { 1, 2 }, { 3, 4 } }), VT_CY).getCurrency2DValues());
			assertArrayEquals(new String[][] { { "a", "b" }, { "c", "d" } }, array(ComUtil.createVariant(comManager, new String[][] { { "a", "b" }, { "c", "d" } }), VT_BSTR).getString2DValues());
		});
	}

	private static SafeArray array(Variant variant, int elementType) {
		// The variant type is VT_ARRAY combined with the element type, while the SafeArray itself
		// reports the element type alone.
		assertEquals(VT_ARRAY | elementType, variant.getVariantType());
		SafeArray array = variant.getSafeArray();
		assertEquals(elementType, array.getVariantType());
		return array;
	}

	@Test
	public void settersChangeTheValueAndTheType() {
		// One variant is reused, so each setter must replace both the value and the type left by
		// the one before.
		Variant v = ComUtil.createVariant(comManager);
		v.setBoolean(true);
		assertTrue(typed(v, VT_BOOL).getBoolean());
		// By-reference setters add VT_BYREF to the type and are read back with the matching ByRef
		// getter.
		v.setBooleanByRef(false);
		assertFalse(typed(v, VT_BOOL | VT_BYREF).getBooleanByRef());
		// 200 does not fit a Java byte, so it is compared through the same cast, -56, although the
		// variant type is unsigned.
		v.setByte((byte) 200);
		assertEquals((byte) 200, typed(v, VT_UI1).getByte());
		v.setByteByRef((byte) 3);
		assertEquals(3, typed(v, VT_UI1 | VT_BYREF).getByteByRef());
		v.setShort((short) -7);
		assertEquals(-7, typed(v, VT_I2).getShort());
		v.setShortByRef((short) 8);
		assertEquals(8, typed(v, VT_I2 | VT_BYREF).getShortByRef());
		v.setInt(9);
		assertEquals(9, typed(v, VT_I4).getInt());
		v.setIntByRef(10);
		assertEquals(10, typed(v, VT_I4 | VT_BYREF).getIntByRef());
		v.setDouble(0.25);
		assertEquals(0.25, typed(v, VT_R8).getDouble(), 0);
		v.setDoubleByRef(0.5);
		assertEquals(0.5, typed(v, VT_R8 | VT_BYREF).getDoubleByRef(), 0);
		v.setFloat(1.5f);
		assertEquals(1.5f, typed(v, VT_R4).getFloat(), 0);
		v.setFloatByRef(2.5f);
		assertEquals(2.5f, typed(v, VT_R4 | VT_BYREF).getFloatByRef(), 0);
		v.setCurrency(12345);
		assertEquals(12345, typed(v, VT_CY).getCurrency());
		v.setCurrencyByRef(6);
		assertEquals(6, typed(v, VT_CY | VT_BYREF).getCurrencyByRef());
		// An error code with the high bit set is a negative int and round trips unchanged.
		v.setError(0x80004005);
		assertEquals(0x80004005, typed(v, VT_ERROR).getError());
		v.setErrorByRef(5);
		assertEquals(5, typed(v, VT_ERROR | VT_BYREF).getErrorByRef());
		v.setDate(date);
		assertEquals(date, typed(v, VT_DATE).getDate());
		v.setDateByRef(date);
		assertEquals(date, typed(v, VT_DATE | VT_BYREF).getDateByRef());
		// Date values count days from day zero, with the fraction as time of day: 2.5 is 2 days
		// and 12 hours, 216000000 ms after day zero, which the Date below checks.
		v.setDateValue(2.5);
		assertEquals(2.5, typed(v, VT_DATE).getDateValue(), 0);
		assertEquals(new Date(-2208945600000L), v.getDate());
		// For a negative value the fraction still counts forward from the day: -1.25 is one day
		// back plus six hours, so 18 hours before day zero rather than 30, as the Date below
		// shows.
		v.setDateValueByRef(-1.25);
		assertEquals(-1.25, typed(v, VT_DATE | VT_BYREF).getDateValueByRef(), 0);
		assertEquals(new Date(-2209226400000L), v.getDateByRef());
		v.setString("s");
		assertEquals("s", typed(v, VT_BSTR).getString());
		v.setStringByRef("r");
		assertEquals("r", typed(v, VT_BSTR | VT_BYREF).getStringByRef());
		v.setDispatch(dictionary());
		assertEquals(0, typed(v, VT_DISPATCH).getDispatch().invokeGetter("Count").getInt());
		v.setNull();
		assertTrue(v.isNull());
		v.setEmpty();
		assertTrue(v.isEmpty());
	}

	@Test
	public void getAsConvertsAsVariantChangeTypeDoes() throws Throwable {
		onThread(ThreadingModel.APARTMENTTHREADED, () -> {
			// The getAs methods convert between types, while the plain getters refuse a different
			// type, as wrongTypesAndRangesGiveTheirErrors shows.
			assertEquals(42, ComUtil.createVariant(comManager, "42").getAsInt());
			assertEquals("1.5", ComUtil.createVariant(comManager, 1.5).getAsString());
			Variant v = ComUtil.createVariant(comManager);
			// Currency is scaled by 10000, so 15000 reads as 1.5 and the string 2.5 below becomes
			// 25000.
			v.setCurrency(15000);
			assertEquals(1.5, v.getAsDouble(), 0);
			assertEquals("1.5", v.getAsString());
			// True converts to -1 as an int.
			assertEquals(-1, ComUtil.createVariant(comManager, true).getAsInt());
			assertTrue(ComUtil.createVariant(comManager, "true").getAsBoolean());
			// Conversion to short rounds half to even, so 2.5 gives 2, not 3.
			assertEquals(2, ComUtil.createVariant(comManager, 2.5).getAsShort());
			assertEquals(25000, ComUtil.createVariant(comManager, "2.5").getAsCurrency());
			// A by-reference int converts as well, to float, byte and error code.
			v.setIntByRef(7);
			assertEquals(7.0f, v.getAsFloat(), 0);
			assertEquals(7, v.getAsByte());
			assertEquals(7, v.getAsError());
			v.setDateValue(2.5);
			// 2.5 converts to a date string at noon, and the same string converts back to 2.5.
			assertEquals("1900-01-01 12:00:00", v.getAsString());
			assertEquals(2.5, ComUtil.createVariant(comManager, "1900-01-01 12:00:00").getAsDateValue(), 0);
			// The number 2 converts to a Date 2 days, 172800000 ms, after day zero, the same base
			// the setDateValue checks use.
			assertEquals(new Date(-2208988800000L), ComUtil.createVariant(comManager, 2).getAsDate());
		});
	}

	@Test
	public void wrongTypesAndRangesGiveTheirErrors() throws Throwable {
		onThread(ThreadingModel.APARTMENTTHREADED, () -> {
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createVariant(comManager, "abc").getAsInt());
			// A null variant has no string form, so it gives a type mismatch rather than an empty
			// string.
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createNullVariant(comManager).getAsString());
			// 100000 is above the short range and -1 below the unsigned byte range, so both
			// overflow.
			assertHResult(DISP_E_OVERFLOW, () -> ComUtil.createVariant(comManager, 100000).getAsShort());
			assertHResult(DISP_E_OVERFLOW, () -> ComUtil.createVariant(comManager, -1).getAsByte());
			// Plain getters do not convert: asking for the wrong type, or for the by-value form of
			// a by-reference value and the other way round, is a type mismatch.
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createVariant(comManager, 1).getString());
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createVariant(comManager, "a").getDispatch());
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createVariant(comManager, 1).getSafeArray());
			Variant byReference = ComUtil.createVariant(comManager);
			byReference.setIntByRef(1);
			assertHResult(DISP_E_TYPEMISMATCH, byReference::getInt);
			assertHResult(DISP_E_TYPEMISMATCH, () -> ComUtil.createVariant(comManager, 1).getIntByRef());
		});
	}

	@Test
	public void theVariantCountFollowsEachVariant() {
		int before = ComDebug.getVariantActiveCount();
		Variant first = ComUtil.createVariant(comManager, 1);
		Variant second = ComUtil.createVariant(comManager, "2");
		assertEquals(before + 2, ComDebug.getVariantActiveCount());
		first.dispose();
		assertEquals(before + 1, ComDebug.getVariantActiveCount());
		second.dispose();
		assertEquals(before, ComDebug.getVariantActiveCount());
	}
}
