/*
 * Reports, for every element of two collections, whether a matching element exists in the other
 * one, using a caller-supplied equality test.
 */
package com.melnovan.mynt.util;

import java.util.Collection;
import java.util.Iterator;

public class CompareUtil<L, R> {

	public interface Comparator<L, R> {

		boolean equals(L l, R r);
		
		void left(L l, boolean both);

		void right(R r, boolean both);
	}

	/**
	 * Each side is scanned fully against the other: {1,2} against {2,3} calls left(1,false),
	 * left(2,true), right(2,true), right(3,false).
	 */
	public void compare(Collection<L> lefts, Collection<R> rights, Comparator<L, R> comparator) {
		for (L l : lefts) {
			boolean both = false;
			for (R r : rights) {
				if (comparator.equals(l, r)) {
					both = true;
					break;
				}
			}
			comparator.left(l, both);
		}
		for (R r : rights) {
			boolean both = false;
			for (L l : lefts) {
				if (comparator.equals(l, r)) {
					both = true;
					break;
				}
			}
			comparator.right(r, both);
		}
	}
}
