/*
 * Null-tolerant equality: two nulls are equal, and a null equals nothing else.
 */
package com.evretec.churchbells.sounds;

final class EqualsHelper {

	private EqualsHelper() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
