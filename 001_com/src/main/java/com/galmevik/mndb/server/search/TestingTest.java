/*
 * Checks only that JUnit runs, by asserting two fixed integer sums.
 */
package com.galmevik.mndb.server.search;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestingTest {

	@Test
	void testJUnit() {
		Assertions.assertEquals(2, 1+1);
		Assertions.assertEquals(4, 2+2);
	}

}
