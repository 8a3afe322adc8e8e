/*
 * Checks three library-facing behaviours: StreamUtils' byte count and the bounds checks of its
 * discarding stream, that the Holder's instance is the same object as Instance.getInstance(), and
 * that opening the home screen makes ads requestable through ConsentManager.
 */
package com.calnoza.lringoplus;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import app.instance.GlobalInstanceKt;
import app.instance.Holder;
import app.instance.Instance;
import app.io.StreamUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LibraryCallsTest extends AppTestBase {

	@Test
	public void streamUtilsCountsEveryByteAndItsNullStreamDiscardsButChecksBounds() throws Exception {
		assertEquals(20000L, StreamUtils.countBytes(new ByteArrayInputStream(new byte[20000])));
		OutputStream sink = StreamUtils.nullOutputStream();
		// Offset 1 and length 3 end at index 4, exactly the array's length, so this write is
		// accepted.
		sink.write(new byte[4], 1, 3);
		try {
			// Offset 2 plus length 3 is 5, one past the 4-byte array, so the stream must throw
			// even though it keeps nothing.
			sink.write(new byte[4], 2, 3);
			fail("out of bounds");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void holderInstanceIsTheSharedInstance() {
		assertSame(Instance.getInstance(), GlobalInstanceKt.getInstance(Holder.INSTANCE));
	}

	@Test
	public void homeScreenAsksForAdConsentBeforeAdsMayBeRequested() throws Exception {
		// The cached static instance is cleared by reflection so getInstance builds a fresh
		// manager, and the first check does not depend on earlier tests.
		Field instance = ConsentManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertFalse(ConsentManager.getInstance(app).canRequestAds());
		signedInHome(registered("u400001", "ann@example.org", "secret99", "Ann", "Lee"));
		assertTrue(ConsentManager.getInstance(app).canRequestAds());
	}
}
