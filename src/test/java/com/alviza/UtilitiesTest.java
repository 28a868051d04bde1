/*
 * Checks small helpers: the root check, audio resampling by linear interpolation, remote name
 * matching and the synchronized list.
 */
package com.alviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alviza.interfaces.RootUser;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.SyncArrayList;
import com.obvabex.ledata.AlawDecode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void rootCheckResamplingAndRemoteNames() {
		// Expected to be false in the test environment.
		assertFalse(RootUser.getInstance().checkRootEnabled());

		short[] x3 = new short[6];
		// Upsampling by 3 interpolates from an implied previous sample of 0. From 0 to 30 gives
		// 10, 20, 30, and from 30 to 60 gives 40, 50, 60.
		AlawDecode.insert8_24k(new short[] {30, 60}, x3, 2);
		assertArrayEquals(new short[] {10, 20, 30, 40, 50, 60}, x3);
		short[] x2 = new short[4];
		// Upsampling by 2 inserts midpoints, again starting from 0: 0 to 10 gives 5, then 10, then
		// 20 between 10 and 30, then 30.
		AlawDecode.convert12_24k(new short[] {10, 30}, x2, 2);
		assertArrayEquals(new short[] {5, 10, 20, 30}, x2);
		short[] half = {1, 2, 3, 4};
		// Downsampling by 2 works in place. Every other sample is kept at the front ({1, 3}), and
		// the rest of the array is left as it was.
		AlawDecode.convert24_12k(half, 4);
		assertArrayEquals(new short[] {1, 3, 3, 4}, half);

		assertTrue(KwBLEUtils.isKwBLEDevice("KMSWand-01"));
		assertTrue(KwBLEUtils.isKwBLEDevice("ZTE_RC 2"));
		// The name must start with the pattern, so a name that merely contains it does not match.
		// A null name does not match either.
		assertFalse(KwBLEUtils.isKwBLEDevice("Phone KMSWand"));
		assertFalse(KwBLEUtils.isKwBLEDevice(null));

		SyncArrayList<String> list = new SyncArrayList<String>();
		list.addelement("first");
		assertEquals("first", list.getObjectByIndx(0));
	}
}
