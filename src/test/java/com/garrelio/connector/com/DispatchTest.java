/*
 * Makes late-bound calls on a dictionary object through Dispatch. Most bodies run through
 * onBothKindsOfThread, inherited from ComManagerFixture along with comManager, dictionary(),
 * args() and assertHResult. The tests cover getters, setters, methods and by-reference setters,
 * member ids and interface queries, and the active dispatch count. They also cover the errors a
 * caller's mistakes raise and the lookup of running objects, oldest first.
 */
package com.garrelio.connector.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DispatchTest extends ComManagerFixture {

	/**
	 * IID of IDispatch in string form; the tests also pass its first group, 0x00020400, as an int
	 * and expect the same answers.
	 */
	private static final String IID_IDISPATCH = "{00020400-0000-0000-C000-000000000046}";

	@Test
	public void aDictionaryAnswersLateBoundCalls() throws Throwable {
		onBothKindsOfThread(() -> {
			Dispatch d = dictionary();
			d.invokeMethod("Add", args("a", 1));
			d.invokeMethod("Add", args("b", 2));
			assertEquals(2, d.invokeGetter("Count").getInt());
			assertEquals(2, d.invokeGetter("Item", args("b")).getInt());
			d.invokeSetter("Item", args("a", "one"));
			assertEquals("one", d.invokeGetter("Item", args("a")).getString());
			Dispatch inner = dictionary();
			// invokeSetterRef stores the inner dictionary by reference: an Add made on the object
			// read back through Item shows in inner's own Count, so both are the same object.
			d.invokeSetterRef("Item", new Variant[] { args("inner")[0], ComUtil.createVariant(comManager, inner) });
			d.invokeGetter("Item", args("inner")).getDispatch().invokeMethod("Add", args("x", 1));
			assertEquals(1, inner.invokeGetter("Count").getInt());
			assertTrue(d.invokeMethod("Exists", args("b")).getBoolean());
			d.invokeMethod("Remove", args("b"));
			assertFalse(d.invokeMethod("Exists", args("b")).getBoolean());
			// Keys comes back as a SafeArray in insertion order, with b gone after Remove.
			assertArrayEquals(new String[] { "a", "inner" }, d.invokeMethod("Keys").getSafeArray().getStringValues());
			// Flags 1 | 2 ask for method or property get, so this reads Item the same way
			// invokeGetter does.
			assertEquals("one", d.invoke("Item", 1 | 2, args("a")).getString());
			Dispatch caseless = dictionary();
			// With CompareMode set to 1, the key added as A is found when asked for as a, so
			// lookups ignore case.
			caseless.invokeSetter("CompareMode", ComUtil.createVariant(comManager, 1));
			caseless.invokeMethod("Add", args("A", 1));
			assertTrue(caseless.invokeMethod("Exists", args("a")).getBoolean());
		});
	}

	@Test
	public void membersHaveIdsAndObjectsAnswerForTheirInterfaces() throws Throwable {
		onBothKindsOfThread(() -> {
			Dispatch d = dictionary();
			int[] ids = d.getIdsOfNames(new String[] { "Add", "Count" });
			assertEquals(ids[0], d.getIdOfName("Add"));
			// Name lookup ignores case: count maps to the same id as Count.
			assertEquals(ids[1], d.getIdOfName("count"));
			assertNotEquals(ids[0], ids[1]);
			Dispatch byString = d.queryInterface(IID_IDISPATCH);
			Dispatch byNumber = d.queryInterface(0x00020400);
			// Querying for IDispatch gives back the same pointer as d.
			assertEquals(d.getPointer(), byString.getPointer());
			assertEquals(0, byNumber.invokeGetter("Count").getInt());
			assertTrue(d.isInstanceOf(IID_IDISPATCH));
			assertTrue(d.isInstanceOf(0x00020400));
			// An interface the object lacks gives null from queryInterface and false from
			// isInstanceOf, in either form of the id.
			assertNull(d.queryInterface("{12345678-0000-0000-0000-000000000000}"));
			assertNull(d.queryInterface(0x12345678));
			assertFalse(d.isInstanceOf("{12345678-0000-0000-0000-000000000000}"));
			assertFalse(d.isInstanceOf(0x12345678));
			int live = ComDebug.getDispatchActiveCount();
			byString.dispose();
			byNumber.dispose();
			// Disposing the two queried wrappers leaves the active count where it was, while
			// disposing d lowers it by one.
			assertEquals(live, ComDebug.getDispatchActiveCount());
			d.dispose();
			assertEquals(live - 1, ComDebug.getDispatchActiveCount());
		});
	}

	@Test
	public void callerMistakesGiveTheirErrors() throws Throwable {
		onBothKindsOfThread(() -> {
			// An unknown class name fails with this HRESULT when the object is created.
			assertHResult(0x800401F3, () -> ComUtil.createDispatch(comManager, "No.Such.Class"));
			Dispatch d = dictionary();
			// An unknown member fails while its id is looked up, before any call, and the message
			// names the member.
			assertEquals("Unable to get the ID for 'Nothing'",
					assertThrows(ComponentObjectModelException.class, () -> d.invokeMethod("Nothing")).getMessage());
			d.invokeMethod("Add", args("k", 1));
			// Both object errors share one HRESULT; only the message, which carries the object's
			// own description, tells them apart.
			assertEquals("This key is already associated with an element of this collection",
					assertHResult(0x80020009, () -> d.invokeMethod("Add", args("k", 2))).getMessage());
			assertEquals("Element not found", assertHResult(0x80020009, () -> d.invokeMethod("Remove", args("x"))).getMessage());
		});
	}

	@Test
	public void runningObjectsAreFoundByNameAndTypeOldestFirst() throws Throwable {
		// Made on the test thread before onBothKindsOfThread, so they are the two newest running
		// dictionaries whichever thread does the lookup.
		Dispatch older = dictionary();
		Dispatch newer = dictionary();
		onBothKindsOfThread(() -> {
			for (Dispatch[] found : new Dispatch[][] { ComUtil.getRunningObjects(comManager, "Scripting.Dictionary"),
					ComUtil.getRunningObjects(comManager, 1) }) {
				// Lookups by name and by number list running objects oldest first, so the two made
				// here come last and getFirstRunningObject matches found[0].
				assertEquals(older.getPointer(), found[found.length - 2].getPointer());
				assertEquals(newer.getPointer(), found[found.length - 1].getPointer());
				assertEquals(found[0].getPointer(), ComUtil.getFirstRunningObject(comManager, "Scripting.Dictionary").getPointer());
				assertEquals(found[0].getPointer(), ComUtil.getFirstRunningObject(comManager, 1).getPointer());
			}
			assertEquals(0, newer.invokeGetter("Count").getInt());
			// Nothing running under an unknown name or number gives null, not an empty array.
			assertNull(ComUtil.getFirstRunningObject(comManager, "No.Such.Class"));
			assertNull(ComUtil.getFirstRunningObject(comManager, 99));
			assertNull(ComUtil.getRunningObjects(comManager, "No.Such.Class"));
			assertNull(ComUtil.getRunningObjects(comManager, 99));
		});
		// An object found inside the thread block still answers from the test thread afterwards.
		assertNotNull(ComUtil.getFirstRunningObject(comManager, 1).invokeGetter("Count"));
	}
}
