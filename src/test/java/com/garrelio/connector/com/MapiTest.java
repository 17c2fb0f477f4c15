/*
 * Maps names to MAPI property ids on a property object that wraps a dictionary's unknown pointer,
 * then sets and reads property values and checks the errors that wrong calls raise. Each test
 * builds its own MapiManager from comManager and ends with uninitialize. The last test runs only
 * on an apartment-threaded thread, where the property object is a MapiPropImpl with reverse lookup
 * and release.
 */
package com.garrelio.connector.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MapiTest extends ComManagerFixture {

	@Test
	public void namedPropertiesAreSetAndReadBack() throws Throwable {
		onBothKindsOfThread(() -> {
			MapiManager mapi = new MapiManager(comManager);
			MapiProp prop = mapi.createProperty(ComUtil.createVariant(comManager, dictionary()).getUnknown());
			int subject = prop.getIdFromName(bytes("Subject"), 7);
			// Named properties get ids from 0x8000 up.
			assertTrue(subject >= 0x8000);
			// Only the given length of bytes counts: with 7, Subject and more maps to the same id
			// as Subject.
			assertEquals(subject, prop.getIdFromName(bytes("Subject and more"), 7));
			int size = prop.getIdFromName(bytes("Size"), 4);
			assertNotEquals(subject, size);
			prop.setProperty(subject, mapi.createPropertyValue("text"));
			prop.setProperty(size, mapi.createPropertyValue(42));
			assertEquals("text", prop.getProperty(subject).getString());
			MapiPropertyValue value = prop.getProperty(size);
			assertEquals(42, value.getInt());
			// A value read back can be changed in place, including to another type.
			value.setString("changed");
			assertEquals("changed", value.getString());
			value.setInt(7);
			assertEquals(7, value.getInt());
			// An id that was never set gives null rather than an error.
			assertNull(prop.getProperty(0x9999));
			mapi.uninitialize();
		});
	}

	private static byte[] bytes(String name) {
		return name.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void mistakesGiveTheirErrors() throws Throwable {
		onBothKindsOfThread(() -> {
			MapiManager mapi = new MapiManager(comManager);
			MapiProp prop = mapi.createProperty(ComUtil.createVariant(comManager, dictionary()).getUnknown());
			// Reading a string value as an int fails with this HRESULT.
			assertHResult(0x80040302, () -> mapi.createPropertyValue("text").getInt());
			// Setting a null value fails with a different HRESULT.
			assertHResult(0x80070057, () -> prop.setProperty(0x8000, null));
			mapi.uninitialize();
		});
	}

	@Test
	public void onTheComThreadNamesComeBackAndReleaseDropsTheReference() throws Throwable {
		onThread(ThreadingModel.APARTMENTTHREADED, () -> {
			int live = ComDebug.getDispatchActiveCount();
			MapiManager mapi = new MapiManager(comManager);
			Dispatch dictionary = dictionary();
			Variant variant = ComUtil.createVariant(comManager, dictionary);
			MapiPropImpl prop = (MapiPropImpl) mapi.createProperty(variant.getUnknown());
			// The String overload matches the byte overload given the UTF-8 bytes at full length,
			// which is 8 here because ü takes two bytes.
			int id = prop.getIdFromName("Sübject");
			assertEquals(id, prop.getIdFromName(bytes("Sübject"), bytes("Sübject").length));
			assertEquals("Sübject", prop.getNameFromId(id));
			// Only one name was mapped in this test, so the id after it has no name.
			assertNull(prop.getNameFromId(id + 1));
			prop.release();
			variant.dispose();
			// After release and dispose the dictionary is still counted once, so release dropped
			// the property's reference; disposing the dictionary brings the count back to live.
			assertEquals(live + 1, ComDebug.getDispatchActiveCount());
			dictionary.dispose();
			assertEquals(live, ComDebug.getDispatchActiveCount());
			mapi.uninitialize();
		});
	}
}
