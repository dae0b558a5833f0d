/*
 * Declares a single Dispose operation, with no arguments and no result.
 */
package com.gallarel.olap;

public interface IDisposable {
	void Dispose();
}
