/*
 * Checks how CountWithGroupIdsResult.mergeWith combines two results. Counts add, but a group id
 * present on both sides counts only once. A side without group ids adds its count only.
 */
package com.path.android.jobqueue.nonPersistentQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CountWithGroupIdsResultTest {

	@Test
	public void mergeCountsSharedGroupsOnce() {
		// Each side has two groups and they share b, so the count is 2 + 2 − 1 = 3 and the ids are
		// the union a, b, c.
		CountWithGroupIdsResult merged = new CountWithGroupIdsResult(2, new HashSet<String>(Arrays.asList("a", "b")))
				.mergeWith(new CountWithGroupIdsResult(2, new HashSet<String>(Arrays.asList("b", "c"))));
		assertEquals(3, merged.getCount());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), merged.getGroupIds());
	}

	@Test
	public void mergeWithoutGroupsAddsCounts() {
		Set<String> groups = new HashSet<String>(Arrays.asList("a"));
		CountWithGroupIdsResult merged = new CountWithGroupIdsResult(1, null).mergeWith(new CountWithGroupIdsResult(4, groups));
		assertEquals(5, merged.getCount());
		// When the left side's groups are null, the result keeps the right side's set as the very
		// same object.
		assertSame(groups, merged.getGroupIds());
		// With null groups on the right instead, the counts add to 3 + 4 = 7 with nothing
		// subtracted.
		assertEquals(7, new CountWithGroupIdsResult(3, groups).mergeWith(new CountWithGroupIdsResult(4, null)).getCount());
	}
}
