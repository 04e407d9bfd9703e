/*
 * Lets a caller ask an implementer to reorder its items by an integer method code.
 */
package com.briritro.framecapture.interfaces;

public interface ISortable {
	void sortBy(int method);
}
