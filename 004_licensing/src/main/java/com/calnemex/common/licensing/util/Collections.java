/*
 * Static helpers over raw collections that find an element's position and gather varargs into a
 * given collection, a new set or a list.
 */
package com.calnemex.common.licensing.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class Collections {
	/**
	 * Returns -1 if either argument is null; a non-List is copied into an ArrayList, so the index
	 * follows its iterator order.
	 */
	public static int indexOf(Object indexOfWich, Collection c) {
		if (indexOfWich == null || c == null)
			return -1;
		if (c instanceof List) {
			return ((List) c).indexOf(indexOfWich);
		} else
			return new ArrayList(c).indexOf(indexOfWich);
	}

	public static Collection collect(Collection c, Object... o) {
		c.addAll(Arrays.asList(o));
		return c;
	}

	public static HashSet collectAsSet(Object... o) {
		HashSet c = new HashSet();
		c.addAll(Arrays.asList(o));
		return c;
	}

	public static List collectAsList(Object... o) {
		return Arrays.asList(o);
	}
}
