/*
 * Checks that RootNodeInfo.close releases a thread blocked in getEntry while the index is still
 * being filled from the product tree root.
 */
package com.tallarix.urm.rice.admin.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The index of the product tree's permission objects that the device trees look objects up in.
 */
public class RootNodeInfoTest {

	@Test
	public void closingTheIndexEndsALookupThatWaitsForItsPopulation() throws Exception {
		CountDownLatch scanned = new CountDownLatch(1);
		// hasChildren blocks until the latch is counted down, which keeps the index's scan of the
		// root unfinished.
		TreeParent root = new TreeParent() {
			@Override
			public boolean hasChildren() {
				try {
					scanned.await();
				} catch (InterruptedException e) {
					// the test ends
				}
				return false;
			}
		};
		RootNodeInfo index = new RootNodeInfo(root);
		Thread lookup = new Thread(() -> index.getEntry("lobby,Door-1"));
		lookup.start();
		// After half a second the lookup is still waiting, which shows that getEntry blocks on the
		// unfinished scan.
		lookup.join(500);
		assertTrue(lookup.isAlive());

		index.close();
		lookup.join(5000);
		assertFalse(lookup.isAlive());
		// Releasing the latch last lets the blocked hasChildren call return, so no thread stays
		// stuck after the test.
		scanned.countDown();
	}
}
