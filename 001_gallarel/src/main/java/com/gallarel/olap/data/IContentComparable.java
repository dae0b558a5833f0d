/*
 * Generic contract that compares an object's content with a cell of type T and returns a boolean.
 */
package com.gallarel.olap.data;

public interface IContentComparable<T> {
	boolean CompareContent(T cell);
}
