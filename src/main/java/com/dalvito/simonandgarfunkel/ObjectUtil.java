package com.dalvito.simonandgarfunkel;

public class ObjectUtil {

	// Null-safe equals: two nulls are equal.
	public static boolean equal(Object a, Object b) {
		// With a non-null a, a's own equals decides.
		return a == null ? b == null : a.equals(b);
	}
}
